/*
 * Draws the middle signal arc in the signal color. Its geometry matches the middle arc of
 * SignViewGray.
 */
package com.alrodor.identity.nfc.ui.anim;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.alrodor.identity.nfc.R;
import com.alrodor.identity.platform.utils.MobileUtil;

public class SignViewM extends BaseSignalView {
    private final Path mPath;

    public SignViewM(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mPaint.setColor(getResources().getColor(R.color.dtf_color_signal));
        // The box is inset 4dp on each side and lowered 15dp, then raised by dividerOffset pixels,
        // which pulls this arc toward the outer one.
        RectF rect = new RectF(MobileUtil.dp2px(getContext(), 4.0F), (MobileUtil.dp2px(
                getContext(), 15.0F) - dividerOffset), pxWidth - MobileUtil.dp2px(
                getContext(), 4.0F), (pxHeight + MobileUtil.dp2px(getContext(), 15.0F)) - dividerOffset);
        this.mPath = new Path();
        // Spans -40° to -140° counterclockwise, the top 100° of the oval.
        this.mPath.addArc(rect, -40.0F, -100.0F);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(this.mPath, this.mPaint);
    }
}
