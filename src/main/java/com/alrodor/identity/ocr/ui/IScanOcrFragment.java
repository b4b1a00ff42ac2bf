/*
 * OcrScanActivity implements these and answers the user's choices through its
 * IOcrFragment.IDTCallBack, not through return values.
 */
package com.alrodor.identity.ocr.ui;

/**
 * The scan screen as OCRScanPresenter drives it.
 */
public interface IScanOcrFragment extends IOcrFragment {

    /** Stops the camera preview and the detector; the screen is about to close. */
    void onPreviewRemove();

    /** Resets the detector and takes camera frames again. */
    void restartScan();

    void showCountDown(int seconds);

    /** The scan ran out of time; canRetry is false once the retries are used up. */
    void showTimeOutAlert(boolean canRetry);

    void showExitAlert();
}
