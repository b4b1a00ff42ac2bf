/*
 * Runs one face-verification attempt as a process-wide singleton that camera, algorithm and
 * photinus-emulator callbacks all report to. Preview frames enter through onPreviewFrame, pass a
 * one-at-a-time gate and go to the identity face service and, when the device-degrade flag is set,
 * also to the Toyger service. Their callbacks move a work state from FACE_CAPTURING through
 * PHOTINUS, where frames also feed the emulator, to FACE_COMPLETED. They also decide when buffered
 * frames become a verification video or zip. The UI hears of progress only through integer
 * messages and runnables on the handler passed to init, which must run before frames arrive;
 * onRelease ends the singleton.
 */
package com.alrodor.identity.face;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.veldavan.toyger.base.algorithm.TGDepthFrame;
import com.veldavan.toyger.base.algorithm.TGFrame;
import com.veldavan.toyger.base.algorithm.ToygerCameraConfig;
import com.veldavan.toyger.base.blob.FaceDataFrameInfo;
import com.veldavan.toyger.base.blob.FaceInfo;
import com.veldavan.toyger.base.face.ToygerFaceAttr;
import com.veldavan.toyger.base.face.ToygerFaceCallback;
import com.veldavan.toyger.base.face.ToygerFaceService;
import com.veldavan.toyger.base.face.ToygerFaceState;
import com.alrodor.identity.base.BaseIdentityFaceService;
import com.alrodor.identity.base.CameraData;
import com.alrodor.identity.base.IdentityFaceCallback;
import com.alrodor.identity.base.algorithm.IDFrame;
import com.alrodor.identity.base.algorithm.IdentityAlgConfig;
import com.alrodor.identity.base.algorithm.IdentityFaceAttr;
import com.alrodor.identity.base.api.IdentityServiceManager;
import com.alrodor.identity.base.blog.CryptoManager;
import com.alrodor.identity.base.log.xLogger;
import com.alrodor.identity.base.utils.CameraUtil;
import com.alrodor.identity.base.utils.ImageUtils;
import com.alrodor.identity.base.utils.ZipUtils;
import com.alrodor.identity.face.photinus.OnVideoWriteListener;
import com.alrodor.identity.face.photinus.PhotinusCallbackListener;
import com.alrodor.identity.face.photinus.PhotinusEmulator;
import com.alrodor.identity.face.photinus.PhotinusFrame;
import com.alrodor.identity.face.photinus.VideoEncoderHelper;
import com.alrodor.identity.face.photinus.VideoFormatConfig;
import com.alrodor.identity.face.ui.ToygerActivity;
import com.alrodor.identity.face.ui.widget.EllipseHoleView;
import com.alrodor.identity.face.utils.ChameleonHelper;
import com.alrodor.identity.platform.IdentityCenter;
import com.alrodor.identity.platform.IdentityConst;
import com.alrodor.identity.platform.camera.CameraParams;
import com.alrodor.identity.platform.camera.ICameraCallback;
import com.alrodor.identity.platform.camera.ICameraInterface;
import com.alrodor.identity.platform.config.AndroidClientConfig;
import com.alrodor.identity.platform.config.DeviceSetting;
import com.alrodor.identity.platform.config.IdentityFarNearConfig;
import com.alrodor.identity.platform.log.RecordLevel;
import com.alrodor.identity.platform.log.RecordService;
import com.alrodor.identity.platform.utils.MiscUtil;
import com.alrodor.identity.platform.utils.SsExt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One object serves as camera callback, Toyger callback and identity-service callback, so the
 * fields below are read and written by whichever threads deliver those callbacks and by runnables
 * posted to the UI handler.
 */
public class ToygerPresenter implements ToygerFaceCallback, ICameraCallback, IdentityFaceCallback {

    /**
     * Supplied to init: onFrameAvailable fires once for each preview frame admitted past the busy
     * flag, after the attempt to hand it to ZIMFinallImage. resetIndex fires when onStateUpdated
     * gets staticMessage 1, or when resetFaceHandle abandons a running photinus collection.
     */
    public interface FrameCallback {
        void onFrameAvailable();

        void resetIndex();
    }

    private static final String TAG = "ToygerPresenter";
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built object;
     * onRelease sets it back to null, so the next getInstance call builds a fresh presenter.
     */
    private static volatile ToygerPresenter instance;
    private CryptoManager cryptoManager;
    private Context ctx;
    private Handler uiHandler;
    private ICameraInterface mCameraInterface;
    private FrameCallback frameCallback;

    private ToygerFaceService mToygerFaceService;
    private BaseIdentityFaceService mIdentityFaceService;
    private ChameleonHelper chameleonHelper;
    /**
     * INIT until init finishes configuring the services, then FACE_CAPTURING. onPreviewFrame only
     * processes frames in FACE_CAPTURING, FACE_CAPTURING_DARK or PHOTINUS, and onToygerComplete
     * moves it to FACE_COMPLETED.
     */
    private WorkState mWorkState = WorkState.INIT;
    /**
     * Holds the state that was active when photinus collection began, so cancelling the collection
     * in onStateUpdated or resetFaceHandle can return to it.
     */
    private WorkState mLastWorkState = mWorkState;

    /**
     * Frame type stamped on each TGFrame. onEvent sets 0 while FACE_CAPTURING and 1 otherwise, and
     * event -1 forces 1; it changes only when an event arrives, not per frame.
     */
    private int mWorkFrameType = 0;

    // 正在处理帧时，新到的帧直接丢弃
    private AtomicBoolean isProcessingImage = new AtomicBoolean(false);
    /**
     * Gate for Toyger processing in onPreviewFrame: face-state code 101 switches it off and 102
     * switches it back on, with compareAndSet so repeated codes change nothing.
     */
    private final AtomicBoolean isTurnOnProcessing = new AtomicBoolean(true);

    /**
     * While true and the state is PHOTINUS, each preview frame is also copied into the emulator.
     * It is cleared when collection is cancelled, fails to initialize, or its files are ready.
     */
    private boolean forwardFrameToPhotinus = false;
    private boolean forwardFrameToChameleon = false;
    /**
     * Makes the far-near start in onStateUpdated happen once; only resetOutVideoParams clears it
     * again.
     */
    private boolean forwardFrameToFarNear = false;
    /**
     * True until the emulator has been initialized from the first PHOTINUS frame's size. It is set
     * back to true whenever collection is abandoned, so the next entry initializes again.
     */
    private boolean photinusIsFirstFrame = true;
    private boolean faceCovered = false;

    private boolean useVideo = false;
    private boolean usePhotinus = false;
    /**
     * Ensures initToygerCameraParams runs only once per init, on the first frame, and only when
     * isDeviceAlgoDegrade is set. A failed config is not retried, because the flag is set either
     * way.
     */
    private boolean isToygerCameraInited = false;
    /**
     * Read from IdentityCenter in init; when true, frames also go to the Toyger service, and the
     * V2 event and state handlers are used instead of V1.
     */
    private boolean isDeviceAlgoDegrade = false;
    /**
     * Far-near mode flag. It is set before the shrink animation begins, so repeated startFarNear
     * calls are ignored, and it is cleared by stopFarNear and onRelease.
     */
    private boolean isFarNear = false;

    /**
     * Accumulates the Toyger config. initToygerFaceService adds the fixed keys and server configs;
     * initToygerCameraParams adds the mirror and camera settings and then sends the whole map
     * through config. clear does not empty it, so keys from an earlier attempt on the same
     * instance stay unless overwritten.
     */
    private Map<String, Object> toygerParams = new HashMap<>();
    /**
     * While true, every preview frame is dropped at the top of onPreviewFrame, before any state or
     * buffer is touched.
     */
    private boolean isMsgBoxPopuped = false;
    /**
     * Makes the backup face bitmap be taken at most once per init. livenessFaceState holds the
     * last code posted to the UI from onStateUpdated or the face-state handlers, and the backup is
     * taken when that code is 11 or 2.
     */
    private boolean isGetBackupFaceBitmap = false;
    private int livenessFaceState;


    /**
     * Bitmaps 高质量帧
     */
    private Bitmap highQualityFaceImage;
    /**
     * Far and near images come from the identity service callbacks and are mirrored into
     * IdentityCenter; the mouth, head-turn and blink images are kept only here.
     */
    private Bitmap highQualityNearImage;
    private Bitmap highQualityFarImage;
    private Bitmap openMouthImage;
    private Bitmap headToLeftImage;
    private Bitmap headToRightImage;
    private Bitmap blinkImage;
    private ToygerFaceAttr highQualityFaceAttr;
    /**
     * 认证视频 路径
     */
    private String videoPath;
    private String photinusVideoPath;
    private String photinusMetadataFilePath;
    /**
     * 采集视频帧
     */
    private CopyOnWriteArrayList<CameraData> videoDataFrames;
    /**
     * videoDataFrames is the rolling buffer filled by saveVideoFrame; outVideoDataFrames is the
     * snapshot that gets encoded or zipped. Once the snapshot is non-empty, saveVideoFrame stops
     * adding to the rolling buffer.
     */
    private CopyOnWriteArrayList<CameraData> outVideoDataFrames;
    /**
     * 采集视频帧最大张数
     */
    private final int maxOutputFrame = 30;
    /**
     * 作为视频帧采集时间，防止眨眼动作被截断
     */
    private int frameCountAfterAction = 5;
    /**
     * After an action passes, blinkPassed is set and frameCountAfterAction is armed at 5.
     * saveVideoFrame then decrements the counter on each frame and stores five more frames (4, 3,
     * 2, 1, 0). On the sixth frame the counter reaches -1 and the snapshot is requested instead,
     * so the action is not cut off at the end of the clip.
     */
    private boolean blinkPassed = false;

    /**
     * 炫彩帧采集开始时间
     */
    private Long photinusCollectionStartTime;

    /**
     * Photinus Emulator
     */
    private PhotinusEmulator photinusInstance;
    /**
     * Photinus Preview Frame Rotation
     */
    private int photinusFrameRotation;

    public void setCryptoManager(CryptoManager cryptoManager) {
        this.cryptoManager = cryptoManager;
    }

