/*
 * Runs the native document recognizer behind two borrowed HandlerThreads: native init, config,
 * frame processing, reset and release all run on the process thread, while results reach the
 * registered IDocCallback list on the callback thread. The public init must come first; it borrows
 * both threads, registers the caller's callback and an optional debug-tool callback, loads the
 * libraries and queues native init and then config, with this service passed to the native side as
 * the delegate. processImage keeps at most one frame in flight. Results come in through the handle
 * methods. release runs the native release synchronously, then returns the threads and clears the
 * callbacks.
 */
package com.alrodor.identity.service.ocr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alrodor.identity.base.BaseIdentityDocService;
import com.alrodor.identity.base.IDocCallback;
import com.alrodor.identity.base.algorithm.doc.Attr;
import com.alrodor.identity.base.algorithm.doc.Config;
import com.alrodor.identity.base.algorithm.doc.Frame;
import com.alrodor.identity.base.algorithm.doc.Info;
import com.alrodor.identity.base.algorithm.doc.State;
import com.alrodor.identity.base.api.IdentityServiceManager;
import com.alrodor.identity.base.log.xLogger;
import com.alrodor.identity.base.thread.HandlerThreadPool;
import com.alrodor.identity.base.utils.BitmapUtil;
import com.alrodor.identity.base.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

public class IdentityDocService extends BaseIdentityDocService {
    /**
     * Asset name copied to local storage on the process thread; the resulting path is passed to
     * native init.
     */
    public static final String ASSET_CARD_DETECTION_MNN = "CardDetection.mnn";

    protected static final String TAG = "IdentityDocService";
    private HandlerThread processThread = null;
    private Handler processThreadHandler = null;
    private HandlerThread callbackThread = null;
    private Handler callbackThreadHandler = null;
    /**
     * Set from the moment a frame is accepted until its task ends; the only gate processImage uses
     * to drop frames.
     */
    private AtomicBoolean isProcessingImage = new AtomicBoolean(false);
    /**
     * Copy-on-write lets the callback thread iterate a snapshot while release clears the list or
     * init adds to it.
     */
    CopyOnWriteArrayList<IDocCallback> iDocCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Created on the first accepted frame and reused for every later one, with only its frame
     * field replaced before each post.
     */
    private IDOCRunnable cacheRunnable;
    private final List<String> models = new ArrayList<>();
    /**
     * Looked up by class name and null when that service is not available; when present, it also
     * receives every processed frame.
     */
    IDocCallback identityDebugToolService;

    @Override
    public boolean init(final Context context, final IDocCallback iDocCallback, String algorithmConfig,String uploadConfig, Map<String, Object> map) {
        // Returns false only when a worker thread could not be borrowed; the native init result is
        // only logged and config always returns true.
        boolean result = init(context, iDocCallback);
        if(result){
            // A null map is replaced so the two config strings can be stored; config reads only
            // the algorithmConfig entry.
            if(map == null){
                map = new HashMap<>();
            }
            if(!TextUtils.isEmpty(algorithmConfig)) {
                map.put("algorithmConfig", algorithmConfig);
            }
            if(!TextUtils.isEmpty(uploadConfig)) {
                map.put("uploadConfig", uploadConfig);
            }
            // Posted after the init task on the same looper, so native config always runs after
            // native init.
            result = config(map);
        }
        return result;
    }

    private boolean init(final Context context, final IDocCallback iDocCallback) {
        // A nonzero code (-1 or -3) means a thread could not be borrowed; nothing is registered
        // then.
        int error = setupWorkingThread();
        if (error != 0) {
            return false;
        }
        iDocCallbacks.add(iDocCallback);
        identityDebugToolService = IdentityServiceManager.getIdentityService("com.alrodor.identity.tools.DebugToolDocService", IDocCallback.class);
        if(identityDebugToolService != null) {
            iDocCallbacks.add(identityDebugToolService);
        }

        if (processThread == null) {
            processThread = new HandlerThread("DocProcessQueue");
            processThread.start();
        }
        if (processThreadHandler == null) {
            processThreadHandler = new Handler(processThread.getLooper());
        }

        final Map info = new HashMap(4);

        // Loaded on the calling thread before the init task is posted, so the native methods are
        // available when that task runs.
        IdentityDoc.loadLibrary(context);

        processThreadHandler.post(new Runnable() {
            public void run() {
                String filePath = FileUtil.copyAssetToLocalFile(context,
                        ASSET_CARD_DETECTION_MNN);
                String path = context.getFilesDir() + File.separator;
                xLogger.d(TAG, "Doc.init filePath:" + filePath + "  path:" + path);
                // A failed native init is only logged; callers learn of no failure here.
                boolean success = IdentityDoc.init(context, filePath, info);
                xLogger.d(TAG, "Doc.init() return : initResult=" + success);
            }
        });
        return true;
    }

