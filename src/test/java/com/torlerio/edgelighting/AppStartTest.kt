/*
 * Robolectric tests of application startup. Settings are stored under the "app" MMKV id, a fresh
 * App is started through TestApp.start, and the test checks several results: AppLike holds that
 * App, the event view model carries the stored settings, ScenesReceiver is registered, the overlay
 * is attached and the foreground service is stopped. Other tests cover the runner's own start with
 * no stored flag, startup without overlay permission and the five-second music poll.
 */
package com.torlerio.edgelighting

import android.content.Context
import android.media.AudioManager
import com.tencent.mmkv.MMKV
import com.torlerio.edgelighting.receiver.ScenesReceiver
import com.torlerio.edgelighting.service.ForegroundService
import com.torlerio.edgelighting.utils.EdgeLightingUtils
import com.tencent.tinker.loader.app.TinkerApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun appCreatesAppLikeWhichLoadsSettingsAndStartsItsParts() {
        val context = RuntimeEnvironment.getApplication()
        assertTrue(context is TinkerApplication)
        MMKV.initialize(context)
        MMKV.mmkvWithID("app").apply {
            encode("edgeLightColor", "ff00ff00")
            encode("sliderStrokeWidth", 20f)
            encode("edgeLightStyle", 3)
            encode("sliderDuration", 9)
            encode("edgeLightShow", true)
            encode("show_foreground_notification", false)
        }
        ShadowSettings.setCanDrawOverlays(true)
        // Drops the services recorded so far, so the checks below see only what this start
        // requested.
        shadowOf(context).clearStartedServices()
        val app = TestApp.start()

        assertSame(app, AppLike.instance)
        val model = AppLike.eventViewModelInstance
        assertEquals("ff00ff00", model.edgeColorChangeEvent.value)
        assertEquals(20f, model.edgeStrokeWidthChangeEvent.value)
        assertEquals(3, model.edgeStyleChangeEvent.value)
        assertEquals(9, model.edgeDurationChangeEvent.value)
        assertEquals(true, model.edgeLightShowEvent.value)
        // No radius was stored, so 108 is the value startup publishes on its own.
        assertEquals(108f, model.edgeScreenRadiusChangeEvent.value)

        val receivers = shadowOf(app).registeredReceivers.map { it.broadcastReceiver }
        assertTrue(receivers.any { it is ScenesReceiver })
        // The overlay view goes onto the window once the overlay permission is granted.
        assertNotNull(overlayView()?.parent)
        // Stored flag false: the foreground service is stopped, not started.
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(ForegroundService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test
    fun foregroundNotificationFollowsItsDefaultFlag() {
        // Uses the application the runner started, with nothing stored by this test, and expects
        // ForegroundService to have been started.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertNotNull(started)
        assertEquals(ForegroundService::class.java.name, started.component?.className)
    }

    @Test
    fun withoutOverlayPermissionNothingIsAdded() {
        // With overlay permission off, a new start must leave effectContainerView as it was,
        // whether that is null or an earlier view.
        ShadowSettings.setCanDrawOverlays(false)
        val before = overlayView()
        TestApp.start()
        assertSame(before, overlayView())
    }

    @Test
    fun musicCheckRunsEveryFiveSeconds() {
        val context = RuntimeEnvironment.getApplication()
        MMKV.initialize(context)
        AppLike.isMusicPlaying = false
        // Runs whatever is already due on the main looper before music turns on.
        ShadowLooper.idleMainLooper()
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        shadowOf(audio).setIsMusicActive(true)
        // Advancing five seconds lets one poll see the new audio state and update the flag.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        assertTrue(AppLike.isMusicPlaying)
        shadowOf(audio).setIsMusicActive(false)
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        assertEquals(false, AppLike.isMusicPlaying)
    }

    /**
     * Reads EdgeLightingUtils' private effectContainerView field by reflection.
     */
    private fun overlayView(): android.view.View? =
        ReflectionHelpers.getField(EdgeLightingUtils, "effectContainerView")
}
