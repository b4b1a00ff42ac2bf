package com.alrodor.identity.base.algorithm.doc;

/**
 * The detector's settings, parsed from the algorithm config JSON.
 */
public class Config {
    /** How many frames in a row must show the card in the same place before it is captured. */
    public int stableFrames = 3;

    @Override
    public String toString() {
        return "Config{stableFrames=" + stableFrames + "}";
    }
}
