/*
 * Supplies the access key id and HMAC request signatures, reading both from IdentityConfig
 * settings on every call.
 */
package com.alrodor.identity.util;

import android.util.Base64;

import com.alrodor.identity.platform.IdentityConfig;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Request credentials. Both come from the install settings; none is built in.
 */
public class IdentityUtils {

    /** The access key id, "" when none is installed. */
    public static String getAccessKeyId() {
        return IdentityConfig.getInstance().getSetting(IdentityConfig.ACCESS_KEY_ID);
    }

    /** Base64 HMAC-SHA1 of the string to sign, keyed with the installed access key secret. */
    public static String sign(String stringToSign) throws Exception {
        String secret = IdentityConfig.getInstance().getSetting(IdentityConfig.ACCESS_KEY_SECRET);
        // With no secret installed, signing fails with IllegalStateException rather than producing
        // a MAC.
        if (secret.isEmpty()) {
            throw new IllegalStateException("no access key secret installed");
        }
        // A new Mac per call means no instance is shared between threads.
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        // NO_WRAP keeps the Base64 text on one line with no trailing newline.
        return Base64.encodeToString(mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}
