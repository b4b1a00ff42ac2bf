/*
 * A singleton of stateless entry points. Each method builds an explicit intent and passes it to
 * start, which adds FLAG_ACTIVITY_NEW_TASK when the context is not an Activity, as Android
 * requires for starting an activity from any other context. Both use startActivity and not
 * startActivityForResult, so the opened page has no calling activity.
 */
package com.alrodor.identity.ocr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.alrodor.identity.ocr.ui.OcrScanActivity;
import com.alrodor.identity.ocr.ui.PassportResultActivity;

/**
 * The OCR step's entry points, called by name: the flow starts the ID-card scan, the NFC step
 * opens the passport's result page after a chip read.
 */
public class IdentityOcrApi {
    private static final IdentityOcrApi INSTANCE = new IdentityOcrApi();

    public static IdentityOcrApi getInstance() {
        return INSTANCE;
    }

    public void startIdCard(Context context) {
        start(context, new Intent(context, OcrScanActivity.class));
    }

    /**
     * @param editable whether the user may correct the fields read from the chip
     */
    public void startPassport(Context context, boolean editable) {
        // With no calling activity, the passport page's confirm and back end the step themselves
        // through IdentityCenter.
        start(context, new Intent(context, PassportResultActivity.class).putExtra(PassportResultActivity.EXTRA_EDITABLE, editable));
    }

    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
