package com.alrodor.identity.base.algorithm;

/**
 * What the face algorithm service is initialised with.
 */
public class IdentityAlgConfig {
    public boolean isOpenQualityCheck;
    /**
     * The liveness actions asked for, e.g. "faceBlinkLiveness" or "faceFarNearLiveness#PhotinusLiveness".
     */
    public String livenessCombinations;
    public int detectImageFormat;
    public boolean isOpenDegrade;
    public float maxFarThreshold;
    public float minFarThreshold;
    public float maxNearThreshold;
    public float minNearThreshold;
}