    private boolean config(Map<String, Object> conf) {
        // Cast assumes a String or null; the public init always passes a non-null map.
        final String algorithmConfig = (String) conf.get("algorithmConfig");
        if (processThreadHandler != null) {
            final IdentityDocService delegate = this;
            processThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A missing or empty config yields a default Config; otherwise fastjson parses
                    // the string, and a malformed string throws on the process thread.
                    Config docAlgoConfig = TextUtils.isEmpty(algorithmConfig) ? new Config() : JSON.parseObject(algorithmConfig, Config.class);
                    Log.e(TAG, "Doc.config() docAlgoConfig : " + docAlgoConfig.toString());
                    boolean success = IdentityDoc.config(delegate, docAlgoConfig);
                    if (!success) {
                        for (IDocCallback callback : iDocCallbacks) {
                            // Failure is reported as event -4 on the process thread, not on the
                            // callback thread.
                            callback.onEvent(-4, "Configuration failure");
                        }
                    }
                }
            });
        }
        return true;
    }

    private int setupWorkingThread() {

        if (processThread == null) {
            // Keep-alive is set on the pool before borrowing the process thread.
            HandlerThreadPool.setKeepAliveTime(3000);
            // Returns -1 when no process thread is available and -3 when no callback thread is;
            // the process thread is kept in the latter case.
            processThread = HandlerThreadPool.borrowHandlerThread("DocProcessQueue");
            if (processThread == null) {
                return -1;
            }
        }
        if (processThreadHandler == null) {
            processThreadHandler = new Handler(processThread.getLooper());
        }

        if (callbackThread == null) {
            callbackThread = HandlerThreadPool.borrowHandlerThread("DocCallbackQueue");
            if (callbackThread == null) {
                return -3;
            }
        }
        if (callbackThreadHandler == null) {
            callbackThreadHandler = new Handler(callbackThread.getLooper());
        }
        return 0;
    }

    /**
     * At most one frame is in flight. While one is queued or running, later frames are dropped and
     * false is returned. The flag is cleared at the end of the posted task, at once when there is
     * no process thread to post to, and by release, which drops a task still queued.
     */
    public boolean processImage(final Frame frame) {
        // Atomic check-and-set, so when two callers race only one frame is queued.
        if (isProcessingImage.compareAndSet(false, true)) {
            // The native side gets a deep copy, so the caller may reuse its frame buffer once this
            // returns.
            final Frame frameCopy = frame.deepCopy();
            if (cacheRunnable == null) {
                // this.frame reads the field reassigned before each post, so the reused runnable
                // always processes the latest accepted copy.
                cacheRunnable = new IDOCRunnable(frameCopy) {
                    public void run() {
                        // Empty hook here that a subclass can override; it runs on the process
                        // thread before native processing.
                        preProcess();
                        super.run();
                        if(identityDebugToolService != null){
                            identityDebugToolService.processImage(this.frame);
                        }
                        // Cleared last, after the native call and the debug-tool call, so no new
                        // frame is accepted until both finish.
                        isProcessingImage.set(false);
                    }
                };
            }
            cacheRunnable.frame = frameCopy;
            if (processThreadHandler != null) {
                processThreadHandler.post(cacheRunnable);
            } else {
                // Without a process thread nothing was queued, so the flag is cleared and the
                // frame reported as not accepted.
                isProcessingImage.set(false);
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    public void preProcess() {

    }



    public void handleFinish(int orgn, final Info info) {
        if (callbackThreadHandler != null) {
            callbackThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A result without a frame is delivered as a null bitmap with the attributes.
                    if (info.frame == null) {
                        for (IDocCallback callback : iDocCallbacks) {
                            callback.onComplete(null, info.attr);
                        }
                    } else {
                        Frame frame = info.frame;
                        xLogger.d(TAG + " handleFinish >>>> : handleFinish" + "frame.width:" + frame.width+" , frame.height:" + frame.height );

                        // Raw frame bytes become a Bitmap using the mode code that getFrameMode
                        // maps from frame.frameMode.
                        Bitmap bitmap = BitmapUtil.bytes2Bitmap(frame.data, frame.width, frame.height, getFrameMode(frame));
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        Matrix matrix = new Matrix();
                        matrix.setRotate(info.frame.rotation);
                        for (IDocCallback callback : iDocCallbacks) {
                            callback.onComplete(bitmap, info.attr);
                        }
                    }
                }
            });
        }
    }

    /**
     * Posted to the callback thread and silently dropped once release has cleared its handler.
     */
    public void handleUpdate(final State state, final Attr attr) {
        if (callbackThreadHandler != null) {
            callbackThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (IDocCallback callback : iDocCallbacks) {
                        // attr.points is read in the loop, so attr must be non-null whenever any
                        // callback is registered.
                        xLogger.d(TAG + " handleUpdate >>>> : handleUpdate" + "state:" + state+" , attr:" + attr.points );

                        callback.onStateUpdated(state, attr, null);
                    }
                }
            });
        }

    }

    /**
     * Unlike finish and update, events are delivered at once on the caller's thread.
     */
    public void handleEvent(int error, String message) {
        if (iDocCallbacks != null) {
            for (IDocCallback callback : iDocCallbacks) {
                callback.onEvent(error, message);
            }
        }
    }

    /**
     * Queued behind any pending frame, so a frame already posted is processed before the native
     * reset.
     */
    public void reset() {
        if (processThreadHandler != null) {
            processThreadHandler.post(new Runnable() {
                public void run() {

                    IdentityDoc.reset();
                    Log.d(TAG, "IdentityDoc service reset");
                }
            });
        }
    }

    /**
     * Returns at once if init never set up the process thread.
     */
    public void release() {
        if (processThreadHandler == null) {
            return;
        }
        // Blocks until the native release has run on the process thread
        final Semaphore sema = new Semaphore(1);
        try {
            sema.acquire();
        } catch (InterruptedException e) {
            Log.e(TAG, e.toString());
        }
        if (processThreadHandler != null) {
            processThreadHandler.post(new Runnable() {
                public void run() {
                    Log.i(TAG, "before releasing Doc");

                    IdentityDoc.release();

                    sema.release();
                    Log.i(TAG, "Doc is released");
                }
            });
        }

        try {
            sema.acquire();

            if (processThread != null) {
                HandlerThreadPool.returnHandlerThread(processThread);
                processThread = null;
            }
            if (processThreadHandler != null) {
                // Drops any frame task still queued; that task would never clear the flag, so it
                // is cleared here to let frames be accepted after a new init.
                processThreadHandler.removeCallbacksAndMessages(null);
                processThreadHandler = null;
                isProcessingImage.set(false);
            }
            if (callbackThread != null) {
                HandlerThreadPool.returnHandlerThread(callbackThread);
                callbackThread = null;
            }
            if (callbackThreadHandler != null) {
                callbackThreadHandler.removeCallbacksAndMessages(null);
                callbackThreadHandler = null;
            }
            if (iDocCallbacks != null) {
                // Clears every callback, including the debug tool; a later init registers them
                // again.
                iDocCallbacks.clear();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Maps frame.frameMode to the mode code bytes2Bitmap takes: 0 to 3 pass through, 4 and 6 both
     * give 4, 5 gives 6, and any other value gives -1; for example frameMode 5 yields 6.
     */
    private int getFrameMode(Frame frame) {
        switch (frame.frameMode) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
            case 6:
                return 4;
            case 5:
                return 6;
            default:
                return -1;
        }
    }


}
