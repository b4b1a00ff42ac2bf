/*
 * Callback base for a document read, where onStart has an empty default and subclasses must handle
 * the success and failure results.
 */
package com.alrodor.identity.nfc.core;

import com.alrodor.identity.nfc.model.EDocument;

public abstract class OnGetResultListener {
    /**
     * 开始读取
     */
    public void onStart() {

    }

    /**
     * <br>
     * 读取成功<br>
     *
     */
    public abstract void onSuccess(EDocument doc);

    /**
     * <br>
     * 读取失败<br>
     */
    public abstract void onFailed(int errorCode, String errorMsg);

}
