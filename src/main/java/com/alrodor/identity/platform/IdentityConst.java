/*
 * Holds the SDK's fixed values: the version that the device meta info reports, and the result
 * codes that a verification can end with. Every code is a four-digit string.
 */
package com.alrodor.identity.platform;

public class IdentityConst {

    /**
     * Sent as sdkVersion by IdentityPlatform.getMetaInfo.
     */
    public static final String SDK_VERSION = "1.0.0";

    /**
     * Codes handed to IdentityCenter.exitFlowVerify and returned in IdentityResponse.code. A step
     * that ends well passes CODE_SUCCESS, which moves the flow on to its next step; any other code
     * ends the verification with that code. Codes sent by the server come through unchanged.
     */
    public static class CodeConstants {
        public static final String CODE_SUCCESS = "1000";
        public static final String CODE_USER_BACK = "1001";
        public static final String CODE_STEP_NOT_FOUND = "1002";
        public static final String CODE_NETWORK_ERROR = "1003";
        public static final String CODE_UPLOAD_ERROR = "1004";
        /**
         * The codes group by their second digit: 10xx for the flow and the network, 11xx for the
         * camera, 12xx for the TOYGER-named failures and 13xx for NFC.
         */
        public static final String CODE_ERROR_CAMERA_NO_FOUND = "1101";
        public static final String CODE_ERROR_CAMERA_OPEN_ERROR = "1102";
        public static final String CODE_ERROR_CAMERA_STREAM_ERROR = "1103";
        public static final String CODE_INIT_TOYGER_ERROR = "1201";
        public static final String CODE_TOYGER_LIVENESS_ERROR = "1202";
        public static final String CODE_TOYGER_MODEL_LOAD_ERROR = "1203";
        public static final String ZCODE_NO_NFC_PERMISSION = "1301";
        public static final String NFC_READ_OUT_TIME = "1302";
    }
}
