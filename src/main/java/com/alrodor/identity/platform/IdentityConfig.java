/*
 * Holds SDK-wide configuration in a lazily created singleton: string settings, the application
 * Context, a weakly held start Context and a custom UI config. When no Context has been set,
 * getContext() falls back to the top activity tracked by IDActivityLifeCircle.
 */
package com.alrodor.identity.platform;

import android.app.Activity;
import android.content.Context;

import com.alrodor.identity.platform.config.CustomUIConfig;
import com.alrodor.identity.platform.utils.CustomConfigUtil;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IdentityConfig {
    /** Install settings: the identity server's URL, its Host header, and the request credentials. */
    public static final String SERVER_URL = "serverUrl";
    public static final String SERVER_HOST = "serverHost";
    public static final String ACCESS_KEY_ID = "accessKeyId";
    public static final String ACCESS_KEY_SECRET = "accessKeySecret";

    /**
     * ConcurrentHashMap rejects null values, which is why putSetting skips them.
     */
    private final Map<String, String> settings = new ConcurrentHashMap<>();

    private Context context;

    /**
     * The Context is held weakly so this singleton does not keep it alive.
     */
    private WeakReference<Context> startContext;

    private CustomUIConfig customUIConfig;

    public CustomUIConfig getCustomUIConfig() {
        return customUIConfig;
    }

    /**
     * This returns the builder's error message, and an invalid result leaves the previous
     * customUIConfig in place.
     */
    public String buildCustomUIConfig(int pageCode, String configMap) {
        CustomUIConfig ui = CustomConfigUtil.setCustomConfig(pageCode, configMap);
        if (ui.isValid()) {
            customUIConfig = ui;
        }
        return ui.getErrMsg();
    }

    public IdentityConfig setContext(Context context) {
        // Only the first non-null Context is kept, and it is stored as the application Context so
        // that no activity is retained.
        if (this.context == null && context != null) {
            this.context = context.getApplicationContext();
        }
        return this;
    }

    public Context getContext() {
        if (context == null) {
            Activity activity = IDActivityLifeCircle.getInstance().getTopActivity();
            // With no tracked activity this passes null, which setContext ignores, so getContext()
            // returns null.
            setContext(activity);
        }
        return context;
    }


    private IdentityConfig() {
    }

    public static IdentityConfig getInstance() {
        return SConfigHolder.sConfig;
    }

    /**
     * The JVM creates sConfig when this class is first used, so it is built on the first
     * getInstance() call.
     */
    private static final class SConfigHolder {
        static final IdentityConfig sConfig = new IdentityConfig();
    }

    /** "" when the setting is absent. */
    public String getSetting(String key) {
        String value = settings.get(key);
        return value == null ? "" : value;
    }

    public void putSetting(String key, String value) {
        // A null value is skipped, and any existing value for the key stays.
        if (value != null) {
            settings.put(key, value);
        }
    }

    public Context getStartContext() {
        if (startContext != null) {
            // This is null once the referenced Context has been garbage-collected.
            return startContext.get();
        }
        return null;
    }

    public void setStartContext(Context context) {
        if (startContext != null) {
            startContext.clear();
        }
        startContext = new WeakReference<>(context);
    }
}
