/*
 * Implemented by the caller of IdentityPlatform.verify, which passes it on to
 * IdentityCenter.startVerify.
 */
package com.alrodor.identity.platform.api;

/**
 * Receives the one response of a verification.
 */
public interface IdentityCallback {
    boolean response(IdentityResponse response);
}
