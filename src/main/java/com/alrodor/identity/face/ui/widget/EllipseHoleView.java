/*
 * Paints its drawable, covers it with a flood color and cuts an elliptical hole through both, then
 * draws a ring around the hole and fills an arc of that ring in proportion to a progress value.
 * onDraw builds one bitmap from the drawable, the flood and a white ellipse mask (made by
 * createMask and placed by getRectF) using XOR, and keeps it only through a weak reference. The
 * invalidate override throws away that bitmap and the mask, so the next draw rebuilds both from
 * the current hole fields. startProcess advances progress one step per main-thread tick through
 * processRunnable and reports each step through EllipseProgressCallback. The animate methods
 * resize the hole over one second by animating widthAttr and heightAttr through their setters.
 */
package com.alrodor.identity.face.ui.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.appcompat.widget.AppCompatImageView;

import com.alrodor.identity.face.R;

import java.lang.ref.WeakReference;

public class EllipseHoleView extends AppCompatImageView {
    private static final String TAG = "EllipseHoleView";
    /**
     * XOR clears pixels where the opaque mask meets opaque flood (alpha 1 + 1 − 2·1·1 = 0), which
     * leaves a transparent hole. Where the mask is transparent, the pixels are left as they are.
     */
    private static final Xfermode SXFERMODE = new PorterDuffXfermode(
            PorterDuff.Mode.XOR);
    public static final int STROKE = 0;
    public static final int FILL = 1;

    /**
     * getRectF treats -1 as unset; initHoleAttrs stores -1 for an absent attribute.
     */
    public float leftAttr = -1f,
            topAttr = -1f,
            widthAttr = -1f,
            heightAttr=-1f;
    //自适应居中
    private boolean holeHCenter = false,holeVCenter=false;
    /**
     * Hole-shaped mask, held strongly until invalidate recycles it; onDraw creates it again when
     * it is null or recycled.
     */
    private Bitmap mMaskBitmap;
    /**
     * Painted over the drawable in the cached bitmap; the default is opaque white.
     */
    private int floodColor = 0xffffffff;
    //是否更改过
    private float preWidthAttr = 0f,preHeightAttr = 0f,radiusX = 0f,radiusY = 0f;
    private Paint mPaint;
    /**
     * The finished image is held only weakly, so the garbage collector may drop it, and onDraw
     * then rebuilds it.
     */
    private WeakReference<Bitmap> mWeakBitmap;
    private int style = STROKE;
    /**
     * Optional shader put on the paint before the progress arc; the sweep gradient replaces it
     * once built.
     */
    public BitmapShader mBitmapShader;
    /**
     * Shared rectangle: getRectF writes the hole into it and returns it, and createMask and onDraw
     * then overwrite it with larger bounds.
     */
    private RectF oval = new RectF();
    /**
     * Volatile, so callers off the main thread see the flag that the shrink animation sets and
     * clears.
     */
    private volatile boolean isAnimateShrink = false;
    boolean isResetAnimating = false;

    /**
     * 画笔宽度
     */
    private float roundWidth;
    /**
     * 画笔颜色
     */
    protected int roundColor, roundProgressColor;

    /**
     * 起始角度
     */
    protected int startAngle ;
    /**
     * 结束角度
     */
    private int endAngle;
    /**
     * 最大进度
     */
    private int max ;

    /**
     * 当前进度
     */
    private int progress;
    private boolean roundShader;
    private int roundShaderStartColor;
    private int roundShaderEndColor;
    /**
     * 圆形进度的渐变
     */
    private  SweepGradient mRoundShader;
    /**
     * 回调
     */
    private EllipseProgressCallback roundProgressCallback;
    /**
     * Total run time; each tick waits maxMilliSeconds / getMax() in integer division, e.g. 3000 /
     * 100 = 30 ms.
     */
    private int maxMilliSeconds = -1;
    private boolean isPausing = false;
    /**
     * Every tick of processRunnable runs on the main thread through this handler, and stopProcess
     * removes pending ticks from it.
     */
    private Handler mMainHandle = new Handler(Looper.getMainLooper());
    protected Context mContext;