    public CryptoManager getCryptoManager() {
        return cryptoManager;
    }

    private ToygerPresenter() {
    }

    /**
     * Double-checked locking: the unsynchronized null test keeps the common path lock-free, and
     * the second test inside the lock stops two threads from both creating an instance.
     */
    public static ToygerPresenter getInstance() {
        if (instance == null) {
            synchronized (ToygerPresenter.class) {
                if (instance == null) {
                    instance = new ToygerPresenter();
                }
            }
        }
        return instance;
    }

    public void setUsePhotinus(boolean usePhotinus) {
        this.usePhotinus = usePhotinus;
    }

    public boolean isUsePhotinus() {
        return this.usePhotinus;
    }

    /**
     * Asks the emulator to package its collected frames using the current photinus video path,
     * color size and algorithm angle. The returned path replaces photinusVideoPath only when
     * non-empty, but is returned as is. Without an emulator the result is the empty string.
     */
    public String zipPhotinusFrames() {
        if (photinusInstance != null) {
            String path = photinusInstance.zipPhotinusFrames(photinusVideoPath, mCameraInterface.getColorWidth(), mCameraInterface.getColorHeight(), calcAlgorithmAngle());
            if (!TextUtils.isEmpty(path)) {
                photinusVideoPath = path;
            }
            return path;
        }
        return "";
    }

    public boolean isFarNear() {
        return isFarNear;
    }

    public void setFarNear(boolean farNear) {
        isFarNear = farNear;
    }

    public void stopFarNear() {
        stopFarNear(false);
    }

    /**
     * Does nothing unless far-near is active. Otherwise it switches the identity service's
     * far-near action off and clears the flag. When shouldReset is true and the context is the
     * activity, it also animates the ellipse back, using a listener that reacts to nothing.
     */
    public void stopFarNear(boolean shouldReset) {
        if (isFarNear()) {
            if (mIdentityFaceService != null) {
                mIdentityFaceService.setFarNearAction(false);
            }
            setFarNear(false);
            if (shouldReset) {
                if (ctx instanceof ToygerActivity) {
                    final ToygerActivity activity = (ToygerActivity) ctx;
                    activity.resetEllipseHoleView(new AnimatorListenerAdapter() {
                    });
                }

            }
        }
    }

