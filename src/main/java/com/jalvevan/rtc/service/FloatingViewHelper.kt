/*
 * Builds the views and overlay window parameters for a call's floating button, without attaching
 * anything to a window. create makes a 60dp square with a hang-up icon and a status line for
 * one-to-one calls. createGroupFloat makes a 75x100dp card that adds a formatted timer and camera
 * and microphone icons. Both return the child views together with a WindowManager.LayoutParams, so
 * the caller can add the root to a WindowManager and keep the references for later updates. Each
 * call also overwrites the shared isWaiting flag.
 */
package com.jalvevan.rtc.service

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.Gravity
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.jalvevan.rtc.R

/**
 * 悬浮窗视图辅助类
 * 纯视图创建逻辑
 */
object FloatingViewHelper {

    @Volatile
    @JvmField
    var isWaiting = false

    /**
     * 创建通话悬浮按钮
     * @return Array<Any> = [root, tvTime, layoutParams]
     */
    @JvmStatic
    fun create(
        context: Context,
        mode: String,
        chatTime: Int,
        isWaiting: Boolean = chatTime == 0
    ): Array<Any> {
        // The parameter shadows the property, so this. is needed. With the default argument, a
        // chatTime of 0 counts as waiting.
        this.isWaiting = isWaiting

        val density = context.resources.displayMetrics.density
        // Converts dp to whole pixels with rounding: at density 2.75, 60 * 2.75 + 0.5 = 165.5,
        // which truncates to 165 px.
        val dp60 = (60 * density + 0.5f).toInt()

        val root = FrameLayout(context).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(Color.WHITE)
                cornerRadius = (14 * density + 0.5f).toInt().toFloat()
            }
            elevation = 6f * density

