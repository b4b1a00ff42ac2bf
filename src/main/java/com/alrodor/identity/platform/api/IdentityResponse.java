package com.alrodor.identity.platform.api;

/**
 * The result of a verification. Plain string fields only, so it survives a JSON round trip.
 */
public class IdentityResponse {
    public String code;
    public String message;
    public String transactionId;
    public String zimId;

    public IdentityResponse(String code, String message, String transactionId, String zimId) {
        this.code = code;
        this.message = message;
        this.transactionId = transactionId;
        this.zimId = zimId;
    }
}
