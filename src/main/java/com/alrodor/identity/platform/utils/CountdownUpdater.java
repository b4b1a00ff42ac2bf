/*
 * startCountDown reports the full count at once, then posts a tick every time unit. pause and
 * resume remove and re-post that tick, and cleanup ends it for good.
 */
package com.alrodor.identity.platform.utils;

import android.os.Handler;
import android.os.Looper;

import com.alrodor.identity.platform.IdentityInnerParams;

/**
 * Counts whole seconds down on the main thread; the unit is IdentityInnerParams.DURATION_TIME_UNIT.
 */
public class CountdownUpdater {

    public interface Callback {
        void onCountDownUpdate(int seconds);

        void onCountdownCompleted();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Callback callback;
    private int remaining;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Example with 3: update(3) at the start, update(2) and update(1) on the first two
            // ticks, then onCountdownCompleted on the third tick, with no update(0).
            remaining--;
            if (remaining > 0) {
                callback.onCountDownUpdate(remaining);
                handler.postDelayed(this, IdentityInnerParams.DURATION_TIME_UNIT);
            } else {
                callback.onCountdownCompleted();
            }
        }
    };

    private CountdownUpdater(int seconds, Callback callback) {
        this.remaining = seconds;
        this.callback = callback;
    }

    public static CountdownUpdater startCountDown(int seconds, Callback callback) {
        CountdownUpdater updater = new CountdownUpdater(seconds, callback);
        callback.onCountDownUpdate(seconds);
        updater.resume();
        return updater;
    }

    public void pause() {
        handler.removeCallbacks(tick);
    }

    public void resume() {
        // Removing first keeps a single pending tick however often resume is called. The next tick
        // waits a full unit, not the rest of the paused one.
        handler.removeCallbacks(tick);
        if (remaining > 0) {
            handler.postDelayed(tick, IdentityInnerParams.DURATION_TIME_UNIT);
        }
    }

    public void cleanup() {
        // Zeroing remaining makes any later resume post nothing, so onCountdownCompleted never
        // comes after cleanup.
        remaining = 0;
        handler.removeCallbacks(tick);
    }
}
