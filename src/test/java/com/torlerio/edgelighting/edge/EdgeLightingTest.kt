/*
 * Shared fixture for the edge lighting tests. Before each test it pauses Choreographer frames and
 * resets the event view model and the mmkv flags to one known look: blue, width 10, alpha 1,
 * radius 108, 3 s, shown. The subclasses drive the app through those events, broadcasts, services
 * and views. Time moves only through idle(), which steps the paused main looper in slices of at
 * most 16 ms. Drawing is checked by rendering a view into an ARGB bitmap with picture() and
 * reading its pixels: strongest() and strongCount() find the lit edge, and assertColour() compares
 * its RGB.
 */
package com.torlerio.edgelighting.edge

import android.app.Notification
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.media.AudioManager
import android.os.Process
import android.service.notification.StatusBarNotification
import android.telephony.TelephonyManager
import android.view.View
import android.view.WindowManager
import androidx.lifecycle.LiveData
import com.torlerio.edgelighting.AppLike
import com.torlerio.edgelighting.app
import com.torlerio.edgelighting.eventViewModel
import com.torlerio.edgelighting.mmkv
import com.torlerio.edgelighting.service.NotificationMonitorService
import com.torlerio.edgelighting.ui.widgets.miui.NotificationAnimationView
import com.torlerio.edgelighting.ui.widgets.miui.NotificationFrameAnimationDrawer
import com.torlerio.edgelighting.ui.widgets.miui.RedWaveDrawer
import com.torlerio.edgelighting.ui.widgets.oneui3.viewextra.BoomerangEffectView
import com.torlerio.edgelighting.ui.widgets.oneui3.viewextra.FluidEffectView
import com.torlerio.edgelighting.ui.widgets.oneui3.viewextra.frameeffect.BaseFrameEffect
import com.torlerio.edgelighting.utils.EdgeLightingUtils
import com.torlerio.edgelighting.utils.showEdgeLightingWhenMusicPlaying
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * Edge lighting styles, timing, scenes and widgets, one class (and so one process) each: the app
 * keeps its state in static places.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class EdgeLightingTest {
    /**
     * Opaque colours as ARGB ints; settings() gives the edge colour event blue's value as an
     * 8-digit hex string without '#'.
     */
    protected val blue = Color.parseColor("#ff2040c0")
    protected val green = Color.parseColor("#ff30c040")

    /** Frames then come only as the clock advances, so idling stops while effects animate. */
    @Before
    fun pauseFrames() = ShadowChoreographer.setPaused(true)

    /**
     * Resets every setting the subclasses change; EdgeStylesTest also calls it at the end of each
     * style, so the next style starts from the same values.
     */
    @Before
    fun settings() {
        eventViewModel.apply {
            edgeColorChangeEvent.value = "ff2040c0"
            edgeStrokeWidthChangeEvent.value = 10f
            edgeStrokeAlphaChangeEvent.value = 1f
            edgeScreenRadiusChangeEvent.value = 108f
            edgeDurationChangeEvent.value = 3
            edgeLightShowEvent.value = true
        }
        mmkv.encode("edgeLightShow", true)
        mmkv.encode("alwaysEdgeLightShow", false)
        mmkv.encode("showLightingOnlyPortrait", false)
        mmkv.encode("showLightingWhenMusicPlaying", false)
        AppLike.isMusicPlaying = false
        AppLike.isScreenPortrait = true
    }

    /** Advances in frame-sized steps so that each step can deliver a frame. */
    protected fun idle(ms: Long = 16) {
        var left = ms
        do {
            val step = minOf(16L, left)
            ShadowLooper.idleMainLooper(step, java.util.concurrent.TimeUnit.MILLISECONDS)
            left -= step
        } while (left > 0)
    }

    /**
     * Views currently added through the window manager, which is where the edge overlay goes.
     */
    protected fun overlayViews(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE) as WindowManager).views

    /**
     * The view must already have a size, because a zero width or height makes createBitmap throw.
     */
    protected fun picture(v: View) = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }

    protected fun Bitmap.pixels() = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }

    protected fun Bitmap.strongest() = pixels().maxByOrNull { Color.alpha(it) }!!

    /**
     * Counts nearly opaque pixels, a measure of how much of the edge is fully lit.
     */
    protected fun Bitmap.strongCount() = pixels().count { Color.alpha(it) > 200 }

    /**
     * Compares the blue, green and red bytes within 4 of each other and ignores alpha; for blue
     * the expected bytes are 192, 64 and 32.
     */
    protected fun assertColour(expected: Int, actual: Int) {
        for (shift in intArrayOf(0, 8, 16)) assertEquals((expected shr shift and 255).toFloat(), (actual shr shift and 255).toFloat(), 4f)
    }
}