            // 确保圆角裁剪生效，防止子View绕过父布局圆角
            outlineProvider = object : android.view.ViewOutlineProvider() {
                // The outline is computed from the view's current size each time it is requested,
                // so the rounded clip follows the real laid-out bounds.
                override fun getOutline(view: android.view.View, outline: android.graphics.Outline) {
                    val d = view.resources.displayMetrics.density
                    outline.setRoundRect(0, 0, view.width, view.height, 16 * d)
                }
            }
            // Without this, the outline only shapes the shadow, and child views could draw over
            // the rounded corners.
            clipToOutline = true
        }

        // 挂断图标
        val ivHangup = ImageView(context).apply {
            setImageResource(R.drawable.ic_call_end)
            setColorFilter(Color.BLACK)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        val ivSize = (22 * density + 0.5f).toInt()
        val ivParams = FrameLayout.LayoutParams(ivSize, ivSize).apply {
            gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
            topMargin = (10 * density + 0.5f).toInt()
        }
        root.addView(ivHangup, ivParams)

        // 时间文字
        val tvTime = TextView(context).apply {
            textSize = 10f
            setTextColor(Color.parseColor("#07C160"))
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            // When not waiting, no text is set here; in this method chatTime only feeds the
            // isWaiting default.
            if (isWaiting) {
                text = "等待接听"
                textSize = 8f
            }
        }
        val tvParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
            bottomMargin = (5 * density + 0.5f).toInt()
        }
        root.addView(tvTime, tvParams)

        // 窗口类型
        val windowType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else
            WindowManager.LayoutParams.TYPE_PHONE

        // FLAG_NOT_FOCUSABLE leaves key input with the app underneath, and FLAG_LAYOUT_NO_LIMITS
        // lets the window extend past the screen edges. TRANSLUCENT gives the window an alpha
        // channel for the rounded corners.
        val layoutParams = WindowManager.LayoutParams(
            dp60, dp60,
            windowType,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.TRANSLUCENT
        ).apply {
            // With TOP|START gravity, x and y are offsets from the top-left corner: 8dp in from
            // the left and 200dp down.
            gravity = Gravity.TOP or Gravity.START
            x = (8 * density + 0.5f).toInt()
            y = (200 * density + 0.5f).toInt()
        }

        // The order is fixed as root, tvTime, layoutParams, so callers must cast each element by
        // its index.
        return arrayOf(root, tvTime, layoutParams)
    }

    /** 群聊悬浮窗视图数据 */
    data class GroupFloatViews(
        val wrapper: FrameLayout,
        val tvTime: TextView,
        val iconView: ImageView,
        val ivCamera: ImageView,
        val ivMic: ImageView,
        val layoutParams: WindowManager.LayoutParams
    )

    /**
     * 创建群聊悬浮按钮
     */
    @JvmStatic
    fun createGroupFloat(
        context: Context,
        chatTime: Int,
        isCameraOn: Boolean,
        isMicOn: Boolean,
        isWaiting: Boolean = false
    ): GroupFloatViews {
        /**
         * Unlike create, waiting defaults to false here instead of following chatTime.
         */
        this.isWaiting = isWaiting

        val density = context.resources.displayMetrics.density
        val w = (75 * density + 0.5f).toInt()
        val h = (100 * density + 0.5f).toInt()

        val wrapper = FrameLayout(context).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(Color.WHITE)
                cornerRadius = 12 * density
            }
            elevation = 8 * density

            // 确保圆角裁剪生效，防止子View绕过父布局圆角
            outlineProvider = object : android.view.ViewOutlineProvider() {
                override fun getOutline(view: android.view.View, outline: android.graphics.Outline) {
                    val d = view.resources.displayMetrics.density
                    outline.setRoundRect(0, 0, view.width, view.height, 16 * d)
                }
            }
            clipToOutline = true
        }

        // 挂断按钮
        val iconView = ImageView(context).apply {
            setImageResource(R.drawable.ic_call_end)
            setColorFilter(Color.BLACK)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        val ivSize = (24 * density + 0.5f).toInt()
        wrapper.addView(iconView, FrameLayout.LayoutParams(ivSize, ivSize).apply {
            gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
            topMargin = (8 * density + 0.5f).toInt()
        })

        // 计时
        val tvTime = TextView(context).apply {
            textSize = 12f
            setTextColor(Color.parseColor("#07C160"))
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            // Formats seconds as mm:ss, so 125 gives 02:05. Minutes are not capped, so 6000 gives
            // 100:00.
            text = if (isWaiting) "等待接听" else String.format("%02d:%02d", chatTime / 60, chatTime % 60)
        }
        wrapper.addView(tvTime, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
            // A 42dp top margin puts the timer below the hang-up icon, which ends at 8 + 24 =
            // 32dp.
            topMargin = (42 * density + 0.5f).toInt()
        })

        // 摄像头/麦克风
        val btnSizeDp = 18
        val margin = (6 * density + 0.5f).toInt()
        val controlLayout = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }

        val ivCamera = ImageView(context).apply {
            // The icons show only the camera and microphone states given at creation.
            setImageResource(if (isCameraOn) R.drawable.ic_camera_on else R.drawable.ic_camera_off)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        controlLayout.addView(ivCamera, LinearLayout.LayoutParams(
            (btnSizeDp * density + 0.5f).toInt(), (btnSizeDp * density + 0.5f).toInt()
        ).apply { setMargins(margin, 0, margin, 0) })

        val ivMic = ImageView(context).apply {
            setImageResource(if (isMicOn) R.drawable.ic_mic_on else R.drawable.ic_mic_off)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        controlLayout.addView(ivMic, LinearLayout.LayoutParams(
            (btnSizeDp * density + 0.5f).toInt(), (btnSizeDp * density + 0.5f).toInt()
        ).apply { setMargins(margin, 0, margin, 0) })

        /**
         * The 26dp row sits 4dp above the bottom edge and holds two 18dp icons, each with 6dp side
         * margins.
         */
        val controlParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, (26 * density + 0.5f).toInt()
        ).apply {
            gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
            bottomMargin = (4 * density + 0.5f).toInt()
        }
        wrapper.addView(controlLayout, controlParams)

        // 窗口
        val windowType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else
            WindowManager.LayoutParams.TYPE_PHONE

        val screenWidth = context.resources.displayMetrics.widthPixels
        val layoutParams = WindowManager.LayoutParams(
            w, h, windowType,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.TOP or Gravity.START
            // Places the card 8dp from the right edge. For a 1080 px screen at density 3, w = 225
            // and the margin is 24, so x = 1080 - 225 - 24 = 831.
            x = screenWidth - w - (8 * density + 0.5f).toInt()
            y = (200 * density + 0.5f).toInt()
        }

        /**
         * Returns named references, so the caller can update the timer and toggle icons without
         * casting.
         */
        return GroupFloatViews(wrapper, tvTime, iconView, ivCamera, ivMic, layoutParams)
    }
}
