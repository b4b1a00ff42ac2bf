/*
 * Receives an asynchronous HTTP result: a status code, the response or error text, and a
 * caller-supplied object.
 */
package com.alrodor.identity.platform.network;

/**
 * 对于http任务的回调结果
 */

public interface PopNetCallback {
    void onSuccess(int code, String response, Object object);

    void onError(int code, String errorMessage, Object object);
}
