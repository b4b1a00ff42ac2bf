/*
 * The camera is opened in onResume and closed in onPause and onDestroy. onPreviewFrame feeds each
 * frame to docService while scanning is true, and the detector's callbacks post their work to the
 * main handler. onStateUpdated maps the reported corners into the mask's coordinates, and
 * onComplete crops the card and hands it on through callBack. The volatile scanning flag is the
 * one gate shared by frame feeding, results and alerts: alerts, a taken result and onPreviewRemove
 * clear it, and restartScan sets it again.
 */
package com.alrodor.identity.ocr.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.alrodor.identity.base.IDocCallback;
import com.alrodor.identity.base.algorithm.doc.Attr;
import com.alrodor.identity.base.algorithm.doc.Frame;
import com.alrodor.identity.base.algorithm.doc.State;
import com.alrodor.identity.base.api.IDTFragment;
import com.alrodor.identity.ocr.R;
import com.alrodor.identity.ocr.widget.RectMaskTrapView;
import com.alrodor.identity.platform.IdentityAlertOverlay;
import com.alrodor.identity.platform.IdentityConst;
import com.alrodor.identity.platform.IdentityOcrConstant;
import com.alrodor.identity.platform.IntlFaceBaseActivity;
import com.alrodor.identity.service.ocr.IdentityDocService;

import java.io.ByteArrayOutputStream;
import java.util.Map;

/**
 * The ID-card scan screen: the back camera's preview under the card outline, each preview frame
 * fed to the document detector, its state shown as a prompt. A detected card goes to
 * OCRScanPresenter, which runs the countdown, the alerts and the hand-on.
 */
