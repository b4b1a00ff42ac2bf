/*
 * Produced by CustomConfigUtil.setCustomConfig. A non-empty errMsg marks a rejected config, and a
 * null colour means the page keeps its resource colour.
 */
package com.alrodor.identity.platform.config;

import android.content.Context;

import com.alrodor.identity.base.utils.ContextUtils;
import com.alrodor.identity.platform.IdentityConfig;

/**
 * A checked custom-UI config. The colour getters return the custom colour when one is set, else
 * the colour of the given resource.
 */
public class CustomUIConfig {
    private final String errMsg;
    private final Integer ocrResultInfoTitleColor;
    private final Integer ocrResultInfoContentColor;

    public CustomUIConfig(String errMsg, Integer ocrResultInfoTitleColor, Integer ocrResultInfoContentColor) {
        this.errMsg = errMsg;
        this.ocrResultInfoTitleColor = ocrResultInfoTitleColor;
        this.ocrResultInfoContentColor = ocrResultInfoContentColor;
    }

    public boolean isValid() {
        // errMsg must not be null; every construction in CustomConfigUtil passes a string, which
        // is empty on success.
        return errMsg.isEmpty();
    }

    /** Empty when the config is valid. */
    public String getErrMsg() {
        return errMsg;
    }

    public int getOcrResultInfoTitleColor(int defaultColorRes) {
        return color(ocrResultInfoTitleColor, defaultColorRes);
    }

    public int getOcrResultInfoContentColor(int defaultColorRes) {
        return color(ocrResultInfoContentColor, defaultColorRes);
    }

    @SuppressWarnings("deprecation")
    private static int color(Integer custom, int defaultColorRes) {
        if (custom != null) {
            return custom;
        }
        Context context = IdentityConfig.getInstance().getContext();
        return (context != null ? context : ContextUtils.getApplication()).getResources().getColor(defaultColorRes);
    }
}
