/*
 * A single-field holder filled from the init answer; the mode stays a string.
 */
package com.alrodor.identity.platform.model;

/**
 * NFC settings from the init answer. nfcMode "2" closes the NFC input screen on any read failure.
 */
public class NfcConfigRes {
    public String nfcMode;

    public String getNfcMode() {
        return nfcMode;
    }
}
