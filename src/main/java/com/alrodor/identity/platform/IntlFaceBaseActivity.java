/*
 * Gives every verification screen one base class that reports its lifecycle to the
 * IDActivityLifeCircle singleton, plus a helper for the status bar's colour and icon tint. A
 * subclass that overrides onCreate, onResume, finish or onDestroy must call super, or the screen
 * drops out of that tracking.
 */
package com.alrodor.identity.platform;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Base of the verification screens: registers each with IDActivityLifeCircle, so the flow can
 * find and finish them.
 */
public class IntlFaceBaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IDActivityLifeCircle.getInstance().onActivityCreated(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IDActivityLifeCircle.getInstance().onActivityResumed(this);
    }

    @Override
    public void finish() {
        // Reported before super.finish and again from onDestroy. So onActivityFinish can see the
        // same activity twice, and a screen the system destroys without finish is still reported.
        IDActivityLifeCircle.getInstance().onActivityFinish(this);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        IDActivityLifeCircle.getInstance().onActivityFinish(this);
        super.onDestroy();
    }

    /**
     * @param translucent draw under a see-through status bar instead of colouring it
     * @param darkText    dark status bar icons (API 23 and later)
     * @param colorRes    the status bar colour when not translucent
     */
    @SuppressWarnings("deprecation")
    public void setStatusBar(boolean translucent, boolean darkText, int colorRes) {
        Window window = getWindow();
        if (translucent) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // Without this flag the window ignores setStatusBarColor, so the colour would not
            // show.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(colorRes));
        }
        if (Build.VERSION.SDK_INT >= 23) {
            View decor = window.getDecorView();
            // Reads the current flags and changes only the light-status-bar bit, so any other
            // visibility flags the screen set are kept.
            int flags = decor.getSystemUiVisibility();
            decor.setSystemUiVisibility(darkText ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
}
