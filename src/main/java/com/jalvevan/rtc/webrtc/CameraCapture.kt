/*
 * Owns one camera capturer and the local audio and video tracks, all built from WebRtcClient's
 * shared factory, so WebRtcClient.initFactory must run before either create call. createVideoTrack
 * picks a camera, wires it to a SurfaceTextureHelper and starts capture at 1280x720 and 30 fps.
 * The capturing flag pairs start and stop calls, so repeated pause or resume calls do nothing.
 * setVideoEnabled both disables the track and stops the camera, so a muted video track also leaves
 * the camera idle.
 */
package com.jalvevan.rtc.webrtc

import android.content.Context
import android.util.Log
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.EglBase
import org.webrtc.MediaConstraints
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoTrack

/**
 * 摄像头采集与本地音视频轨道；使用 WebRtcClient 的共享工厂。
 * release() stops and frees the camera only; the tracks stay usable by a PeerConnection that is
 * closed after it.
 */
class CameraCapture(private val context: Context) {

    interface CameraSwitchHandler {
        fun onSwitchDone(isFront: Boolean)
        fun onSwitchError(error: String)
    }

    private var capturer: CameraVideoCapturer? = null
    private var textureHelper: SurfaceTextureHelper? = null
    private var videoTrack: VideoTrack? = null
    private var audioTrack: AudioTrack? = null
    /**
     * True from a startCapture until the next stopCapture. resumeCapture and pauseCapture consult
     * it so neither one runs twice in a row.
     */
    private var capturing = false

    fun createVideoTrack(eglBase: EglBase, isFront: Boolean): VideoTrack? {
        val enumerator = Camera2Enumerator(context)
        val names = enumerator.deviceNames
        // Prefers a camera facing the requested way and otherwise falls back to the first camera
        // of any facing. With no cameras the call returns null and no track is made.
        val name = names.firstOrNull { enumerator.isFrontFacing(it) == isFront } ?: names.firstOrNull() ?: return null
        val cap = enumerator.createCapturer(name, null) ?: return null
        val factory = WebRtcClient.getFactory()
        val source = factory.createVideoSource(false)
        val helper = SurfaceTextureHelper.create("CaptureThread", eglBase.eglBaseContext)
        // The capturer must be initialized with the helper's thread and the source's observer
        // before startCapture, because frames flow through that observer into the source behind
        // the track.
        cap.initialize(helper, context, source.capturerObserver)
        capturer = cap
        textureHelper = helper
        resumeCapture()
        return factory.createVideoTrack("video_track", source).also { videoTrack = it }
    }

    fun createAudioTrack(): AudioTrack? {
        val factory = WebRtcClient.getFactory()
        return factory.createAudioTrack("audio_track", factory.createAudioSource(MediaConstraints()))
            .also { audioTrack = it }
    }

    fun getVideoTrack(): VideoTrack? = videoTrack

    fun setMicrophoneEnabled(enabled: Boolean) {
        audioTrack?.setEnabled(enabled)
    }

    fun setVideoEnabled(enabled: Boolean) {
        videoTrack?.setEnabled(enabled)
        if (enabled) resumeCapture() else pauseCapture()
    }

    fun pauseCapture() {
        if (!capturing) return
        try {
            capturer?.stopCapture()
        } catch (e: InterruptedException) {
            Log.w("CameraCapture", "stopCapture interrupted")
        }
        capturing = false
    }

    /** Starts the camera unless it is already capturing. */
    fun resumeCapture() {
        val cap = capturer ?: return
        if (capturing) return
        cap.startCapture(1280, 720, 30)
        capturing = true
    }

    fun switchCamera(handler: CameraSwitchHandler) {
        // Without a capturer the handler hears an error at once, so callers always get exactly one
        // callback.
        val cap = capturer ?: return handler.onSwitchError("no camera")
        cap.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(isFrontCamera: Boolean) = handler.onSwitchDone(isFrontCamera)
            override fun onCameraSwitchError(errorDescription: String) = handler.onSwitchError(errorDescription)
        })
    }

    fun release() {
        // The camera is stopped before it is disposed. The nulled fields make a second release do
        // nothing and make a later resumeCapture return early.
        pauseCapture()
        capturer?.dispose()
        capturer = null
        textureHelper?.dispose()
        textureHelper = null
    }
}
