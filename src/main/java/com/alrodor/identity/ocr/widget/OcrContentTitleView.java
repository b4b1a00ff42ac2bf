/*
 * Text view for a field title in the OCR result list. Every constructor runs init, which lays the
 * text out by the locale's direction, aligns it to the start edge and takes its color from
 * CustomConfigUtil.ocrConfig, which is given a default color resource.
 */
package com.alrodor.identity.ocr.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.alrodor.identity.ocr.R;
import com.alrodor.identity.platform.utils.CustomConfigUtil;

public class OcrContentTitleView extends TextView {
    private Context ctx;

    public OcrContentTitleView(Context context) {
        super(context);

        init(context);
    }

    public OcrContentTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public OcrContentTitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);

        setTextDirection(TEXT_DIRECTION_LOCALE);
    }

    private void init(Context ctx) {
        setTextDirection(TEXT_DIRECTION_LOCALE);
        // Start alignment follows the text direction, so titles sit on the right in right-to-left
        // locales.
        setTextAlignment(TEXT_ALIGNMENT_TEXT_START);

        setTextColor(CustomConfigUtil.ocrConfig.getOcrResultInfoTitleColor(R.color.identity_ocr_frame_color_000000));
    }
}
