package com.alrodor.identity.platform.network;

import com.alrodor.identity.platform.config.OSSConfig;

/**
 *  zim初始化结果
 */
public interface ZimInitCallback {

    /**
     * @param zimId   zim 初始化得到的zimId
     * @param ossConfig oss 配置 {@link OSSConfig}
     */
    void onSuccess(String zimId, OSSConfig ossConfig, String url, String tipsContent);

    /**
     * Codes arrive as strings here, unlike the int codes of PopNetCallback.
     */
    void onServerError(String code, String des);


    void onError(String code, String des);
}
