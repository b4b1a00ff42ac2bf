/*
 * Stand-in for the face engine SDK's upload info; the stand-in engine produces none.
 */
package com.veldavan.toyger.base.blob;

public class FaceInfo {
}
