/*
 * Drives one-to-one calls end to end under Robolectric. Each test starts or receives a call
 * through RtcManager, lets a RemoteUser act as the friend over the loopback backend, and pumps the
 * device until the screen, the call state, the audio routing or the friend's received message
 * types show the expected step. Pushes and lifecycle changes only happen inside device.pump, so
 * every wait goes through until or click. Private fields of the call activity and of the float
 * service are read with field() to check state the UI does not show.
 */
package com.jalvevan.rtc

import android.view.View
import android.widget.ImageView
import com.jalvevan.rtc.activity.PrivateCallActivity
import com.jalvevan.rtc.model.CallState
import com.jalvevan.rtc.service.VideoTrackHolder
import com.jalvevan.rtc.webrtc.CameraCapture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.webrtc.MediaStream

@RunWith(RobolectricTestRunner::class)
class PrivateCallTest : RtcTestBase() {

    /**
     * Starts an outgoing call (isHost true) to friend, named Bob, with an empty ICE server list.
     * It reads tokens when called, so a refreshed pair is used.
     */
    private fun call(friend: RemoteUser, mode: String = "video") = rtc.startPrivateCall(
        server.baseUrl(), tokens[0], tokens[1], me, mode, true, friend.id, "Bob", "", "[]"
    )

    /**
     * The !! throws when no call screen is open, so waits combine this with a condition that holds
     * only once the screen exists.
     */
    private fun state() = field<CallState>(device.activity!!, "state")

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun callerVideoCallRunsFromSetupToHangup() {
        val bob = remote(2)
        call(bob)
        // Bob must have received type 101 and this side must be WAITING before Bob accepts.
        device.until("ringing at the friend") { 101 in bob.types() && state() == CallState.WAITING }
        assertTrue(shown(R.id.callingBar))

        // Bob accepts through the backend, and the resulting push reaches this device on a later
        // pump.
        bob.post("/webrtc/private/accept?uid=$me")
        device.until("connected") { state() == CallState.CHATING && bob.connected }
        assertTrue(shown(R.id.videoControlBar))
        assertTrue(withinScreenWidth(R.id.btnHangup))

        // While a video call is on, audio is in communication mode with the speaker on, and
        // btnSpeaker turns the speaker off.
        val audio = device.app.getSystemService(android.content.Context.AUDIO_SERVICE) as android.media.AudioManager
        assertEquals(android.media.AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        assertTrue(audio.isSpeakerphoneOn)
        click(R.id.btnSpeaker)
        assertFalse(audio.isSpeakerphoneOn)
        click(R.id.btnSwitchCamera)
        // Switching cameras completes asynchronously, so the test waits on isFacing instead of
        // asserting at once.
        device.until("back camera") { !field<Boolean>(device.activity!!, "isFacing") }

        // The stream is fetched before the clicks. The assertions hold only if the mic and camera
        // buttons disable these same tracks in place, and turning the camera off also hides the
        // local preview.
        val stream = field<MediaStream>(device.activity!!, "localStream")
        click(R.id.btnMicrophone)
        assertFalse(stream.audioTracks[0].enabled())
        click(R.id.btnCameraToggle)
        assertFalse(stream.videoTracks[0].enabled())
        assertFalse(shown(R.id.localVideoContainer))

        click(R.id.btnHangup)
        // Hanging up must fire the ended callback for a private video call, deliver 106 to Bob,
        // close the screen, and then return audio to normal mode.
        device.until("call ended") { "ended:private:video" in events && 106 in bob.types() && device.activity == null }
        assertEquals(android.media.AudioManager.MODE_NORMAL, audio.mode)
    }

    @Test
    fun calleeAcceptsAVoiceCallFromJsonAndTheFriendHangsUp() {
        val bob = remote(2)
        bob.post("/webrtc/private/setup?uid=$me&mode=voice")
        device.until("setup push") { device.activity == null }
        // The JSON overload carries the same values as the positional one; with isHost false the
        // device shows the ringing screen.
        rtc.startPrivateCall(
            """{"baseUrl":"${server.baseUrl()}","accessToken":"${tokens[0]}","refreshToken":"${tokens[1]}","userId":$me,
               "mode":"voice","isHost":false,"friendId":2,"friendNickName":"Bob","iceServers":[]}"""
        )
        device.until("ringing screen") { shown(R.id.invitedBar) }
        click(R.id.btnAccept)
        device.until("connected") { state() == CallState.CHATING && bob.connected }
        assertTrue(shown(R.id.audioControlBar))
        // A voice call starts on the earpiece, and the speaker button says so.
        assertEquals(R.drawable.ic_speaker_off, shadowOf(view<ImageView>(R.id.btnAudioSpeaker).drawable).createdFromResId)

        // When the friend ends the call through the handup endpoint, this side also reports a
        // private voice call ended.
        bob.post("/webrtc/private/handup?uid=$me")
        device.until("call ended") { "ended:private:voice" in events && device.activity == null }
    }

    @Test
    fun rejectAndCancelEndTheCallOnBothSides() {
        val bob = remote(2)
        bob.post("/webrtc/private/setup?uid=$me&mode=video")
        rtc.startPrivateCall(server.baseUrl(), tokens[0], tokens[1], me, "video", false, bob.id, "Bob", "", "[]")
        device.until("ringing screen") { shown(R.id.invitedBar) }
        click(R.id.btnReject)
        // events counts ended callbacks: 1 after the reject (Bob got 103) and 2 after the cancel
        // (Bob got 104). Each ending fires the listener once and minimizing is not involved.
        device.until("rejected") { 103 in bob.types() && device.activity == null && events.size == 1 }

        call(bob)
        device.until("waiting") { shown(R.id.callingBar) }
        click(R.id.btnCancel)
        device.until("cancelled") { 104 in bob.types() && device.activity == null && events.size == 2 }
    }

    @Test
    fun minimizedCallKeepsGoingInTheFloatAndComesBack() {
        val bob = remote(2)
        call(bob)
        device.until("waiting") { shown(R.id.callingBar) }
        // The capture is kept so the test can check that the restored screen reuses the same
        // CameraCapture rather than opening a new one.
        val camera = field<CameraCapture>(device.activity!!, "cameraCapture")
        click(R.id.btnMinimize)
        device.until("floating") { device.activity == null && device.service != null }
        assertEquals(listOf("minimized:video"), events)

        // Tapping the float restores the activity, stops the service and leaves no saved session.
        field<android.view.View>(device.service!!, "floatView").performClick()
        device.until("restored by tapping the float") { device.activity != null && device.service == null }
        assertFalse(VideoTrackHolder.hasSavedSession())
        assertTrue(shown(R.id.callingBar))
        assertTrue(camera === field<CameraCapture>(device.activity!!, "cameraCapture"))

        // The friend answers while the call is minimized again: the float finishes the setup.
        click(R.id.btnMinimize)
        device.until("floating again") { device.service != null }
        bob.post("/webrtc/private/accept?uid=$me")
        // The call connects while only the float exists; the saved call state reads 2 and the
        // saved chat time keeps counting.
        device.until("connected while floating") { bob.connected && VideoTrackHolder.getSavedCallState() == 2 }
        device.until("time ticks") { VideoTrackHolder.getSavedChatTime() > 0 }

        // The same friend again restores the call instead of starting another.
        call(bob)
        device.until("restored") { device.activity != null && device.service == null }
        assertEquals(CallState.CHATING, state())
        assertTrue(shown(R.id.videoControlBar))
        click(R.id.btnMicrophone)
        // The mic button acts on the restored screen's stream, so the tracks survived both
        // minimizations.
        assertFalse(field<MediaStream>(device.activity!!, "localStream").audioTracks[0].enabled())
    }

    @Test
    fun voiceCallRestoredFromTheFloatLeavesNoProximityLockHeld() {
        val bob = remote(2)
        call(bob, "voice")
        device.until("waiting") { shown(R.id.callingBar) }
        // Each screen instance has its own proximity lock; both the first and the restored one
        // must be released when the call ends.
        val first = field<android.os.PowerManager.WakeLock>(device.activity!!, "proximityWakeLock")
        click(R.id.btnMinimize)
        device.until("floating") { device.activity == null && device.service != null }
        field<android.view.View>(device.service!!, "floatView").performClick()
        device.until("restored") { device.activity != null && device.service == null }
        val second = field<android.os.PowerManager.WakeLock>(device.activity!!, "proximityWakeLock")

        click(R.id.btnCancel)
        device.until("call ended") { "ended:private:voice" in events && device.activity == null }
        assertFalse(first.isHeld)
        assertFalse(second.isHeld)
    }

    @Test
    fun briefIceDropKeepsTheCallTime() {
        val bob = remote(2)
        call(bob)
        device.until("waiting") { shown(R.id.callingBar) }
        bob.post("/webrtc/private/accept?uid=$me")
        device.until("time ticks") { state() == CallState.CHATING && field<Int>(device.activity!!, "chatTime") > 0 }
        val client = field<com.jalvevan.rtc.webrtc.WebRtcClient>(device.activity!!, "webRtcClient")
        // Called directly on the client: a DISCONNECTED followed by CONNECTED must not reset
        // chatTime to zero.
        client.onIceConnectionChange(org.webrtc.PeerConnection.IceConnectionState.DISCONNECTED)
        client.onIceConnectionChange(org.webrtc.PeerConnection.IceConnectionState.CONNECTED)
        device.pump()
        assertTrue(field<Int>(device.activity!!, "chatTime") > 0)
    }

    @Test
    fun endingMessagesWhileFloatingEndTheCall() {
        val bob = remote(2)
        call(bob, "voice")
        device.until("waiting") { shown(R.id.callingBar) }
        click(R.id.btnMinimize)
        device.until("floating") { device.service != null }
        // A reject that arrives while floating ends the call from the service, clears the saved
        // session and restores normal audio mode.
        bob.post("/webrtc/private/reject?uid=$me")
        device.until("ended while floating") { "ended:private:voice" in events && device.service == null }
        assertFalse(VideoTrackHolder.hasSavedSession())
        val audio = device.app.getSystemService(android.content.Context.AUDIO_SERVICE) as android.media.AudioManager
        assertEquals(android.media.AudioManager.MODE_NORMAL, audio.mode)
    }

    @Test
    fun anotherCallIsRefusedWhileOneIsOn() {
        val bob = remote(2)
        call(bob)
        device.until("waiting") { shown(R.id.callingBar) }
        click(R.id.btnMinimize)
        device.until("floating") { device.service != null }

        // Both a second private call and a group call are refused with a toast: two toasts in
        // total, the latest one naming Bob. No screen opens and Bob got only the original 101, so
        // nothing was sent for the refused calls.
        rtc.startPrivateCall(server.baseUrl(), tokens[0], tokens[1], me, "video", true, 3, "Carol", "", "[]")
        rtc.startGroupCall(server.baseUrl(), tokens[0], tokens[1], me, true, 9, me, "[]", "[]")
        device.pump()
        assertEquals("当前正在与 Bob 通话中，无法加入群通话", ShadowToast.getTextOfLatestToast())
        assertEquals(2, ShadowToast.shownToastCount())
        assertNull(device.activity)
        assertEquals(listOf(101), bob.types())
    }

    @Test
    fun staleTokenIsRefreshedAndTheRequestSentAgain() {
        val bob = remote(2)
        val stale = tokens
        // Refreshing with stale[1] rotates the pair, so the call below starts with outdated
        // tokens.
        tokens = server.refresh(stale[1])
        var refreshed = 0
        // The listener refreshes once more and hands the new pair to the SDK; exactly one
        // invocation is expected before setup succeeds.
        rtc.setOnTokenExpiredListener {
            refreshed++
            tokens = server.refresh(tokens[1])
            rtc.setAuthTokens(tokens[0], tokens[1])
        }
        rtc.startPrivateCall(server.baseUrl(), stale[0], stale[1], me, "video", true, bob.id, "Bob", "", "[]")
        device.until("setup re-sent") { 101 in bob.types() && shown(R.id.callingBar) }
        assertEquals(1, refreshed)
    }
}