public class OcrScanActivity extends IntlFaceBaseActivity implements IScanOcrFragment, IDTFragment,
        IDocCallback, Camera.PreviewCallback, SurfaceHolder.Callback {

    /**
     * Detector callbacks arrive on another thread, so all view changes are posted through this
     * handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private OCRScanPresenter presenter;
    /**
     * Set through setIDTCallBack. The close button and the alerts call it with no null check, so
     * it must be set before they are used.
     */
    private IOcrFragment.IDTCallBack callBack;
    private final IdentityDocService docService = new IdentityDocService();
    private Camera camera;
    private Camera.Size previewSize;
    private volatile boolean scanning = true;
    private SurfaceView preview;
    private RectMaskTrapView mask;
    private TextView tips;
    private TextView countDown;
    private IdentityAlertOverlay alert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocr_scan);
        preview = findViewById(R.id.identity_ocr_scan_preview);
        mask = findViewById(R.id.identity_ocr_scan_mask);
        tips = findViewById(R.id.identity_ocr_scan_tips);
        countDown = findViewById(R.id.identity_ocr_scan_count_down);
        alert = findViewById(R.id.identity_ocr_scan_alert);
        preview.getHolder().addCallback(this);
        findViewById(R.id.identity_ocr_scan_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callBack.onClose();
            }
        });
        // The screen is both the context and the IDocCallback that receives detector results.
        docService.init(this, this, "", "", null);
        presenter = new OCRScanPresenter(this, this);
        presenter.onCreate(this, this);
    }

    @Override
    public void setIDTCallBack(IOcrFragment.IDTCallBack idtCallBack) {
        this.callBack = idtCallBack;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause releases the camera and sets it to null, so each resume opens it again.
        if (camera == null) {
            try {
                // Camera.open() with no argument takes the first back-facing camera.
                camera = Camera.open();
                previewSize = camera.getParameters().getPreviewSize();
                camera.setPreviewCallback(this);
            } catch (RuntimeException e) {
                presenter.sendResponse(IdentityConst.CodeConstants.CODE_ERROR_CAMERA_OPEN_ERROR);
                return;
            }
            // If the surface does not exist yet this can fail; surfaceCreated then starts the
            // preview again with the surface it receives.
            startPreview(preview.getHolder());
        }
        presenter.onResume();
    }

    /** Starts the preview; where the surface isn't there yet, surfaceCreated starts it again. */
    private void startPreview(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            tips.setText(R.string.identity_ocr_message_box_title_camera_open_fail);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // When the surface arrives before the camera is open, nothing happens here; onResume's own
        // startPreview covers that order.
        if (camera != null) {
            startPreview(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    protected void onPause() {
        super.onPause();
        presenter.onPause();
        closeCamera();
    }

    @Override
    protected void onDestroy() {
        // Safe after onPause, since closeCamera checks for null.
        closeCamera();
        docService.release();
        presenter.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        presenter.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        presenter.onActivityResult(requestCode, resultCode, data);
    }

    private void closeCamera() {
        if (camera != null) {
            // The callback is removed before stopping and releasing, so no frame reaches
            // onPreviewFrame with a released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // previewSize is null until a camera has been opened; frames that arrive while scanning is
        // false are dropped.
        if (scanning && previewSize != null) {
            docService.processImage(new Frame(data, previewSize.width, previewSize.height, 0, 0));
        }
    }

    // IScanOcrFragment

    @Override
    public void onPreviewRemove() {
        // Clearing scanning first makes an already posted onComplete run discard its result.
        scanning = false;
        closeCamera();
    }

    @Override
    public void restartScan() {
        alert.setVisibility(View.GONE);
        // Resets the mask's eight corner coordinates to zeros.
        mask.setRectPoints(new float[8]);
        docService.reset();
        // scanning is set only after the detector reset, so the next frame starts from a fresh
        // state.
        scanning = true;
    }

    @Override
    public void showCountDown(int seconds) {
        countDown.setText(String.valueOf(seconds));
    }

    @Override
    public void showTimeOutAlert(final boolean canRetry) {
        // Frames stop going to the detector while the alert is shown; only restartScan turns them
        // back on.
        scanning = false;
        showAlert(canRetry ? R.string.identity_ocr_alert_title_scan_single_timeout : R.string.identity_ocr_alert_title_scan_max_timeout,
                R.string.identity_ocr_alert_scan_message_timeout, R.string.identity_ocr_alert_exit_text,
                canRetry ? R.string.identity_ocr_alert_retry_text : R.string.identity_ocr_alert_exit_text,
                new IdentityAlertOverlay.CommAlertOverlayListener() {
                    @Override
                    public void onConfirm() {
                        // Confirm means retry while retries remain; once they are used up it is an
                        // exit, the same as cancel.
                        if (canRetry) {
                            callBack.onReTakeClick();
                        } else {
                            onCancel();
                        }
                    }

                    @Override
                    public void onCancel() {
                        // A single time-out reports OCR_OUT_TIME_CODE; running out of retries
                        // reports OCR_OVER_TIME_CODE.
                        callBack.sendResponse(canRetry ? IdentityOcrConstant.OCR_OUT_TIME_CODE : IdentityOcrConstant.OCR_OVER_TIME_CODE);
                    }
                });
    }

    @Override
    public void showExitAlert() {
        // Unlike the time-out alert this leaves scanning unchanged; cancel hides the alert and
        // resumes the countdown.
        showAlert(R.string.identity_message_box_title_exit_tip, R.string.identity_message_box_message_exit_tip,
                R.string.identity_ocr_alert_cancel_text, R.string.identity_ocr_alert_exit_text,
                new IdentityAlertOverlay.CommAlertOverlayListener() {
                    @Override
                    public void onConfirm() {
                        callBack.sendResponse(IdentityConst.CodeConstants.CODE_USER_BACK);
                    }

                    @Override
                    public void onCancel() {
                        alert.setVisibility(View.GONE);
                        callBack.onCountDownResume();
                    }
                });
    }

    /**
     * One overlay is reused for every alert, and each call replaces its texts and its listener.
     */
    private void showAlert(int title, int message, int cancel, int confirm, IdentityAlertOverlay.CommAlertOverlayListener listener) {
        alert.setTitleText(getString(title));
        alert.setMessageText(getString(message));
        alert.setCancelText(getString(cancel));
        alert.setConfirmText(getString(confirm));
        alert.setCommAlertOverlayListener(listener);
        alert.setVisibility(View.VISIBLE);
    }

    // IDocCallback: called on the detector's callback thread

    @Override
    public void preProcess() {
    }

    @Override
    public boolean processImage(Frame frame) {
        return true;
    }

    @Override
    public boolean onStateUpdated(final State state, final Attr attr, Map<String, Object> params) {
        main.post(new Runnable() {
            @Override
            public void run() {
                // NO_CARD shows the front-scan tip, CARD_FOUND the scan tip, and any other state
                // the success tip.
                tips.setText(state == State.NO_CARD ? R.string.identity_ocr_mask_idcard_front_scan_tips
                        : state == State.CARD_FOUND ? R.string.identity_ocr_mask_idcard_scan_tips
                        : R.string.identity_ocr_scan_success_tips);
                // Stays all zeros when there are no corners, so the mask's previous outline is
                // replaced.
                float[] points = new float[8];
                if (attr.points != null && previewSize != null) {
                    for (int i = 0; i < 8; i++) {
                        // Even indices are x values, scaled by the mask width over the preview
                        // width; odd indices are y values, scaled by height. Example: a 1280x720
                        // preview and a 1080x608 mask map x 640 to 540 and y 360 to 304.
                        points[i] = attr.points[i] * (i % 2 == 0 ? mask.getWidth() / (float) previewSize.width
                                : mask.getHeight() / (float) previewSize.height);
                    }
                }
                mask.setRectPoints(points);
            }
        });
        return true;
    }

    /** The card is cut out along its corners' bounding box and handed on as JPEG. */
    @Override
    public boolean onComplete(final Bitmap image, final Attr attr) {
        if (image == null || attr.points == null) {
            // Without an image or corners nothing is posted, and false is returned.
            return false;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                // Only the first result after scanning became true is used; a later post, or one
                // arriving after an alert or onPreviewRemove, is dropped here.
                if (!scanning) {
                    return;
                }
                scanning = false;
                float[] p = attr.points;
                // left = min(p0, p4), top = min(p1, p3), right = max(p2, p6), bottom = max(p5,
                // p7). Example: corners (100,50), (500,60), (90,300), (510,310) give 90, 50, 510,
                // 310.
                RectF roi = new RectF(Math.min(p[0], p[4]), Math.min(p[1], p[3]), Math.max(p[2], p[6]), Math.max(p[5], p[7]));
                // One pixel is added to each side, clamped to the image edge. Example: a 420 px
                // wide box at left 90 in a 600 px image gives min(421, 510) = 421.
                Bitmap card = Bitmap.createBitmap(image, (int) roi.left, (int) roi.top,
                        Math.min((int) roi.width() + 1, image.getWidth() - (int) roi.left),
                        Math.min((int) roi.height() + 1, image.getHeight() - (int) roi.top));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                card.compress(Bitmap.CompressFormat.JPEG, 90, out);
                // The JPEG bytes, the box in image coordinates and the crop size go on together;
                // onDocConfirm follows only when onDocContentGet accepts them.
                if (callBack.onDocContentGet(new IOcrFragment.OcrInputContent(out.toByteArray(), roi, card.getWidth(), card.getHeight()))) {
                    callBack.onDocConfirm();
                }
            }
        });
        // true is returned as soon as the work is posted, even if the posted run later drops the
        // result.
        return true;
    }

    @Override
    public boolean onEvent(int event, String message) {
        return true;
    }
}
