/*
 * A plain holder filled from the init answer, with public fields plus getters. algorithm and
 * upload stay raw JSONObjects, so their contents are not typed or checked here.
 */
package com.alrodor.identity.platform.config;

import com.alibaba.fastjson.JSONObject;

/**
 * The face algorithm's client settings from the init answer.
 */
public class AndroidClientConfig {
    public DeviceSetting[] deviceSettings;
    public JSONObject algorithm;
    public JSONObject upload;
    public String verifyMode;

    public DeviceSetting[] getDeviceSettings() {
        return deviceSettings;
    }

    public JSONObject getAlgorithm() {
        return algorithm;
    }

    public JSONObject getUpload() {
        return upload;
    }

    public String getVerifyMode() {
        return verifyMode;
    }
}
