package com.alrodor.identity.ocr.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.alrodor.identity.base.api.IDTFragment;
import com.alrodor.identity.base.ui.IPresenter;
import com.alrodor.identity.platform.IdentityCenter;
import com.alrodor.identity.platform.utils.CountdownUpdater;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Presenter for the OCR scan screen. It holds the camera and network counters and ends the
 * verification flow once a result is confirmed.
 */
public class OCRScanPresenter implements  IOcrFragment.IDTCallBack, IPresenter {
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
     * Iterating this list works on a snapshot, so adding entries during a loop does not throw
     * ConcurrentModificationException.
     */
    protected List<IOcrFragment.OcrInputContent> docContents = new CopyOnWriteArrayList<>();
    protected List<byte[]>feedbackImageList=new ArrayList<>();

    public OCRScanPresenter(Activity activity, IScanOcrFragment fragment){
        // Both are dereferenced later without checks, so null is rejected at construction.
        if (activity == null || fragment == null)
            throw new RuntimeException("NULL Params");

        this.activity = activity;
        this.fragment = fragment;
        initConfig();
    }

    @Override
    public void onCreate(IDTFragment fragment, Activity activity) {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }
    @Override
    public void onClose(){
        mCountDown.pause();
    }
    @Override
    public void onDestroy() {

    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onViewAttach(IDTFragment fragment, Activity activity) {

    }

    @Override
    public boolean isViewActive() {
        return false;
    }

    @Override
    public void sendResponse(String errorCode) {

    }

    @Override
    public void onReTakeClick() {

    }
    public void confirmSuccess(String result) {

        // The result is handed to IdentityCenter before the finish is posted, so it is recorded
        // before the screen closes.
        IdentityCenter.getInstance().exitFlowVerify(result);
        finishActivity();
    }

    private void finishActivity() {

        // Runs on the looper of the thread that built this presenter. The preview is removed
        // before the activity finishes.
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
        // True while networkRequestCount is at most networkRetryMaxCount. With the default of 3,
        // counts 0 to 3 give true and 4 gives false.
        return networkRequestCount < networkRetryMaxCount+1;
    }

    /**
     * Returns the live list rather than a copy, so changes made by the caller show up here.
     */
    @Override
    public List<byte[]> getFeedBackImage() {
        return feedbackImageList;
    }


    @Override
    public void onDocConfirm() {

    }

    @Override
    public boolean onDocContentGet(IOcrFragment.OcrInputContent content) {
        return false;
    }

    private void initConfig() {

    }
}
