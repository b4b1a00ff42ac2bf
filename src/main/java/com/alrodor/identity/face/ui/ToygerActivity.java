/*
 * Runs the face screen around the shared ToygerPresenter. onCreate wires the views, the exit
 * overlay and the camera view to the presenter, then starts the ellipse countdown. The presenter's
 * messages reach handleMessage on the main thread and update the prompt and the ellipse. Every
 * ending goes through end, which the ended flag lets run only once, so a time-out, a confirmed
 * exit and a result arriving close together report only the first code. The camera runs between
 * onResume and onPause, and is not restarted once the step has ended.
 */
package com.alrodor.identity.face.ui;

import android.animation.Animator;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrodor.identity.face.R;
import com.alrodor.identity.face.ToygerConst;
import com.alrodor.identity.face.ToygerPresenter;
import com.alrodor.identity.face.ui.widget.EllipseHoleView;
import com.alrodor.identity.face.ui.widget.EllipseProgressCallback;
import com.alrodor.identity.platform.IdentityAlertOverlay;
import com.alrodor.identity.platform.IdentityCenter;
import com.alrodor.identity.platform.IdentityConst;
import com.alrodor.identity.platform.IdentityInnerParams;
import com.alrodor.identity.platform.IntlFaceBaseActivity;
import com.alrodor.identity.platform.camera.CameraSurfaceView;
import com.alrodor.identity.platform.log.RecordLevel;
import com.alrodor.identity.platform.log.RecordService;

/**
 * The face liveness screen: the front camera's preview behind the ellipse, whose ring shows the
 * time left (FACE_VERIFY_TIME_OUT_PERIOD). ToygerPresenter runs the capture and reports through
 * this screen's handler; the screen ends the step through IdentityCenter.exitFlowVerify: success
 * when the capture is done (902), the error code of 903, the time-out code, or user back.
 */
