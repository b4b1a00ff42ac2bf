/*
 * Keeps each verification's state in one shared instance and moves it through numbered steps,
 * where step and callback together decide whether a late event still counts. Network answers and
 * step exits are posted to the main thread and run under the instance lock only while the
 * verification is still at the step they belong to, so stale answers are dropped. The uploads and
 * the verify request run on a worker thread started when the face step succeeds. finish answers
 * the callback at most once, then reset clears everything and returns step to 0, so nothing more
 * is accepted until the next startVerify.
 */
package com.alrodor.identity.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alrodor.identity.base.log.xLogger;
import com.alrodor.identity.platform.IdentityConst.CodeConstants;
import com.alrodor.identity.platform.api.IdentityCallback;
import com.alrodor.identity.platform.api.IdentityOcrInfo;
import com.alrodor.identity.platform.api.IdentityPlatform;
import com.alrodor.identity.platform.api.IdentityResponse;
import com.alrodor.identity.platform.config.AndroidClientConfig;
import com.alrodor.identity.platform.config.IdentityFarNearConfig;
import com.alrodor.identity.platform.config.OSSConfig;
import com.alrodor.identity.platform.log.RecordLevel;
import com.alrodor.identity.platform.log.RecordService;
import com.alrodor.identity.platform.model.NfcConfigRes;
import com.alrodor.identity.platform.network.PopNetCallback;
import com.alrodor.identity.platform.network.PopNetHelper;
import com.alrodor.identity.platform.network.UploadLogCallback;
import com.alrodor.identity.platform.network.ZimInitCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Holds one verification: its callback, the server's init answer and what the steps captured.
 * The flow is init request, document step (docType IDCARD: ID-card OCR; PASSPORT: NFC input and
 * chip read; none: skipped), face step, upload to object storage, verify request, response. Each
 * step ends by calling exitFlowVerify: CODE_SUCCESS moves on to the next step, any other code
 * ends the verification with it.
 */
public class IdentityCenter {
    /**
     * Created eagerly, so every caller of getInstance shares this one object and its state.
     */
    private static final IdentityCenter INSTANCE = new IdentityCenter();

    /** The steps' entry classes, found by name so that each part joins when it is there. */
    static String OCR_API = "com.alrodor.identity.ocr.IdentityOcrApi";
    static String NFC_API = "com.alrodor.identity.nfc.IdentityNfcApi";
    static String FACE_ACTIVITY = "com.alrodor.identity.face.ui.ToygerActivity";
    /**
     * Step 0 means no verification is running; STEP_NAMES is indexed by these values, which is why
     * its index 0 is empty.
     */
    private static final int STEP_INIT = 1, STEP_DOC = 2, STEP_FACE = 3, STEP_VERIFY = 4;
    private static final String[] STEP_NAMES = {"", "init", "document", "face", "verify"};

    /**
     * All callbacks and step exits are funnelled through this handler, so state changes happen on
     * the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private IdentityCallback callback;
    private String transactionId;
    private String zimId;
    private String docType;
    /**
     * The step now running; exits and network answers for any other step are ignored.
     */
    private int step;
    private OSSConfig ossConfig;

    private String model;
    private String docVideo;
    private String appQualityCheck;
    private boolean deviceAlgoDegrade;
    private boolean chameleonFrameEnable;
    private boolean containsPhotinus;
    private boolean debugTool;
    private int attrCollectSize;
    private AndroidClientConfig androidClientConfig;
    private IdentityFarNearConfig farNearConfig;
    private NfcConfigRes nfcConfigRes;

    private Bitmap faceBitmap;
    private Bitmap farFaceBitmap;
    private Bitmap nearFaceBitmap;
    private Bitmap backupFaceBitmap;
    private Bitmap ocrIdCardFrontRoiBitmap;
    private IdentityOcrInfo ocrIdCardFront;
    private String verifyVideoPath;
    private String photinusVideoPath;

    public static IdentityCenter getInstance() {
        return INSTANCE;
    }

