package com.veldavan.toyger.base.face;

/**
 * Stand-in for the face engine's state report. messageCode is a FaceJudge state; staticMessage 1
 * asks for a full reset (the face was lost), 0 otherwise.
 */
public class ToygerFaceState {
    public int messageCode;
    public int staticMessage;
}
