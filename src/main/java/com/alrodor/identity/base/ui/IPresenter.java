package com.alrodor.identity.base.ui;

import android.app.Activity;
import android.content.Intent;

import com.alrodor.identity.base.api.IDTFragment;

/**
 * Presenter contract that follows the hosting screen's lifecycle.
 */
public interface IPresenter {

    void onCreate(IDTFragment fragment, Activity activity);

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    boolean onBackPressed();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onViewAttach(IDTFragment fragment, Activity activity);

    boolean isViewActive();
}
