/*
 * Holds process-wide SDK options as mutable, non-final statics that any code can read or
 * overwrite: language, OCR display and edit switches, timeout periods, an error limit,
 * orientation, watermark and layout or colour choices.
 */
package com.alrodor.identity.platform;

public class IdentityInnerParams {
    public static String SDK_LANGUAGE = "";
    public static int DURATION_TIME_UNIT = 1000;
    public static boolean ENABLE_IDCARD_FACE_ONLY = false;
    public static boolean ENABLE_SHOW_OCR_RESULT = true;
    public static boolean ENABLE_EDIT_OCR_RESULT = true;
    public static boolean ENABLE_SHOW_ALBUM_ICON = true;
    public static int OCR_RESULT_TIME_OUT_PERIOD = 0;
    public static int FACE_VERIFY_TIME_OUT_PERIOD = 30;
    public static int CARD_OCR_TIME_OUT_PERIOD = 20;
    public static int MAX_ERROR_TIMES = 3;
    public static boolean LAND_UI = false;
    public static String WATER_MARK_TEXT = "";
    public static String CLOSE_BUTTON_LAYOUT = "Left";
    /**
     * These three fields have no initializer, so they start as null rather than "".
     */
    public static String PROTOCOL;
    public static String ROUND_PROGRESS_COLOR;
    public static String OCR_BUTTON_BACK_COLOR;

}
