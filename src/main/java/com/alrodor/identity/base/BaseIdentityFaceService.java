package com.alrodor.identity.base;

import android.content.Context;

import com.alrodor.identity.base.algorithm.IDFrame;
import com.alrodor.identity.base.algorithm.IdentityAlgConfig;

/**
 * The face algorithm service: fed camera frames, it reports states, events, the best frames and
 * completion through the IdentityFaceCallback given to init.
 */
public abstract class BaseIdentityFaceService {

    public abstract boolean init(Context context, IdentityAlgConfig config, IdentityFaceCallback callback);

    public abstract boolean processImage(IDFrame frame);

    public abstract void reset();

    public abstract void release();

    /**
     * Ends the colour-flash (photinus) collection, so the service can complete.
     */
    public abstract void finishPhotinus();

    /**
     * Switches the far/near distance action on or off.
     */
    public abstract void setFarNearAction(boolean on);
}
