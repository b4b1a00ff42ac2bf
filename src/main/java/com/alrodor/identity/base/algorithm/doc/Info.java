package com.alrodor.identity.base.algorithm.doc;

/**
 * A finished detection: the captured frame and what was found in it.
 */
public class Info {
    public Frame frame;
    public Attr attr;

    public Info(Frame frame, Attr attr) {
        this.frame = frame;
        this.attr = attr;
    }
}
