package com.alrodor.identity.face;

/**
 * The stages of a face capture.
 */
public enum WorkState {
    INIT,
    FACE_CAPTURING,
    FACE_CAPTURING_DARK,
    PHOTINUS,
    FACE_COMPLETED
}
