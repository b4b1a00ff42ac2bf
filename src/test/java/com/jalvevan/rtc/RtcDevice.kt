/*
 * All work happens on the test thread through pump: it advances the main looper, delivers pushes,
 * and then turns Robolectric's recorded start and stop requests into real lifecycle calls, so
 * state only changes between pumps. until repeats pump until a condition holds. activity and
 * service expose the most recently started controllers that are still alive.
 */
package com.jalvevan.rtc

import android.app.Activity
import android.app.Application
import android.os.Looper
import com.jalvevan.rtc.service.FloatingCallService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import java.time.Duration

/**
 * Plays Android's part around the SDK under Robolectric, which only records the activities and
 * services that code starts: it launches them, runs the lifecycle of finishing activities and of
 * stopped services, and runs the main looper. Each pump hands the pushes queued for this user to
 * [onPush], as the host app's push channel would.
 */
class RtcDevice(private val takePushes: () -> List<String>, private val onPush: (String) -> Unit) {

    val app: Application = RuntimeEnvironment.getApplication()
    val activities = mutableListOf<ActivityController<out Activity>>()
    val services = mutableListOf<ServiceController<FloatingCallService>>()

    /** The live call screen, if any. */
    val activity: Activity? get() = activities.lastOrNull()?.get()
    val service: FloatingCallService? get() = services.lastOrNull()?.get()

    fun pump() {
        // Runs tasks due within the next 50 ms of looper time, so timers advance 50 ms per pump.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        takePushes().forEach(onPush)
        val shadowApp = shadowOf(app)
        shadowApp.nextStartedActivity?.let { intent ->
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Activity>
            // Handles at most one started activity per pump; setup runs create, start and resume.
            activities += Robolectric.buildActivity(cls, intent).setup()
        }
        shadowApp.nextStartedService?.let { intent ->
            services += Robolectric.buildService(FloatingCallService::class.java, intent).create().startCommand(0, 1)
        }
        // Any stop request destroys every float service; services that stopped themselves are
        // destroyed too.
        shadowApp.nextStoppedService?.let { services.toList().forEach(::destroy) }
        services.filter { shadowOf(it.get()).isStoppedBySelf }.forEach(::destroy)
        // Finished activities are torn down and dropped, so activity falls back to the previous
        // one or null.
        activities.filter { it.get().isFinishing }.forEach {
            activities -= it
            it.pause().stop().destroy()
        }
        // Gives network and WebRTC threads a moment to post their results.
        Thread.sleep(10)
    }

    private fun destroy(controller: ServiceController<FloatingCallService>) {
        services -= controller
        controller.destroy()
    }

    /** Pumps until [done] holds, or fails after [seconds]. */
    fun until(what: String, seconds: Long = 30, done: () -> Boolean) {
        // The deadline is wall-clock time. done is checked before the first pump, so a condition
        // that already holds returns without pumping.
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            pump()
        }
    }
}
