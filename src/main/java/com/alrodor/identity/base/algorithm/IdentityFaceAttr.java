package com.alrodor.identity.base.algorithm;

/**
 * What the face algorithm reports of the face in a frame.
 */
public class IdentityFaceAttr {
}
