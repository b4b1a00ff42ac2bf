/*
 * Carries one verification's outcome to IdentityCallback. The constructor fills the four
 * identifying strings; docInfo starts null and is only assigned after construction.
 */
package com.alrodor.identity.platform.api;

import java.util.Map;

/**
 * The result of a verification. Plain string and map fields only, so it survives a JSON round trip.
 */
public class IdentityResponse {
    public String code;
    public String message;
    public String transactionId;
    public String zimId;
    /** The document fields that the OCR scan or the passport chip gave, as confirmed; null without a document step. */
    public Map<String, Object> docInfo;

    public IdentityResponse(String code, String message, String transactionId, String zimId) {
        this.code = code;
        this.message = message;
        this.transactionId = transactionId;
        this.zimId = zimId;
    }
}