    /** Starts a verification; called on the main thread by IdentityPlatform.verify. */
    public synchronized void startVerify(String transactionId, Map<String, String> options, IdentityCallback callback) {
        // Clears any earlier verification first, including its callback, which is then never
        // answered.
        reset();
        this.callback = callback;
        this.transactionId = transactionId;
        // A null options map gives a null docType, which skips the document step.
        this.docType = options == null ? null : options.get("docType");
        this.step = STEP_INIT;
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "verifyStart", "transactionId", transactionId, "docType", docType);
        Context context = IdentityConfig.getInstance().getContext();
        Map<String, String> params = new HashMap<>();
        params.put("transactionId", transactionId);
        params.put("docType", docType);
        params.put("metaInfo", context == null ? null : IdentityPlatform.getMetaInfo(context));
        // These callbacks come through send, so they run on the main thread and only while step is
        // still STEP_INIT.
        zimInit(params, new ZimInitCallback() {
            @Override
            public void onSuccess(String zimId, OSSConfig ossConfig, String url, String tipsContent) {
                onInit(zimId, ossConfig);
            }

            @Override
            public void onServerError(String code, String des) {
                finish(code, des);
            }

            @Override
            public void onError(String code, String des) {
                finish(code, des);
            }
        });
    }

    /** Sends the init request; the answer's result carries zimId, ossConfig, url, tipsContent and the config. */
    private void zimInit(Map<String, String> params, final ZimInitCallback initCallback) {
        send("ZimInit", params, STEP_INIT, new ResultCallback() {
            @Override
            public void onResult(JSONObject result) {
                // Config is stored before onSuccess so the steps that onInit starts can already
                // read it.
                applyConfig(result);
                initCallback.onSuccess(result.getString("zimId"), result.getObject("ossConfig", OSSConfig.class),
                        result.getString("url"), result.getString("tipsContent"));
            }

            @Override
            public void onServerError(String code, String message) {
                initCallback.onServerError(code, message);
            }

            @Override
            public void onError(String code, String message) {
                initCallback.onError(code, message);
            }
        });
    }

    /**
     * Missing keys give null, false or 0, which is how reset clears the config by passing an empty
     * object.
     */
    private synchronized void applyConfig(JSONObject result) {
        model = result.getString("model");
        docVideo = result.getString("docVideo");
        appQualityCheck = result.getString("appQualityCheck");
        deviceAlgoDegrade = result.getBooleanValue("deviceAlgoDegrade");
        chameleonFrameEnable = result.getBooleanValue("chameleonFrameEnable");
        containsPhotinus = result.getBooleanValue("containsPhotinus");
        debugTool = result.getBooleanValue("debugTool");
        attrCollectSize = result.getIntValue("attrCollectSize");
        androidClientConfig = result.getObject("androidClientConfig", AndroidClientConfig.class);
        farNearConfig = result.getObject("farNearConfig", IdentityFarNearConfig.class);
        nfcConfigRes = result.getObject("nfcConfig", NfcConfigRes.class);
    }

    private synchronized void onInit(String zimId, OSSConfig ossConfig) {
        this.zimId = zimId;
        this.ossConfig = ossConfig;
        // For example docType "PASSPORT" goes to NFC input, while null or "" goes straight to the
        // face step.
        if (docType == null || docType.isEmpty()) {
            startFaceStep();
        } else if ("IDCARD".equals(docType)) {
            startStep(STEP_DOC, OCR_API, "startIdCard");
        } else if ("PASSPORT".equals(docType)) {
            startStep(STEP_DOC, NFC_API, "startNfcInput");
        } else {
            finish(IdentityOcrConstant.OCR_TYPE_ERROR_CODE, "unknown docType " + docType);
        }
    }

    /** Calls getInstance().method(Context) of a step's entry class, found by name. */
    private void startStep(int step, String className, String method) {
        // The step is set before the start method runs so that an exitFlowVerify from that step is
        // accepted.
        this.step = step;
        try {
            Class<?> api = Class.forName(className);
            // getInstance is static, hence the null receiver.
            Object instance = api.getMethod("getInstance").invoke(null);
            api.getMethod(method, Context.class).invoke(instance, launchContext());
        } catch (Exception e) {
            RecordService.getInstance().recordException(e);
            finish(CodeConstants.CODE_STEP_NOT_FOUND, STEP_NAMES[step] + " step not available: " + className);
        }
    }

    private void startFaceStep() {
        step = STEP_FACE;
        Context context = launchContext();
        try {
            // Probed first so a missing face part ends the verification with a code instead of
            // failing at startActivity.
            Class.forName(FACE_ACTIVITY);
        } catch (ClassNotFoundException e) {
            finish(CodeConstants.CODE_STEP_NOT_FOUND, "face step not available: " + FACE_ACTIVITY);
            return;
        }
        Intent intent = new Intent().setClassName(context, FACE_ACTIVITY);
        // Android requires a new task when an activity is started from a context that is not an
        // activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private Context launchContext() {
        Context start = IdentityConfig.getInstance().getStartContext();
        return start != null ? start : IdentityConfig.getInstance().getContext();
    }

    /**
     * How every step ends. CODE_SUCCESS from the document step starts the face step; from the face
     * step it uploads the captures and asks the server for the verdict. Any other code ends the
     * verification with that code. Callable from any thread; does nothing unless a step is running.
     */
    public void exitFlowVerify(final String code) {
        // Posting moves the exit onto the main thread, whichever thread the step calls from.
        main.post(new Runnable() {
            @Override
            public void run() {
                onStepExit(code);
            }
        });
    }

    private synchronized void onStepExit(String code) {
        // Only the running step may exit; a late call from a step that has handed on counts for nothing.
        if (callback == null || (step != STEP_DOC && step != STEP_FACE)) {
            return;
        }
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "stepExit", "step", STEP_NAMES[step], "code", code);
        // Example with docType IDCARD: success at step 2 starts the face step (step 3); success at
        // step 3 moves to step 4 and uploads.
        if (CodeConstants.CODE_SUCCESS.equals(code) && step == STEP_DOC) {
            startFaceStep();
        } else if (CodeConstants.CODE_SUCCESS.equals(code) && step == STEP_FACE) {
            // Set before the worker starts, so a repeated success exit from the face step is
            // ignored.
            step = STEP_VERIFY;
            // The captures are gathered here on the main thread under the lock, so the worker only
            // ever sees this finished map.
            final Map<String, byte[]> files = captures();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    uploadAndVerify(files);
                }
            }, "IdentityUpload").start();
        } else {
            finish(code, "ended in the " + STEP_NAMES[step] + " step");
        }
    }

    /** The captured images (JPEG) and videos, by object name. */
    private Map<String, byte[]> captures() {
        Map<String, byte[]> files = new HashMap<>();
        // The backup face is used only when no main face bitmap was set.
        putJpeg(files, "face.jpg", faceBitmap != null ? faceBitmap : backupFaceBitmap);
        putJpeg(files, "farFace.jpg", farFaceBitmap);
        putJpeg(files, "nearFace.jpg", nearFaceBitmap);
        putJpeg(files, "document.jpg", ocrIdCardFrontRoiBitmap);
        files.put("verifyVideo.mp4", read(verifyVideoPath));
        files.put("photinusVideo.mp4", read(photinusVideoPath));
        // Drops the videos whose path was null or whose file could not be read; putJpeg already
        // leaves out missing bitmaps.
        files.values().removeAll(java.util.Collections.singleton(null));
        return files;
    }

    private static void putJpeg(Map<String, byte[]> files, String name, Bitmap bitmap) {
        if (bitmap != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // JPEG at quality 90.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            files.put(name, out.toByteArray());
        }
    }

    private static byte[] read(String path) {
        try {
            return path == null ? null : java.nio.file.Files.readAllBytes(new File(path).toPath());
        } catch (Exception e) {
            RecordService.getInstance().recordException(e);
            return null;
        }
    }

    /** Runs on a worker thread: PUTs each capture to object storage, then sends the verify request. */
    private void uploadAndVerify(Map<String, byte[]> files) {
        // Read once, so every upload in this run uses the same config.
        OSSConfig oss = ossConfig;
        // An ordered fastjson object, so the names keep the order of upload.
        JSONObject objects = new JSONObject(true);
        try {
            OkHttpClient client = new OkHttpClient();
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                // Example: objectPrefix "p/" and capture "face.jpg" give object "p/face.jpg", PUT
                // to endpoint/bucket/p/face.jpg.
                String object = oss.objectPrefix + file.getKey();
                Request request = new Request.Builder()
                        .url(oss.endpoint + "/" + oss.bucket + "/" + object)
                        .header("x-oss-security-token", oss.securityToken)
                        .put(RequestBody.create(file.getValue(), MediaType.get("application/octet-stream")))
                        .build();
                // try-with-resources closes each response so its connection is released.
                try (Response response = client.newCall(request).execute()) {
                    if (!response.isSuccessful()) {
                        // A non-2xx answer lands in the catch below, stops the remaining uploads
                        // and ends the verification with CODE_UPLOAD_ERROR.
                        throw new java.io.IOException("upload " + object + ": HTTP " + response.code());
                    }
                }
                // Records capture name to object name, only after that upload succeeded.
                objects.put(file.getKey(), object);
            }
        } catch (Exception e) {
            RecordService.getInstance().recordException(e);
            // Back on the main thread at STEP_VERIFY; String.valueOf turns a null message into the
            // text "null".
            finishOnMain(CodeConstants.CODE_UPLOAD_ERROR, String.valueOf(e.getMessage()));
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("zimId", zimId);
        params.put("transactionId", transactionId);
        params.put("objects", objects.toJSONString());
        // Present only when a document step stored its result.
        String docInfo = docInfo();
        if (docInfo != null) {
            params.put("docInfo", docInfo);
        }
        // Sent from this worker thread; send posts its callbacks back to the main thread at
        // STEP_VERIFY.
        send("ZimVerify", params, STEP_VERIFY, new ResultCallback() {
            @Override
            public void onResult(JSONObject result) {
                // The server's verdict code and message become the final response.
                finish(result.getString("code"), result.getString("message"));
            }

            @Override
            public void onServerError(String code, String message) {
                finish(code, message);
            }

            @Override
            public void onError(String code, String message) {
                finish(code, message);
            }
        });
    }

    /** The document step's fields as JSON text, null without a document step. */
    private String docInfo() {
        IdentityOcrInfo ocr = ocrIdCardFront;
        // Null when no document step stored a result, or when that result has no ocrResult.
        return ocr == null || ocr.ocrResult == null ? null : JSON.toJSONString(ocr.ocrResult.ocrResult);
    }

    private interface ResultCallback {
        void onResult(JSONObject result);

        void onServerError(String code, String message);

        void onError(String code, String message);
    }

    /**
     * Posts a signed request to the installed server URL. The answer is JSON {code, message,
     * result}; code "200" hands result on. Callbacks run on the main thread, and only while the
     * verification is still at the given step.
     */
    private void send(String action, Map<String, String> params, final int atStep, final ResultCallback resultCallback) {
        String url = IdentityConfig.getInstance().getSetting(IdentityConfig.SERVER_URL);
        // With no server URL, the verification ends with a network error and no request is made.
        if (url.isEmpty()) {
            finishOnMain(CodeConstants.CODE_NETWORK_ERROR, "no server URL installed");
            return;
        }
        PopNetHelper.sendAsynRequest(url, action, "1.0", params, null, new PopNetCallback() {
            @Override
            public void onSuccess(int httpCode, String body, Object object) {
                JSONObject answer;
                try {
                    // A body that is not JSON leaves answer null and is reported as an invalid
                    // response below.
                    answer = JSON.parseObject(body);
                } catch (RuntimeException e) {
                    answer = null;
                }
                final JSONObject json = answer;
                post(atStep, new Runnable() {
                    @Override
                    public void run() {
                        // Example: {"code":"200","result":{...}} goes to onResult,
                        // {"code":"401","message":"m"} to onServerError("401","m"), and a body
                        // with no code to onError with the HTTP status in the message.
                        if (json == null || json.getString("code") == null) {
                            resultCallback.onError(String.valueOf(PopNetHelper.NET_RESPONSE_INVALID), "HTTP " + httpCode);
                        } else if (!"200".equals(json.getString("code")) || json.getJSONObject("result") == null) {
                            resultCallback.onServerError(json.getString("code"), json.getString("message"));
                        } else {
                            resultCallback.onResult(json.getJSONObject("result"));
                        }
                    }
                });
            }

            @Override
            public void onError(final int code, final String errorMessage, Object object) {
                post(atStep, new Runnable() {
                    @Override
                    public void run() {
                        resultCallback.onError(String.valueOf(code), errorMessage);
                    }
                });
            }
        });
    }

    /**
     * Runs the task on the main thread under the lock, and drops it if the verification has
     * finished or moved to another step; a ZimInit answer that arrives after finish, for example,
     * does nothing.
     */
    private void post(final int atStep, final Runnable runnable) {
        main.post(new Runnable() {
            @Override
            public void run() {
                synchronized (IdentityCenter.this) {
                    if (callback != null && step == atStep) {
                        runnable.run();
                    }
                }
            }
        });
    }

    private void finishOnMain(final String code, final String message) {
        // Uses the step current when called, so the finish is dropped if the flow has moved on
        // before it runs.
        post(step, new Runnable() {
            @Override
            public void run() {
                finish(code, message);
            }
        });
    }

    /** Answers the callback once, closes the flow's screens, resets, then uploads the log. */
    private synchronized void finish(String code, String message) {
        IdentityCallback answer = callback;
        // A null callback means this verification already finished, which makes a second finish do
        // nothing.
        if (answer == null) {
            return;
        }
        IdentityResponse response = new IdentityResponse(code, message, transactionId, zimId);
        // Read before reset, which clears the document result.
        response.docInfo = JSON.parseObject(docInfo());
        // Kept because reset clears zimId and the log upload below still needs it.
        String logZimId = zimId;
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "verifyEnd", "code", code, "message", message);
        // State is cleared before the callback runs, so a startVerify made from inside the
        // callback starts cleanly and is not undone afterwards.
        reset();
        IDActivityLifeCircle.getInstance().finishActivity();
        answer.response(response);
        // Logs are uploaded only when init returned a zimId.
        if (logZimId != null) {
            RecordService.getInstance().uploadLog(IdentityConfig.getInstance().getSetting(IdentityConfig.SERVER_URL),
                    logZimId, new UploadLogCallback() {
                        @Override
                        public void onFail(List<String> failedLogPaths) {
                            xLogger.e("log upload failed, kept in " + failedLogPaths);
                        }

                        @Override
                        public void onSuccess() {
                            xLogger.d("log uploaded");
                        }
                    });
        }
    }

    /**
     * Called only from synchronized methods, so it runs under the instance lock.
     */
    private void reset() {
        callback = null;
        transactionId = null;
        zimId = null;
        docType = null;
        step = 0;
        ossConfig = null;
        // An empty object sets every config field to its default: null, false or 0.
        applyConfig(new JSONObject());
        faceBitmap = null;
        farFaceBitmap = null;
        nearFaceBitmap = null;
        backupFaceBitmap = null;
        ocrIdCardFrontRoiBitmap = null;
        ocrIdCardFront = null;
        verifyVideoPath = null;
        photinusVideoPath = null;
    }

    public String getModel() {
        return model;
    }

    /**
     * The model tests compare exactly, so a null model, as before init or after reset, makes all
     * of them false.
     */
    public boolean isSilentModel() {
        return "SILENT".equals(model);
    }

    public boolean isLivenessModel() {
        return "LIVENESS".equals(model);
    }

    public boolean isPhotinusSilentModel() {
        return "PHOTINUS_SILENT".equals(model);
    }

    public boolean isPhotinusLivenessModel() {
        return "PHOTINUS_LIVENESS".equals(model);
    }

    public boolean isFarNearPhotinusLivenessModel() {
        return "PHOTINUS_FAR_NEAR_LIVENESS".equals(model);
    }

    public boolean isFarNearPhotinusModel() {
        return "PHOTINUS_FAR_NEAR".equals(model);
    }

    public boolean isFarNearPhotinusMultiActionModel() {
        return "PHOTINUS_FAR_NEAR_MULTI_ACTION".equals(model);
    }

    public boolean isShakeHeadFarNearActionModel() {
        return "SHAKE_HEAD_FAR_NEAR_ACTION".equals(model);
    }

    public String getDocVideo() {
        return docVideo;
    }

    public String getAppQualityCheck() {
        return appQualityCheck;
    }

    public boolean getDeviceAlgoDegrade() {
        return deviceAlgoDegrade;
    }

    public boolean isChameleonFrameEnable() {
        return chameleonFrameEnable;
    }

    public boolean isContainsPhotinus() {
        return containsPhotinus;
    }

    public boolean isDebugTool() {
        return debugTool;
    }

    public int getAttrCollectSize() {
        return attrCollectSize;
    }

    public AndroidClientConfig getAndroidClientConfig() {
        return androidClientConfig;
    }

    public IdentityFarNearConfig getFarNearConfig() {
        return farNearConfig;
    }

    public NfcConfigRes getNfcConfigRes() {
        return nfcConfigRes;
    }

    /**
     * The capture setters are called by the steps; reset clears every value they store.
     */
    public void setFaceBitmap(Bitmap faceBitmap) {
        this.faceBitmap = faceBitmap;
    }

    public void setFarFaceBitmap(Bitmap farFaceBitmap) {
        this.farFaceBitmap = farFaceBitmap;
    }

    public void setNearFaceBitmap(Bitmap nearFaceBitmap) {
        this.nearFaceBitmap = nearFaceBitmap;
    }

    public void setBackupFaceBitmap(Bitmap backupFaceBitmap) {
        this.backupFaceBitmap = backupFaceBitmap;
    }

    public void setVerifyVideoPath(String verifyVideoPath) {
        this.verifyVideoPath = verifyVideoPath;
    }

    public void setPhotinusVideoPath(String photinusVideoPath) {
        this.photinusVideoPath = photinusVideoPath;
    }

    public IdentityOcrInfo getOcrIdCardFront() {
        return ocrIdCardFront;
    }

    public void setOcrIdCardFront(IdentityOcrInfo ocrIdCardFront) {
        this.ocrIdCardFront = ocrIdCardFront;
    }

    public void setOcrIdCardFrontRoiBitmap(Bitmap ocrIdCardFrontRoiBitmap) {
        this.ocrIdCardFrontRoiBitmap = ocrIdCardFrontRoiBitmap;
    }
}
