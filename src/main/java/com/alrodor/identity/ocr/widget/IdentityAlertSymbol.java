/*
 * Frame layout that inflates a fixed alert layout into itself and holds an optional listener with
 * confirm and cancel callbacks. The listener starts as null and is set through
 * setCommAlertOverlayListener, which replaces any listener set before.
 */
package com.alrodor.identity.ocr.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.alrodor.identity.platform.R;

public class IdentityAlertSymbol extends FrameLayout {

    private CommAlertOverlayListener commAlertOverlayListener = null;

    public IdentityAlertSymbol(Context context) {
        this(context,null);
    }

    public IdentityAlertSymbol(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IdentityAlertSymbol(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.identity_symbol_alert_layout, this);
    }

    public void setCommAlertOverlayListener(CommAlertOverlayListener commAlertOverlayListener) {
        this.commAlertOverlayListener = commAlertOverlayListener;
    }

    /**
     * Callbacks for the two outcomes of the alert: confirm and cancel.
     */
    public interface CommAlertOverlayListener {
        void onConfirm();
        void onCancel();
    }

}
