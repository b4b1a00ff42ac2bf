/*
 * Turns a dialog into a full-width sheet pinned to the bottom of the screen, with an animation
 * style, filling it from the layout id given at construction.
 */
package com.alrodor.identity.platform.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.WindowManager;

import com.alrodor.identity.platform.R;

public class BaseBottomDialog extends Dialog {
    public Context mContext;
    private final int layoutId;

    public BaseBottomDialog(Context context, int layoutId) {
        super(context);
        this.mContext = context;
        this.layoutId = layoutId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // The layout is inflated with a null root, so its own root layout params are dropped and
        // the window settings below decide the size.
        setContentView(LayoutInflater.from(mContext).inflate(layoutId, null));
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.DialogAnimation);
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        setCancelable(true);
        // Writes the changed params back so the MATCH_PARENT width actually reaches the window.
        window.setAttributes(params);
    }
}
