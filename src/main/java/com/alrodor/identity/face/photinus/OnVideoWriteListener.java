package com.alrodor.identity.face.photinus;

import android.net.Uri;

/**
 * Callbacks reporting a video write's resulting Uri, an error message or a thrown exception.
 */
public interface OnVideoWriteListener {
  void onVideoWriteSuccess(Uri uri);

  void onVideoWriteError(String error);

  void onException(Throwable throwable);
}
