/*
 * Shows an avatar drawn from the name's first character at once, then, if a URL is given,
 * downloads the image on a new background thread and sets it on the main thread. The view's tag
 * holds the URL most recently requested for it, so a download that finishes after the view was
 * asked for another URL is dropped instead of shown.
 */
package com.jalvevan.rtc.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import okhttp3.OkHttpClient
import okhttp3.Request
import kotlin.concurrent.thread

/**
 * 头像加载：后台下载 URL 图片，主线程设置；URL 为空或失败时显示名字首字母头像。
 */
object ImageLoader {

    private val client = OkHttpClient()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The default size is 64 dp in pixels, for example 128 on a screen with density 2.0. A zero or
     * negative size is raised to 1, because a bitmap needs positive sides.
     */
    fun loadAvatar(url: String?, name: String, target: ImageView, sizePx: Int = (64 * target.resources.displayMetrics.density).toInt()) {
        val size = sizePx.coerceAtLeast(1)
        target.setImageBitmap(initialAvatar(name, size))
        // The tag is set before the thread starts, so the check in the posted callback matches
        // only the latest request for this view.
        target.tag = url
        if (url.isNullOrBlank()) return
        thread(name = "avatar-loader") {
            val bitmap = try {
                client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (response.isSuccessful) response.body?.byteStream()?.let { BitmapFactory.decodeStream(it) } else null
                }
            } catch (e: Exception) {
                // A network, HTTP or decode failure, or decodeStream returning null, ends the
                // thread and leaves the initial avatar in place.
                null
            } ?: return@thread
            mainHandler.post { if (target.tag == url) target.setImageBitmap(bitmap) }
        }
    }

    /** A coloured circle with the name's first character ("?" for an empty name). */
    private fun initialAvatar(name: String, size: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#5B8FF9") }
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
        paint.color = Color.WHITE
        paint.textSize = size * 0.45f
        paint.textAlign = Paint.Align.CENTER
        val initial = name.trim().take(1).ifEmpty { "?" }
        // The baseline is moved down by half of (descent + ascent), which is negative, so the
        // middle of the glyph sits on the circle's centre.
        canvas.drawText(initial, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint)
        return bitmap
    }
}
