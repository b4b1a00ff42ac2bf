/*
 * Exercises group video calls end to end. The device under test starts or joins a call through
 * rtc, while users created by remote post to the server and record what they receive. RtcTestBase
 * supplies device, server, tokens, me, events and the helpers used here. state, grid and field
 * read private fields of the running activity or service. host and join are the two ways a call
 * starts, and inCallWith brings a hosted call to the connected state.
 */
package com.jalvevan.rtc

import android.view.View
import android.widget.TextView
import com.jalvevan.rtc.activity.GroupCallActivity
import com.jalvevan.rtc.activity.VideoGridManager
import com.jalvevan.rtc.model.CallState
import com.jalvevan.rtc.service.VideoTrackHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import com.jalvevan.rtc.webrtc.WebRtcClient
import org.webrtc.MediaStream
import org.webrtc.PeerConnection

@RunWith(RobolectricTestRunner::class)
class GroupCallTest : RtcTestBase() {
    /**
     * The one group that all remote users belong to; group + 1 is used only as a different group.
     */
    private val group = 50L

    /**
     * For ids 1 and 2 this gives a JSON array of two objects with nickName U1 and U2 and an empty
     * headImage. Screens are checked for these U-prefixed names.
     */
    private fun users(vararg ids: Long) = ids.joinToString(",", "[", "]") { """{"id":$it,"nickName":"U$it","headImage":""}""" }

    /**
     * Hosting uses the argument form, with the device as both user and inviter and its own entry
     * first in userInfos.
     */
    private fun host(vararg members: Long) =
        rtc.startGroupCall(server.baseUrl(), tokens[0], tokens[1], me, true, group, me, users(me, *members), "[]")

    /**
     * Joining uses the JSON form; joining set to true passes isJoining for entering a call that is
     * already running.
     */
    private fun join(inviter: Long, vararg members: Long, joining: Boolean = false) = rtc.startGroupCall(
        """{"baseUrl":"${server.baseUrl()}","accessToken":"${tokens[0]}","refreshToken":"${tokens[1]}","userId":$me,"isHost":false,
           "groupId":$group,"inviterId":$inviter,"userInfos":${users(*members)},"iceServers":[],"isJoining":$joining}"""
    )

    private fun state() = field<CallState>(device.activity!!, "state")
    private fun grid() = field<VideoGridManager>(device.activity!!, "videoGridManager")
    /**
     * A member counts as pending while its tile's loading indicator is visible; a member with no
     * tile throws instead.
     */
    private fun pending(id: Long) = grid().getCell(id)!!.loadingIndicator.visibility == View.VISIBLE
    private fun accept(user: RemoteUser) = user.post("/webrtc/group/accept?groupId=$group")

