/*
 * Declares a presenter contract that mirrors Activity lifecycle callbacks, activity results and
 * back presses, plus a check for whether its view is active.
 */
package com.alrodor.identity.face;

import android.app.Activity;
import android.content.Intent;

public interface IPresenter {

    boolean isViewActive();

    void onViewAttach(Activity activity);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onCreate(Activity activity);

    void onStart();

    void onPause();

    void onStop();

    void onDestroy();

    void onResume();

    boolean onBackPressed();

}
