/*
 * Shows one or two photos of an identity card, each stamped with watermark text and cut to rounded
 * corners before display. The show methods work out a target size from the screen width and set
 * each image view's size and margins. They then pass the bitmap to initIDCardWatermark, which
 * draws the text over it and scales the result to that size. The watermark text comes from
 * IdentityInnerParams when it is set, and from a string resource otherwise.
 */
package com.alrodor.identity.ocr.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alrodor.identity.ocr.MiscUtils;
import com.alrodor.identity.ocr.R;
import com.alrodor.identity.platform.IdentityInnerParams;
import com.alrodor.identity.platform.utils.MobileUtil;

public class CardPreviewWidget extends LinearLayout {
    private ImageView iv_front_card, iv_back_card;
    private final float idcardImageScale = 0.6428571428571429f;
    /**
     * Screen width in pixels, from which every size computed here is derived.
     */
    int widthPixels;

    public CardPreviewWidget(Context context) {
        this(context, null);
    }

    public CardPreviewWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

        // Read after the three-argument constructor has inflated the layout, so only this path and
        // the one-argument path set it.
        this.widthPixels = context.getResources().getDisplayMetrics().widthPixels;
    }

    public CardPreviewWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View view = LayoutInflater.from(context).inflate(R.layout.identity_view_preview_ocr_result_layout, this);
        iv_front_card = view.findViewById(R.id.iv_front_card);
        iv_back_card = view.findViewById(R.id.iv_back_card);

        // Both images stay hidden until a card bitmap is given, so an empty widget takes no space
        // for them.
        iv_front_card.setVisibility(GONE);
        iv_back_card.setVisibility(GONE);
    }

    public void showFrontCardPreview(Bitmap front) {
        // With 10dp margins on each side the card fills the screen width; for example, if dp2px
        // gives 3 pixels per dp, the card is 1080 - 60 = 1020 pixels wide and 600 high.
        int width = this.widthPixels - MobileUtil.dp2px(getContext(), 20);

        setFrontCard(front, width, MobileUtil.dp2px(getContext(), 200));

        LayoutParams layoutParams = (LayoutParams) iv_front_card.getLayoutParams();
        layoutParams.height = MobileUtil.dp2px(getContext(), 200);
        layoutParams.width = width;
        layoutParams.leftMargin = MobileUtil.dp2px(getContext(), 10);
        layoutParams.rightMargin = MobileUtil.dp2px(getContext(), 10);
        iv_front_card.setLayoutParams(layoutParams);

        iv_front_card.setVisibility(VISIBLE);
    }

    public void showBothCardPreview(Bitmap front, Bitmap back) {
        // Two cards share the width left after three 10dp gaps, and both take a height set by the
        // back image's aspect ratio; for example, on a 1080-pixel screen with dp2px(30) = 90,
        // width = 495, and a 1000x630 back image gives height (int)(495 x 0.63) = 311.
        int width = (this.widthPixels - MobileUtil.dp2px(getContext(), 30)) / 2;
        float heightRatio = (float) back.getHeight() / (float) back.getWidth();
        int height = (int) (width * heightRatio);

        LayoutParams layoutParams = (LayoutParams) iv_front_card.getLayoutParams();
        layoutParams.height = height;
        iv_front_card.setLayoutParams(layoutParams);
        layoutParams.leftMargin = MobileUtil.dp2px(getContext(), 10);

        LayoutParams layoutParams2 = (LayoutParams) iv_back_card.getLayoutParams();
        layoutParams2.height = height;
        iv_back_card.setLayoutParams(layoutParams2);
        layoutParams2.leftMargin = MobileUtil.dp2px(getContext(), 10);
        layoutParams2.rightMargin = MobileUtil.dp2px(getContext(), 10);

        setFrontCard(front, width, height);
        setBackCard(back, width, height);

        // Sets this widget's measured height to the card height and keeps its current width.
        setMeasuredDimension(getWidth(), height);
    }

    public void setFrontCard(Bitmap front) {
        // When no size is given, the card takes half the screen width and a fixed 200dp height.
        setFrontCard(front, this.widthPixels / 2, MobileUtil.dp2px(getContext(), 200));
    }

    public void setFrontCard(Bitmap front, int width, int height) {
        iv_front_card.setVisibility(VISIBLE);
        initIDCardWatermark(iv_front_card, front, width, height);
    }

    public void setBackCard(Bitmap back) {
        setBackCard(back, this.widthPixels / 2, MobileUtil.dp2px(getContext(), 200));
    }

    public void setBackCard(Bitmap back, int width, int height) {
        initIDCardWatermark(iv_back_card, back, width, height);
        iv_back_card.setVisibility(VISIBLE);
    }

    public void initIDCardWatermark(final ImageView imageView, Bitmap bitmap, int width, int height) {
        // A non-empty configured watermark text takes priority over the default string resource.
        String text = "";
        if (!TextUtils.isEmpty(IdentityInnerParams.WATER_MARK_TEXT)) {
            text = IdentityInnerParams.WATER_MARK_TEXT;
        } else {
            text = getResources().getString(R.string.identity_ocr_alert_title_photo_identity_text_watermark);
        }
        if (imageView != null) {
            int viewWidth = imageView.getWidth();

            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            // The passed width replaces the view's current width, so the view has the target size
            // before it is laid out.
            viewWidth = width;
            layoutParams.width = viewWidth;
            layoutParams.height = height;
            imageView.setLayoutParams(layoutParams);

            if (bitmap != null) {
                // The text layer is made at the full bitmap size so that it lines up with the
                // photo when the two are merged.
                int widthImg = bitmap.getWidth();
                int heightImg = bitmap.getHeight();

                Bitmap textBitmap =
                        MiscUtils.createTextMarkBitmap(text,
                                widthImg,
                                heightImg,
                                (int) getResources().getDimension(R.dimen.identity_ocr_result_page_mark_text_size),
                                Color.WHITE,
                                204);
                // If the text layer cannot be made, the image view keeps whatever it showed
                // before.
                if (textBitmap != null) {
                    Bitmap temp = MiscUtils.mergeBitmap(bitmap, textBitmap);
                    Bitmap newResultBitmap = null;
                    // If merging fails, the plain photo is still rounded and shown, only without
                    // the watermark.
                    if (temp != null) {
                        newResultBitmap = MiscUtils.createRoundBitmap(temp, layoutParams.width, layoutParams.height, 10);
                    } else {
                        newResultBitmap = MiscUtils.createRoundBitmap(bitmap, layoutParams.width, layoutParams.height, 10);
                    }
                    if (newResultBitmap != null) {
                        imageView.setImageBitmap(newResultBitmap);
                    }
                    // The text layer is only needed for the merge, so it is freed right after.
                    if (!textBitmap.isRecycled()) {
                        textBitmap.recycle();
                    }
                }
            }
        }
    }
}
