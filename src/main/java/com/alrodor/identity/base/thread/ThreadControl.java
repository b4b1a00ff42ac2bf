/*
 * Runs tasks either on one shared background looper thread or on a two-thread pool; both are
 * created lazily and torn down by a delayed idle check. Every run call and markZimActivity
 * reschedule the teardown runnable on the single thread's handler. It fires ten minutes after the
 * last start while sHasZimActivity is false, and five minutes after verifyEnd in every case.
 * Teardown shuts down the pool, returns the looper thread to HandlerThreadPool and clears the
 * fields, so the next call creates fresh ones.
 */
package com.alrodor.identity.base.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class ThreadControl {

    public static boolean sHasZimActivity = false;
    private static HandlerThread sHandlerThread;
    private static ExecutorService sMultiExecutorService;
    private static Handler sSingleHandler;
    /**
     * Posted to the single handler itself, so it runs on that looper thread. shutdownNow
     * interrupts pool tasks that are running and drops the queued ones, of which only the count is
     * logged.
     */
    private static Runnable sPendingCheck = new Runnable() {
        @Override
        public void run() {
            Log.d("SingleThreadControl", "Destroy!");
            if (sMultiExecutorService != null) {
                List<Runnable> unFinishedList = sMultiExecutorService.shutdownNow();
                if (unFinishedList != null && unFinishedList.size() > 0) {
                    Log.d("SingleThreadControl", String.valueOf(unFinishedList.size()));
                }
            }
            sMultiExecutorService = null;
            HandlerThreadPool.returnHandlerThread(sHandlerThread);
            sHandlerThread = null;
            sSingleHandler = null;
        }
    };

    public static void runOnSingleThread(Runnable runnable) {
        verifyBegin();
        if (runnable == null) {
            return;
        }
        Handler handler = getSingleExecutor();
        if (handler != null) {
            handler.post(runnable);
        } else {
            runnable.run();
        }
    }

    public static void runOnMultiThread(Runnable runnable) {
        verifyBegin();
        if (runnable == null) {
            return;
        }
        ExecutorService executor = getMultiExecutor();
        if (executor != null && !executor.isShutdown()) {
            try {
                executor.execute(runnable);
            } catch (RejectedExecutionException e) {
                // If the pool rejects the task, for example because teardown shut it down after
                // the isShutdown check, the task runs on the single looper thread instead.
                runOnSingleThread(runnable);
            }
        } else {
            runOnSingleThread(runnable);
        }
    }

    private static Handler getSingleExecutor() {
        if (sSingleHandler == null) {
            // Double-checked creation under the class lock, so concurrent first calls borrow only
            // one HandlerThread.
            synchronized (ThreadControl.class) {
                if (sSingleHandler == null) {
                    sHandlerThread = HandlerThreadPool.borrowHandlerThread("SingleThreadControl");
                    sSingleHandler = new Handler(sHandlerThread.getLooper());
                }
            }
        }
        return sSingleHandler;
    }

    private static ExecutorService getMultiExecutor() {
        if (sMultiExecutorService == null) {
            synchronized (ThreadControl.class) {
                if (sMultiExecutorService == null) {
                    // With two threads, at most two pool tasks run at once and the rest wait in
                    // the queue.
                    sMultiExecutorService = Executors.newFixedThreadPool(2);
                }
            }
        }
        return sMultiExecutorService;
    }

    public static void verifyBegin() {
        Handler handler = getSingleExecutor();
        if (handler != null) {
            // Removing first keeps at most one teardown pending; while sHasZimActivity is true
            // nothing is re-posted, so the threads stay alive until verifyEnd or
            // markZimActivity(false).
            handler.removeCallbacks(sPendingCheck);
            if (!sHasZimActivity) {
                handler.postDelayed(sPendingCheck, 10 * 60 * 1000);
            }
        }
    }

    public static void verifyEnd() {
        Handler handler = getSingleExecutor();
        if (handler != null) {
            handler.removeCallbacks(sPendingCheck);
            // Unlike verifyBegin, this always schedules teardown, 300000 ms ahead.
            handler.postDelayed(sPendingCheck, 5 * 60 * 1000);
        }
    }

    public static void markZimActivity(boolean has) {
        sHasZimActivity = has;
        if (has) {
            verifyBegin();
        } else {
            verifyEnd();
        }
    }
}
