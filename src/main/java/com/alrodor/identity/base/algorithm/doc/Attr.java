package com.alrodor.identity.base.algorithm.doc;

/**
 * What the detector found in a frame: the card's corners as x,y pairs in frame pixels, in the
 * order top-left, top-right, bottom-left, bottom-right; null when no card was found.
 */
public class Attr {
    public float[] points;

    public Attr(float[] points) {
        this.points = points;
    }
}
