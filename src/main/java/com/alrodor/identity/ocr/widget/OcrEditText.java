/*
 * Edit field for one OCR result value. Every constructor runs init, which recolors the background
 * with the configured content color and sets the text direction from the locale.
 */
package com.alrodor.identity.ocr.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.EditText;

import com.alrodor.identity.ocr.R;
import com.alrodor.identity.platform.utils.CustomConfigUtil;

public class OcrEditText extends EditText {

    public OcrEditText(Context context) {
        super(context);

        init(context);
    }

    public OcrEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public OcrEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }


    private void init(Context ctx) {
        Drawable bg = getBackground();

        // Only a shape background can take a fill color here; any other background is left as it
        // is, so a layout that uses a different drawable keeps its own look.
        if (bg instanceof GradientDrawable) {
            GradientDrawable input_shape = (GradientDrawable) bg;

            // The fill color comes from CustomConfigUtil.ocrConfig, which is given a default color
            // resource.
            input_shape.setColor(CustomConfigUtil.ocrConfig.getOcrResultInfoContentColor(R.color.identity_ocr_frame_color_F7F7F7));

            setBackground(input_shape);
        }

        // Locale direction lets right-to-left languages start the value from the right edge.
        setTextDirection(TEXT_DIRECTION_LOCALE);
        setTextDirection(TEXT_DIRECTION_LOCALE);
    }
}
