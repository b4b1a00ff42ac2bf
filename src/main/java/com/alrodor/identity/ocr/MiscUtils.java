/*
 * Stateless static helpers. Each one draws into a newly created ARGB_8888 bitmap and leaves its
 * inputs unchanged, so the caller owns and recycles the result.
 */
package com.alrodor.identity.ocr;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * Bitmap helpers for the card preview's watermark and rounded corners. Each returns null when
 * its input can't be used.
 */
public class MiscUtils {

    /** A transparent bitmap of the given size with the text repeated across it in rows. */
    public static Bitmap createTextMarkBitmap(String text, int width, int height, int textSizePx, int color, int alpha) {
        if (text == null || text.isEmpty() || width <= 0 || height <= 0 || textSizePx <= 0) {
            return null;
        }
        Bitmap mark = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mark);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        // setColor also sets alpha, so the alpha is applied after it; in the other order the
        // color's own alpha would win.
        paint.setAlpha(alpha);
        paint.setTextSize(textSizePx);
        // The horizontal stride is 1.5 times the wider of the text width and the text size.
        // Example: text 100 px wide at size 40 gives a step of 150.
        float step = Math.max(paint.measureText(text), textSizePx) * 1.5f;
        // The first baseline is textSizePx, so the first row is not clipped at the top; the rows
        // are three text sizes apart. Example: size 40 puts baselines at 40, 160, 280 and so on
        // while they stay below height.
        for (float y = textSizePx; y < height; y += textSizePx * 3) {
            for (float x = 0; x < width; x += step) {
                canvas.drawText(text, x, y, paint);
            }
        }
        return mark;
    }

    /** The base bitmap with the overlay drawn over it at the top-left corner. */
    public static Bitmap mergeBitmap(Bitmap base, Bitmap overlay) {
        if (base == null || overlay == null || base.isRecycled() || overlay.isRecycled()) {
            return null;
        }
        // The copy is mutable so a Canvas can draw on it; base itself is never changed.
        Bitmap merged = base.copy(Bitmap.Config.ARGB_8888, true);
        // The overlay is drawn unscaled at 0,0, so any part larger than base is cut off.
        new Canvas(merged).drawBitmap(overlay, 0, 0, null);
        return merged;
    }

    /** The bitmap scaled to width x height with corners rounded by radius px. */
    public static Bitmap createRoundBitmap(Bitmap src, int width, int height, int radius) {
        if (src == null || src.isRecycled() || width <= 0 || height <= 0) {
            return null;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(src, width, height, true);
        Bitmap round = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The source is first scaled to exactly width x height, so the clamped shader fills the
        // rounded rectangle with no edge pixels stretched.
        paint.setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(round).drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
        return round;
    }
}
