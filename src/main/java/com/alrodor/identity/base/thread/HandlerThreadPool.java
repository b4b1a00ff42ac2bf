package com.alrodor.identity.base.thread;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.List;

/**
 * A pool of started HandlerThreads. A returned thread waits keep-alive ms for a new borrower,
 * then quits.
 */
public class HandlerThreadPool {

    private static long keepAliveTime = 3000;
    private static final List<HandlerThread> idle = new ArrayList<>();

    public static synchronized void setKeepAliveTime(long ms) {
        keepAliveTime = ms;
    }

    /**
     * @return a started thread under the given name, or null if none can be started
     */
    public static synchronized HandlerThread borrowHandlerThread(String name) {
        while (!idle.isEmpty()) {
            HandlerThread thread = idle.remove(idle.size() - 1);
            if (thread.isAlive() && thread.getLooper() != null) {
                new Handler(thread.getLooper()).removeCallbacksAndMessages(idle);
                thread.setName(name);
                return thread;
            }
        }
        try {
            HandlerThread thread = new HandlerThread(name);
            thread.start();
            return thread.getLooper() != null ? thread : null;
        } catch (Throwable e) {
            return null;
        }
    }

    public static synchronized void returnHandlerThread(final HandlerThread thread) {
        if (thread == null || !thread.isAlive() || idle.contains(thread)) {
            return;
        }
        idle.add(thread);
        new Handler(thread.getLooper()).postAtTime(new Runnable() {
            @Override
            public void run() {
                synchronized (HandlerThreadPool.class) {
                    if (idle.remove(thread)) {
                        thread.quitSafely();
                    }
                }
            }
        }, idle, android.os.SystemClock.uptimeMillis() + keepAliveTime);
    }
}
