/*
 * Reports a log upload's outcome; onFail receives the failed log paths.
 */
package com.alrodor.identity.platform.network;

import java.util.List;

public interface UploadLogCallback {
    /**
     * 失败回调
     */
    void onFail(List<String> failedLogPaths);

    void onSuccess();
}
