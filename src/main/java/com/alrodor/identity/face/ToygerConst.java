package com.alrodor.identity.face;

public class ToygerConst {
    /**
     * The verify video's file, in the app's files directory.
     */
    public static final String TOYGER_VERIFY_VIDE = "toyger_verify_video.mp4";
    /**
     * The code a face capture ends with when FACE_VERIFY_TIME_OUT_PERIOD passes without completion.
     */
    public static final String CODE_FACE_TIME_OUT = "1204";
}
