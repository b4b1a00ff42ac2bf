/*
 * An OkHttp interceptor that writes one debug line for each request and one for each answer.
 */
package com.alrodor.identity.platform.network;

import com.alrodor.identity.base.log.xLogger;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs each request and its answer; the body is peeked, so the caller can still read it.
 */
public class HttpLogInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        long start = System.currentTimeMillis();
        xLogger.d("--> " + request.method() + " " + request.url());
        // The timing spans proceed, so it covers the rest of the chain and the network round trip.
        Response response = chain.proceed(request);
        xLogger.d("<-- " + response.code() + " " + request.url() + " (" + (System.currentTimeMillis() - start) + " ms) "
                + response.peekBody(4096).string());
        return response;
    }
}
