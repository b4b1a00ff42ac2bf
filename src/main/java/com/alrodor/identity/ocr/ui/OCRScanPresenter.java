/*
 * Drives one ID-card scan step: it registers itself as the fragment's callback, runs a scan
 * countdown, collects captured card images and ends the flow through IdentityCenter. A capture
 * pauses the countdown, and a confirm stores the newest image and then either ends with success or
 * opens a result page, whose answer comes back through onActivityResult. A time-out raises an
 * alert, and a retake clears the captures and starts a fresh countdown. The lifecycle methods
 * share the one countdown handle, and startCountDown clears the old countdown before starting a
 * new one.
 */
package com.alrodor.identity.ocr.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.alrodor.identity.base.api.IDTFragment;
import com.alrodor.identity.base.ui.IPresenter;
import com.alrodor.identity.platform.IdentityCenter;
import com.alrodor.identity.platform.IdentityConst;
import com.alrodor.identity.platform.IdentityInnerParams;
import com.alrodor.identity.platform.api.IdentityOcrInfo;
import com.alrodor.identity.platform.model.IDCardOcrResult;
import com.alrodor.identity.platform.utils.CountdownUpdater;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OCRScanPresenter implements  IOcrFragment.IDTCallBack, IPresenter {
    static final int REQUEST_RESULT_PAGE = 1;
    static final String EXTRA_CARD_IMAGE = "cardImage";
    private final Activity      activity;
    private final IScanOcrFragment fragment;
    private       int           pageNo   = 1;

    private int scanTimeOut = 20;

    private int currentDocIndex = 0;

    private int cameraTakeMaxCount=10;
    private int cameraTakeCount=0;

    private int networkRequestCount=0;
    private int networkRetryMaxCount=3;

    protected CountdownUpdater mCountDown;
    protected Handler          mainHandler = new Handler();



    /**
     * Captures of the current attempt. Only the last one is confirmed, and a retake empties both
     * lists together.
     */
    protected List<IOcrFragment.OcrInputContent> docContents = new CopyOnWriteArrayList<>();
    protected List<byte[]>feedbackImageList=new ArrayList<>();

    public OCRScanPresenter(Activity activity, IScanOcrFragment fragment){
        // Both are used without null checks throughout, so a missing one fails here instead of
        // later.
        if (activity == null || fragment == null)
            throw new RuntimeException("NULL Params");

        this.activity = activity;
        this.fragment = fragment;
        // The time-out and retry-limit field defaults are overwritten here before any countdown
        // can start.
        initConfig();
    }

    @Override
    public void onCreate(IDTFragment fragment, Activity activity) {
        this.fragment.setIDTCallBack(this);
        startCountDown();
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onResume() {
        onCountDownResume();
    }

    @Override
    public void onPause() {
        onCountDownPause();
    }

    @Override
    public void onStop() {

    }
    @Override
    public void onClose(){
        // mCountDown is set in onCreate, so this expects onCreate to have run. Pausing rather than
        // clearing keeps the same countdown, so onCountDownResume can continue it.
        mCountDown.pause();
        fragment.showExitAlert();
    }
    @Override
    public void onDestroy() {
        onCountDownClear();
    }

    @Override
    public boolean onBackPressed() {
        // Back is always consumed and turned into the exit alert, so the system never closes the
        // page directly.
        onClose();
        return true;
    }

    /**
     * The result page answers RESULT_OK once its fields are confirmed; anything else retakes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_RESULT_PAGE) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            confirmSuccess(IdentityConst.CodeConstants.CODE_SUCCESS);
        } else {
            onReTakeClick();
        }
    }

    @Override
    public void onViewAttach(IDTFragment fragment, Activity activity) {

    }

    @Override
    public boolean isViewActive() {
        return !activity.isFinishing();
    }

    /**
     * Ends the step with the given code.
     */
    @Override
    public void sendResponse(String errorCode) {
        // Clearing first stops a later time-out alert from firing after the flow has ended.
        onCountDownClear();
        confirmSuccess(errorCode);
    }

    @Override
    public void onReTakeClick() {
        // Images from the failed attempt are dropped, so the next confirm cannot pick up an old
        // capture.
        docContents.clear();
        feedbackImageList.clear();
        fragment.restartScan();
        startCountDown();
    }

    /**
     * Each time-out uses one retry; when they are used up only exit is offered.
     */
    private void startCountDown() {
        // Cleans up any running countdown first, so two countdowns never update the same fragment.
        onCountDownClear();
        mCountDown = CountdownUpdater.startCountDown(scanTimeOut, new CountdownUpdater.Callback() {
            @Override
            public void onCountDownUpdate(int seconds) {
                fragment.showCountDown(seconds);
            }

            @Override
            public void onCountdownCompleted() {
                // The count rises before the check. With networkRetryMaxCount at 3, the first
                // three time-outs pass true and the fourth passes false.
                networkRequestCount++;
                fragment.showTimeOutAlert(onRequestCountOverLimit());
            }
        });
    }
    public void confirmSuccess(String result) {

        IdentityCenter.getInstance().exitFlowVerify(result);
        finishActivity();
    }

    private void finishActivity() {

        // The Handler belongs to the thread that built the presenter. Posting makes removal and
        // finish run after the current call returns, with the preview removed before the activity
        // closes.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                fragment.onPreviewRemove();
                activity.finish();

            }
        });
    }

    @Override
    public void onCountDownClear() {
        if(mCountDown!=null) {
            mCountDown.cleanup();
        }
    }

    @Override
    public void onCountDownPause() {
        if(mCountDown != null) {
            mCountDown.pause();
        }
    }

    @Override
    public void onCountDownResume() {
        if(mCountDown != null) {
            mCountDown.resume();
        }
    }

    @Override
    public boolean onRequestCountOverLimit() {
        // True while the count is at most the limit. For example, 3 < 3 + 1 is true, but 4 < 4 is
        // false.
        return networkRequestCount < networkRetryMaxCount+1;
    }

    @Override
    public List<byte[]> getFeedBackImage() {
        return feedbackImageList;
    }


    /**
     * Stores the captured card for the flow; the card's fields start empty, as the detector reads
     * none. The result page then shows them (editable or read-only), unless it is switched off.
     */
    @Override
    public void onDocConfirm() {
        if (docContents.isEmpty()) {
            return;
        }
        // The newest capture is the one confirmed; earlier ones from the same attempt remain only
        // in the lists.
        byte[] image = docContents.get(docContents.size() - 1).getBitmap();
        IdentityOcrInfo info = new IdentityOcrInfo();
        // The whole chain is built here because the result page reads ocrResult.ocrResult without
        // null checks.
        info.ocrResult = new IDCardOcrResult();
        info.ocrResult.ocrResult = new IDCardOcrResult.OcrResult();
        IdentityCenter.getInstance().setOcrIdCardFront(info);
        IdentityCenter.getInstance().setOcrIdCardFrontRoiBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
        if (!IdentityInnerParams.ENABLE_SHOW_OCR_RESULT) {
            confirmSuccess(IdentityConst.CodeConstants.CODE_SUCCESS);
            return;
        }
        // The page is chosen by whether editing is enabled. The image bytes travel as an extra,
        // and the answer returns to onActivityResult under REQUEST_RESULT_PAGE.
        Class<?> page = IdentityInnerParams.ENABLE_EDIT_OCR_RESULT ? PhilippinesIDCardResultActivity.class : MalayIDCardResultActivity.class;
        activity.startActivityForResult(new Intent(activity, page).putExtra(EXTRA_CARD_IMAGE, image), REQUEST_RESULT_PAGE);
    }

    /**
     * Keeps a captured card and stops the countdown; false when it holds no image.
     */
    @Override
    public boolean onDocContentGet(IOcrFragment.OcrInputContent content) {
        if (content == null || content.getBitmap() == null) {
            return false;
        }
        // Paused, not cleared. A retake then replaces this countdown through startCountDown.
        onCountDownPause();
        docContents.add(content);
        feedbackImageList.add(content.getBitmap());
        return true;
    }

    private void initConfig() {
        scanTimeOut = IdentityInnerParams.CARD_OCR_TIME_OUT_PERIOD;
        networkRetryMaxCount = IdentityInnerParams.MAX_ERROR_TIMES;
    }
}