    /**
     * The flag is set before the shrink animation starts, so a second call while it runs does
     * nothing. The identity service gets setFarNearAction(true) only when the animation ends,
     * after the ellipse has reached its shrunken size. The 100 ms sleep then holds the thread
     * delivering that callback, and an interrupt becomes a RuntimeException. Without a
     * ToygerActivity context nothing happens, not even the flag.
     */
    public void startFarNear() {

        if (!isFarNear()) {
            if (ctx instanceof ToygerActivity) {
                final ToygerActivity activity = (ToygerActivity) ctx;
                setFarNear(true);
                activity.shrinkEllipseHoleView(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        try {
                            if (mIdentityFaceService != null) {
                                mIdentityFaceService.setFarNearAction(true);
                            }
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
            }
        }
    }

    public void setMsgBoxPopuped(boolean msgBoxPopuped) {
        isMsgBoxPopuped = msgBoxPopuped;
    }

    /**
     * Both path setters mirror the value into IdentityCenter, so passing null clears the shared
     * copy too.
     */
    public void setPhotinusVideoPath(String photinusVideoPath) {
        this.photinusVideoPath = photinusVideoPath;
        IdentityCenter.getInstance().setPhotinusVideoPath(photinusVideoPath);
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
        IdentityCenter.getInstance().setVerifyVideoPath(videoPath);
    }

    /**
     * Order matters. clear wipes the previous attempt first, including discarding a leftover
     * emulator. The context, handler and camera are then stored before the services start, because
     * initToygerFaceService reads the public key through ctx. A false Toyger init or a failing
     * emulator constructor aborts with false, while identity-service problems are only recorded.
     * The state becomes FACE_CAPTURING near the end, so onPreviewFrame ignores frames that arrive
     * before that.
     */
    public boolean init(Context c, Handler h, ICameraInterface cameraInterface, FrameCallback frameCallback) {
        clear();
        ctx = c;
        uiHandler = h;
        mCameraInterface = cameraInterface;
        this.frameCallback = frameCallback;
        //初始化Toyger Face Service
        mToygerFaceService = new ToygerFaceService();
        // Looked up by class name and may be null; initIdentityService records that case, and
        // every later use checks for null.
        mIdentityFaceService = IdentityServiceManager.getIdentityService("com.alrodor.identity.service.IdentityFaceService",
                        BaseIdentityFaceService.class);
        // Toyger server get
        if (!mToygerFaceService.init(c, false, this)) {
            return false;
        }
        // Overwrites the true that clear set, so photinus use follows the IdentityCenter config
        // for this attempt.
        usePhotinus = IdentityCenter.getInstance().isContainsPhotinus();

        if (usePhotinus) {
            try {
                photinusInstance = new PhotinusEmulator();
            } catch (Throwable e) {
                RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "ClientConfigError", "status", Log.getStackTraceString(e));
                return false;
            }
        }
        if (IdentityCenter.getInstance().isChameleonFrameEnable()) {
            chameleonHelper = new ChameleonHelper();
        }

        // 识别视频
        isDeviceAlgoDegrade = IdentityCenter.getInstance().getDeviceAlgoDegrade();
        String verifyVideo = IdentityCenter.getInstance().getDocVideo();
        // Video frames are buffered only when the doc-video setting is exactly "Y"; any other
        // value, including null, turns buffering off.
        setUseVideo(TextUtils.equals("Y", verifyVideo));
        // 初始化 服务器配置
        AndroidClientConfig clientConfig = IdentityCenter.getInstance().getAndroidClientConfig();
        initToygerFaceService(clientConfig);
        mWorkState = WorkState.FACE_CAPTURING;
        // 初始化远近距
        initIdentityService();
        return true;
    }

    public boolean getUseVideo() {
        return this.useVideo;
    }

    /**
     * 开启 视频采集
     * @param useVideo
     */
    public synchronized void setUseVideo(boolean useVideo) {
        this.useVideo = useVideo;
        // Enabling empties both frame lists (creating them if absent) and resets the post-action
        // counter, the blink flag and the far-near start flag. Disabling only clears the flag and
        // leaves existing frames in place. The method is synchronized so two callers cannot
        // interleave the reset.
        if (useVideo) {
            if (videoDataFrames == null) {
                videoDataFrames = new CopyOnWriteArrayList<>();
            } else {
                cleanCameraData(videoDataFrames);
            }

            if (outVideoDataFrames == null) {
                outVideoDataFrames = new CopyOnWriteArrayList<>();
            } else {
                cleanCameraData(outVideoDataFrames);
            }
            resetOutVideoParams();
        }
    }

    /**
     * Skips all setup, after recording an error, when the service lookup in init returned null.
     * Any exception while building the config or starting the service is recorded at info level
     * and swallowed, so init still returns true.
     */
    private void initIdentityService() {
        if (mIdentityFaceService != null) {
            RecordService.getInstance().recordEvent(RecordLevel.LOG_DEBUG, "ConfigIdentityService", "config", "IdentityFaceService ");
        } else {
            RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "ConfigIdentityService", "config", "IdentityFaceService is null");
            return;
        }
        try {
            IdentityFarNearConfig identityFarNearConfig = IdentityCenter.getInstance().getFarNearConfig();
            String appQualityCheck = IdentityCenter.getInstance().getAppQualityCheck();
            IdentityAlgConfig identityAlgConfig = new IdentityAlgConfig();
            // Quality checking is switched on only for the exact value "Y"; null or anything else
            // leaves the IdentityAlgConfig default.
            if (appQualityCheck != null && "Y".equals(appQualityCheck)) {
                identityAlgConfig.isOpenQualityCheck = true;
            }
            // The combination string and degrade flag come from this class. When no far-near
            // config exists, the four thresholds keep IdentityAlgConfig's defaults.
            identityAlgConfig.livenessCombinations = getLivenessCombinations();
            identityAlgConfig.detectImageFormat = 4;
            identityAlgConfig.isOpenDegrade = isDeviceAlgoDegrade;
            // 远近距专用配置
            if (identityFarNearConfig != null) {
                identityAlgConfig.maxFarThreshold = identityFarNearConfig.maxFarThreshold;
                identityAlgConfig.minFarThreshold = identityFarNearConfig.minFarThreshold;
                identityAlgConfig.maxNearThreshold = identityFarNearConfig.maxNearThreshold;
                identityAlgConfig.minNearThreshold = identityFarNearConfig.minNearThreshold;
            }
            // A false return is only recorded; frames are still passed to the service afterwards,
            // because nothing clears mIdentityFaceService.
            if (!mIdentityFaceService.init(ctx, identityAlgConfig, this)) {
                RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "IdentityFaceService", "status", "error");
            }
        } catch (Exception e) {
            RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "ToygerFaceService", "init error" + e.getMessage());
        }
    }

    /**
     * Appends one token group for every mode flag that is true, in the order below; with a single
     * true flag the result is exactly that group. The silent model appends nothing visible, so
     * silent alone gives an empty result.
     */
    public String getLivenessCombinations() {

        StringBuilder specMaker = new StringBuilder();

        if (IdentityCenter.getInstance().isSilentModel()) {
            // 静默活体标识
            specMaker.append("");
        }
        // 非静默活体 faceBlinkLiveness
        if (IdentityCenter.getInstance().isLivenessModel()) {
            specMaker.append("faceBlinkLiveness");
        }

        if (IdentityCenter.getInstance().isPhotinusSilentModel()) {
            // 炫彩静默标识
            specMaker.append("PhotinusLiveness");
        }

        if (IdentityCenter.getInstance().isPhotinusLivenessModel()) {
            // 非静默炫彩和动作标识 faceBlinkLiveness
            specMaker.append("faceBlinkLiveness#PhotinusLiveness");
        }

        if (IdentityCenter.getInstance().isFarNearPhotinusLivenessModel()) {
            // 眨眼、远近距和炫彩标识
            specMaker.append("faceBlinkLiveness#faceFarNearLiveness#PhotinusLiveness");
        }

        if (IdentityCenter.getInstance().isFarNearPhotinusModel()) {
            // 远近距加炫彩的标识
            specMaker.append("faceFarNearLiveness#PhotinusLiveness");
        }

        if (IdentityCenter.getInstance().isFarNearPhotinusMultiActionModel()) {
            // 多动作加远近和炫彩
            specMaker.append("faceBlinkLiveness#shakeHeadLiveness#OpenMouthLiveness#faceFarNearLiveness#PhotinusLiveness");
        }

        if (IdentityCenter.getInstance().isShakeHeadFarNearActionModel()) {
            // 摇头和远近距标识
            specMaker.append("shakeHeadLiveness#faceFarNearLiveness");
        }

        return specMaker.toString();
    }

    /**
     * Resets per-attempt state before init stores new collaborators. isProcessingImage gets a new
     * object rather than set(false), so a busy flag left by an earlier attempt is dropped
     * outright. usePhotinus is set to true here and replaced by the config value in init. The
     * video buffers are not touched, because setUseVideo in init empties them, and stopFarNear()
     * here does not animate the ellipse.
     */
    private void clear() {
        highQualityFaceAttr = null;

        highQualityFaceImage = null;

        mWorkState = WorkState.INIT;

        isProcessingImage = new AtomicBoolean(false);

        isToygerCameraInited = false;
        usePhotinus = true;
        photinusMetadataFilePath = null;

        forwardFrameToPhotinus = false;
        photinusIsFirstFrame = true;
        try {
            if (photinusInstance != null) {
                // Errors from discarding the old emulator are recorded and swallowed, so clear
                // always completes.
                photinusInstance.discard();
                photinusInstance = null;
            }
        } catch (Throwable t) {
            RecordService.getInstance().recordException(t);
        }
        isMsgBoxPopuped = false;
        isGetBackupFaceBitmap = false;
        livenessFaceState = 0;
        stopFarNear();
        faceCovered = false;
    }

    /**
     * Only fills toygerParams; nothing is sent to Toyger until initToygerCameraParams calls config
     * on the first frame. The verify mode, algorithm config and upload config are added only when
     * the client config and both of its sub-configs are present.
     */
    private void initToygerFaceService(final AndroidClientConfig clientConfig) {
        toygerParams.put("porting", "JRCloud");
        // 公钥获取
        String publicKey = getPublicKey();
        toygerParams.put("pubkey", publicKey);
        toygerParams.put("meta_serializer", Integer.toString(1));

        if (clientConfig != null && clientConfig.getAlgorithm() != null && clientConfig.getUpload() != null) {
            toygerParams.put("LocalMatchingCommand", clientConfig.getVerifyMode());
            toygerParams.put("algorithmConfig", clientConfig.getAlgorithm().toJSONString());
            toygerParams.put("uploadConfig", clientConfig.getUpload().toJSONString());
        }
    }

    /**
     * Drops the collaborators, so callbacks that check uiHandler or mCameraInterface then skip
     * their work. It releases both services, swallowing Toyger errors, and resets the singleton
     * reference so the next getInstance returns a new presenter.
     */
    public void onRelease() {
        if (mCameraInterface != null) {
            mCameraInterface = null;
        }

        if (ctx != null) {
            ctx = null;
        }

        if (uiHandler != null) {
            uiHandler = null;
        }

        if (mToygerFaceService != null) {
            try {
                mToygerFaceService.release();
            } catch (Exception e) {
            }
        }

        if (mIdentityFaceService != null) {
            mIdentityFaceService.release();
        }

        if (chameleonHelper != null) {
            chameleonHelper.resetChameleonFlag();
            chameleonHelper = null;
        }
        try {
            if (photinusInstance != null) {
                photinusInstance.discard();
                photinusInstance = null;
            }
        } catch (Throwable t) {
            RecordService.getInstance().recordException(t);
        }
        instance = null;
        setFarNear(false);
    }

    public ChameleonHelper getChameleonHelper() {
        return chameleonHelper;
    }

    /**
     * Passes the retry count straight to Toyger; any exception it throws is swallowed.
     */
    public void retry(int retryCount) {
        if (mToygerFaceService != null) {
            try {
                mToygerFaceService.retry(retryCount);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Resets only the Toyger service, swallowing errors; resetFarNear does the same for the
     * identity service, without a try block around it.
     */
    public void resetToygerFaceService() {
        if (mToygerFaceService != null) {
            try {
                mToygerFaceService.reset();
            } catch (Exception e) {
            }
        }
    }

    public void resetFarNear() {
        if (mIdentityFaceService != null) {
            mIdentityFaceService.reset();
        }
    }

    /**
     * Reads the key file from the app assets through ctx, so it must run after init has stored the
     * context.
     */
    private String getPublicKey() {
        return MiscUtil.readAssetsFile(ctx, "bid-log-key-public.key");
    }

    // CameraInterface
    @Override
    public void onSurfaceCreated() {
        // The chameleon helper gets the camera as soon as the surface exists, and only when both
        // the camera and the helper are present.
        Camera c = mCameraInterface.getCamera();
        if (c != null) {
            if (chameleonHelper != null) {
                chameleonHelper.setCamera(c);
            }
        }
    }

    /**
     * Posts message 901 with the preview size, truncated to whole pixels, in arg1 and arg2.
     */
    @Override
    public void onSurfaceChanged(double previewWidth, double previewHeight) {
        if (uiHandler != null) {
            Message message = Message.obtain();
            message.what = 901;
            message.arg1 = (int) previewWidth;
            message.arg2 = (int) previewHeight;
            uiHandler.sendMessage(message);
        }
    }

    @Override
    public void onSurfaceDestroyed() {
        // Do nothing
    }

    /**
     * Maps camera error codes 100, 101 and 102 to constants, and only 101 records its throwable.
     * Any other code is sent as a text holding the raw number.
     */
    @Override
    public void onError(int errorCode, Throwable throwable) {
        String strErrorCode = "ICameraCallback";
        Log.d(strErrorCode, "onSurfaceCreated");
        switch (errorCode) {
            case 100:
                strErrorCode = IdentityConst.CodeConstants.CODE_ERROR_CAMERA_NO_FOUND;
                break;

            case 101:
                if (throwable != null) {
                    RecordService.getInstance().recordException(throwable);
                }
                strErrorCode = IdentityConst.CodeConstants.CODE_ERROR_CAMERA_OPEN_ERROR;
                break;

            case 102:
                strErrorCode = IdentityConst.CodeConstants.CODE_ERROR_CAMERA_STREAM_ERROR;
                break;

            default:
                strErrorCode = "unkown Camera Code =>" + errorCode;
        }
        sendError(strErrorCode);
    }

    /**
     * 发送错误码 给UI
     *
     * @param errorcode 错误码
     */
    private void sendError(String errorcode) {
        // Message 903 carries the code string in obj; with no handler, for example after
        // onRelease, the error is dropped.
        if (uiHandler != null) {
            Message message = Message.obtain();
            message.what = 903;
            message.obj = errorcode;
            uiHandler.sendMessage(message);
        }
    }

    /**
     * 发送ID给UI
     *
     * @param msgID
     */
    private synchronized void sendHandlerMsgID(int msgID) {
        // Synchronized on the presenter, like sendHandlerRunnable.
        if (uiHandler != null) {
            uiHandler.sendEmptyMessage(msgID);
        }
    }

    /**
     * 帧保存，设置最大帧个数 maxOutputFrame
     *
     * @param cameraData CameraInterface 回调 相机帧数据
     */
    private void saveVideoFrame(CameraData cameraData) {
        // Rolling-buffer step, called for each admitted frame when video is on. Nothing is stored
        // once a snapshot exists. After blinkPassed, frames keep being stored until the counter
        // drops below zero; that frame requests the snapshot instead of being stored. The frame
        // object itself is stored, carrying the rotate angle set just before.
        if (outVideoDataFrames != null && !outVideoDataFrames.isEmpty()) {
            return;
        }
        xLogger.d(TAG, "saveVideoFrame blinkPassed:" + blinkPassed);
        if (blinkPassed) {
            frameCountAfterAction--;
            if (frameCountAfterAction < 0) {
                setOutVideoDataFrames();
                return;
            }
        }
        if (videoDataFrames == null) {
            videoDataFrames = new CopyOnWriteArrayList<>();
        }
        if (videoDataFrames.size() > maxOutputFrame) {
            videoDataFrames.remove(0);
        }
        videoDataFrames.add(cameraData);
        xLogger.d(TAG, "saveVideoFrame videoDataFrames:" + videoDataFrames.size());
    }

    /**
     * 清理 帧数据
     */
    public void cleanCameraData() {
        // Clears only the snapshot, so the next snapshot can be taken; the rolling buffer keeps
        // its frames.
        if (this.outVideoDataFrames != null && !outVideoDataFrames.isEmpty()) {
            this.outVideoDataFrames.clear();
        }
    }

    /**
     * 视频生成
     *
     * @param context
     * @param videoPath    视频生成路径
     * @param cameraData
     */
    private void onCompleteMakeVideo(Context context, String videoPath, CopyOnWriteArrayList<CameraData> cameraData) {
        // Runs on the worker thread started by onToygerComplete. The encoder uses the first
        // snapshot frame's rotation and preview size, falling back to the current camera values
        // when the snapshot is empty. With a handler present, video being off or encoding throwing
        // posts message 902 at once. A success or failure reported to PhotinusOnVideoWrite ends
        // with that listener posting 902.
        if (uiHandler != null) {
            if (getInstance().getUseVideo()) {
                try {
                    int rotation;
                    int previewWidth;
                    int previewHeight;

                    if (cameraData.size() > 0) {
                        xLogger.d(TAG, "onCompleteMakeVideo:" + cameraData.size());
                        rotation = cameraData.get(0).getRotateAngle();
                        previewWidth = cameraData.get(0).getPreviewWidth();
                        previewHeight = cameraData.get(0).getPreviewHeight();
                    } else {
                        xLogger.d(TAG, "onCompleteMakeVideo: is null");
                        rotation = calcAlgorithmAngle();
                        previewWidth = mCameraInterface.getPreviewWidth();
                        previewHeight = mCameraInterface.getPreviewHeight();
                    }
                    VideoEncoderHelper.encode(context,
                            CameraUtil.toBufferList(cameraData),
                            rotation,
                            previewWidth,
                            previewHeight,
                            videoPath,
                            VideoFormatConfig.L,
                            new PhotinusOnVideoWrite(this));
                } catch (Throwable t) {
                    sendHandlerMsgID(902);
                }
            } else {
                sendHandlerMsgID(902);
            }
        } else {
            RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "TOYGER_UI_MSG_ERROR_CODE", "onCompleteMakeVideo", "uiHandler is null");
        }
    }

    /**
     * 计算 旋转角度
     *
     * @return
     */
    private int calcAlgorithmAngle() {
        // Algorithm angle used by the emulator, the encoder fallback and the zip paths. A front
        // camera mirrors the preview rotation: 90 becomes (360 - 90) % 360 = 270, and 0 stays 0.
        // When the first device setting is not algorithm-auto, its fixed angle replaces that
        // result; when it is auto, the same mirrored value is computed again. With no camera and
        // no device settings the result is 0.
        Integer angle = 0;
        if (mCameraInterface != null) {
            angle = mCameraInterface.getCameraViewRotation();
            // 前置摄像头 算法前端水平镜像，需要修正角度
            if (!isBackCamera()) {
                angle = (360 - angle) % 360;
            }
        }

        AndroidClientConfig clientConfig = IdentityCenter.getInstance().getAndroidClientConfig();
        if (clientConfig != null && (clientConfig.getDeviceSettings() != null)) {
            DeviceSetting[] deviceSettings = clientConfig.getDeviceSettings();
            if (deviceSettings.length > 0) {
                DeviceSetting devSetting = deviceSettings[0];
                if (devSetting.isAlgorithmAuto()) {
                    if (mCameraInterface != null) {
                        angle = mCameraInterface.getCameraViewRotation();
                        // 前置摄像头 算法前端水平镜像，需要修正角度
                        if (!isBackCamera()) {
                            angle = (360 - angle) % 360;
                        }
                    }
                } else {
                    angle = devSetting.getAlgorithmAngle();
                }
            }
        }

        return angle;
    }

    /**
     * 帧回调
     * 1. MessageCode File 中 活体采集 检测
     * 2. CameraState 相机 状态设置
     * 3. 视频帧采集
     * 3. Photinus 数据收集
     * 3. 相机帧 归一化数据处理
     * @param cameraData
     */
    @Override
    public void onPreviewFrame(CameraData cameraData) {
        // Frames are dropped while a message box is shown, before any other step, so neither the
        // algorithms nor the video buffer see them.
        if (isMsgBoxPopuped) {
            return;
        }
        // Toyger gets its configuration here, on the first frame after init, with the camera's
        // mirror flag, parameters and ROI.
        if (!isToygerCameraInited && isDeviceAlgoDegrade) {
            initToygerCameraParams(cameraData);
            isToygerCameraInited = true;
        }
        // While collecting, photinus receives every frame ahead of the busy flag below, so frames
        // the algorithms are too busy to take still reach the emulator.
        if (WorkState.PHOTINUS == mWorkState && forwardFrameToPhotinus && photinusInstance != null) {
            photinusOnPreview(cameraData);
        }
        xLogger.d(TAG, "mWorkState:" + mWorkState.toString());
        if (mWorkState == WorkState.FACE_CAPTURING ||
                mWorkState == WorkState.FACE_CAPTURING_DARK ||
                mWorkState == WorkState.PHOTINUS) {

            // getAndSet admits one frame at a time: a frame arriving while another is still being
            // handled sees true and is dropped without processing. The flag is released after both
            // algorithms return, before the backup bitmap and chameleon steps.
            boolean bBusy = isProcessingImage.getAndSet(true);
            if (!bBusy) {
                // 1 计算当前算法的旋转角度
                int angle = calcAlgorithAngle();
                // The per-frame angle is stored in the frame, so video encoding later uses the
                // rotation that applied when the frame was captured.
                cameraData.setRotateAngle(angle);
                // 2 相机帧数据 组装
                if (getInstance().getUseVideo()) {
                    saveVideoFrame(cameraData);
                }
                // Exceptions from array() on a direct or read-only buffer, or from ZIMFinallImage,
                // are swallowed so the frame still reaches the algorithms.
                try {
                    byte[] colorBuf = cameraData.getColorData().array();
                    ZIMFinallImage.getInstance()
                            .setImageData(colorBuf, cameraData.getColorWidth(),
                                    cameraData.getColorHeight(), angle);
                } catch (Exception e) {
                }

                if (this.frameCallback != null) {
                    frameCallback.onFrameAvailable();
                }


                ByteBuffer colorDataBuffer = cameraData.getColorData();
                ArrayList<TGFrame> tgList = null;

                // Without a color buffer the Toyger list stays null and the identity service is
                // skipped; a depth frame is built only when the camera supplied depth data.
                if (colorDataBuffer != null) {
                    tgList = new ArrayList<TGFrame>();
                    tgList.add(new TGFrame(colorDataBuffer,
                            cameraData.getColorWidth(),
                            cameraData.getColorHeight(),
                            angle,
                            cameraData.getColorFrameMode(),
                            mWorkFrameType));
                }


                ByteBuffer depthDataBuffer = cameraData.getDepthData();
                TGDepthFrame tgDepthFrame = null;
                if (depthDataBuffer != null) {
                    tgDepthFrame = new TGDepthFrame(depthDataBuffer,
                            cameraData.getDepthWidth(),
                            cameraData.getDepthHeight(),
                            angle);
                }
                // 3 交给算法去处理
                ToygerFaceService toygerFaceService = mToygerFaceService;
                xLogger.d(TAG, "toygerFaceService:" + toygerFaceService + "  isTurnOnProcessing:" + isTurnOnProcessing.get());
                // Toyger processes frames only on the degrade path and while isTurnOnProcessing is
                // on (on at first, off after face-state 101 until 102). The local copy keeps the
                // check and the call on the same object.
                if (toygerFaceService != null && isTurnOnProcessing.get() && isDeviceAlgoDegrade) {
                    toygerFaceService.processImage(tgList, tgDepthFrame);
                }

                if (mIdentityFaceService != null && colorDataBuffer != null) {
                    // The identity service gets 0 in FACE_CAPTURING and 1 in the other two
                    // processed states. This is computed per frame rather than taken from
                    // mWorkFrameType.
                    int frameType = 1;
                    if (mWorkState == WorkState.FACE_CAPTURING) {
                        frameType = 0;
                    } else {
                        frameType = 1;
                    }
                    try {
                        // IDFrame takes the frame's nv21 array rather than the color ByteBuffer;
                        // any exception from building or processing it is printed and swallowed.
                        IDFrame idFrame = new IDFrame(cameraData.nv21,
                                cameraData.getColorWidth(),
                                cameraData.getColorHeight(),
                                angle,
                                cameraData.getColorFrameMode(),
                                frameType);
                        processImage(idFrame);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                isProcessingImage.set(false);
                // The backup face image is taken once per init, on the first admitted frame that
                // finishes while the last posted code is 11 or 2. It is the whole frame rotated by
                // the algorithm angle.
                if (!isGetBackupFaceBitmap) {
                    if (livenessFaceState == 11 ||
                            livenessFaceState == 2) {
                        isGetBackupFaceBitmap = true;
                        IdentityCenter.getInstance().setBackupFaceBitmap(
                                getFrameFaceBitmap(cameraData, angle));
                    }
                }
                // 4 炫彩帧
                if (chameleonHelper != null) {
                    // When the chameleon helper reports its frame, the attempt completes: through
                    // the emulator when photinus is in use, and directly otherwise.
                    if (chameleonHelper.checkChameleonFrame(cameraData)) {
                        if (usePhotinus) {
                            photinusTakePictureAndGetExif();
                        } else {
                            onToygerComplete();
                        }
                    }
                }
            }
        }
    }

    private void photinusOnPreview(CameraData cameraData) {
        // The emulator is initialized with the size of the first frame it receives. If that fails,
        // forwarding stops and the init error code is sent. photinusIsFirstFrame stays true, so a
        // later re-entry tries again.
        if (photinusIsFirstFrame) {
            // An emulator that cannot be initialized fails the step, as one that cannot be created
            // fails init.
            if (!photinusInitialize(cameraData.getColorWidth(), cameraData.getColorHeight())) {
                forwardFrameToPhotinus = false;
                sendError(IdentityConst.CodeConstants.CODE_INIT_TOYGER_ERROR);
                return;
            }
            photinusIsFirstFrame = false;
        }
        PhotinusFrame photinusFrame =
                new PhotinusFrame(getCameraByte(cameraData));
        // Frames are tagged with the rotation captured at initialization, not with a per-frame
        // angle.
        photinusFrame.rotation = photinusFrameRotation;
        photinusInstance.addFrame(photinusFrame);
    }

    private byte[] getCameraByte(CameraData cameraData) {
        ByteBuffer byteBuffer = cameraData.getColorData();

        byte[] byteBuf = null;
        try {
            // 获取彩图像的 Buffer
            byteBuf = byteBuffer.array();
            byte[] result = new byte[byteBuf.length];
            System.arraycopy(byteBuf, 0, result, 0, byteBuf.length);
            return result;
        } catch (ReadOnlyBufferException e) {
            if (byteBuf == null) {

                byteBuf = new byte[byteBuffer.remaining()];
                byteBuffer.get(byteBuf);

                return byteBuf;
            }
        } catch (UnsupportedOperationException ex) {
            // Direct Bytebuffer.array() will throw UnsupportedOperationException,so we should handle it.
            if (byteBuf == null) {
                byteBuf = new byte[byteBuffer.remaining()];
                byteBuffer.get(byteBuf);
                return byteBuf;
            }
        } finally {
            if (byteBuf == null) {
                byte[] tmp = new byte[byteBuffer.remaining()];
                byteBuffer.get(tmp);
            }
        }
        return byteBuf;
    }

    private boolean photinusInitialize(int width, int height) {
        // Message 916 is posted before initialization, so the UI hears of the start even when
        // initialize then returns false.
        sendHandlerMsgID(916);
        if (!photinusInstance.initialize(ctx, width, height, getInstance().calcAlgorithmAngle(),0x0, 0x4, 0x2, false)) {
            return false;
        }

        // Recorded only on success: the rotation for every later PhotinusFrame, and the start time
        // that onFilesReady subtracts to log elapsed milliseconds. The callback, bound to the
        // current singleton, is set before begin starts the collection.
        photinusFrameRotation = mCameraInterface.getCameraViewRotation();
        photinusCollectionStartTime = System.currentTimeMillis();
        photinusInstance.setCallbackListener(new PhotinusCallback(getInstance()));
        photinusInstance.begin();

        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "photinusStart", "usePhotinus", String.valueOf(usePhotinus));

        return true;
    }

    /**
     * 获取当前帧进行人脸裁切
     *
     * @param cameraData
     * @param rotation
     * @return
     */
    private Bitmap getFrameFaceBitmap(CameraData cameraData, int rotation) {
        // Converts the NV21 color buffer, sized by the preview dimensions, to a quality-100 JPEG
        // of the whole frame, then decodes it and rotates it by the given angle; nothing is
        // cropped. A failed decode or any exception yields null, and the stream is closed in every
        // case.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            byte[] colorBuf = cameraData.getColorData().array();
            YuvImage image = new YuvImage(colorBuf, ImageFormat.NV21, cameraData.getPreviewWidth(),
                    cameraData.getPreviewHeight(), null);
            image.compressToJpeg(new Rect(0, 0, cameraData.getPreviewWidth(), cameraData.getPreviewHeight()), 100, byteArrayOutputStream);
            byte[] jpegByte = byteArrayOutputStream.toByteArray();
            Bitmap bitmap = BitmapFactory.decodeByteArray(jpegByte, 0, jpegByte.length);

            if (null == bitmap) {
                return null;
            } else {
                Matrix rotationMatrix = new Matrix();
                rotationMatrix.setRotate(rotation);
                bitmap = Bitmap.createBitmap(bitmap,
                        0,
                        0,
                        bitmap.getWidth(),
                        bitmap.getHeight(),
                        rotationMatrix,
                        false);
                return bitmap;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            MiscUtil.safeClose(byteArrayOutputStream);
        }
        return null;
    }

    // ------ ToygerServiceCallback ---------
    // 算法 识别完成回调
    @Override
    public boolean onComplete(int retCode, byte[] bestImageData, byte[] secretKey, boolean isVideoRecording) {
        // Completion entry from Toyger, after message 913 is posted. When the chameleon helper
        // exists and accepts checkAndSetChameleon(4), completion is left to onPreviewFrame, which
        // finishes once the chameleon frame is seen. Otherwise it finishes now, through the
        // emulator when photinus is in use.
        SsExt.recordCheckpoint(SsExt.QMConstants.QM_FACE_COMPLETE, null);
        xLogger.d(TAG, "onComplete:[usePhotinus]" + usePhotinus + " Thread Name:" + Thread.currentThread());
        sendHandlerMsgID(913);
        if (usePhotinus) {
            if (chameleonHelper == null || !chameleonHelper.checkAndSetChameleon(4)) {
                photinusTakePictureAndGetExif();
            }
        } else {
            if (chameleonHelper == null || !chameleonHelper.checkAndSetChameleon(4)) {
                onToygerComplete();
            }
        }
        return true;
    }

    /**
     * Posted to the UI handler, so it runs there rather than on the calling thread; with no
     * handler the emulator is never asked to complete. onFilesReady in PhotinusCallback is the
     * path in this class that then calls onToygerComplete.
     */
    private void photinusTakePictureAndGetExif() {
        sendHandlerRunnable(new Runnable() {
            @Override
            public void run() {
                photinusInstance.takeNoPhotoAndComplete();
            }
        });
    }

    /**
     * UI发送Runnable 任务
     *
     * @param runnable
     */
    private synchronized void sendHandlerRunnable(Runnable runnable) {
        if (uiHandler != null) {
            uiHandler.post(runnable);
        }
    }

    private void saveBitmapToFile(final Bitmap frame, final File file) {
        // Each call makes its own pool for a single write; shutdown lets that write finish while
        // accepting no new tasks.
        ExecutorService executorService = Executors.newFixedThreadPool(3);
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                ImageUtils.saveBitmapToFile(frame, file);
            }
        });
        executorService.shutdown();
    }

    // 良好质量 静帧
    @Override
    public boolean onHighQualityFrame(Bitmap bitmap, ToygerFaceAttr faceAttr) {
        // Stores the Toyger best frame and its attributes, which also publishes the bitmap to
        // IdentityCenter; a null bitmap changes nothing. When the debug tool is on, a copy is also
        // written to onHighQualityFrame.jpeg in the app files dir.
        xLogger.d(TAG, "onHighQualityFrame: " + bitmap);
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "onHighQualityFrame", "frame", String.valueOf(bitmap));
        if (bitmap != null) {
            setHighQualityFaceImage(bitmap);
            setHighQualityFaceAttr(faceAttr);
            if (IdentityCenter.getInstance().isDebugTool()) {
                saveBitmapToFile(bitmap, new File(ctx.getFilesDir(), "onHighQualityFrame.jpeg"));
            }
        }
        return true;
    }


    /*
     * 活体状态 变化回调
     * @param state
     * @param inAttr
     */
    @Override
    public boolean onStateUpdated(ToygerFaceState state, ToygerFaceAttr inAttr, Map<String, Object> map) {
        // Non-null attributes go to ZIMFinallImage first. Then staticMessage 6 with a face starts
        // the model's next stage, any other non-zero staticMessage cancels a running photinus
        // collection, and 1 also resets the whole attempt. Finally message 904 carries messageCode
        // to the UI, and livenessFaceState is updated only when that message could be sent.
        xLogger.d(TAG, "onStateUpdated: [messageCode]" + state.messageCode + " [staticMessage]" + state.staticMessage);
        int messageCode = state.messageCode;
        int staticMessage = state.staticMessage;
        if (inAttr != null) {
            ZIMFinallImage.getInstance().addAttrToArray(inAttr);
            ZIMFinallImage.getInstance().shouldUseContent(inAttr);
        }
        if (staticMessage == 6 && inAttr != null && inAttr.hasFace) {
            String model = IdentityCenter.getInstance().getModel();
            // For PHOTINUS_LIVENESS the state switches to PHOTINUS once, saving the previous
            // state; onPreviewFrame then initializes and feeds the emulator. For
            // PHOTINUS_FAR_NEAR_LIVENESS, far-near starts once unless faceCovered is set.
            if ("PHOTINUS_LIVENESS".equals(model)) {
                if (!forwardFrameToPhotinus) {
                    mLastWorkState = mWorkState;
                    mWorkState = WorkState.PHOTINUS;
                    forwardFrameToPhotinus = true;
                }
            } else if ("PHOTINUS_FAR_NEAR_LIVENESS".equals(model)) {
                if (!forwardFrameToFarNear && !faceCovered) {
                    forwardFrameToFarNear = true;
                    startFarNear();
                }
            }
        } else if (staticMessage != 0) {
            // Cancelling posts 914, restores the saved state and abandons the emulator, and resets
            // photinusIsFirstFrame so the next entry reinitializes it. With no collection running,
            // nothing happens.
            if (forwardFrameToPhotinus) {
                Message msg = Message.obtain();
                msg.what = 914;
                sendHandlerMsg(msg);
                forwardFrameToPhotinus = false;
                mWorkState = mLastWorkState;
                photinusIsFirstFrame = true;
                if (photinusInstance != null) {
                    photinusInstance.abandon();
                }
            }
        }
        // Full reset in this order: blink flag, face handling and far-near, Toyger, the frame
        // callback index, the snapshot list, then recordFaceOutFrames(1) to reset the video
        // counters when video is on.
        if (staticMessage == 1) {
            blinkPassed = false;
            resetFaceHandle();
            resetToygerFaceService();
            if (this.frameCallback != null) {
                this.frameCallback.resetIndex();
            }
            cleanCameraData();
            recordFaceOutFrames(1);
        }
        if (uiHandler != null) {
            Message message = Message.obtain();
            message.what = 904;
            message.arg1 = messageCode;

            uiHandler.sendMessage(message);
            livenessFaceState = messageCode;
        }

        return true;
    }

    private void sendHandlerMsg(Message message) {
        if (uiHandler != null) {
            uiHandler.sendMessage(message);
        }
    }


    @Override
    public boolean onEvent(int code, Map<String, Object> param) {
        // Recomputed on every event before the switch, so -1 is the only code that overrides the
        // state-based value.
        mWorkFrameType = (mWorkState == WorkState.FACE_CAPTURING ? 0 : 1);
        String errCode = "";
        // Codes -4, -3 and -2 become error codes sent to the UI below. Code -42 also arms the
        // post-action video countdown through recordFaceOutFrames(11). Other codes only refresh
        // mWorkFrameType.
        switch (code) {
            case -4:
                errCode = IdentityConst.CodeConstants.CODE_INIT_TOYGER_ERROR;
                break;
            case -3:
                errCode = IdentityConst.CodeConstants.CODE_TOYGER_LIVENESS_ERROR;
                break;
            case -2:
                errCode = IdentityConst.CodeConstants.CODE_TOYGER_MODEL_LOAD_ERROR;
                break;
            case -1:
                mWorkFrameType = 1;
                break;
            case -42:
                recordFaceOutFrames(11);
                break;
        }

        // 仅 -42 与 -8 事件携带的错误信息会被记录
        if ((code == -42 || code == -8) && (param != null) && (param.get("msg") != null)) {

            // Before the event's msg is recorded, the native library is loaded by name first. When
            // that throws UnsatisfiedLinkError, it is loaded from the app's arm64-v8a lib
            // directory instead. Every outcome is recorded at error level, and none is rethrown.
            try {
                // Try using System.loadLibrary
                System.loadLibrary("liveness");
                xLogger.d("JNI", "Library loaded using System.loadLibrary");
                RecordService.getInstance().
                        recordEvent(RecordLevel.LOG_ERROR, "JNI", "msg",
                                "Library loaded using System.loadLibrary");
            } catch (UnsatisfiedLinkError e) {
                RecordService.getInstance().
                        recordEvent(RecordLevel.LOG_ERROR, "JNI", "msg",
                                "Failed to load library using System.loadLibrary: " + e.getMessage());
                // If System.loadLibrary fails, try loading the library manually
                String libPath = "/data/data/" + ctx.getPackageName() + "/lib/arm64-v8a/libliveness.so";
                File libFile = new File(libPath);

                // Only an existing file is loaded; a missing file is logged to both xLogger and
                // RecordService.
                if (libFile.exists()) {
                    try {
                        // Force load the library from the specified path
                        System.load(libFile.getAbsolutePath());
                        RecordService.getInstance().
                                recordEvent(RecordLevel.LOG_ERROR, "JNI", "msg",
                                        "Library loaded from: " + libFile.getAbsolutePath());
                    } catch (UnsatisfiedLinkError ex) {
                        RecordService.getInstance().
                                recordEvent(RecordLevel.LOG_ERROR, "JNI", "msg",
                                        "Failed to load library from: "+ libFile.getAbsolutePath()
                                + " - " +ex.getMessage());
                    }
                } else {
                    xLogger.e("Library file does not exist at: " + libFile.getAbsolutePath());
                    RecordService.getInstance().
                            recordEvent(RecordLevel.LOG_ERROR, "JNI", "msg",
                                    "Library file does not exist at: " + libFile.getAbsolutePath());
                }
            }
            // Recorded after the load attempt, whatever its result.
            RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "toygerPresenter", "Error",
                    String.valueOf(param.get("msg")));
        }

        // Only the three mapped codes produce an error message; other events return true without
        // one.
        if (!TextUtils.isEmpty(errCode)) {
            sendError(errCode);
        }

        return true;
    }

    // ----------- ToygerServiceCallback END -------------


    @Override
    public PointF onAlignDepthPoint(PointF ptColor) { // 彩色图上的归一化点，转成深度图上的归一化点

        // Converts a normalized color point to normalized depth coordinates: scale by the color
        // size, map through the camera's colorToDepth, then divide by the depth size. For example,
        // (0.5, 0.25) on 640x480 becomes (320, 120); if that maps to (160, 60) on a 320x240 depth
        // image, the result is (0.5, 0.25). Without a camera the input point is returned as a
        // copy.
        PointF ptDepth = new PointF(ptColor.x, ptColor.y);

        if (mCameraInterface != null) {
            int colorW = mCameraInterface.getColorWidth();
            int colorH = mCameraInterface.getColorHeight();
            int depthW = mCameraInterface.getDepthWidth();
            int depthH = mCameraInterface.getDepthHeight();

            PointF spCamPos;
            PointF spCamPosTmp = new PointF();

            spCamPosTmp.x = ptColor.x * colorW;
            spCamPosTmp.y = ptColor.y * colorH;

            spCamPos = mCameraInterface.colorToDepth(spCamPosTmp);

            ptDepth.x = spCamPos.x / depthW;
            ptDepth.y = spCamPos.y / depthH;
        }

        return ptDepth;
    }

    /**
     * 进行 toyger face 参数初始化
     *
     * @param cameraData
     */
    private void initToygerCameraParams(final CameraData cameraData) {

        ToygerCameraConfig toygerCamConfig = new ToygerCameraConfig();
        if (mCameraInterface != null) {
            // is_mirror and camera_config go into the same map as the earlier keys, so the single
            // config call below sends everything. Intrinsics and extrinsics are copied only when
            // camera params exist; the ROI is taken whenever a camera is present.
            toygerParams.put("is_mirror", Boolean.toString(mCameraInterface.isMirror()));
            CameraParams cameraParams = mCameraInterface.getCameraParams();
            if (cameraParams != null) {
                toygerCamConfig.colorIntrin = cameraParams.color_intrin;
                toygerCamConfig.depthIntrin = cameraParams.depth_intrin;
                toygerCamConfig.color2depthExtrin = cameraParams.extrin;
                toygerCamConfig.isAligned = cameraParams.isAligned;
            }
            toygerCamConfig.roiRect = mCameraInterface.getROI();
        }

        toygerParams.put("camera_config", toygerCamConfig);
        ToygerFaceService toygerFaceService = mToygerFaceService;
        if (toygerFaceService != null) {
            boolean ret = toygerFaceService.config(toygerParams);
            // A rejected config is recorded and reported to the UI with the init error code; the
            // attempt itself is not stopped here.
            if (!ret) {
                RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "faceServiceConfig", "status", "error");
                sendError(IdentityConst.CodeConstants.CODE_INIT_TOYGER_ERROR);
            }
        }
    }

    /**
     * Per-frame angle used by onPreviewFrame; it computes the same value as calcAlgorithmAngle,
     * traced there.
     */
    private int calcAlgorithAngle() {
        int angle = 0;
        if (mCameraInterface != null) {
            angle = mCameraInterface.getCameraViewRotation();
            // 前置摄像头 算法前端水平镜像，需要修正角度
            if (!isBackCamera()) {
                angle = (360 - angle) % 360;
            }
        }

        AndroidClientConfig clientConfig = IdentityCenter.getInstance().getAndroidClientConfig();
        if (clientConfig != null && (clientConfig.getDeviceSettings() != null)) {
            DeviceSetting[] deviceSettings = clientConfig.getDeviceSettings();
            if (deviceSettings.length > 0) {
                DeviceSetting devSetting = deviceSettings[0];
                if (devSetting.isAlgorithmAuto()) {
                    if (mCameraInterface != null) {
                        angle = mCameraInterface.getCameraViewRotation();
                        // 前置摄像头 算法前端水平镜像，需要修正角度
                        if (!isBackCamera()) {
                            angle = (360 - angle) % 360;
                        }
                    }
                } else {
                    angle = devSetting.getAlgorithmAngle();
                }
            }
        }

        return angle;
    }

    /**
     * The camera counts as back only when the first device setting exists, is not camera-auto and
     * names camera ID 0. Every other case, including no config, is treated as front and gets the
     * mirrored angle.
     */
    private boolean isBackCamera() {
        AndroidClientConfig clientConfig = IdentityCenter.getInstance().getAndroidClientConfig();
        if (clientConfig != null && (clientConfig.getDeviceSettings() != null)) {
            DeviceSetting[] deviceSettings = clientConfig.getDeviceSettings();
            if (deviceSettings.length > 0) {
                DeviceSetting devSetting = deviceSettings[0];
                if (devSetting != null && !devSetting.isCameraAuto()) {
                    int cameraId = devSetting.getCameraID();
                    if (cameraId == 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * These getters and setters record a quality checkpoint on each call; only
     * setHighQualityFaceImage also publishes its bitmap to IdentityCenter.
     */
    public Bitmap getHighQualityFaceImage() {
        SsExt.recordCheckpoint(SsExt.QMConstants.QM_GET_HIGH_QUALITY_FRAME, null);
        return highQualityFaceImage;
    }

    public Bitmap getHighQualityNearImage() {
        return highQualityNearImage;
    }

    public Bitmap getHighQualityFarImage() {
        return highQualityFarImage;
    }

    public void setHighQualityFaceImage(Bitmap highQualityFaceImage) {
        SsExt.recordCheckpoint(SsExt.QMConstants.QM_SET_HIGH_QUALITY_FRAME, null);
        this.highQualityFaceImage = highQualityFaceImage;
        IdentityCenter.getInstance().setFaceBitmap(highQualityFaceImage);
    }

    public Bitmap getHighOpenMouthImage() {
        SsExt.recordCheckpoint(SsExt.QMConstants.QM_GET_HIGH_QUALITY_FRAME, null);
        return openMouthImage;
    }

    public void setHighOpenMouthImage(Bitmap highOpenMouthFaceImage) {
        SsExt.recordCheckpoint(SsExt.QMConstants.QM_SET_HIGH_QUALITY_FRAME, null);
        this.openMouthImage = highOpenMouthFaceImage;
    }

    public Bitmap getHighHeadToLeftImage() {
        SsExt.recordCheckpoint(SsExt.QMConstants.QM_GET_HIGH_QUALITY_FRAME, null);
        return headToLeftImage;
    }

    public void setHighHeadToLeftImage(Bitmap headToLeftImage) {
        SsExt.recordCheckpoint(SsExt.QMConstants.QM_SET_HIGH_QUALITY_FRAME, null);
        this.headToLeftImage = headToLeftImage;
    }

    public Bitmap getHighHeadToRightImage() {
        SsExt.recordCheckpoint(SsExt.QMConstants.QM_GET_HIGH_QUALITY_FRAME, null);
        return headToRightImage;
    }

    public void setHighHeadToRightImage(Bitmap headToRightImage) {
        SsExt.recordCheckpoint(SsExt.QMConstants.QM_SET_HIGH_QUALITY_FRAME, null);
        this.headToRightImage = headToRightImage;
    }

    private void setBlinkImage(Bitmap blinkImage) {
        SsExt.recordCheckpoint(SsExt.QMConstants.QM_SET_HIGH_QUALITY_FRAME, null);
        this.blinkImage = blinkImage;
    }
    public Bitmap getBlinkImage() {
        SsExt.recordCheckpoint(SsExt.QMConstants.QM_GET_HIGH_QUALITY_FRAME, null);
        return blinkImage;
    }

    public ToygerFaceAttr getHighQualityFaceAttr() {
        return highQualityFaceAttr;
    }

    public void setHighQualityFaceAttr(ToygerFaceAttr highQualityFaceAttr) {
        this.highQualityFaceAttr = highQualityFaceAttr;
    }

    public WorkState getWorkState() {
        return mWorkState;
    }

    /**
     * Returns the previous state so a caller can restore it; unlike the photinus transitions, no
     * flags are touched.
     */
    public WorkState setWorkState(WorkState workState) {
        WorkState lastState = mWorkState;
        mWorkState = workState;
        return lastState;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public String getPhotinusVideoPath() {
        return photinusVideoPath;
    }

    private void zipVideoFrames(int videoWidth, int videoHeight, int angle) {
        try {
            // Fallback when video encoding fails. Any old zip with the fixed name is deleted, the
            // snapshot frames are zipped at the given size and angle, and the zip becomes the
            // video path. If zipping throws, both the video and photinus paths are cleared.
            String zipPath = ctx.getFilesDir().getAbsolutePath() + "/toyger_verify_video.zip";

            File zipFile = new File(zipPath);
            if (zipFile.exists()) {
                zipFile.delete();
            }
            ZipUtils.zipFiles(CameraUtil.toBufferList(outVideoDataFrames),
                    zipFile,
                    videoWidth,
                    videoHeight,
                    angle);
            xLogger.d(TAG, "zipVideoFrames:" + zipPath);
            getInstance().setVideoPath(zipPath);
        } catch (Exception e) {
            getInstance().setVideoPath(null);
            getInstance().setPhotinusVideoPath(null);
        }
    }

    @Override
    public void preProcess() {

    }

    @Override
    public void processImage(IDFrame idFrame) {
        if (mIdentityFaceService != null) {
            mIdentityFaceService.processImage(idFrame);
        }
    }

    @Override
    public void onAsyncUpload(int retCode, byte[] imageData, byte[] secretKey, boolean isVideoRecording) {

    }

    @Override
    public void onFaceUploadBitmap(byte[] imageData, ToygerFaceAttr faceAttr, String requestID) {

    }

    /**
     * Far and near frames from the identity service replace the stored image and the
     * IdentityCenter copy. Null bitmaps are ignored, so an earlier image stays.
     */
    @Override
    public void onHighQualityFarFrame(Bitmap bitmap) {
        if (bitmap != null) {
            highQualityFarImage = bitmap;
            IdentityCenter.getInstance().setFarFaceBitmap(highQualityFarImage);
        }
    }

    @Override
    public void onHighQualityNearFrame(Bitmap bitmap) {
        if (bitmap != null) {
            highQualityNearImage = bitmap;
            IdentityCenter.getInstance().setNearFaceBitmap(highQualityNearImage);
        }
    }

    /**
     * Unlike the Toyger overload, this one carries no attributes, so highQualityFaceAttr keeps its
     * last value.
     */
    @Override
    public void onHighQualityFrame(Bitmap bitmap) {
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "onHighQualityFrame", "frame", String.valueOf(bitmap));
        if (bitmap != null) {
            setHighQualityFaceImage(bitmap);
        }
    }

    @Override
    public void onOpenMouthFrame(Bitmap bitmap) {
        if (bitmap != null) {
            setHighOpenMouthImage(bitmap);
        }
    }

    @Override
    public void onShakeLeftFrame(Bitmap bitmap) {
        if (bitmap != null) {
            setHighHeadToLeftImage(bitmap);
        }
    }

    @Override
    public void onShakeRightFrame(Bitmap bitmap) {
        if (bitmap != null) {
            setHighHeadToRightImage(bitmap);
        }
    }
    @Override
    public void onBlinkFrame(Bitmap bitmap) {
        if (bitmap != null) {
            setBlinkImage(bitmap);
        }
    }

    public void resetFaceHandle() {
        // Resets the visible verification step first. Only if a photinus collection is running
        // does it abandon it, restore the saved state and reset the frame callback's index. It
        // always clears the blink flag, stops far-near with the ellipse animated back, resets the
        // identity service and clears the snapshot list.
        if (ctx instanceof ToygerActivity) {
            ((ToygerActivity)ctx).resetVerify();
        }
        if (photinusInstance != null) {
            if (mWorkState == WorkState.PHOTINUS && forwardFrameToPhotinus) {
                mWorkState = mLastWorkState;
                photinusIsFirstFrame = true;
                forwardFrameToPhotinus = false;
                photinusInstance.abandon();
                if (frameCallback != null) {
                    frameCallback.resetIndex();
                }
            }
        }
        blinkPassed = false;
        stopFarNear(true);
        resetFarNear();
        cleanCameraData();
    }

    @Override
    public void onFaceEventStated(int eventID) {
        // The degrade flag read at init picks the event handling: V2 on the degrade path, V1
        // otherwise.
        if (isDeviceAlgoDegrade) {
            onFaceEventStatedV2(eventID);
        } else {
            onFaceEventStatedV1(eventID);
        }
    }

    private void onFaceEventStatedV1(int eventID) {
        switch (eventID) {
            // Event 0 starts far-near, and 300 enters photinus collection once, saving the prior
            // state. Event 202 arms the five-frame video countdown, the same as
            // recordFaceOutFrames codes 11, 14 and 15.
            case 0:
                getInstance().startFarNear();
                break;
            case 300:
                if (!forwardFrameToPhotinus) {
                    mLastWorkState = mWorkState;
                    mWorkState = WorkState.PHOTINUS;
                    forwardFrameToPhotinus = true;
                }
                break;
            case 1:
                if (ctx instanceof ToygerActivity) {
                    final ToygerActivity activity = (ToygerActivity) ctx;
                    final EllipseHoleView ellipseHoleView = ((ToygerActivity) ctx).getEllipseHoleView();
                    // If the ellipse is still shrinking, a new thread polls isAnimatingShrink in a
                    // loop with no pause and zooms once it reports false, so the caller returns at
                    // once. Otherwise the zoom starts right away.
                    if (ellipseHoleView.isAnimatingShrink()) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                while (ellipseHoleView.isAnimatingShrink()) {

                                }
                                activity.zoomEllipseHoleView();
                            }
                        }).start();
                    } else {
                        activity.zoomEllipseHoleView();
                    }
                }
                break;
            case 202:
                frameCountAfterAction = 5;
                blinkPassed = true;
                break;
            default:
                break;
        }
        // Message 912 with the event id is posted for every event, handled or not.
        if (uiHandler != null) {
            Message message = Message.obtain();
            message.what = 912;
            message.arg1 = eventID;

            uiHandler.sendMessage(message);
        }
    }

    private void onFaceEventStatedV2(int eventID) {
        switch (eventID) {
            case 0:
                getInstance().startFarNear();
                break;
            // V2 uses event 7 to leave far-near, without animating the ellipse back, and enter
            // photinus collection. It has no 300 or 202 case, so no video countdown is armed from
            // events here.
            case 7:
                stopFarNear();
                if (!forwardFrameToPhotinus) {
                    mLastWorkState = mWorkState;
                    mWorkState = WorkState.PHOTINUS;
                    forwardFrameToPhotinus = true;
                }
                break;
            case 1:
                if (ctx instanceof ToygerActivity) {
                    final ToygerActivity activity = (ToygerActivity) ctx;
                    final EllipseHoleView ellipseHoleView = ((ToygerActivity) ctx).getEllipseHoleView();
                    if (ellipseHoleView.isAnimatingShrink()) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                while (ellipseHoleView.isAnimatingShrink()) {

                                }
                                activity.zoomEllipseHoleView();
                            }
                        }).start();
                    } else {
                        activity.zoomEllipseHoleView();
                    }
                }
                break;
        }
        if (uiHandler != null) {
            Message message = Message.obtain();
            message.what = 912;
            message.arg1 = eventID;

            uiHandler.sendMessage(message);
        }
    }

    @Override
    public void onFaceStateUpdate(int code, IdentityFaceAttr faceAttr) {
        // Same split as onFaceEventStated.
        if (isDeviceAlgoDegrade) {
            onFaceStateUpdateV2(code, faceAttr);
        } else {
            onFaceStateUpdateV1(code, faceAttr);
        }
    }

    /**
     * V2 knows only 101, which pauses Toyger processing and resets the attempt, and 102, which
     * resumes it. Every code is posted as 911 and stored in livenessFaceState when a handler
     * exists.
     */
    private void onFaceStateUpdateV2(int code, IdentityFaceAttr faceAttr) {
        if (code == 101) {
            isTurnOnProcessing.compareAndSet(true, false);
            resetFaceHandle();
        } else if (code == 102) {
            isTurnOnProcessing.compareAndSet(false, true);
        }

        if (uiHandler != null) {
            Message message = Message.obtain();
            message.what = 911;
            message.arg1 = code;

            uiHandler.sendMessage(message);
            livenessFaceState = code;
        }
    }

    /**
     * V1 adds 103 and 104, which reset the attempt without touching the Toyger gate.
     */
    private void onFaceStateUpdateV1(int code, IdentityFaceAttr faceAttr) {
        if (code == 101) {
            isTurnOnProcessing.compareAndSet(true, false);
            resetFaceHandle();
        } else if (code == 102) {
            isTurnOnProcessing.compareAndSet(false, true);
        } else if (code == 103) {
            resetFaceHandle();
        } else if (code == 104) {
            resetFaceHandle();
        }

        if (uiHandler != null) {
            Message message = Message.obtain();
            message.what = 911;
            message.arg1 = code;

            uiHandler.sendMessage(message);
            livenessFaceState = code;
        }
    }

    @Override
    public void onComplete(int code, Map<String, Object> objectMap) {
        SsExt.recordCheckpoint(SsExt.QMConstants.QM_FACE_COMPLETE, null);
        xLogger.d(TAG, "onComplete:[usePhotinus]" + usePhotinus + " Thread Name:" + Thread.currentThread());
        sendHandlerMsgID(913);
        if (usePhotinus) {
            if (chameleonHelper == null || !chameleonHelper.checkAndSetChameleon(4)) {
                photinusTakePictureAndGetExif();
            }
        } else {
            if (chameleonHelper == null || !chameleonHelper.checkAndSetChameleon(4)) {
                onToygerComplete();
            }
        }
    }

    /**
     * Completion must be reached only once the algorithm or the photinus files are done. It
     * snapshots video frames and starts encoding off the handler thread, once per attempt.
     */
    public void onToygerComplete() {
        if (mWorkState == WorkState.FACE_COMPLETED) {
            return;
        }
        // When video is on, recordFaceOutFrames(902) posts the snapshot runnable before the
        // encoding runnable is posted. The handler runs posts in order, so the snapshot exists
        // before the worker thread reads outVideoDataFrames. With no handler nothing is encoded,
        // but the state still becomes FACE_COMPLETED, so later calls return at the guard until
        // init resets the state.
        if (uiHandler != null) {
            recordFaceOutFrames(902);
            sendHandlerRunnable(new Runnable() {
                @Override
                public void run() {
                    // 生成视频 属于耗时操作 另起线程
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run(){
                            xLogger.d(TAG, "onToygerComplete:生成认证视频");
                            onCompleteMakeVideo(ctx, ToygerConst.TOYGER_VERIFY_VIDE, outVideoDataFrames);
                        }
                    });
                    thread.start();
                }
            });
        }
        mWorkState = WorkState.FACE_COMPLETED;
    }

    /**
     * Message 915 carries the emulator's requested display color in arg1.
     */
    private void photinusChangeColor(int color) {
        Message msg = Message.obtain();
        msg.what = 915;
        msg.arg1 = color;
        sendHandlerMsg(msg);
    }

    private void recordFaceOutFrames(int code) {
        xLogger.d(TAG, "recordFaceOutFrames: messageCode" + code + " outVideoDataFrames:" + outVideoDataFrames);
        // Acts only when a handler exists, video is on and the snapshot list exists. Codes 11, 14
        // and 15 arm the countdown at 5 frames, and 902 takes the snapshot. Code 1 resets the
        // counters, clears the snapshot and empties FaceDataFrameInfo.info_cache_bak.
        if (uiHandler != null && useVideo) {
            if (outVideoDataFrames != null) {
                switch (code) {
                    case 11:
                    case 14:
                    case 15: {
                        frameCountAfterAction = 5;
                        blinkPassed = true;
                        break;
                    }
                    case 902: {
                        setOutVideoDataFrames();
                        break;
                    }
                    case 1: {
                        resetOutVideoParams();
                        FaceDataFrameInfo.info_cache_bak = "";
                        break;
                    }
                }
            }
        }
    }

    public void setOutVideoDataFrames() {
        sendHandlerRunnable(new Runnable() {
            @Override
            public void run() {
                // Runs on the handler thread: it appends the whole rolling buffer to the snapshot,
                // then drops the oldest frames down to 30. For example, a rolling buffer of 31
                // frames leaves frames 2 to 31.
                if (outVideoDataFrames == null) {
                    outVideoDataFrames = new CopyOnWriteArrayList<>();
                }
                outVideoDataFrames.addAll(videoDataFrames);

                while (outVideoDataFrames.size() > maxOutputFrame) {
                    outVideoDataFrames.remove(0);
                }
            }
        });
    }

    private void resetOutVideoParams() {
        // Zeroes the countdown and clears blinkPassed, so saveVideoFrame keeps a plain rolling
        // buffer until an action re-arms it. It also re-enables the one-time far-near start and
        // clears the snapshot.
        frameCountAfterAction = 0;
        forwardFrameToFarNear = false;
        blinkPassed = false;
        cleanCameraData(outVideoDataFrames);
    }

    private void cleanCameraData(List<CameraData> cameraDataList) {
        // Null and empty lists are left as they are.
        if (cameraDataList != null && !cameraDataList.isEmpty()) {
            cameraDataList.clear();
        }
    }

    @Override
    public void onEncryptFaceUploadInfo(byte[] infoBuffer, List<byte[]> imageList, String requestID) {

    }

    @Override
    public void onFaceBlobGenerate(String blob) {

    }

    @Override
    public void onFaceUploadInfo(FaceInfo info) {

    }

    /**
     * Emulator listener that holds an explicit presenter reference, set from getInstance in
     * photinusInitialize. isError records that onException fired at least once, so onFilesReady
     * also zips the raw frames.
     */
    protected static final class PhotinusCallback implements PhotinusCallbackListener {
        ToygerPresenter toygerPresenter;
        private boolean isError;

        public PhotinusCallback(ToygerPresenter toygerPresenter) {
            this.toygerPresenter = toygerPresenter;
            isError = false;
        }

        @Override
        public void onDisplayRGB(int color) {
            xLogger.d(TAG + "_PhotinusCallback", "onDisplayRGB: " + color);
            // Display color changes go to the UI as message 915.
            toygerPresenter.photinusChangeColor(color);
        }

        @Override
        public void onHasEnoughFrames() {
            xLogger.d(TAG + "_PhotinusCallback", "onHasEnoughFrames");
            // Once enough frames are collected, both services are told photinus is finished; each
            // is skipped when null.
            ToygerFaceService toygerFaceService = toygerPresenter.mToygerFaceService;
            if (toygerFaceService != null) {
                toygerFaceService.finishPhotinus();
            }
            if (toygerPresenter != null && toygerPresenter.mIdentityFaceService != null) {
                toygerPresenter.mIdentityFaceService.finishPhotinus();
            }
        }

        @Override
        public void onFilesReady(Uri uri, Uri metadataUri) {
            // Logs the elapsed milliseconds since photinusInitialize, sets the video path through
            // the setter so IdentityCenter gets it too, and keeps the metadata path. Forwarding
            // stops before completion, and after any reported exception the frames are zipped
            // first, which may replace the video path. onToygerComplete then runs, unless the
            // attempt has already completed.
            RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO,"photinusFileReady","elapsedTime", Long.toString(System.currentTimeMillis()-toygerPresenter.photinusCollectionStartTime));

            if (uri != null) {
                String videoPath = uri.getPath();
                toygerPresenter.setPhotinusVideoPath(videoPath);
                xLogger.d(TAG + "_PhotinusCallback", "ThreadName:" + Thread.currentThread() + " onFilesReady：炫彩视频生成结束 video:" + videoPath);
            }
            if (metadataUri != null) {
                toygerPresenter.photinusMetadataFilePath = metadataUri.getPath();
            }
            toygerPresenter.forwardFrameToPhotinus = false;
            if (isError) {
                // ZIP photinus frame files
                toygerPresenter.zipPhotinusFrames();
            }
            toygerPresenter.onToygerComplete();
        }

        @Override
        public void onException(Throwable throwable) {
            RecordService.getInstance().recordException(throwable);
            xLogger.d(TAG + "_PhotinusCallback", "onException: " + throwable.getMessage());
            isError = true;
        }

        @Override
        public void onLockCameraParameterRequest() {
            // White balance and exposure are locked on the emulator's request, but only while a
            // camera is still attached.
            if (toygerPresenter.mCameraInterface != null) {
                toygerPresenter.mCameraInterface.lockCameraWhiteBalanceAndExposure();
            }
        }

        @Override
        public void onEncoderErrorReport(String errorCode) {
            // Encoder and photo errors are only recorded; neither stops the collection here.
            RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "photinusEncoderError", "reason", errorCode);
        }

        @Override
        public void onTakePhotoErrorReport(String errorCode) {
            RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "photinusTakePicture", "reason", errorCode);
            xLogger.d(TAG + "_PhotinusCallback", "onTakePhotoErrorReport: " + errorCode);
        }
    }


    /**
     * Result listener for the verification video. A non-empty path is stored, both frame lists are
     * emptied and 902 is posted. A null uri or empty path falls through to onVideoWriteError,
     * which also ends with 902.
     */
    protected static final class PhotinusOnVideoWrite implements OnVideoWriteListener {
        ToygerPresenter toygerPresenter;

        public PhotinusOnVideoWrite(ToygerPresenter presenter) {
            toygerPresenter = presenter;
        }

        @Override
        public void onVideoWriteSuccess(Uri uri) {
            xLogger.d(TAG, uri != null ? uri.getPath() : "null");
            String videoPath = null;
            if (uri != null) {
                videoPath = uri.getPath();
                if (!TextUtils.isEmpty(videoPath)) {
                    ToygerPresenter.getInstance().setVideoPath(videoPath);
                    cleanVideoData();
                    xLogger.d(TAG, "onVideoWriteSuccess: 认证视频生成成功");
                    toygerPresenter.sendHandlerMsgID(902);
                    return;
                }
            }

            ToygerPresenter.getInstance().setVideoPath(null);
            onVideoWriteError(videoPath);
        }

        @Override
        public void onVideoWriteError(String errorMsg) {
            xLogger.d(TAG, "onVideoWriteError: 认证视频生成失败" + errorMsg);
            RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "onVideoWriteError", "msg", TextUtils.isEmpty(errorMsg) ? "NULL" : errorMsg);
            // Clears the path first, then zips the snapshot frames at the camera's color size and
            // algorithm angle, which can set the zip as the path. Zipping must run before
            // cleanVideoData, because it reads the snapshot list. Without a camera no zip is made.
            ToygerPresenter.getInstance().setVideoPath(null);
            // ZIP video files

            if (toygerPresenter.mCameraInterface != null) {
                int angle = toygerPresenter.calcAlgorithmAngle();
                int width = toygerPresenter.mCameraInterface.getColorWidth();
                int height = toygerPresenter.mCameraInterface.getColorHeight();
                toygerPresenter.zipVideoFrames(width, height, angle);
            } else {
                ToygerPresenter.getInstance().setVideoPath(null);
            }

            cleanVideoData();
            toygerPresenter.sendHandlerMsgID(902);
        }

        @Override
        public void onException(Throwable throwable) {
            // Exceptions reuse the error path, passing the exception message.
            RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "onVideoWriteError", "errMsg", throwable.getMessage());
            onVideoWriteError(throwable.getMessage());
        }

        public void cleanVideoData() {
            // Clears both the snapshot and the rolling buffer, on success and on error alike.
            if (toygerPresenter.outVideoDataFrames != null) {
                toygerPresenter.outVideoDataFrames.clear();
            }
            if (toygerPresenter.videoDataFrames != null) {
                toygerPresenter.videoDataFrames.clear();
            }
        }
    }
}
