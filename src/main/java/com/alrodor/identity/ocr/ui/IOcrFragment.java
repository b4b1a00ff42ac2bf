/*
 * Declares the contract of a document-recognition screen, which extends a UI callback type and is
 * given a callback object. Through that object it hands over captured frames wrapped with their
 * document region and size, and reports confirm, retake, close and countdown pause, resume or
 * clear events.
 */
package com.alrodor.identity.ocr.ui;

import android.graphics.RectF;

import com.alrodor.identity.base.api.IDTUICallBack;

import java.util.List;

/**
 * 识别页面功能视图
 */
public interface IOcrFragment extends IDTUICallBack {

    /**
     * Carries one frame's image bytes with its document region and size; the array and RectF are
     * stored by reference, and only width and height have setters.
     */
    class OcrInputContent{

        byte[] bitmap;

        RectF docROI;

        int width, height;

        public OcrInputContent(byte[] bitmap, RectF docROI, int width, int height) {
            this.bitmap = bitmap;
            this.docROI = docROI;
            this.width = width;
            this.height = height;
        }

        public byte[] getBitmap() {
            return bitmap;
        }

        public RectF getDocROI() {
            return docROI;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }
    }

    interface IDTCallBack {

       boolean onDocContentGet(OcrInputContent ocrInputContent);

       List<byte[]> getFeedBackImage();

       void onDocConfirm();

       void onCountDownClear();

        void onCountDownPause();

        void onCountDownResume();

        boolean onRequestCountOverLimit();

        void onReTakeClick();

        void sendResponse(String imageFilePath);

        void onClose();
    }


    /**
     * Registers the callback that receives the frames and user events above.
     */
    void setIDTCallBack(IDTCallBack idtCallBack);
}
