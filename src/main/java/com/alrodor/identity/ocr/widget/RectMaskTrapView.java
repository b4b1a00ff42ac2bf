/*
 * Draws the outline of a four-cornered shape from eight coordinates given through setRectPoints.
 * Each call stores the array and asks for a redraw, and onDraw then strokes the outline with a
 * 1-pixel anti-aliased paint in the configured main color.
 */
package com.alrodor.identity.ocr.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.alrodor.identity.ocr.R;

public class RectMaskTrapView extends View {

    private Paint mRectStrokePaint;
    private int strokeWidth = 1;

    /**
     * Read as x,y pairs, so the array must hold at least eight values or onDraw throws.
     */
    private float[] rectPoints = new float[8]; // 顺序：左上，右上，左下，右下

    public RectMaskTrapView(Context context) {
        this(context, null);
    }

    public RectMaskTrapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RectMaskTrapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        sharedConstructor();
    }


    private void sharedConstructor() {
        mRectStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG); // 抗锯齿
        mRectStrokePaint.setColor(getResources().getColor(R.color.identity_color_nfc_main_color));
        mRectStrokePaint.setStrokeWidth(strokeWidth);
        mRectStrokePaint.setStyle(Paint.Style.STROKE);
        mRectStrokePaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Passes the four corners as pairs in the stored order: top-left, top-right, bottom-left,
        // bottom-right.
        drawHollowTrapezoidView(canvas, rectPoints[0], rectPoints[1], rectPoints[2], rectPoints[3], rectPoints[4], rectPoints[5], rectPoints[6], rectPoints[7], mRectStrokePaint);
    }

    private void drawHollowTrapezoidView(Canvas canvas, float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4, Paint mPaint) {
        Path path = new Path();
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        // Visits the corners top-left, top-right, bottom-right, bottom-left, so the outline
        // follows the edges instead of crossing the middle, as it would if the stored order were
        // drawn straight.
        path.lineTo(x4, y4);
        path.lineTo(x3, y3);
        path.close();
        canvas.drawPath(path, mPaint);
    }

    public void setRectPoints(float[] rectPoints) {
        // The array is kept by reference, so later changes to it show at the next redraw.
        this.rectPoints = rectPoints;

        invalidate();
    }
}