    private fun inCallWith(vararg users: RemoteUser) {
        host(*users.map { it.id }.toLongArray())
        device.until("invitees ring") { users.all { 200 in it.types() } && shown(R.id.btnCancel) }
        // Members accept one at a time, and the test waits for each to connect, so each later
        // member joins a call already running with the earlier ones.
        users.forEach { accept(it); device.until("${it.id} connected") { it.connected && !pending(it.id) } }
        assertEquals(CallState.CHATING, state())
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun hostCallsTwoMembersAndUsesTheControls() {
        val bob = remote(2, group)
        val carol = remote(3, group)
        host(2, 3)
        device.until("invitees ring") { 200 in bob.types() && 200 in carol.types() && shown(R.id.btnCancel) }
        // The host's tile and every invitee's tile exist while the invitees still ring. The ids
        // are sorted because tile order is not what is checked.
        assertEquals(listOf(me, 2L, 3L), grid().getAllCellIds().sorted())
        assertTrue(pending(2) && pending(3))
        assertTrue(shown(R.id.btnCancel))

        accept(bob)
        device.until("bob connected") { bob.connected && state() == CallState.CHATING && !pending(2) }
        accept(carol)
        // Carol has two peers, the device and bob, which shows that members connect to each other
        // and not only to the host.
        device.until("carol connected to both") { carol.peers.size == 2 && carol.connected && !pending(3) }
        assertTrue(bob.peers.containsKey(3))

        click(R.id.btnMicrophone)
        click(R.id.btnCamera)
        // One message of type 211 reaches bob for each button press, and the latest one reports
        // the camera on.
        device.until("device states reach the members") { bob.received.count { it.type == 211 } == 2 }
        assertTrue(bob.received.last { it.type == 211 }.content!!.contains("\"isCamera\":true"))
        assertTrue(field<MediaStream>(device.activity!!, "localStream").videoTracks[0].enabled())
        assertEquals("麦克风已关", view<TextView>(R.id.tvMicLabel).text)

        bob.post("/webrtc/group/device", """{"groupId":$group,"isCamera":false,"isMicroPhone":false,"isShareScreen":false}""")
        // Bob's report with everything off switches his tile's mic icon to the off resource and
        // shows his avatar.
        device.until("bob's tile shows his mic off and his initial") {
            shadowOf(grid().getCell(2)!!.micIcon.drawable).createdFromResId == R.drawable.ic_mic_off
        }
        assertEquals(View.VISIBLE, grid().getCell(2)!!.avatarView.visibility)

        click(R.id.btnCollapse)
        // withinScreenWidth checks the expand button against the 360dp width set by the Config
        // qualifier.
        assertTrue(shown(R.id.collapsedBar) && !shown(R.id.expandedBar) && withinScreenWidth(R.id.btnExpand))
        click(R.id.btnExpand)
        assertTrue(shown(R.id.expandedBar))
        // Tapping a tile enters leader mode and collapses the bar, and a second tap leaves leader
        // mode. pump runs the work that each click posted.
        grid().getCell(2)!!.wrapper.performClick()
        device.pump()
        assertTrue(grid().isLeaderMode() && shown(R.id.collapsedBar))
        grid().getCell(2)!!.wrapper.performClick()
        device.pump()
        assertFalse(grid().isLeaderMode())

        click(R.id.btnQuit)
        // Quitting records the end event through the host app, reaches bob as type 205 and closes
        // the screen.
        device.until("call ended") { "ended:group:video" in events && 205 in bob.types() && device.activity == null }
    }

    @Test
    fun inviteeAcceptsThenRejectsTheNextCall() {
        val bob = remote(2, group)
        bob.post("/webrtc/group/setup", """{"groupId":$group,"userInfos":${users(2, me)}}""")
        // The setup push from bob does not open the call screen by itself; ringing starts only
        // with join.
        device.until("setup push") { device.activity == null }
        join(2, 2, me)
        device.until("ringing screen") { shown(R.id.callBox) && shown(R.id.waitingBar) }
        assertEquals("U2", view<TextView>(R.id.tvInviterName).text)
        click(R.id.btnAccept)
        device.until("connected") { bob.connected && state() == CallState.CHATING }
        // Bob leaving makes the device the last member, so its call ends too.
        bob.post("/webrtc/group/quit?groupId=$group")
        device.until("everyone else left") { "ended:group:video" in events && device.activity == null }

        bob.post("/webrtc/group/setup", """{"groupId":$group,"userInfos":${users(2, me)}}""")
        join(2, 2, me)
        device.until("ringing again") { shown(R.id.waitingBar) }
        click(R.id.btnReject)
        // events must hold exactly two entries after the reject, the first being the end of the
        // earlier call.
        device.until("rejected") { 202 in bob.types() && device.activity == null && events.size == 2 }
    }

    @Test
    fun ringingInviteeKeepsRingingWhenAnotherMemberAccepts() {
        val bob = remote(2, group)
        val carol = remote(3, group)
        bob.post("/webrtc/group/setup", """{"groupId":$group,"userInfos":${users(2, 3, me)}}""")
        device.until("setup push") { device.activity == null }
        join(2, 2, 3, me)
        device.until("ringing screen") { shown(R.id.waitingBar) }
        accept(carol)
        // Carol's acceptance, forwarded from her as type 201, must leave the device ringing in
        // WAITING until it accepts for itself.
        rtc.forwardGroupRtcMessage("""{"sendId":3,"recvId":$me,"groupId":$group,"type":201,"content":"[2]","selfSend":false}""")
        device.pump()
        assertEquals(CallState.WAITING, state())
        assertTrue(shown(R.id.waitingBar))
        click(R.id.btnAccept)
        device.until("connected to both") { bob.peers.containsKey(me) && carol.peers.containsKey(me) && state() == CallState.CHATING }
    }

    @Test
    fun lateJoinerConnectsToEveryMember() {
        val bob = remote(2, group)
        val carol = remote(3, group)
        bob.post("/webrtc/group/setup", """{"groupId":$group,"userInfos":${users(2, 3, me)}}""")
        // Carol accepts before the device joins, so bob and carol are already connected when the
        // device comes in late.
        accept(carol)
        device.until("bob and carol connected") { carol.connected && bob.connected }
        join(2, 2, 3, me, joining = true)
        device.until("joined") { bob.peers.containsKey(me) && carol.peers.containsKey(me) && grid().getAllCellIds().size == 3 }
        // Media is up with both members when two of the activity's peer connections report ICE
        // CONNECTED.
        device.until("media with both") {
            field<Map<Long, WebRtcClient>>(device.activity!!, "peerConnections").values
                .count { it.peerConnection?.iceConnectionState() == PeerConnection.IceConnectionState.CONNECTED } == 2
        }
        assertEquals(CallState.CHATING, state())
    }

    @Test
    fun invitedMembersComeThroughTheHostApp() {
        val bob = remote(2, group)
        val dave = remote(4, group)
        rtc.setOnInviteMemberListener(object : RtcManager.OnInviteMemberListener {
            // Acts as the host app: it records the request and answers by inviting user 4 through
            // rtc.
            override fun onInviteMember(groupId: Long, existingIdsJson: String) {
                events += "invite:$groupId:$existingIdsJson"
                rtc.inviteGroupMembers(groupId, users(4))
            }
        })
        inCallWith(bob)
        click(R.id.btnTopInvite)
        // The second button in the first child of the dialog's content is clicked; the invite
        // event checked below shows that this click reaches onInviteMember.
        ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.content).let { root ->
            val buttons = (root as android.view.ViewGroup).getChildAt(0) as android.view.ViewGroup
            (buttons.getChildAt(1) as TextView).performClick()
        }
        // Dave is rung with type 200, and bob, who is already in the call, gets type 206.
        device.until("dave invited") { 200 in dave.types() && 206 in bob.types() }
        // The listener gets the group id and a JSON array of the ids already in the call.
        assertTrue("invite:$group:[1,2]" in events)
        assertTrue(pending(4))
        accept(dave)
        device.until("dave connected") { dave.peers.size == 2 && !pending(4) }
    }

