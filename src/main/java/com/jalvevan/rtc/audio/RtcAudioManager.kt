/*
 * Sets up the device audio for a call and plays its tones. start saves the current mode, speaker
 * and mute settings, takes transient audio focus and switches to communication mode. stop releases
 * both tone players, gives up focus and writes the saved settings back, so start and stop must be
 * called in pairs. Between them, setSpeakerOn and setMicrophoneMute change the live settings. The
 * ringtone loops until it is stopped. The hang-up tone plays once, and its player is kept until it
 * is stopped or replaced.
 */
package com.jalvevan.rtc.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.util.Log

/**
 * RTC 音频管理器
 *
 * 职责：
 * 1. 音频模式管理（通话模式、扬声器、麦克风静音）
 * 2. 音频焦点管理（Android 8.0+ 支持 AudioFocusRequest）
 * 3. 通话铃声播放（呼叫/响铃）
 * 4. 挂断提示音播放
 */
class RtcAudioManager(private val context: Context) {

    companion object {
        private const val TAG = "RtcAudioManager"
    }

    /**
     * The system AudioManager is looked up once, and every method here reads or writes through it.
     */
    private val audioManager: AudioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    // 保存原始音频状态（用于恢复）
    private var savedAudioMode: Int = AudioManager.MODE_NORMAL
    /**
     * These are filled by start and read by stop; if stop runs before any start, it restores
     * MODE_NORMAL, speaker off and mic unmuted.
     */
    private var savedIsSpeakerOn: Boolean = false
    private var savedMicrophoneMute: Boolean = false

    // 音频播放器
    private var callPlayer: MediaPlayer? = null
    /**
     * A separate player lets the hang-up tone and the ringtone be stopped and released
     * independently.
     */
    private var handupPlayer: MediaPlayer? = null

    // 音频焦点请求（Android 8.0+）
    private var audioFocusRequest: AudioFocusRequest? = null

    // 当前扬声器状态
    var isSpeakerOn: Boolean = true
        /**
         * This mirrors the last value this class wrote and is not read back from AudioManager;
         * only start and setSpeakerOn change it.
         */
        private set

    // ==================== 音频会话管理 ====================

    /**
     * 启动音频通话
     *
     * 保存当前音频模式，切换到通话模式，请求音频焦点，
     * 取消麦克风静音，根据是否视频通话设置扬声器
     *
     * @param isVideoMode 是否视频通话模式（视频通话默认开扬声器，语音通话默认关扬声器）
     */
    fun start(isVideoMode: Boolean) {
        // 保存原始状态
        savedAudioMode = audioManager.mode
        // The settings are saved before any change so stop can restore the pre-call values; a
        // second start without a stop would save the in-call values instead.
        savedIsSpeakerOn = audioManager.isSpeakerphoneOn
        savedMicrophoneMute = audioManager.isMicrophoneMute

        // 请求音频焦点
        requestAudioFocus()

        // 切换到通话模式
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager.isMicrophoneMute = false

        // 设置扬声器：视频通话默认开扬声器，语音通话默认关扬声器
        isSpeakerOn = isVideoMode
        // Example: start(true) routes audio to the speaker, while start(false) uses the earpiece.
        audioManager.isSpeakerphoneOn = isVideoMode
    }

    /**
     * 停止音频通话
     *
     * 停止铃声播放，释放音频焦点，恢复原始音频模式
     */
    fun stop() {
        // 停止铃声
        stopCallRingtone()
        // Both players are released before the mode is restored, so no tone is left holding a
        // player after the call ends.
        stopHandupSound()

        // 释放音频焦点
        abandonAudioFocus()

        // 恢复原始音频状态
        audioManager.mode = savedAudioMode
        audioManager.isSpeakerphoneOn = savedIsSpeakerOn
        audioManager.isMicrophoneMute = savedMicrophoneMute
    }

    /**
     * 设置扬声器开关
     *
     * @param on true 开启扬声器，false 关闭扬声器
     */
    fun setSpeakerOn(on: Boolean) {
        isSpeakerOn = on
        // The field and the device setting are written together so isSpeakerOn stays in step with
        // what was applied.
        audioManager.isSpeakerphoneOn = on
        Log.d(TAG, "Speaker: $on")
    }

    /**
     * 设置麦克风静音
     *
     * @param mute true 静音，false 取消静音
     */
    fun setMicrophoneMute(mute: Boolean) {
        // This changes only the live setting; stop still restores the mute state saved by start.
        audioManager.isMicrophoneMute = mute
    }

    // ==================== 通话铃声播放 ====================

    /**
     * 播放通话铃声（呼叫铃声，循环播放）
     *
     * @param rawResId 资源 ID（R.raw.xxx）
     */
    fun playCallRingtone(rawResId: Int) {
        // Any previous ringtone is released first so at most one looping player exists.
        stopCallRingtone()
        try {
            callPlayer = MediaPlayer().apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
                        .build()
                )
                // The use block closes the resource descriptor once the player has taken its data
                // source.
                context.resources.openRawResourceFd(rawResId).use { setDataSource(it) }
                isLooping = true
                prepare()
                start()
            }
        } catch (e: Exception) {
            // Failures are logged and not rethrown, so the call goes on without a ringtone.
            Log.e(TAG, "Play call ringtone error: ${e.message}")
        }
    }

    /**
     * 停止通话铃声
     */
    fun stopCallRingtone() {
        callPlayer?.let { player -> try {
                if (player.isPlaying) player.stop()
                // The player is released whether it was playing or not.
                player.release()
            } catch (e: Exception) {
                Log.e(TAG, "Stop call ringtone error: ${e.message}")
            }
        }
        // The reference is cleared even if stopping failed, so the next play builds a new player.
        callPlayer = null
    }

    // ==================== 挂断提示音播放 ====================

    /**
     * 播放挂断提示音
     *
     * @param rawResId 资源 ID（R.raw.xxx）
     */
    fun playHandupSound(rawResId: Int) {
        stopHandupSound()
        try {
            handupPlayer = MediaPlayer().apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
                        .build()
                )
                context.resources.openRawResourceFd(rawResId).use { setDataSource(it) }
                // The tone plays once; the finished player is kept until stopHandupSound or the
                // next playHandupSound releases it.
                isLooping = false
                prepare()
                start()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Play handup sound error: ${e.message}")
        }
    }

    /**
     * 停止挂断提示音
     */
    fun stopHandupSound() {
        handupPlayer?.let { player -> try {
                if (player.isPlaying) player.stop()
                player.release()
            } catch (e: Exception) {
                Log.e(TAG, "Stop handup sound error: ${e.message}")
            }
        }
        handupPlayer = null
    }

    // ==================== 音频焦点管理 ====================

    /**
     * 请求音频焦点
     *
     * Android 8.0+ 使用 AudioFocusRequest API，旧版本使用 requestAudioFocus
     */
    private fun requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                .build()
            audioManager.requestAudioFocus(focusRequest)
            // The request object is stored because abandonAudioFocusRequest needs the same
            // instance.
            audioFocusRequest = focusRequest
        } else {
            // With a null listener, focus changes made by other apps are not reported here.
            @Suppress("DEPRECATION")
            audioManager.requestAudioFocus(
                null,
                AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
            )
        }
    }

    /**
     * 放弃音频焦点
     */
    private fun abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // If start never ran, no request was stored and nothing is abandoned.
            audioFocusRequest?.let { request ->
                audioManager.abandonAudioFocusRequest(request)
            }
        } else {
            @Suppress("DEPRECATION")
            audioManager.abandonAudioFocus(null)
        }
    }
}
