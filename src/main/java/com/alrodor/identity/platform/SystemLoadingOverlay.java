/*
 * A LinearLayout that fills itself with the system_loading_overlay layout when built with
 * attributes, as from XML.
 */
package com.alrodor.identity.platform;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

public class SystemLoadingOverlay extends LinearLayout {
    public SystemLoadingOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With a root given, inflate attaches the inflated views to this layout.
        LayoutInflater.from(context).inflate(R.layout.system_loading_overlay, this);
    }
}