    @Test
    fun inviteTileTakesTheGridPlaceAfterTheMembers() {
        inCallWith(remote(2, group))
        grid().setShowInviteCell(true)
        device.pump()
        val invite = field<View>(grid(), "inviteCell")
        val size = grid().getCell(me)!!.wrapper.width
        assertEquals(View.VISIBLE, invite.visibility)
        // With two members, the invite tile starts the next row: left at 0, top at one tile's
        // width, and one tile wide.
        assertEquals(listOf(0, size, size), listOf(invite.left, invite.top, invite.width))
    }

    @Test
    fun minimizedGroupCallFollowsTheMembersAndEndsWhenTheLastLeaves() {
        val bob = remote(2, group)
        val carol = remote(3, group)
        inCallWith(bob, carol)
        click(R.id.btnMinimize)
        // Minimizing swaps the activity for the floating service, and only the minimized event is
        // recorded.
        device.until("floating") { device.service != null && device.activity == null }
        assertEquals(listOf("minimized:group"), events)

        carol.post("/webrtc/group/device", """{"groupId":$group,"isCamera":true,"isMicroPhone":false,"isShareScreen":false}""")
        // While the call floats, carol's device report is written into the saved user infos.
        device.until("device state saved") { VideoTrackHolder.getSavedUserInfosJson()!!.contains("\"id\":3,\"nickName\":\"U3\",\"headImage\":\"\",\"isCamera\":true,\"isMicroPhone\":false") }
        carol.post("/webrtc/group/quit?groupId=$group")
        device.until("carol removed") { !VideoTrackHolder.getSavedUserInfosJson()!!.contains("\"id\":3") }

        // Clicking the float view restores the screen, whose grid comes back without carol.
        field<View>(device.service!!, "floatView").performClick()
        device.until("restored") { device.activity != null && device.service == null }
        assertEquals(listOf(me, 2L), grid().getAllCellIds().sorted())
        assertEquals(CallState.CHATING, state())

        click(R.id.btnMinimize)
        device.until("floating again") { device.service != null }
        bob.post("/webrtc/group/quit?groupId=$group")
        device.until("ended while floating") { "ended:group:video" in events && device.service == null }
        // Ending while floating clears the saved session and puts the audio mode back to normal.
        assertFalse(VideoTrackHolder.hasSavedSession())
        val audio = device.app.getSystemService(android.content.Context.AUDIO_SERVICE) as android.media.AudioManager
        assertEquals(android.media.AudioManager.MODE_NORMAL, audio.mode)
    }

