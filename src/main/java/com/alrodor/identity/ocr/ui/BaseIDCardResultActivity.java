/*
 * onCreate calls the subclass hooks in a fixed order, setContentResultView and then initUI, and
 * only then looks up the preview, confirm and retake views, which must therefore exist in the
 * subclass's layout. Confirm, back and retake all finish through end, which uses
 * getCallingActivity to tell a page opened for a result from one opened on its own.
 */
package com.alrodor.identity.ocr.ui;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

import com.alrodor.identity.ocr.R;
import com.alrodor.identity.ocr.widget.CardPreviewWidget;
import com.alrodor.identity.platform.IdentityCenter;
import com.alrodor.identity.platform.IdentityConst;
import com.alrodor.identity.platform.IdentityOcrConstant;
import com.alrodor.identity.platform.IntlFaceBaseActivity;

/**
 * A result page: the card image with its watermark above the fields that the subclass lays out
 * and fills. Confirm writes the fields back (confirmOcrIdInfo) and answers RESULT_OK to the scan
 * screen that opened it; back and retake answer RESULT_CANCELED. Opened on its own (the passport
 * page after a chip read), confirm and back end the step themselves.
 */
public abstract class BaseIDCardResultActivity extends IntlFaceBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentResultView();
        initUI();
        // The scan screen's JPEG of the card, passed under EXTRA_CARD_IMAGE; without it the
        // preview is left empty.
        byte[] image = getIntent().getByteArrayExtra(OCRScanPresenter.EXTRA_CARD_IMAGE);
        CardPreviewWidget preview = findViewById(R.id.identity_ocr_result_preview);
        if (image != null) {
            preview.showFrontCardPreview(BitmapFactory.decodeByteArray(image, 0, image.length));
        }
        findViewById(R.id.identity_ocr_result_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Controls are disabled before the fields are written back, and never re-enabled
                // here, since the page then finishes.
                disableControls();
                confirmOcrIdInfo();
                end(RESULT_OK, IdentityConst.CodeConstants.CODE_SUCCESS);
            }
        });
        View retake = findViewById(R.id.identity_ocr_result_retake);
        // Retake is offered only when a scan screen waits for a result; on a page opened on its
        // own there is nothing to rescan.
        retake.setVisibility(getCallingActivity() != null ? View.VISIBLE : View.GONE);
        retake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        end(RESULT_CANCELED, IdentityOcrConstant.ORC_RES_PAGE_EXIT_CODE);
    }

    private void end(int result, String code) {
        // getCallingActivity is non-null only for a page started with startActivityForResult;
        // otherwise this page reports the code to the flow itself. setResult still runs, though
        // then no one reads it.
        if (getCallingActivity() == null) {
            IdentityCenter.getInstance().exitFlowVerify(code);
        }
        setResult(result);
        finish();
    }

    /** Sets the page's layout; initUI looks its views up in it. */
    protected abstract void setContentResultView();

    public abstract void initUI();

    /** Writes what the page shows, as the user left it, back into the stored OCR result. */
    protected abstract void confirmOcrIdInfo();

    public abstract void enableControls();

    public abstract void disableControls();
}
