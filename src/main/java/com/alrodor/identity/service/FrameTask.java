/*
 * Holds an IDFrame in a Runnable whose run body is empty, so running it does nothing.
 */
package com.alrodor.identity.service;

import com.alrodor.identity.base.algorithm.IDFrame;

public class FrameTask implements Runnable{
    public IDFrame frame;

    /**
     * Stores the given reference as is, with no null check.
     */
    public FrameTask(IDFrame frame) {
        this.frame = frame;
    }

    @Override
    public void run() {
    }
}
