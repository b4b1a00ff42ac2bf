package com.veldavan.toyger.base.face;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.veldavan.toyger.base.blob.FaceInfo;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the face engine's callback. Events: -4 init error, -3 liveness error, -2 model
 * load error, -1 switch to the second frame type, -42 action passed.
 */
public interface ToygerFaceCallback {
    boolean onComplete(int retCode, byte[] bestImageData, byte[] secretKey, boolean isVideoRecording);

    boolean onHighQualityFrame(Bitmap bitmap, ToygerFaceAttr attr);

    boolean onStateUpdated(ToygerFaceState state, ToygerFaceAttr attr, Map<String, Object> extra);

    boolean onEvent(int code, Map<String, Object> param);

    PointF onAlignDepthPoint(PointF colorPoint);

    void onAsyncUpload(int retCode, byte[] imageData, byte[] secretKey, boolean isVideoRecording);

    void onFaceUploadBitmap(byte[] imageData, ToygerFaceAttr attr, String requestID);

    void onEncryptFaceUploadInfo(byte[] infoBuffer, List<byte[]> imageList, String requestID);

    void onFaceBlobGenerate(String blob);

    void onFaceUploadInfo(FaceInfo info);
}
