/*
 * Each record call builds one ordered JSON line, logs it through xLogger and appends it to an
 * in-memory list. uploadLog drains that list, writes it to a cache file and posts the text to the
 * server. The list is the only shared state and is touched only under its own lock; logging and
 * the network call run outside that lock.
 */
package com.alrodor.identity.platform.log;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.alrodor.identity.base.log.xLogger;
import com.alrodor.identity.platform.IdentityConfig;
import com.alrodor.identity.platform.network.PopNetCallback;
import com.alrodor.identity.platform.network.PopNetHelper;
import com.alrodor.identity.platform.network.UploadLogCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Logs the SDK's events and keeps them, one JSON line each, until the log upload takes them.
 * Callable from any thread.
 */
public class RecordService {
    private static final RecordService INSTANCE = new RecordService();
    /**
     * Grows until uploadLog drains it; nothing else removes entries.
     */
    private final List<String> events = new ArrayList<>();

    public static RecordService getInstance() {
        return INSTANCE;
    }

    public void recordEvent(RecordLevel level, String event, String... values) {
        record(level, "event", event, values);
    }

    public void recordEventPage(RecordLevel level, String action, String page, String... extra) {
        // Puts page first, so recordEventPage(level, "show", "ocr", "a") records the values
        // ["ocr", "a"] under the name "show".
        String[] values = new String[extra.length + 1];
        values[0] = page;
        System.arraycopy(extra, 0, values, 1, extra.length);
        record(level, "page", action, values);
    }

    public void recordEventBehavior(RecordLevel level, String action, String event, String page) {
        record(level, "behavior", action, event, page);
    }

    public void recordException(Throwable e) {
        // A null throwable is recorded as "null" with an empty frame.
        record(RecordLevel.LOG_ERROR, "exception", String.valueOf(e), firstFrame(e));
    }

    private static String firstFrame(Throwable e) {
        StackTraceElement[] stack = e == null ? new StackTraceElement[0] : e.getStackTrace();
        return stack.length > 0 ? stack[0].toString() : "";
    }

    private void record(RecordLevel level, String type, String name, String... values) {
        // Ordered, so a line reads like
        // {"time":…,"level":"LOG_INFO","type":"event","name":"start","values":["x"]}.
        JSONObject line = new JSONObject(true);
        line.put("time", System.currentTimeMillis());
        line.put("level", level.name());
        line.put("type", type);
        line.put("name", name);
        line.put("values", Arrays.asList(values));
        String text = line.toJSONString();
        if (level == RecordLevel.LOG_ERROR) {
            xLogger.e(text);
        } else {
            xLogger.d(text);
        }
        synchronized (events) {
            events.add(text);
        }
    }

    /** The events recorded since the last upload took them. */
    public List<String> getEvents() {
        synchronized (events) {
            // Returns a copy, so callers can iterate it while other threads keep recording.
            return new ArrayList<>(events);
        }
    }

    /**
     * Writes the kept events to a log file and sends it (Action UploadLog, param "log"). The file
     * is deleted once the server takes it; otherwise its path goes to onFail.
     */
    public void uploadLog(String url, String zimId, final UploadLogCallback callback) {
        final String log;
        // The snapshot and the clear happen under one lock, so an event recorded meanwhile lands
        // in the next upload and none is sent twice. The list is cleared before sending, so after
        // a failure the events survive only in the file.
        synchronized (events) {
            StringBuilder sb = new StringBuilder();
            for (String e : events) {
                sb.append(e).append('\n');
            }
            log = sb.toString();
            events.clear();
        }
        Context context = IdentityConfig.getInstance().getContext();
        final File file = new File(context.getCacheDir(), "identity_log_" + System.currentTimeMillis() + ".txt");
        // A failed write is only logged, and the request still goes out, because it carries the
        // text itself rather than the file.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(log.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            xLogger.e("log file: " + e);
        }
        Map<String, String> params = new HashMap<>();
        params.put("zimId", zimId);
        params.put("log", log);
        PopNetHelper.sendAsynRequest(url, "UploadLog", "1.0", params, null, new PopNetCallback() {
            @Override
            public void onSuccess(int code, String response, Object object) {
                // A non-200 answer is routed to onError, so every failure ends in onFail with the
                // file's path.
                if (code == 200) {
                    file.delete();
                    callback.onSuccess();
                } else {
                    onError(code, response, object);
                }
            }

            @Override
            public void onError(int code, String errorMessage, Object object) {
                callback.onFail(Collections.singletonList(file.getAbsolutePath()));
            }
        });
    }
}
