/*
 * Builds its content by inflating the alert layout into itself, then routes the confirm and cancel
 * button clicks to a single listener. The text setters look the inflated views up on every call,
 * so they work any time after construction. With no listener set, clicks do nothing.
 */
package com.alrodor.identity.platform;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A dimmed overlay with a title, a message and cancel/confirm buttons. The buttons only call the
 * listener; the caller shows and hides the overlay.
 */
public class IdentityAlertOverlay extends FrameLayout {

    public interface CommAlertOverlayListener {
        void onConfirm();

        void onCancel();
    }

    private CommAlertOverlayListener listener;

    public IdentityAlertOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.platform_alert_overlay, this);
        setBackgroundResource(R.color.platform_alert_dim);
        // Being clickable, the overlay consumes touches itself, so they do not reach the views
        // beneath the dimmed background.
        setClickable(true);
        findViewById(R.id.platform_alert_confirm).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });
        findViewById(R.id.platform_alert_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
    }

    public void setTitleText(String text) {
        ((TextView) findViewById(R.id.platform_alert_title)).setText(text);
    }

    public void setMessageText(String text) {
        ((TextView) findViewById(R.id.platform_alert_message)).setText(text);
    }

    public void setCancelText(String text) {
        ((TextView) findViewById(R.id.platform_alert_cancel)).setText(text);
    }

    public void setConfirmText(String text) {
        ((TextView) findViewById(R.id.platform_alert_confirm)).setText(text);
    }

    /**
     * May be replaced or set to null at any time; the click handlers read the field only when a
     * click happens.
     */
    public void setCommAlertOverlayListener(CommAlertOverlayListener listener) {
        this.listener = listener;
    }
}
