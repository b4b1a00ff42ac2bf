/*
 * install stores the context and the server settings in IdentityConfig, then copies the host and
 * key id into PopNetHelper's static fields; verify hands each run to IdentityCenter. Both also
 * write matching options, by reflection, onto the static fields of IdentityInnerParams. Those
 * fields keep their values for every later verification, so an option set once stays until it is
 * overwritten.
 */
package com.alrodor.identity.platform.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.alibaba.fastjson.JSONObject;
import com.alrodor.identity.base.log.xLogger;
import com.alrodor.identity.platform.IdentityCenter;
import com.alrodor.identity.platform.IdentityConfig;
import com.alrodor.identity.platform.IdentityConst;
import com.alrodor.identity.platform.IdentityInnerParams;
import com.alrodor.identity.platform.network.PopNetHelper;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The SDK's entry: install once, then verify. Install options: serverUrl, serverHost,
 * accessKeyId and accessKeySecret (the identity server and its credentials), and any
 * IdentityInnerParams field by its name.
 */
public class IdentityPlatform {
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final IdentityPlatform INSTANCE = new IdentityPlatform();

    public static IdentityPlatform getInstance() {
        return INSTANCE;
    }

    public void install(Context context) {
        install(context, null);
    }

    /**
     * Synchronized, so two concurrent installs cannot interleave their writes to the settings.
     */
    public synchronized void install(Context context, Map<String, String> options) {
        IdentityConfig config = IdentityConfig.getInstance();
        config.setContext(context);
        config.setStartContext(context);
        if (options != null) {
            // Only these four keys become IdentityConfig settings; every other key reaches
            // IdentityInnerParams or is ignored.
            for (String key : new String[]{IdentityConfig.SERVER_URL, IdentityConfig.SERVER_HOST,
                    IdentityConfig.ACCESS_KEY_ID, IdentityConfig.ACCESS_KEY_SECRET}) {
                config.putSetting(key, options.get(key));
            }
            applyInnerParams(options);
        }
        // Runs on every install, with or without options, so PopNetHelper mirrors the host and key
        // id that IdentityConfig holds at this point.
        PopNetHelper.HOST = config.getSetting(IdentityConfig.SERVER_HOST);
        PopNetHelper.appKey = config.getSetting(IdentityConfig.ACCESS_KEY_ID);
    }

    /** The device, app and SDK, as JSON text. */
    public static String getMetaInfo(Context context) {
        // The true argument keeps insertion order, so the keys come out in the order they are put.
        JSONObject meta = new JSONObject(true);
        meta.put("deviceType", "android");
        meta.put("deviceManufacturer", Build.MANUFACTURER);
        meta.put("deviceModel", Build.MODEL);
        meta.put("osVersion", Build.VERSION.RELEASE);
        meta.put("apiLevel", Build.VERSION.SDK_INT);
        meta.put("appName", context.getPackageName());
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            meta.put("appVersion", info.versionName);
        } catch (Exception e) {
            xLogger.w("no package info: " + e);
        }
        meta.put("sdkVersion", IdentityConst.SDK_VERSION);
        // Read at call time, so it reflects any SDK_LANGUAGE option applied by install or verify.
        meta.put("language", IdentityInnerParams.SDK_LANGUAGE);
        return meta.toJSONString();
    }

    /** @return the error text, empty when the config was valid and kept */
    public String setCustomUIConfig(int pageCode, String configJson) {
        return IdentityConfig.getInstance().buildCustomUIConfig(pageCode, configJson);
    }

    /**
     * Runs one verification; the callback gets exactly one response. Options: docType (IDCARD or
     * PASSPORT, none for face only) and any IdentityInnerParams field by its name.
     */
    public void verify(String transactionId, Map<String, String> options, IdentityCallback callback) {
        if (options != null) {
            // Applied before the flow starts, so its steps read the new values; the same map,
            // docType included, then goes to startVerify.
            applyInnerParams(options);
        }
        IdentityCenter.getInstance().startVerify(transactionId, options, callback);
    }

    /**
     * Matches each key to a public field of IdentityInnerParams by exact name and sets it
     * statically. An int field takes Integer.valueOf, so "30" becomes 30, while "abc" or a null
     * value is logged and skipped. A boolean field takes Boolean.valueOf, so anything but "true"
     * in any letter case becomes false. Any other field gets the raw string. Keys with no such
     * field, such as serverUrl or docType, are passed over silently.
     */
    private static void applyInnerParams(Map<String, String> options) {
        for (Map.Entry<String, String> option : options.entrySet()) {
            try {
                Field field = IdentityInnerParams.class.getField(option.getKey());
                Class<?> type = field.getType();
                String value = option.getValue();
                field.set(null, type == int.class ? Integer.valueOf(value)
                        : type == boolean.class ? Boolean.valueOf(value) : value);
            } catch (NoSuchFieldException e) {
                // not an inner param
            } catch (Exception e) {
                xLogger.w("option " + option.getKey() + ": " + e);
            }
        }
    }
}