class EdgeStylesTest : EdgeLightingTest() {
    @Test
    fun eachStyleDrawsOnTheOverlayAndFollowsTheEvents() {
        // Grants overlay permission in the shadow settings, which the overlay window needs.
        ShadowSettings.setCanDrawOverlays(true)
        val model = eventViewModel
        var previous: View? = null
        for (style in 0..4) {
            model.edgeStyleChangeEvent.value = style
            // init() runs once, after style 0 is set; for styles 1 to 4 only the style event
            // changes, and the test still expects a new overlay root each time.
            if (style == 0) EdgeLightingUtils.init()
            idle(50)
            // single() fails if the replaced overlay is still attached or if no overlay was added.
            val root = overlayViews().single()
            assertNotSame(previous, root)
            previous = root
            // Echo and wave build up from their first drawn frame.
            if (style >= 3) picture(root).also { idle(1000) }
            assertColour(blue, picture(root).strongest())
            // Only the edge is lit, in every frame: the middle of the screen stays clear.
            repeat(3) { picture(root).run { assertEquals("style $style", 0, Color.alpha(getPixel(width / 2, height / 2))) }; idle(40) }
            // There is no idle between setting an event and drawing: LiveData setValue reaches
            // active observers at once on the main thread, so the next picture must already show
            // the change.
            model.edgeColorChangeEvent.value = "ff30c040"
            val before = picture(root)
            assertColour(green, before.strongest())
            // Echo does not follow width and radius.
            if (style != 3) {
                model.edgeStrokeWidthChangeEvent.value = 20f
                // Going from width 10 to 20 must give more pixels above alpha 200.
                assertTrue("style $style", picture(root).strongCount() > before.strongCount())
                val wide = picture(root)
                // Changing the radius from 108 to 0 must change the picture.
                model.edgeScreenRadiusChangeEvent.value = 0f
                assertFalse("style $style", picture(root).sameAs(wide))
            }
            model.edgeStrokeAlphaChangeEvent.value = 0.5f
            // Alpha 0.5 of 255 is 127.5, so the expected value is 128 with a tolerance of 8.
            assertEquals(128f, Color.alpha(picture(root).strongest()).toFloat(), 8f)
            model.edgeLightShowEvent.value = false
            assertEquals(View.GONE, root.visibility)
            model.edgeLightShowEvent.value = true
            assertEquals(View.VISIBLE, root.visibility)
            idle()
            settings()
        }
        // Each rebuild lets go of the replaced views: only the last one still observes the events.
        val observers = LiveData::class.java.getDeclaredField("mObservers").apply { isAccessible = true }
        for (event in listOf(model.edgeLightShowEvent, model.edgeColorChangeEvent, model.edgeStrokeWidthChangeEvent,
                model.edgeStrokeAlphaChangeEvent, model.edgeScreenRadiusChangeEvent))
            assertEquals(1, (observers.get(event) as Iterable<*>).count())
    }
}

class EdgeTimingTest : EdgeLightingTest() {
    @Test
    fun showLightingHidesAfterTheDurationUnlessAlwaysOn() {
        val shown = eventViewModel.edgeLightShowEvent
        // Starts hidden so the check below sees showLighting switch the light on.
        shown.value = false
        EdgeLightingUtils.showLighting()
        idle()
        assertEquals(true, shown.value)
        idle(2000)
        // A second trigger restarts the 3 s timer.
        EdgeLightingUtils.showLighting()
        idle(2500)
        assertEquals(true, shown.value)
        idle(600)
        assertEquals(false, shown.value)

        // With alwaysEdgeLightShow on, 10 s pass with no hide, and only hideLightingImmediately
        // switches the light off.
        mmkv.encode("alwaysEdgeLightShow", true)
        EdgeLightingUtils.showLighting()
        idle(10_000)
        assertEquals(true, shown.value)
        EdgeLightingUtils.hideLightingImmediately()
        idle(500)
        assertEquals(false, shown.value)
    }
}

