/*
 * A plain holder of four floats, each capture bounded by a min and a max; nothing is checked here.
 */
package com.alrodor.identity.platform.config;

/**
 * Face size thresholds of the far and near captures, from the init answer.
 */
public class IdentityFarNearConfig {
    public float maxFarThreshold;
    public float minFarThreshold;
    public float maxNearThreshold;
    public float minNearThreshold;
}
