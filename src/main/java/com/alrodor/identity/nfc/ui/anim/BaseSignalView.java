/*
 * Base for the arc-shaped signal views: it reads size, stroke width and offset from the
 * DtfSignalView attributes and prepares an anti-aliased, stroke-only paint that subclasses color
 * and draw with.
 */
package com.alrodor.identity.nfc.ui.anim;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.alrodor.identity.nfc.R;
import com.alrodor.identity.platform.utils.MobileUtil;

public class BaseSignalView extends View {

    Paint mPaint;
    int dividerOffset;
    int pxHeight;
    int pxWidth;

    public BaseSignalView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // 获取attrs所有值，这些值已经存在 styleable 类中
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.DtfSignalView);

        // getLayoutDimension returns the declared layout value, so match_parent or wrap_content
        // come back as -1 or -2, not a measured size; the arcs rely on explicit dimensions.
        pxWidth = typedArray.getLayoutDimension(R.styleable.DtfSignalView_android_layout_width, 0);

        pxHeight = typedArray.getLayoutDimension(R.styleable.DtfSignalView_android_layout_height, 0);
        // Read as whole dp and converted to pixels after recycling.
        int strokeDp = typedArray.getInt(R.styleable.DtfSignalView_sign_view_strock_width, 0);

        // Read as a plain integer and never converted, so subclasses subtract it as a pixel count.
        dividerOffset = typedArray.getInt(R.styleable.DtfSignalView_sign_view_offset, 0);
        typedArray.recycle();
        int pxStroke = MobileUtil.dp2px(getContext(), strokeDp);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(pxStroke);
    }
}