    public EllipseHoleView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context,attrs,defStyleAttr);
        initHoleAttrs(context,attrs);
        sharedConstructor();
    }

    /**
     * Each run is one progress step, and it posts itself again after maxMilliSeconds / getMax()
     * until progress reaches max, so getMax() must be nonzero. With 3000 ms and max 100, the first
     * tick (posted at once) sets 1 and the hundredth, about 2970 ms later, sets 100.
     */
    private Runnable processRunnable = new Runnable() {
        @Override
        public void run() {
            // While paused, it posts the same interval again without advancing, so the run resumes
            // where it stopped.
            if(isPausing){
                mMainHandle.postDelayed(this, maxMilliSeconds/getMax());
                return;
            }
            int pro = getProgress();
            pro = pro + 1;
            // Reports the field as it was before this tick's increment, so the first tick reports
            // 0 and the last reports max − 1.
            if(roundProgressCallback != null){
                roundProgressCallback.onProgress(progress);
            }
            if(pro >= getMax()){
                pro = getMax();
            }
            setProgress(pro);
            if(pro >= getMax()){
                // onFinish and stopProcess run only when a callback is set. Either way the return
                // below ends the chain, because nothing is posted again.
                if(roundProgressCallback != null){
                    roundProgressCallback.onFinish();
                    stopProcess();
                }
                return;
            }
            mMainHandle.postDelayed(this,maxMilliSeconds/getMax());

        }
    };

    public void stopProcess(){
        // Removes every pending tick from the handler; progress keeps its current value.
        mMainHandle.removeCallbacks(processRunnable);
    }

    public EllipseHoleView(Context context) {
        this(context,null);
        sharedConstructor();
    }

    public EllipseHoleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initHoleAttrs(context, attrs);
        sharedConstructor();
    }

    /**
     * 初始化attrs
     */
    private void initHoleAttrs(Context context, AttributeSet attrs) {
        // Unset dimensions come back as -1, which getRectF reads as unset. Ring width defaults to
        // 5, the angles to 0 and 360, and max to 100. paintStroke treats a gradient color of 0 as
        // unset.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IdentityEllipseHoleView);
        if (a != null) {
            leftAttr = a.getDimension(R.styleable.IdentityEllipseHoleView_face_holeLeft, -1);
            topAttr = a.getDimension(R.styleable.IdentityEllipseHoleView_face_holeTop, -1);
            widthAttr = a.getDimension(R.styleable.IdentityEllipseHoleView_face_holeWidth, -1);
            heightAttr = a.getDimension(R.styleable.IdentityEllipseHoleView_face_holeHeight,-1);
            holeHCenter = a.getBoolean(R.styleable.IdentityEllipseHoleView_face_holeHCenter,false);
            holeVCenter=a.getBoolean(R.styleable.IdentityEllipseHoleView_face_holeVCenter,false);
            roundWidth = a.getDimension(R.styleable.IdentityEllipseHoleView_face_round_width, 5);
            roundColor = a.getColor(R.styleable.IdentityEllipseHoleView_face_round_color, 0xFFFF0000);
            style = a.getInt(R.styleable.IdentityEllipseHoleView_face_style,STROKE);

            roundShaderStartColor = a.getColor(R.styleable.IdentityEllipseHoleView_face_gradient_color_start,0);
            roundShaderEndColor = a.getColor(R.styleable.IdentityEllipseHoleView_face_gradient_color_end,0);
            roundShader = a.getBoolean(R.styleable.IdentityEllipseHoleView_face_progress_shader,false);
            roundProgressColor = a.getColor(R.styleable.IdentityEllipseHoleView_face_round_progress_color, 0xFF00FF00);
            startAngle = a.getInt(R.styleable.IdentityEllipseHoleView_face_start_angle, 0);
            endAngle = a.getInt(R.styleable.IdentityEllipseHoleView_face_end_angle, 360);
            max = a.getInteger(R.styleable.IdentityEllipseHoleView_face_max, 100);
            // Returns the array to the pool; it must not be read after this.
            a.recycle();
        }
    }

    private void sharedConstructor(){
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }
    /**
     * The invalidate override drops the cached bitmap, so the next draw floods with the new color.
     */
    public void changeBackColor(int floodColor) {
        this.floodColor = floodColor;
        this.invalidate();
    }

    @Override
    public void invalidate() {
        // Runs on every invalidate, including calls from the superclass. Dropping both caches here
        // is what makes a new hole size or flood color show; onDraw rebuilds them lazily.
        mWeakBitmap = null;
        if (mMaskBitmap != null) {
            mMaskBitmap.recycle();
        }
        super.invalidate();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec){
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!isInEditMode()) {
            // Everything goes into an offscreen layer, and finally restores it even on the early
            // return after an allocation failure.
            int layerId = canvas.saveLayer(0, 0, getWidth(), getHeight(), null,
                    Canvas.ALL_SAVE_FLAG);
            try {
                Bitmap bmp = null;
                if (mWeakBitmap != null) {
                    bmp = mWeakBitmap.get();
                }
                // Rebuilds only when the weak cache is empty or recycled. With no drawable,
                // nothing is composited and only the ring is drawn.
                if (bmp == null || bmp.isRecycled()) {
                    Drawable drawable = getDrawable();
                    if (drawable != null) {
                        try {
                            bmp = Bitmap.createBitmap(getWidth(), getHeight(),
                                    Bitmap.Config.ARGB_8888);
                        } catch (OutOfMemoryError e) {
                            // Running out of memory skips this whole frame, ring included; the
                            // cache stays empty, so the next draw tries again.
                            System.gc();
                            return;
                        }

                        Canvas drawCanvas = new Canvas(bmp);
                        drawable.setBounds(0, 0, getWidth(), getHeight());
                        drawable.draw(drawCanvas);
                        if (mMaskBitmap == null || mMaskBitmap.isRecycled()) {
                            mMaskBitmap = createMask();
                        }
                        // reset clears the ring settings left from the last draw before the XOR
                        // pass. Filtering is off because the mask is drawn 1:1 at the origin.
                        mPaint.reset();
                        mPaint.setFilterBitmap(false);
                        mPaint.setXfermode(SXFERMODE);
                        // The flood goes over the drawable first, then the XOR mask cuts the hole
                        // through both.
                        drawCanvas.drawColor(floodColor);
                        drawCanvas.drawBitmap(mMaskBitmap, 0, 0, mPaint);
                        mWeakBitmap = new WeakReference<Bitmap>(bmp);
                    }
                }
                if (bmp != null) {
                    // The cached image is drawn with plain source-over; the XOR mode only served
                    // to build it.
                    mPaint.setXfermode(null);
                    canvas.drawBitmap(bmp, 0, 0, mPaint);
                }
                /**
                 * 画圆圈
                 */
                mPaint.setColor(roundColor); // 设置圆环的颜色
                mPaint.setStyle(Paint.Style.STROKE); // 设置空心
                mPaint.setStrokeWidth(roundWidth); // 设置圆环的宽度
                mPaint.setAntiAlias(true); // 消除锯齿
                mPaint.setStrokeCap(Paint.Cap.ROUND); // 设置笔触效果为圆头
                // Each getRectF() call rewrites and returns oval itself, so all four arguments are
                // read before set overwrites it. The rectangle grows by half the stroke width so
                // that the stroke's inner edge lies on the hole edge: with a hole left of 100 and
                // width 5, the stroke is centred at 97.5 and covers 95 to 100.
                oval.set(getRectF().left - roundWidth / 2, getRectF().top - roundWidth / 2, getRectF().right + roundWidth / 2, getRectF().bottom + roundWidth / 2); // 用于定义的圆弧的形状和大小的界限

                // Only STROKE draws the ring and arc; FILL or any other value leaves just the
                // masked image.
                switch (style) {
                    case STROKE: {
                        paintStroke(canvas, oval);
                        break;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "onDraw", e);
            } finally {
                canvas.restoreToCount(layerId);
            }
        } else {
            super.onDraw(canvas);
        }
    }

    /**
     * Hole bounds in view pixels, where an attribute counts as set when it is above -1. With no
     * attributes on a 1080 × 1920 view, the hole is the centred square 0, 420, 1080, 1500, because
     * the default top and height both use the view width.
     */
    public RectF getRectF(){
        /**
         * 位置非负数
         * 位置由 topAttr,leftAttr确定
         * 由居中属性 holeHCenter, holeVCenter 确定居中
         */
        float width = this.getWidth();
        float height = this.getHeight();
        float left = leftAttr > -1 ?leftAttr: 0;
        if(holeHCenter){
            // Centering ignores leftAttr and clamps at 0 when the hole is wider than the view: a
            // width of 1080 with widthAttr 600 gives 240.
            left = width/2-(widthAttr > -1 ? widthAttr : width)/2;
            if(left<0)left = 0;
        }
        float top = (height-width)/2;
        if (topAttr>-1){
            top = topAttr;
        }
        if (holeVCenter) {
            // Without heightAttr, vertical centering uses the view width as the hole height, which
            // matches the default bottom.
            top = height / 2 - (heightAttr > -1 ? heightAttr : width) / 2;
            if (top < 0)
                top = 0;
        }
        // Without widthAttr, the hole ends at the view's right edge whatever left is.
        float right = widthAttr > -1 ? left + widthAttr : width;
        float bottom = heightAttr >-1 ? top + heightAttr : width + top;
        oval.set(left,top,right,bottom);
        return oval;
    }

    /**
     * Draws a white ellipse on a transparent bitmap the size of the view, enlarged by the full
     * ring width on each side so that the cut-out reaches the ring's outer edge (hole left 100 and
     * width 5 give 95). It enlarges the shared oval in place, and onDraw resets it afterwards.
     */
    public Bitmap createMask() {
        Bitmap mask = Bitmap.createBitmap(getWidth(), getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mask);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setColor(0xffffffff);
        RectF oval = getRectF();
        oval.set(oval.left - roundWidth,oval.top - roundWidth, oval.right + roundWidth, oval.bottom + roundWidth);
        canvas.drawOval(oval, paint);
        return mask;
    }

    private void paintStroke(Canvas canvas,RectF oval){
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(roundColor);// 设置圆环的颜色
        // The full ellipse at half alpha is the track behind the progress arc.
        mPaint.setAlpha(0x80);
        canvas.drawOval(oval, mPaint);
        if(mBitmapShader != null){
            mPaint.setShader(mBitmapShader);
        }
        mPaint.setAlpha(0);
        if(roundShader){
            if(roundShaderStartColor != 0 && roundShaderEndColor != 0){
                // Built only once, centred where the oval was on that draw, so later hole resizes
                // do not move its centre; both colors must be nonzero.
                if(mRoundShader == null) {
                    float centerX = oval.centerX();  //渐变圆心坐标x
                    float centerY = oval.centerY();
                    int[] colors = new int[]{roundShaderStartColor,roundShaderEndColor};
                    mRoundShader = new SweepGradient(centerX, centerY, colors, null);
                    Matrix matrix = new Matrix();  //渐变绕圆心旋转90度
                    // A sweep starts at 3 o'clock; rotating it by 90 degrees about the centre
                    // moves its start to 6 o'clock.
                    matrix.setRotate(90,centerX,centerY);
                    mRoundShader.setLocalMatrix(matrix);
                }
            }
        }
        if(mRoundShader != null){
            mPaint.setShader(mRoundShader);
        }
        // setColor replaces the whole ARGB value, so the arc takes the alpha of
        // roundProgressColor; with a shader set, only that alpha applies.
        mPaint.setColor(roundProgressColor);
        //圆弧
        float currentProgressAngle = progress * (endAngle - startAngle) / getMax();
        // Sweeps clockwise from startAngle, where 0 points to 3 o'clock.
        canvas.drawArc(oval, startAngle, currentProgressAngle, false, mPaint); // 根据进度画圆弧
        // Clearing the shader keeps it off the next frame's bitmap draw and track, which reuse
        // this paint.
        mPaint.setShader(null);

    }

    /**
     * Calls invalidate directly, so it belongs on the UI thread; the setters below post the redraw
     * instead.
     */
    public void setHoleSize(int hole_width,
                            int hole_height){
        widthAttr = hole_width;
        heightAttr = hole_height;
        invalidate();
    }
    /**
     * Target of the animators' "widthAttr" property; postInvalidate lets it be called from any
     * thread.
     */
    public void setWidthAttr(float attr) {
        widthAttr = attr;
        postInvalidate();
    }
    public void setHeightAttr(float attr) {
        heightAttr = attr;
        postInvalidate();
    }

    /**
     * 获取进度.需要同步
     * @return
     */
    public synchronized int getProgress() {
        return progress;
    }

    /**
     * 设置进度，此为线程安全控件，由于考虑多线的问题，需要同步
     * 刷新界面调用postInvalidate()能在非UI线程刷新
     * @param progress
     */
    public synchronized void setProgress(int progress) {
        // Negative values throw and values above max are clamped, so the stored progress stays
        // within 0..max.
        if (progress < 0) {
            throw new IllegalArgumentException("progress not less than 0");
        }
        if (progress > max) {
            progress = max;
        }
        if (progress <= max) {
            this.progress = progress;
            // postInvalidate lets ticks and callers on other threads ask for a redraw.
            postInvalidate();
        }

    }

    /**
     * Resets progress to 0 and posts the first tick at once, in place of a run still ticking. A
     * duration shorter than max gives a 0 ms interval.
     */
    public void startProcess(int ms,EllipseProgressCallback callback){
        // Removing pending ticks first keeps two chains from advancing the same progress.
        stopProcess();
        this.roundProgressCallback = callback;
        // The first tick then moves progress from 0 to 1.
        setProgress(0);
        this.maxMilliSeconds = ms;
        mMainHandle.post(processRunnable);
    }

    public synchronized int getMax() {
        return max;
    }

    public boolean isAnimatingShrink() {
        return isAnimateShrink;
    }

    public void animateShrinkEllipse(){
        animateShrinkEllipse(null);
    }

    /**
     * Animates the hole to 45% of the view's width and height over one second. isAnimatingShrink
     * stays true until the end callback, which the animator also sends after a cancel. The wrapper
     * passes all four callbacks on to the caller's listener.
     */
    public void animateShrinkEllipse(Animator.AnimatorListener listener) {
        isAnimateShrink = true;
        int width = getWidth();
        int height = getHeight();
        float vWidthAttr = width * 0.45f;
        float vHeightAttr = height * 0.45f;
        Log.d(TAG,  "animateShrinkEllipsevWidthAttr:"+ vWidthAttr  + "  vHeightAttr" + vHeightAttr + "  widthAttr:" + widthAttr + "  heightAttr:" + heightAttr);
        // ObjectAnimator drives these names through setWidthAttr and setHeightAttr. The start
        // values are the current fields, so an unset -1 is animated from -1.
        PropertyValuesHolder viewWidth = PropertyValuesHolder.ofFloat("widthAttr",
                widthAttr, vWidthAttr);
        PropertyValuesHolder viewHeight = PropertyValuesHolder.ofFloat("heightAttr",
                heightAttr, vHeightAttr);
        preWidthAttr = widthAttr;
        preHeightAttr = heightAttr;
        ObjectAnimator changeEllipseAnim = ObjectAnimator.ofPropertyValuesHolder(
                this, viewWidth, viewHeight);
        changeEllipseAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        changeEllipseAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                if (listener != null) {
                    listener.onAnimationStart(animator);
                }

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (listener != null) {
                    listener.onAnimationEnd(animator);
                }
                isAnimateShrink = false;
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                if (listener != null) {
                    listener.onAnimationCancel(animator);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                if (listener != null) {
                    listener.onAnimationRepeat(animator);
                }
            }
        });
        changeEllipseAnim.setDuration(1000);
        changeEllipseAnim.start();
        preWidthAttr = widthAttr;
        preHeightAttr = heightAttr;
    }

    /**
     * The same one-second animation, here to 71% of the view size; the listener is optional and
     * isAnimateShrink is left alone.
     */
    public void animateZoomEllipse(Animator.AnimatorListener listener) {
        int width = getWidth();
        int height = getHeight();
        float vWidthAttr = width * 0.71f;
        float vHeightAttr = height * 0.71f;
        PropertyValuesHolder viewWidth = PropertyValuesHolder.ofFloat("widthAttr",
                widthAttr, vWidthAttr);
        PropertyValuesHolder viewHeight = PropertyValuesHolder.ofFloat("heightAttr",
                heightAttr, vHeightAttr);

        ObjectAnimator changeEllipseAnim = ObjectAnimator.ofPropertyValuesHolder(
                this, viewWidth, viewHeight);
        changeEllipseAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        if (listener != null) {
            changeEllipseAnim.addListener(listener);
        }
        changeEllipseAnim.setDuration(1000);
        changeEllipseAnim.start();
        preWidthAttr = widthAttr;
        preHeightAttr = heightAttr;
    }

    public void animateZoomEllipse() {
        animateZoomEllipse(null);
    }

    /**
     * Animates the hole to 70% of the view size. The listener must be non-null, because it is
     * either called directly or attached.
     */
    public void animateResetEllipse(Animator.AnimatorListener listener) {
        int width = getWidth();
        int height = getHeight();
        float vWidthAttr = width * 0.7f;
        float vHeightAttr = height * 0.7f;
        // Exact float comparison: only when both fields already equal the targets does it skip the
        // animation and call onAnimationEnd with a null animator.
        if (widthAttr == vWidthAttr && heightAttr == vHeightAttr) {
            listener.onAnimationEnd(null);
            return;
        }
        PropertyValuesHolder viewWidth = PropertyValuesHolder.ofFloat("widthAttr",
                widthAttr, vWidthAttr);
        PropertyValuesHolder viewHeight = PropertyValuesHolder.ofFloat("heightAttr",
                heightAttr, vHeightAttr);
        ObjectAnimator changeEllipseAnim = ObjectAnimator.ofPropertyValuesHolder(
                this, viewWidth, viewHeight);
        changeEllipseAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        changeEllipseAnim.setDuration(1000);
        changeEllipseAnim.addListener(listener);
        changeEllipseAnim.start();
        preWidthAttr = widthAttr;
        preHeightAttr = heightAttr;

    }

}
