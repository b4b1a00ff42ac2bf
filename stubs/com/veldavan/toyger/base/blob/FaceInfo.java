package com.veldavan.toyger.base.blob;

/**
 * Stand-in for the face engine SDK's upload info; the stand-in engine produces none.
 */
public class FaceInfo {
}
