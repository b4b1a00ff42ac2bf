/*
 * Lets a test play the OCR result page by hand, in a set order. resultPage turns the scan screen's
 * next for-result launch into a created activity. confirm types values into fields looked up by
 * resource name and clicks confirm. answer then passes the page's result code and intent back to
 * the scan screen.
 */
package com.alrodor.identity.ocr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.alrodor.identity.ocr.ui.BaseIDCardResultActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * The user's part on the OCR result pages, for tests and runs: opens the result page that the
 * scan screen started, types the given fields, confirms, and hands the page's answer back to the
 * scan screen, as Android would.
 */
public class CardHolder {

    /**
     * @return the result page that the scan screen started for its result, created with the scan
     * screen as its caller, or null while it started none
     */
    public static Activity resultPage(Activity scan) {
        // Launches with a negative request code are plain starts and are skipped. The loop
        // consumes queued launches until it finds one with a code of zero or more.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(scan).getNextStartedActivityForResult()) != null; ) {
            if (next.requestCode >= 0) {
                // The page class is loaded by name from the launch intent's component, using the
                // scan screen's class loader.
                ActivityController<? extends Activity> page = Robolectric.buildActivity(
                        ReflectionHelpers.loadClass(scan.getClassLoader(), next.intent.getComponent().getClassName()).asSubclass(Activity.class), next.intent);
                // The calling activity is set before setup, so the page sees the scan screen as
                // its caller while it is being created.
                shadowOf(page.get()).setCallingActivity(scan.getComponentName());
                return page.setup().get();
            }
        }
        return null;
    }

    /** Hands the finished page's result to the scan screen. */
    public static void answer(Activity scan, Activity page) {
        shadowOf(scan).receiveResult(page.getIntent(), shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
    }

    /**
     * @param fields values by the end of the field's view id, e.g. "origin_global_of_surname" for
     *               identity_ocr_result_id_origin_global_of_surname
     * @return false when the screen is no result page
     */
    public static boolean confirm(Activity screen, Map<String, String> fields) {
        if (!(screen instanceof BaseIDCardResultActivity)) {
            return false;
        }
        for (Map.Entry<String, String> field : fields.entrySet()) {
            int id = screen.getResources().getIdentifier("identity_ocr_result_id_" + field.getKey(), "id", screen.getPackageName());
            // An unknown key resolves to id 0 and finds no EditText, so it is skipped without
            // error.
            if (screen.findViewById(id) instanceof EditText) {
                ((EditText) screen.findViewById(id)).setText(field.getValue());
            }
        }
        // Returns performClick's result, which is true only when the confirm button has a click
        // listener.
        return screen.findViewById(R.id.identity_ocr_result_confirm).performClick();
    }
}
