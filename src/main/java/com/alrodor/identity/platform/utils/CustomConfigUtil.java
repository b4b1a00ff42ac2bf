/*
 * setCustomConfig parses the JSON, maps each known key to a colour, and publishes the result in
 * ocrConfig only when every key is valid. Any error returns a CustomUIConfig that carries the
 * message and leaves ocrConfig as it was.
 */
package com.alrodor.identity.platform.utils;

import android.graphics.Color;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alrodor.identity.platform.config.CustomUIConfig;

/**
 * Checks custom-UI JSON such as {"ocrResultInfoTitleColor":"#1A73E8","ocrResultInfoContentColor":"#F2F2F2"}.
 * Each key is optional; a valid config becomes the one the OCR widgets read.
 */
public class CustomConfigUtil {
    private static final String TITLE_COLOR = "ocrResultInfoTitleColor";
    private static final String CONTENT_COLOR = "ocrResultInfoContentColor";

    /**
     * Starts valid with no colours, so readers fall back to resource colours. It is volatile, so a
     * new config is seen from any thread.
     */
    public static volatile CustomUIConfig ocrConfig = new CustomUIConfig("", null, null);

    public static CustomUIConfig setCustomConfig(int pageCode, String configJson) {
        JSONObject json;
        try {
            json = JSON.parseObject(configJson);
        } catch (RuntimeException e) {
            return new CustomUIConfig("invalid JSON: " + e.getMessage(), null, null);
        }
        if (json == null) {
            return new CustomUIConfig("empty config", null, null);
        }
        Integer[] colors = new Integer[2];
        for (String key : json.keySet()) {
            int i = TITLE_COLOR.equals(key) ? 0 : CONTENT_COLOR.equals(key) ? 1 : -1;
            if (i < 0) {
                // One unknown key rejects the whole config, even when the other keys are valid.
                return new CustomUIConfig("unknown key: " + key, null, null);
            }
            try {
                // Color.parseColor takes forms such as #RRGGBB or #AARRGGBB, so "#1A73E8" becomes
                // 0xFF1A73E8; a bad or null value lands in the catch.
                colors[i] = Color.parseColor(json.getString(key));
            } catch (RuntimeException e) {
                return new CustomUIConfig("invalid color for " + key + ": " + json.getString(key), null, null);
            }
        }
        // A key left out stays null, so the page keeps its default colour for it.
        CustomUIConfig config = new CustomUIConfig("", colors[0], colors[1]);
        ocrConfig = config;
        return config;
    }
}
