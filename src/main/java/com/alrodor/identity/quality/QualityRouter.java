/*
 * Reports, through the router interface, a one-item list naming the model file this quality module
 * uses.
 */
package com.alrodor.identity.quality;

import com.alrodor.identity.base.BaseIdentityRouter;

import java.util.Collections;
import java.util.List;

public class QualityRouter implements BaseIdentityRouter {
    public static final String MODEL_NAME = "face_occ.mnn";

    @Override
    public List<String> getModel() {
        // The list returned by singletonList cannot be changed, so callers that need to add
        // entries must copy it first.
        return Collections.singletonList(MODEL_NAME);
    }
}
