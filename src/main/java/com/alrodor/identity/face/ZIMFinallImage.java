/*
 * Holds camera preview frames in one process-wide instance and keeps the best-quality face frame
 * so it can be returned as a bitmap. setImageData stores the latest NV21 frame. shouldUseContent
 * then compares a face attribute with the kept one and copies that latest frame into the returned
 * slot when the new attribute wins, so it must follow setImageData. addAttrToArray keeps a bounded
 * attribute history that getAttrArrayString joins. Both bitmap getters share one converter, and
 * clean or release drop the stored data.
 */
package com.alrodor.identity.face;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.veldavan.toyger.base.face.ToygerFaceAttr;
import com.alrodor.identity.base.utils.CameraUtil;
import com.alrodor.identity.platform.IdentityCenter;
import com.alrodor.identity.platform.log.RecordService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class ZIMFinallImage {

	/**
	 * Latest frame from setImageData, overwritten on every call.
	 */
	private byte[] imageContentData;
	private int    imageWidth;
	private int    imageHeight;
	private int    viewRotation;

	/**
	 * Frame chosen by shouldUseContent, kept separately so later preview frames do not replace it.
	 */
	private byte[] imageRealReturnContentData;
	private int    realImageWidth;
	private int    realImageHeight;
	private int    realViewRotation;

	private ToygerFaceAttr attrContent;

	private ArrayList<ToygerFaceAttr> attrArray = new ArrayList<>();

	/**
	 * The current frame is taken on the first call whatever attr holds, again whenever no
	 * attribute is kept, and otherwise only if attr has a face and strictly higher quality. For
	 * example, kept 0.6 and new 0.8 with a face replaces it, but an equal 0.6 keeps the older
	 * frame.
	 */
	public void shouldUseContent(ToygerFaceAttr attr) {
		if (imageRealReturnContentData == null) {
			imageRealReturnContentData = imageContentData;
			realImageWidth = imageWidth;
			realImageHeight = imageHeight;
			realViewRotation = viewRotation;
			this.attrContent = attr;
		} else {
			if (attrContent != null && attr.hasFace && attr.quality > attrContent.quality) {
				this.attrContent = attr;
				imageRealReturnContentData = imageContentData;
				realImageWidth = imageWidth;
				realImageHeight = imageHeight;
				realViewRotation = viewRotation;
			} else {
				if (attrContent == null) {
					this.attrContent = attr;
					imageRealReturnContentData = imageContentData;
					realImageWidth = imageWidth;
					realImageHeight = imageHeight;
					realViewRotation = viewRotation;
				}
			}
		}
	}

	public void resetAttr() {
		if (attrArray != null) {
			attrArray.clear();
		}
		attrArray = new ArrayList<>();
	}

	public void clean() {
		resetAttr();
		imageRealReturnContentData = null;
		attrContent = null;
		imageContentData = null;
	}

	public void addAttrToArray(ToygerFaceAttr attr) {
		// A collect size of zero or less records nothing.
		if (attrArray == null || IdentityCenter.getInstance().getAttrCollectSize() <= 0) {
			return;
		}
		attrArray.add(attr);
		try {
			// Drops the oldest entry once the list exceeds the limit. With a limit of 3, the
			// fourth add removes index 0.
			if (attrArray.size() > IdentityCenter.getInstance().getAttrCollectSize()) {
				attrArray.remove(0);
			}
		} catch (Exception e) {
			RecordService.getInstance().recordException(e);
		}
	}

	/**
	 * Each entry is prefixed with "##", so the result starts with the separator. An empty list
	 * gives an empty string.
	 */
	public String getAttrArrayString() {
		StringBuilder buffer = new StringBuilder();
		try {
			if (attrArray != null) {
				for (ToygerFaceAttr attr : attrArray) {
					buffer.append("##").append(attr.toString());
				}
			}
		} catch (Exception e) {
			RecordService.getInstance().recordException(e);
		}
		return buffer.toString();
	}

	private static ZIMFinallImage s_instance = new ZIMFinallImage();

	public static ZIMFinallImage getInstance() {
		return s_instance;
	}

	public void setImageData(byte[] data, int width, int height, int rotation) {
		this.imageContentData = data;
		this.imageWidth = width;
		this.imageHeight = height;
		this.viewRotation = rotation;
	}

	public Bitmap getLastPreviewImage() {
		// Uses the latest frame and mirrors it, unlike the selected frame below.
		return convertImageDataToImage(imageContentData, imageWidth, imageHeight, viewRotation, true);
	}

	public Bitmap convertImageDataToImage() {
		return convertImageDataToImage(imageRealReturnContentData, realImageWidth, realImageHeight, realViewRotation, false);
	}

	private Bitmap convertImageDataToImage(byte[] imageData, int width, int height, int rotation, boolean useMirror) {
		try {
			// Missing data or a zero dimension returns null before any encoding.
			if (imageData == null || width == 0 || height == 0) {
				return null;
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			YuvImage image = new YuvImage(imageData, ImageFormat.NV21, width, height, null);
			image.compressToJpeg(new Rect(0, 0, width, height), 100, baos);
			byte[] bytes = baos.toByteArray();
			BitmapFactory.Options newOpts = new BitmapFactory.Options();
			// This first decode reads only the bounds, so the sample size can be picked without
			// allocating pixels.
			newOpts.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(bytes, 0, bytes.length, newOpts);
			// Targets half of each JPEG dimension, for example 1280x720 asks for 640x360.
			newOpts.inSampleSize = CameraUtil.calculateInSampleSize(newOpts, newOpts.outWidth / 2, newOpts.outHeight / 2);
			newOpts.inJustDecodeBounds = false;
			newOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			newOpts.inPurgeable = true;
			newOpts.inInputShareable = true;
			Bitmap tempBmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, newOpts);

			if (null != tempBmp) {
				Matrix matrix = new Matrix();
				matrix.setRotate(rotation);
				Bitmap temp2Bitmap = Bitmap.createBitmap(tempBmp, 0, 0, tempBmp.getWidth(), tempBmp.getHeight(),
						matrix, false);
				if (useMirror) {
					Matrix matrixNew = new Matrix();
					// Negating the x scale flips the image horizontally.
					float[] mirrorY =
							{-1, 0, 0, 0, 1, 0, 0, 0, 1};
					matrixNew.setValues(mirrorY);
					Bitmap temp3Bitmap = Bitmap.createBitmap(temp2Bitmap, 0, 0, temp2Bitmap.getWidth(),
							temp2Bitmap.getHeight(), matrixNew, true);
					// createBitmap may return its input unchanged, so recycling only a different
					// instance avoids recycling the result.
					if (temp2Bitmap != temp3Bitmap) {
						temp2Bitmap.recycle();
					}
					temp2Bitmap = temp3Bitmap;
				}

				// Same guard for the decoded source, which is freed only when a new bitmap
				// replaced it.
				if (tempBmp != temp2Bitmap && !tempBmp.isRecycled()) {
					tempBmp.recycle();
				}
				return temp2Bitmap;
			}
		} catch (Exception e) {
			// conversion failed; fall through and return null
		}
		return null;
	}

	public void release() {
		clean();
	}
}
