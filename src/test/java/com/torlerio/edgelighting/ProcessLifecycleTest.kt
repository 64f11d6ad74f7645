/*
 * Tests AppLike's process lifecycle observer. With showing on and a stored duration of 2, the test
 * starts the app, creates the process lifecycle provider and runs the launcher activity. It then
 * advances the main looper by hand, checking the overlay's visibility as the activity stops and
 * comes back.
 */
package com.torlerio.edgelighting

import android.view.View
import com.tencent.mmkv.MMKV
import com.torlerio.edgelighting.utils.EdgeLightingUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.TimeUnit

/** AppLike's process lifecycle observer, as the app goes to the background and comes back. */
@RunWith(RobolectricTestRunner::class)
class ProcessLifecycleTest {
    @Test
    fun leavingShowsTheLightingForTheStoredDurationAndComingBackShowsTheSetState() {
        // Frames come only as the clock advances, so idling stops while the overlay animates.
        ShadowChoreographer.setPaused(true)
        val context = RuntimeEnvironment.getApplication()
        MMKV.initialize(context)
        MMKV.mmkvWithID("app").apply {
            encode("edgeLightShow", true)
            encode("sliderDuration", 2)
        }
        ShadowSettings.setCanDrawOverlays(true)
        TestApp.start()
        // Created before the activity so ProcessLifecycleOwner sees its stops.
        startProcessLifecycle()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className)
            .asSubclass(android.app.Activity::class.java), launch).setup()
        val overlay = ReflectionHelpers.getField<View>(EdgeLightingUtils, "effectContainerView")
        fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

        // ProcessLifecycleOwner reports the stop 700 ms after the last activity stops.
        activity.pause().stop()
        // The stop is reported at 700 ms, so at 800 ms the overlay shows.
        idle(800)
        assertEquals(View.VISIBLE, overlay.visibility)
        idle(1800)
        assertEquals(View.VISIBLE, overlay.visibility)
        // At 2600 ms (1900 after the report) the overlay still shows; by 2900 ms (2200 after) it
        // is gone, consistent with the duration of 2.
        idle(300)
        assertEquals(View.GONE, overlay.visibility)

        activity.restart().resume()
        // One frame later, with showing on, the overlay is visible again.
        idle(16)
        assertEquals(View.VISIBLE, overlay.visibility)
    }
}
