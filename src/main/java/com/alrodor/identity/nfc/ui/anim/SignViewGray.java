/*
 * Draws all three signal arcs in a single view with one color. Its three boxes repeat the geometry
 * of SignViewL, SignViewM and SignViewS, so it can show the full signal in gray. The paths are
 * built once from the size and offset read by BaseSignalView.
 */
package com.alrodor.identity.nfc.ui.anim;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.alrodor.identity.nfc.R;
import com.alrodor.identity.platform.utils.MobileUtil;

public class SignViewGray extends BaseSignalView {
    private final Path mPath1;
    private final Path mPath2;
    private final Path mPath3;

    public SignViewGray(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.DtfSignalView);
        // The color comes from the gray-color attribute and falls back to the
        // dtf_color_signal_gray resource when the attribute is absent.
        int grayColorInt = typedArray.getInt(R.styleable.DtfSignalView_sign_view_gray_color, getResources().getColor(R.color.dtf_color_signal_gray));
        typedArray.recycle();
        mPaint.setColor(grayColorInt);
        // Outer box: 3dp wider than the view on each side and shifted 5dp down, with no offset
        // applied.
        RectF rect1 = new RectF(MobileUtil.dp2px(getContext(), -3.0F), MobileUtil.dp2px(
                getContext(), 5.0F), pxWidth + MobileUtil.dp2px(getContext(), 3.0F), pxHeight +
                MobileUtil.dp2px(getContext(), 5.0F));
        // Middle box: inset 4dp on each side and 15dp down minus dividerOffset pixels; for
        // example, an offset of 10 lifts it 10px.
        RectF rect2 = new RectF(MobileUtil.dp2px(getContext(), 4.0F), (
                MobileUtil.dp2px(getContext(), 15.0F) - dividerOffset), pxWidth - MobileUtil
                .dp2px(getContext(), 4.0F), (pxHeight + MobileUtil.dp2px(getContext(), 15.0F)) - dividerOffset);
        // Inner box: inset 15dp, with its top at 26dp and its bottom 8dp below the height, both
        // minus twice the offset, so it moves twice as far as the middle arc.
        RectF rect3 = new RectF(MobileUtil.dp2px(getContext(), 15.0F), (MobileUtil.dp2px(getContext
                (), 26.0F) - dividerOffset * 2), pxWidth - MobileUtil.dp2px(getContext(), 15.0F), (
                pxHeight + MobileUtil.dp2px(getContext(), 8.0F)) - dividerOffset * 2);
        this.mPath1 = new Path();
        // Angles run clockwise from three o'clock, so the negative sweep goes from -35° to -145°
        // and draws the upper part of the oval.
        this.mPath1.addArc(rect1, -35.0F, -110.0F);
        this.mPath2 = new Path();
        // The inner arcs cover -40° to -140°, a 100° span that is narrower than the outer arc's
        // 110°.
        this.mPath2.addArc(rect2, -40.0F, -100.0F);
        this.mPath3 = new Path();
        this.mPath3.addArc(rect3, -40.0F, -100.0F);
    }

    /**
     * onDraw only strokes the paths prepared in the constructor.
     */
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(this.mPath1, this.mPaint);
        canvas.drawPath(this.mPath2, this.mPaint);
        canvas.drawPath(this.mPath3, this.mPaint);
    }
}
