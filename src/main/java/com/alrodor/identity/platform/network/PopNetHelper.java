/*
 * Builds signed form-encoded POST requests and reports their results asynchronously through
 * PopNetCallback. sendAsynRequest merges fixed signing fields (key id, format, method, UTC
 * timestamp, random nonce, version, action) with the caller's parameters. computeSignature then
 * signs the sorted set, and httpPost sends it as a form body through OkHttp's enqueue. HOST and
 * appKey are shared mutable statics, and appKey is filled from IdentityUtils the first time it is
 * found empty. Callbacks run on OkHttp's worker threads, not on the calling thread.
 */
package com.alrodor.identity.platform.network;

import android.text.TextUtils;

import com.alrodor.identity.base.log.xLogger;
import com.alrodor.identity.util.IdentityUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class PopNetHelper {
    /**
     * When non-empty, sent as the "host" header on every request; when empty, OkHttp takes the
     * host from the URL.
     */
    public static String HOST = "";
    public static String appKey = "";
    /**
     * Passed to onError when the call fails without any HTTP response, for example on a timeout or
     * connection error.
     */
    public static final int NET_EXCEPTION_CODE = -1;
    public static final int NET_RESPONSE_INVALID = -2;

    /**
     * Connect, read and write limits in seconds, applied to the client that each httpPost call
     * builds.
     */
    private static final int MAX_TIME_OUT_CONNECT = 20;
    private static final int MAX_TIME_OUT_READ = 20;
    private static final int MAX_TIME_OUT_WRITE = 20;

    /**
     * A null or empty url only logs an error and never reaches the callback; object is handed
     * through to the callback so callers can match results to requests.
     */
    public static void sendAsynRequest(String url, String action, String version, Map<String, String> params, final Object object,
                                       PopNetCallback popNetCallback) {
        if (url != null && !url.isEmpty()) {
            Map<String, String> signParams = new HashMap<>();
            if (appKey == null || appKey.isEmpty()) {
                appKey = IdentityUtils.getAccessKeyId();
            }
            signParams.put("AccessKeyId", appKey);
            signParams.put("Format", "JSON");
            signParams.put("SignatureMethod", "HMAC-SHA1");
            // The UTC timestamp and a fresh UUID nonce make every signed request distinct.
            signParams.put("Timestamp", formatIso8601Date(new Date()));
            signParams.put("SignatureVersion", "1.0");
            signParams.put("SignatureNonce", UUID.randomUUID().toString());
            signParams.put("Version", version);
            signParams.put("Action", action);
            if (params != null) {
                // Drops any caller-supplied Signature so it is neither signed nor sent; this
                // removes it from the caller's own map.
                params.remove("Signature");
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    // Entries with an empty key or value are skipped; a caller key equal to a
                    // fixed field, such as Version, replaces that field because it is put later.
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                        signParams.put(key, value);
                    }
                }
            }
            try {
                // Signing runs after every other field is in the map, so the signature covers
                // exactly what is sent; if signing throws, the text "null" is sent instead and the
                // request still goes out.
                signParams.put("Signature", computeSignature(signParams, "UTF-8"));
            } catch (Throwable e) {
                signParams.put("Signature", "null");
            }
            httpPost(url, signParams, object, popNetCallback);
        } else {
            xLogger.e("url is null.");
        }
    }

    private static void httpPost(String url, Map<String, String> params, final Object object, final PopNetCallback popNetCallback) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(MAX_TIME_OUT_CONNECT, TimeUnit.SECONDS)
                .readTimeout(MAX_TIME_OUT_READ, TimeUnit.SECONDS)
                .writeTimeout(MAX_TIME_OUT_WRITE, TimeUnit.SECONDS)
                .addInterceptor(new HttpLogInterceptor())
                .build();

        xLogger.d("httpPost url:" + url);
        // Logs every parameter, including the signature and AccessKeyId.
        xLogger.d("http-req:" + params.toString());
        FormBody.Builder formBuilder = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            formBuilder.add(entry.getKey(), entry.getValue());
        }
        Request.Builder builder = new Request.Builder();
        if (!TextUtils.isEmpty(HOST)) {
            builder = builder.addHeader("host", HOST);
        }
        Request request = builder.url(url).post(formBuilder.build()).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (popNetCallback != null) {
                    xLogger.e("http error: " + e.getMessage());
                    popNetCallback.onError(NET_EXCEPTION_CODE, e.getMessage(), object);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any HTTP status, including error statuses, goes to onSuccess with
                // response.code(); with no callback set, the response is only closed.
                if (popNetCallback != null && response != null) {
                    ResponseBody responseBody = response.body();
                    String responseStr = responseBody != null ? responseBody.string() : "";
                    xLogger.d("http response: " + responseStr);
                    // Every occurrence of this token in the body is replaced with the text "1009"
                    // before delivery.
                    if (responseStr.contains("InvalidTimeStamp.Expired")) {
                        responseStr = responseStr.replace("InvalidTimeStamp.Expired", String.valueOf(1009));
                    }
                    popNetCallback.onSuccess(response.code(), responseStr, object);
                } else if (response != null) {
                    response.close();
                }
            }
        });
    }

    private static String formatIso8601Date(Date date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        // A zero-offset GMT zone makes the literal trailing 'Z' accurate; a new formatter per call
        // avoids sharing one SimpleDateFormat across threads.
        simpleDateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
        return simpleDateFormat.format(date);
    }

    /**
     * Keys are sorted in natural String order and joined as encoded key=value pairs with "&". For
     * {Format=JSON, Action=Get} this gives "Action=Get&Format=JSON", so the string to sign is
     * "POST&%2F&Action%3DGet%26Format%3DJSON".
     */
    public static String computeSignature(Map<String, String> queries, String encoding) throws Exception {
        String[] sortedKeys = queries.keySet().toArray(new String[]{});
        Arrays.sort(sortedKeys);
        boolean first = true;
        StringBuilder canonicalizedQueryString = new StringBuilder();
        for (String key : sortedKeys) {
            if (first) {
                first = false;
            } else {
                canonicalizedQueryString.append("&");
            }
            canonicalizedQueryString.append(encode(key, encoding)).append("=").append(encode(queries.get(key), encoding));
        }
        StringBuilder stringToSign = new StringBuilder();
        stringToSign.append("POST").append("&");
        stringToSign.append(encode("/", encoding)).append("&");
        stringToSign.append(encode(canonicalizedQueryString.toString(), encoding));

        return IdentityUtils.sign(stringToSign.toString());
    }

    /**
     * URLEncoder applies form encoding, and the replacements turn it into percent-encoding, so "a
     * b*~" becomes "a%20b%2A~". A null value, such as a null version, returns null and is appended
     * as the text "null".
     */
    private static String encode(String value, String encoding) throws UnsupportedEncodingException {
        if (value == null) {
            return null;
        }
        return URLEncoder.encode(value, encoding).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

}
