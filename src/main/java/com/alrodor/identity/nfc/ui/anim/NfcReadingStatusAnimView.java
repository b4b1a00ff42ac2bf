/*
 * Inflates a layout holding three signal views and pulses their alpha in a repeating one-second
 * cycle. Each view gets a six-keyframe alpha track whose offsets make the three fade in and out at
 * different times, so together they read as a moving signal. The animators run from construction
 * onward with infinite repeat.
 */
package com.alrodor.identity.nfc.ui.anim;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.alrodor.identity.nfc.R;

public class NfcReadingStatusAnimView extends FrameLayout {

    public NfcReadingStatusAnimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater
                .from(context)
                .inflate(R.layout.identity_layout_anim_reading, this);
        BaseSignalView signView1 = (BaseSignalView) findViewById(R.id.iv_sign_1);
        BaseSignalView signView2 = (BaseSignalView) findViewById(R.id.iv_sign_2);
        BaseSignalView signView3 = (BaseSignalView) findViewById(R.id.iv_sign_3);
        // Keyframes are evenly spaced 200ms apart: iv_sign_1 stays hidden until 200ms, fades in by
        // 400ms, holds to 800ms and fades out by 1000ms; iv_sign_2 fades in by 200ms and out
        // between 600ms and 800ms; iv_sign_3 starts fully visible and fades out between 400ms and
        // 600ms.
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(signView1, "alpha", new float[]{
                0.0F, 0.0F, 1.0F, 1.0F, 1.0F, 0.0F});
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(signView2,
                "alpha", new float[]{0.0F, 1.0F, 1.0F,
                        1.0F, 0.0F, 0.0F});
        ObjectAnimator animator3 = ObjectAnimator.ofFloat(signView3, "alpha", new float[]{
                1.0F, 1.0F, 1.0F, 0.0F, 0.0F, 0.0F});
        startAnimator(animator3, animator2, animator1);
    }

    private void startAnimator(ObjectAnimator... animators) {
        int count = animators.length;
        for (int i = 0; i < count; i++) {
            ObjectAnimator animator = animators[i];
            // A 1000ms duration is what places the six keyframes 200ms apart.
            animator.setDuration(1000L);
            animator.setInterpolator(new LinearInterpolator());
            // All three start together and stay in phase.
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.start();
        }
    }
}