class EdgeScenesTest : EdgeLightingTest() {
    @Test
    fun sceneTriggersLightTheEdgeBehindTheirChecks() {
        val context = RuntimeEnvironment.getApplication()
        val shown = eventViewModel.edgeLightShowEvent
        // Judges one trigger: resets shown to false, runs the trigger, idles one frame and reports
        // whether shown became true.
        fun lit(trigger: () -> Unit): Boolean {
            EdgeLightingUtils.clearHandlerCallback()
            shown.value = false
            trigger()
            idle()
            return shown.value == true
        }
        fun broadcast(action: String, extra: String? = null, value: Any? = null) = lit {
            val intent = Intent(action)
            // Only String and Int values become extras; with no value the intent carries none.
            when (value) { is String -> intent.putExtra(extra, value); is Int -> intent.putExtra(extra, value) }
            context.sendBroadcast(intent)
        }
        val charging = { broadcast(Intent.ACTION_POWER_CONNECTED) }
        // All scene flags start off, so a trigger can light the edge only after a flag has been
        // turned on.
        for (flag in listOf("showLightingWhenCharging", "showLightingWhenReturnHome", "showLightingWhenUnlock",
                "showLightingWhenHeadsetPlug", "showLightingWhenReceiveCall", "showLightingWhenNotification",
                "showLightingWhenMusicPlaying")) mmkv.encode(flag, false)
        assertFalse(charging())
        mmkv.encode("showLightingWhenCharging", true)
        assertTrue(charging())
        // With the master edgeLightShow switch off, even an enabled scene must not light the edge.
        mmkv.encode("edgeLightShow", false)
        assertFalse(charging())
        mmkv.encode("edgeLightShow", true)
        // Portrait-only stays on for the rest of the test, and the later checks pass because
        // isScreenPortrait is set back to true.
        mmkv.encode("showLightingOnlyPortrait", true)
        AppLike.isScreenPortrait = false
        assertFalse(charging())
        AppLike.isScreenPortrait = true
        assertTrue(charging())

        val home = Intent.ACTION_CLOSE_SYSTEM_DIALOGS
        assertFalse(broadcast(home, "reason", "homekey"))
        mmkv.encode("showLightingWhenReturnHome", true)
        // Of the close-system-dialogs reasons, homekey, recentapps and fs_gesture count as
        // returning home, and assist does not.
        for (reason in listOf("homekey", "recentapps", "fs_gesture")) assertTrue(broadcast(home, "reason", reason))
        assertFalse(broadcast(home, "reason", "assist"))
        assertFalse(broadcast(Intent.ACTION_USER_PRESENT))
        mmkv.encode("showLightingWhenUnlock", true)
        assertTrue(broadcast(Intent.ACTION_USER_PRESENT))
        mmkv.encode("showLightingWhenHeadsetPlug", true)
        assertTrue(broadcast(Intent.ACTION_HEADSET_PLUG, "state", 1))
        assertFalse(broadcast(Intent.ACTION_HEADSET_PLUG, "state", 0))
        // A Bluetooth headset connection has no flag of its own here: it is expected to light the
        // edge with only showLightingWhenHeadsetPlug on.
        val bluetooth = BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED
        assertTrue(broadcast(bluetooth, BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED))
        assertFalse(broadcast(bluetooth, BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED))

        val telephony = shadowOf(context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        // The shadow TelephonyManager reports the ringing state and an incoming number to its
        // registered listeners.
        val ring = { lit { telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100") } }
        assertFalse(ring())
        mmkv.encode("showLightingWhenReceiveCall", true)
        assertTrue(ring())

        val service = Robolectric.setupService(NotificationMonitorService::class.java)
        fun post(pkg: String) = lit {
            service.onNotificationPosted(StatusBarNotification(pkg, pkg, 1, null, Process.myUid(), 0,
                Notification(), Process.myUserHandle(), null, 0L))
        }
        assertFalse(post("com.example.chat"))
        mmkv.encode("showLightingWhenNotification", true)
        assertTrue(post("com.example.chat"))
        // Notifications from this app itself and from the android package are expected not to
        // light the edge.
        assertFalse(post(context.packageName))
        assertFalse(post("android"))

        val audio = shadowOf(app.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        AppLike.isMusicPlaying = false
        mmkv.encode("showLightingWhenMusicPlaying", true)
        assertTrue(lit { audio.setIsMusicActive(true); showEdgeLightingWhenMusicPlaying() })
        // Stopping music is checked outside lit(), starting from the lit state left above; the
        // light must be off after 500 ms.
        audio.setIsMusicActive(false)
        showEdgeLightingWhenMusicPlaying()
        idle(500)
        assertEquals(false, shown.value)
    }
}

class EdgeWidgetsTest : EdgeLightingTest() {
    @Test
    fun animationWidgetsDraw() {
        val context = RuntimeEnvironment.getApplication()
        // Exact 320 x 470 measure and layout, so picture() gets a view with a size.
        fun <T : View> T.laidOut() = apply {
            measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY))
            layout(0, 0, 320, 470)
        }
        fun Bitmap.drawn() = pixels().any { Color.alpha(it) > 0 }

        // Frames decode on a background thread; the single frame is drawn once, then the end is told.
        val frames = NotificationAnimationView(context).laidOut()
        // ends counts onAnimationEnd calls from both drawers: 1 after the frame drawer, 2 after
        // the red wave.
        var ends = 0
        frames.setAnimationDrawer(NotificationFrameAnimationDrawer(context).apply {
            setFrameArray(intArrayOf(android.R.drawable.star_big_on))
            setAnimationListener(object : NotificationAnimationView.AnimationDrawer.AnimationStateListener {
                override fun onAnimationEnd() { ends++ }
            })
            startAnimation()
        })
        var framePicture = picture(frames)
        // The looper is not idled here; up to 201 tries, 10 ms apart, give the decode thread about
        // 2 s.
        for (i in 0..200) {
            if (framePicture.drawn()) break
            Thread.sleep(10)
            framePicture = picture(frames)
        }
        assertTrue(framePicture.drawn())
        assertEquals(1, ends)

        // The red wave shows on both edges and, without repeat, ends after its duration.
        val wave = NotificationAnimationView(context).laidOut()
        wave.setAnimationDrawer(RedWaveDrawer(context).apply {
            setAnimationListener(object : NotificationAnimationView.AnimationDrawer.AnimationStateListener {
                override fun onAnimationEnd() { ends++ }
            })
        })
        wave.startAnimation()
        picture(wave)
        idle(1000)
        val red = picture(wave)
        // y 235 is the vertical middle of the 470 px view, and x 0 and 319 are its left and right
        // edge columns.
        assertEquals(Color.RED, red.getPixel(0, 235))
        assertEquals(Color.RED, red.getPixel(319, 235))
        // The wave has no repeat set, so after DURATION more, the next draw is expected to report
        // its end.
        idle(RedWaveDrawer.DURATION)
        picture(wave)
        assertEquals(2, ends)

        // Frames found by name prefix play once; hide fades the effect out.
        val frameEffect = object : BaseFrameEffect(context) {
            init { initializeDrawable(0, 2, "glow_frame_") }
        }.laidOut()
        frameEffect.show(false)
        assertTrue(picture(frameEffect).drawn())
        frameEffect.hide("test")
        idle(600)
        assertEquals(0f, frameEffect.alpha)

        // A second boomerang run, after the first has ended, starts over like the first.
        val boomerang = BoomerangEffectView(context).laidOut()
        boomerang.setScreenSize(320, 470)
        boomerang.setMainColor(blue)
        boomerang.startEffect()
        idle()
        val first = picture(boomerang)
        assertTrue(first.drawn())
        // Drawn frame by frame through the whole run, as on screen.
        repeat(60) { picture(boomerang); idle(80) }
        assertEquals(View.GONE, boomerang.visibility)
        boomerang.startEffect()
        idle()
        // The restarted run's first frame must match the first run's frame pixel for pixel.
        assertTrue(picture(boomerang).sameAs(first))

        // A stopped fluid effect stands still; started again while it fades, it shows in full.
        val fluid = FluidEffectView(context).laidOut()
        fluid.setScreenSize(320, 470)
        fluid.startEffect()
        idle(100)
        fluid.stopEffect()
        idle(600)
        // Pictures taken 500 ms apart after the stop must be identical.
        val stopped = picture(fluid)
        idle(500)
        assertTrue(picture(fluid).sameAs(stopped))
        // Start, stop, then start again 100 ms after the stop: the restart must override the fade,
        // so alpha is 1 after 600 ms.
        fluid.startEffect()
        fluid.stopEffect()
        idle(100)
        fluid.startEffect()
        idle(600)
        assertEquals(1f, fluid.alpha)
    }
}