    @Test
    fun hostMinimizedWhileRingingFinishesTheSetupInTheFloat() {
        val bob = remote(2, group)
        host(2)
        device.until("ringing") { 200 in bob.types() && shown(R.id.btnCancel) }
        click(R.id.btnMinimize)
        device.until("floating") { device.service != null && device.activity == null }
        accept(bob)
        // Bob's acceptance is handled while the call floats: the saved call state reaches 2 and
        // the saved chat time then starts rising.
        device.until("connected while floating") { bob.connected && VideoTrackHolder.getSavedCallState() == 2 }
        device.until("time ticks") { VideoTrackHolder.getSavedChatTime() > 0 }
        // Restoring must bring back a connected call, with bob no longer pending.
        rtc.restoreGroupCall()
        device.until("restored") { device.activity != null && device.service == null }
        assertEquals(CallState.CHATING, state())
        assertFalse(pending(2))
    }

    @Test
    fun waitingHostCallEndsOnCancelOrWhenNobodyAnswers() {
        val bob = remote(2, group)
        host(2)
        device.until("ringing") { 200 in bob.types() && shown(R.id.btnCancel) }
        click(R.id.btnCancel)
        // Cancel reaches bob as type 204 and ends the call with exactly one end event.
        device.until("cancelled") { 204 in bob.types() && device.activity == null && events == listOf("ended:group:video") }

        host(2)
        device.until("ringing again") { bob.types().count { it == 200 } == 2 && shown(R.id.btnCancel) }
        // Expiring the server's invites ends the waiting call with nobody having answered, which
        // adds a second event.
        server.expireGroupInvites(group)
        device.until("nobody answered") { device.activity == null && events.size == 2 }
    }

    @Test
    fun waitingHostKeepsRingingTheOthersWhenOneRejectsOrDoesNotAnswer() {
        val bob = remote(2, group)
        val carol = remote(3, group)
        val dave = remote(4, group)
        host(2, 3, 4)
        device.until("invitees ring") { listOf(bob, carol, dave).all { 200 in it.types() } && shown(R.id.btnCancel) }
        // Bob's rejection removes only his tile, and the call stays WAITING for carol and dave.
        bob.post("/webrtc/group/reject?groupId=$group")
        device.until("bob's tile removed") { grid().getCell(2) == null }
        assertEquals(CallState.WAITING, state())
        // A forwarded type 203 message naming carol removes her tile and still leaves the call
        // waiting.
        rtc.forwardGroupRtcMessage("""{"groupId":$group,"recvId":$me,"type":203,"content":"{\"userIds\":[3]}","selfSend":false}""")
        device.until("carol's tile removed") { grid().getCell(3) == null }
        assertEquals(CallState.WAITING, state())
        accept(dave)
        device.until("dave connected") { dave.connected && state() == CallState.CHATING && !pending(4) }
        // Dave never gets type 204, so the other members dropping out did not cancel his
        // invitation.
        assertFalse(204 in dave.types())
    }

    @Test
    fun anotherCallIsRefusedWhileAGroupCallIsOn() {
        // A saved group session with state 2 and no live objects is enough for the calls below to
        // be refused as clashing with a running group call.
        VideoTrackHolder.saveGroupSession(
            configJson = "{}", state = 2, chatTime = 5, groupId = group, inviterId = me, userInfosJson = users(me, 2),
            isJoining = false, signalingClient = null, cameraCapture = null, localStream = null, eglBase = null,
            audioManager = null, peerConnections = null, isSpeaker = true, isMicroPhone = true, isCameraOn = false, isFacing = true
        )
        // Its queue of started intents is read below, one intent per start.
        val started = shadowOf(device.app)
        rtc.startPrivateCall(server.baseUrl(), tokens[0], tokens[1], me, "video", true, 2, "U2", "", "[]")
        // A private call is refused with a toast and opens nothing; a call to another group is
        // refused the same way.
        device.pump()
        assertEquals("当前正在群通话中，无法发起私聊通话", ShadowToast.getTextOfLatestToast())
        rtc.startGroupCall(server.baseUrl(), tokens[0], tokens[1], me, true, group + 1, me, users(me), "[]")
        device.pump()
        assertEquals("当前正在群通话中，无法加入其他群", ShadowToast.getTextOfLatestToast())
        assertEquals(null, device.activity)

        // For the saved group, both hosting and joining reopen GroupCallActivity, and neither
        // start carries a call_config extra.
        host(2)
        val restore = started.nextStartedActivity
        assertEquals(GroupCallActivity::class.java.name, restore.component!!.className)
        assertFalse(restore.hasExtra("call_config"))
        join(2, 2, me, joining = true)
        assertFalse(started.nextStartedActivity.hasExtra("call_config"))
    }
}