public class ToygerActivity extends IntlFaceBaseActivity implements Handler.Callback, ToygerPresenter.FrameCallback {
    /**
     * Bound to the main looper with this screen as its callback, so presenter messages and the
     * posts from onFrameAvailable always run on the UI thread; onDestroy clears whatever is still
     * queued.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper(), this);
    private ToygerPresenter presenter;
    private CameraSurfaceView cameraView;
    private EllipseHoleView ellipseHoleView;
    private TextView prompt;
    private IdentityAlertOverlay exitAlert;
    /**
     * Counts frames since the last resetIndex; only the frame seen at 0 changes the prompt. It is
     * written on the camera's thread.
     */
    private int frameIndex;
    /**
     * Set only by end. It keeps onResume from reopening the camera and onBackPressed from showing
     * the overlay after the step has ended.
     */
    private boolean ended;
    /**
     * Taken in onCreate; end logs the milliseconds since then with the exit code.
     */
    private long startTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.face_toyger_activity);
        startTime = System.currentTimeMillis();
        RecordService.getInstance().recordEventPage(RecordLevel.LOG_INFO, "FACE_ENTER", "FACE");
        cameraView = findViewById(R.id.face_camera);
        ellipseHoleView = findViewById(R.id.face_ellipse);
        prompt = findViewById(R.id.face_prompt);
        exitAlert = findViewById(R.id.face_exit_alert);
        exitAlert.setTitleText(getString(R.string.identity_message_box_title_exit_tip));
        exitAlert.setMessageText(getString(R.string.identity_message_box_message_exit_tip));
        exitAlert.setCancelText(getString(R.string.identity_message_box_btn_cancel_tip));
        exitAlert.setConfirmText(getString(R.string.identity_message_box_btn_exit));
        exitAlert.setCommAlertOverlayListener(new IdentityAlertOverlay.CommAlertOverlayListener() {
            @Override
            public void onConfirm() {
                end(IdentityConst.CodeConstants.CODE_USER_BACK);
            }

            @Override
            public void onCancel() {
                exitAlert.setVisibility(View.GONE);
                // Clears the flag onBackPressed set when the overlay appeared.
                presenter.setMsgBoxPopuped(false);
            }
        });
        findViewById(R.id.face_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button acts like back, so it shows the exit overlay instead of ending
                // at once.
                onBackPressed();
            }
        });

        presenter = ToygerPresenter.getInstance();
        // The presenter becomes the camera view's callback before init, so it is in place before
        // onResume starts the camera.
        cameraView.setCallback(presenter);
        // On a failed init the step ends with the init error and returns before the countdown
        // starts, so no time-out can follow; onResume then sees ended and leaves the camera off.
        if (!presenter.init(this, uiHandler, cameraView, this)) {
            end(IdentityConst.CodeConstants.CODE_INIT_TOYGER_ERROR);
            return;
        }
        // The ring runs for FACE_VERIFY_TIME_OUT_PERIOD times DURATION_TIME_UNIT; when it
        // finishes, end reports the time-out code unless another code has already ended the step.
        ellipseHoleView.startProcess(IdentityInnerParams.FACE_VERIFY_TIME_OUT_PERIOD * IdentityInnerParams.DURATION_TIME_UNIT,
                new EllipseProgressCallback() {
                    @Override
                    public void onProgress(int progress) {
                    }

                    @Override
                    public void onFinish() {
                        end(ToygerConst.CODE_FACE_TIME_OUT);
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After end, coming back to the foreground does not reopen the camera.
        if (!ended) {
            cameraView.startCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        cameraView.stopCamera();
    }

    @Override
    protected void onDestroy() {
        ellipseHoleView.stopProcess();
        // Drops queued presenter messages, so a late 902 or 903 cannot call end after the screen
        // is gone.
        uiHandler.removeCallbacksAndMessages(null);
        // The presenter comes from getInstance and is not owned by this screen alone, so it is
        // released explicitly here.
        presenter.onRelease();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // After end, back does nothing: it neither shows the overlay nor calls super, so the
        // screen stays until the flow closes it.
        if (!ended) {
            presenter.setMsgBoxPopuped(true);
            exitAlert.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ends the face step once; the flow closes this screen.
     */
    private void end(String code) {
        // Whichever code arrives first wins; later calls from the ring, the overlay or the handler
        // return here.
        if (ended) {
            return;
        }
        ended = true;
        // Stopping the ring first keeps its onFinish from ending the step a second time with the
        // time-out code.
        ellipseHoleView.stopProcess();
        // Sets the same flag the exit overlay sets, so the presenter is told the screen is no
        // longer capturing.
        presenter.setMsgBoxPopuped(true);
        cameraView.stopCamera();
        RecordService.getInstance().recordEventPage(RecordLevel.LOG_INFO, "FACE_EXIT", "FACE",
                String.valueOf(System.currentTimeMillis() - startTime), code);
        IdentityCenter.getInstance().exitFlowVerify(code);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 901: // preview size: keep the preview's aspect, shown upright
                fitPreview(msg.arg1, msg.arg2);
                break;
            case 902: // the capture and its video or frames are ready
                end(IdentityConst.CodeConstants.CODE_SUCCESS);
                break;
            case 903:
                // The error code travels in msg.obj; a null obj becomes the string "null".
                end(String.valueOf(msg.obj));
                break;
            case 904: // engine states
            case 911:
                showState(msg.arg1);
                break;
            case 913: // the algorithm is done; the result is being put together
                ellipseHoleView.stopProcess();
                prompt.setText(R.string.identity_processing);
                break;
            case 914: // colour flash abandoned
                ellipseHoleView.changeBackColor(Color.WHITE);
                break;
            case 915: // colour flash: show the colour
                ellipseHoleView.changeBackColor(msg.arg1);
                break;
            case 916: // colour flash starting
                prompt.setText(R.string.identity_idv_face_comm_tips_text);
                break;
            default: // 912: events shown through the ellipse's animations
                break;
        }
        // Every message counts as handled, including unknown codes, which the default case
        // ignores.
        return true;
    }

    /**
     * The state codes of the face engines: 0 no face, 1 bad light, 2 a good face (hold still),
     * 101 the face was lost.
     */
    private void showState(int code) {
        // Any other code leaves the current prompt in place.
        switch (code) {
            case 0:
            case 101:
                prompt.setText(R.string.identity_idv_no_face);
                break;
            case 1:
                prompt.setText(R.string.identity_idv_bad_brightness);
                break;
            case 2:
                prompt.setText(R.string.identity_idv_face_comm_tips_text);
                break;
            default:
                break;
        }
    }

    private void fitPreview(int width, int height) {
        int rotation = cameraView.getCameraViewRotation();
        boolean turned = rotation == 90 || rotation == 270;
        // Before layout the view's width is 0, so the screen width stands in for it.
        int viewWidth = cameraView.getWidth() > 0 ? cameraView.getWidth() : getResources().getDisplayMetrics().widthPixels;
        ViewGroup.LayoutParams params = cameraView.getLayoutParams();
        // The height follows the preview's aspect, with the sides swapped when the camera is
        // turned. Example: a 1280x720 preview at 90 degrees in a 1080-wide view gives
        // 1080*1280/720 = 1920; at 0 degrees it gives 1080*720/1280 = 607. Math.max(1, ...) avoids
        // dividing by zero.
        params.height = viewWidth * (turned ? width : height) / Math.max(1, turned ? height : width);
        cameraView.setLayoutParams(params);
    }

    // Called by ToygerPresenter.

    public void resetEllipseHoleView(Animator.AnimatorListener listener) {
        ellipseHoleView.animateResetEllipse(listener);
    }

    public void shrinkEllipseHoleView(Animator.AnimatorListener listener) {
        ellipseHoleView.animateShrinkEllipse(listener);
    }

    /**
     * May be called from any thread.
     */
    public void zoomEllipseHoleView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ellipseHoleView.animateZoomEllipse();
            }
        });
    }

    public EllipseHoleView getEllipseHoleView() {
        return ellipseHoleView;
    }

    /**
     * The capture starts over: back to the first prompt and the plain background.
     */
    public void resetVerify() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                prompt.setText(R.string.identity_idv_face_init_text);
                ellipseHoleView.changeBackColor(Color.WHITE);
            }
        });
    }

    // FrameCallback, called on the camera's thread.

    @Override
    public void onFrameAvailable() {
        // The post-increment compares the old value, so only the first frame after creation or
        // after resetIndex posts the prompt change.
        if (frameIndex++ == 0) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    prompt.setText(R.string.identity_idv_face_comm_tips_text);
                }
            });
        }
    }

    @Override
    public void resetIndex() {
        frameIndex = 0;
    }
}
