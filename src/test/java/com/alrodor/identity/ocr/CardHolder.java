package com.alrodor.identity.ocr;

import android.app.Activity;
import android.widget.EditText;

import com.alrodor.identity.ocr.ui.BaseIDCardResultActivity;

import java.util.Map;

/**
 * The user's part on the OCR result pages, for tests and runs: types the given fields and
 * confirms.
 */
public class CardHolder {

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
            if (screen.findViewById(id) instanceof EditText) {
                ((EditText) screen.findViewById(id)).setText(field.getValue());
            }
        }
        return screen.findViewById(R.id.identity_ocr_result_confirm).performClick();
    }
}
