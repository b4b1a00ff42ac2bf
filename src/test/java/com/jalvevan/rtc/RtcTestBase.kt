/*
 * Gives each test a fresh backend, a logged-in token pair for user 1, granted mic and camera
 * permissions, and an initialised RtcManager. Its ended and minimized callbacks append
 * "ended:type:mode" and "minimized:mode" to events. After tears the singleton and the saved
 * session down so no state carries into the next test. Helpers find views, click and pump, and
 * read private fields.
 */
package com.jalvevan.rtc

import android.Manifest
import android.view.View
import com.jalvevan.rtc.service.VideoTrackHolder
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import server.RtcBackendServer
import java.util.concurrent.CopyOnWriteArrayList

/** A backend on loopback, this user's device with RtcManager initialised, and the callbacks it got. */
abstract class RtcTestBase {
    val me = 1L
    lateinit var server: RtcBackendServer
    lateinit var device: RtcDevice
    lateinit var tokens: Array<String>
    val events = CopyOnWriteArrayList<String>()
    val rtc: RtcManager get() = RtcManager.getInstance()
    val remotes = mutableListOf<RemoteUser>()

    @Before
    fun startBackendAndSdk() {
        // Port 0 lets the server pick a free port, which baseUrl reports.
        server = RtcBackendServer(0).apply { start() }
        tokens = server.login(me)
        // Each pump first delivers every remote user's queued pushes to that user, then returns
        // this user's pushes.
        device = RtcDevice({ remotes.forEach { r -> server.takePushes(r.id).forEach(r::handle) }; server.takePushes(me) }) { json ->
            if (org.json.JSONObject(json).optInt("type") < 200) rtc.forwardPrivateRtcMessage(json) else rtc.forwardGroupRtcMessage(json)
        }
        shadowOf(device.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        rtc.init(device.app)
        rtc.setOnCallEndedListener(object : RtcManager.OnCallEndedListener {
            override fun onCallEnded(type: String, mode: String, chatTime: Int) { events += "ended:$type:$mode" }
        })
        rtc.setOnCallMinimizedListener(object : RtcManager.OnCallMinimizedListener {
            override fun onCallMinimized(mode: String, chatTime: Int) { events += "minimized:$mode" }
        })
    }

    @After
    fun stopBackend() {
        // Listeners that only some tests set are cleared as well, because RtcManager is a
        // singleton.
        rtc.destroy()
        rtc.setOnTokenExpiredListener(null)
        rtc.setOnInviteMemberListener(null)
        VideoTrackHolder.clearSavedSession()
        server.stop()
    }

    /**
     * A remote user logs in with its own id and keeps only the access token; registering it makes
     * pump deliver its pushes.
     */
    fun remote(id: Long, groupId: Long = 0) = RemoteUser(server.baseUrl(), id, server.login(id)[0], groupId).also { remotes += it }

    fun <T : View> view(id: Int): T = device.activity!!.findViewById(id)

    fun click(id: Int) {
        view<View>(id).performClick()
        device.pump()
    }

    /**
     * False when no screen is open or the view is absent.
     */
    fun shown(id: Int) = device.activity?.findViewById<View>(id)?.visibility == View.VISIBLE

    /** Whether the view lies wholly within the screen's width. */
    fun withinScreenWidth(id: Int): Boolean {
        val v = view<View>(id)
        val onScreen = IntArray(2).also { v.getLocationOnScreen(it) }
        // For example, x = 600 and width = 100 on a 720 px screen gives 700 ≤ 720, so the view
        // counts as within the width.
        return onScreen[0] >= 0 && onScreen[0] + v.width <= v.resources.displayMetrics.widthPixels
    }

    /** A private field of [obj], as the SDK's own reflection helper reads it. */
    fun <T> field(obj: Any, name: String): T {
        val f = obj.javaClass.getDeclaredField(name)
        f.isAccessible = true
        @Suppress("UNCHECKED_CAST")
        return f.get(obj) as T
    }
}
