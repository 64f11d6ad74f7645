/*
 * Robolectric tests that play the Dart side against MainActivity's Flutter engine. Messages go out
 * on HostAPI Pigeon channels and come back as maps holding "result" or "error". Handlers on
 * FlutterAPI channels record what the host sends to Dart. Each test gets a freshly set-up activity
 * from launch, and close tears it down.
 */
package com.torlerio.edgelighting

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.ComponentName
import android.content.Intent
import android.content.res.Configuration
import android.media.AudioManager
import android.os.Build
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import com.tencent.tinker.lib.service.PatchResult
import com.torlerio.edgelighting.activivty.MainActivity
import com.torlerio.edgelighting.activivty.WallpaperDetailActivity
import com.torlerio.edgelighting.service.ForegroundService
import com.torlerio.edgelighting.service.NotificationMonitorService
import com.torlerio.edgelighting.tinker.TinkerResultService
import com.torlerio.edgelighting.utils.showEdgeLightingWhenMusicPlaying
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.StandardMessageCodec
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowSettings
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.util.concurrent.TimeUnit

/** The Dart side's calls over the engine's Pigeon channels. */
@RunWith(RobolectricTestRunner::class)
class HostApiTest {
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * These getters read through the controller each time, so they follow the activity after a
     * test rebuilds it.
     */
    private val activity get() = controller.get()
    private val messenger get() = activity.flutterEngine.dartExecutor
    private val pkg get() = activity.packageName

    @Before
    fun launch() {
        // setup() takes the activity through create, start and resume, so the engine exists before
        // any message is sent.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun close() {
        // Ends the activity after each test; a test that destroys it itself must build a new one
        // first.
        controller.pause().stop().destroy()
    }

    /**
     * Sends one message and returns the decoded reply map, or null when the host answers null. The
     * args become a list unless none were given, so send(m, null) sends a one-element list holding
     * null rather than a null message.
     */
    private fun send(method: String, vararg args: Any?): Map<*, *>? {
        var reply: Any? = null
        BasicMessageChannel(messenger, "dev.flutter.pigeon.HostAPI.$method", StandardMessageCodec.INSTANCE)
            .send(if (args.isEmpty()) null else arrayListOf(*args)) { reply = it }
        // Idling runs anything posted to the main looper, so a reply delivered that way is set
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        return reply as Map<*, *>?
    }

    /**
     * Fails the test if the reply carries an error, then unwraps the result; a null reply throws
     * at the !!.
     */
    private fun call(method: String, vararg args: Any?): Any? {
        val wrapped = send(method, *args)!!
        assertNull(wrapped["error"])
        return wrapped["result"]
    }

    /** What Dart receives on a FlutterAPI channel. */
    private fun dart(method: String): MutableList<Any?> {
        val got = mutableListOf<Any?>()
        BasicMessageChannel(messenger, "dev.flutter.pigeon.FlutterAPI.$method", StandardMessageCodec.INSTANCE)
            .setMessageHandler { message, reply -> got.add(message); reply.reply(null) }
        return got
    }

    /**
     * Takes the next activity start recorded by the shadow; each call consumes one, so starts are
     * read in the order they were made.
     */
    private fun started() = shadowOf(activity).nextStartedActivity

    @Test
    fun pluginAnswersOnEngineErrorsComeBackWrappedAndDetachClears() {
        assertEquals(Build.VERSION.SDK_INT.toString(), call("getAndroidVersion"))
        // A null first argument makes the host throw. The error comes back wrapped, with the
        // exception's simple name as its code.
        val error = send("checkAppUpdate", null)!!["error"] as Map<*, *>
        assertEquals("NullPointerException", error["code"])
        assertEquals("NullPointerException", (send("shareBySystem", null)!!["error"] as Map<*, *>)["code"])
        val engine = messenger
        // After destroy, a message on the old engine is answered with null, which replaces the
        // "none" marker.
        controller.pause().stop().destroy()
        var reply: Any? = "none"
        BasicMessageChannel(engine, "dev.flutter.pigeon.HostAPI.getEdgeStyle", StandardMessageCodec.INSTANCE)
            .send(null) { reply = it }
        assertNull(reply)
        // Rebuilds the activity so close has a live one to tear down.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @Test
    fun edgeSettingsAndShowStatusAreStoredPublishedAndReadBack() {
        call("setEdgeStyle", 3)
        call("setEdgeColor", "ff00ff00")
        call("setEdgeStrokeWidth", 12.5)
        call("setEdgeAlpha", 0.5)
        call("setEdgeScreenRadius", 90.0)
        call("setEdgeDuration", 8)
        call("setEdgeLightingShowStatus", true)
        // Each setter stores under its MMKV key: style and duration as int, and width, alpha and
        // radius as float.
        assertEquals(listOf(3, "ff00ff00", 12.5f, 0.5f, 90f, 8, true), listOf(
            mmkv.decodeInt("edgeLightStyle", 0), mmkv.decodeString("edgeLightColor"),
            mmkv.decodeFloat("sliderStrokeWidth", 0f), mmkv.decodeFloat("sliderStrokeAlpha", 0f),
            mmkv.decodeFloat("sliderScreenRadius", 0f), mmkv.decodeInt("sliderDuration", 0), mmkv.decodeBool("edgeLightShow")))
        with(eventViewModel) {
            assertEquals(listOf(3, "ff00ff00", 12.5f, 0.5f, 90f, 8, true), listOf(
                edgeStyleChangeEvent.value, edgeColorChangeEvent.value, edgeStrokeWidthChangeEvent.value,
                edgeStrokeAlphaChangeEvent.value, edgeScreenRadiusChangeEvent.value, edgeDurationChangeEvent.value,
                edgeLightShowEvent.value))
        }
        // Read back over the channel, ints arrive as Long and floats as Double.
        assertEquals(listOf(3L, "ff00ff00", 12.5, 0.5, 90.0, 8L, true), listOf("getEdgeStyle", "getEdgeColor",
            "getEdgeStrokeWidth", "getEdgeAlpha", "getEdgeScreenRadius", "getEdgeDuration", "getEdgeLightingShowStatus").map { call(it) })
        // Setting a null style leaves the stored 3 in place.
        call("setEdgeStyle", null)
        assertEquals(3L, call("getEdgeStyle"))
    }

    @Test
    fun statusQueriesAnswerWhatThePlatformSays() {
        val queries = listOf("getEdgeLightingFloatWindowStatus", "getEdgeLightingAccessibilityServiceStatus",
            "getNotificationMonitorServiceStatus", "checkBatteryOptimizations")
        assertEquals(listOf(false, false, false, false), queries.map { call(it) })
        ShadowSettings.setCanDrawOverlays(true)
        val service = AccessibilityServiceInfo()
        // setComponentName is called by reflection; the component sits in this package under a
        // name ending in EdgeLightingAccessibilityService.
        ReflectionHelpers.callInstanceMethod<Any>(service, "setComponentName",
            ReflectionHelpers.ClassParameter.from(ComponentName::class.java, ComponentName(pkg, "x.EdgeLightingAccessibilityService")))
        shadowOf(activity.getSystemService(AccessibilityManager::class.java)).setEnabledAccessibilityServiceList(listOf(service))
        // The notification listener counts as enabled once its flattened component name is in this
        // secure setting.
        Settings.Secure.putString(activity.contentResolver, "enabled_notification_listeners",
            ComponentName(activity, NotificationMonitorService::class.java).flattenToString())
        shadowOf(activity.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(pkg, true)
        assertEquals(listOf(true, true, true, true), queries.map { call(it) })
    }

    @Test
    fun permissionAndSettingsPagesStartTheirIntents() {
        val answers = dart("onRequestFloatWindowPermission")
        call("requestFloatWindowPermission", "Settings")
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started().action)
        ShadowSettings.setCanDrawOverlays(true)
        // Pausing and resuming after the grant makes the host report to Dart: one message holding
        // the caller's tag and true.
        controller.pause().resume()
        assertEquals(listOf(listOf("Settings", true)), answers)
        call("ignoringBatteryOptimizations")
        started().let {
            assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, it.action)
            // The battery request names this package in its data URI.
            assertEquals("package:$pkg", it.dataString)
        }
        call("requestAutoBootStartPermission")
        // Auto-start first opens a page in the vendor package asserted here.
        assertEquals("com.miui.securitycenter", started().component!!.packageName)
        call("requestNotificationListenerServerPermission")
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, started().action)
    }

    @Test
    fun autoStartFallsBackToAppDetailsWithoutVendorPage() {
        val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, android.net.Uri.parse("package:$pkg"))
        shadowOf(activity.packageManager).addResolveInfoForIntent(details, android.content.pm.ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "com.android.settings"; name = "Details" }
        })
        // checkActivities makes starts of unresolvable intents fail, so only the app-details
        // intent registered above can open, and the host falls back to it.
        shadowOf(activity.application).checkActivities(true)
        call("requestAutoBootStartPermission")
        assertEquals(details.action, started().action)
    }

    @Test
    fun shareRateAndFeedbackStartSystemIntents() {
        call("shareBySystem", "Edge")
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the share intent, whose text is the given text followed by a store
        // link with this package.
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Edge https://play.google.com/store/apps/details?id=$pkg", share.getStringExtra(Intent.EXTRA_TEXT))
        call("rateInMarket")
        assertEquals("market://details?id=$pkg", started().dataString)
        call("sendFeedbackEmail", "Edge")
        started().let {
            assertEquals(Intent.ACTION_SENDTO, it.action)
            assertEquals("mailto", it.data!!.scheme)
            assertEquals("Edge", it.getStringExtra(Intent.EXTRA_SUBJECT))
            // Feedback is a mailto SENDTO with the given subject and a body that mentions the
            // package.
            assertTrue(it.getStringExtra(Intent.EXTRA_TEXT)!!.contains(pkg))
        }
    }

    @Test
    fun startWallpaperActivityPassesGivenExtras() {
        // Arguments are positional. The assertions map u1, null and u3 to url, url2 and url3, and
        // 7 and 1 to viewCount and isVip as Long extras.
        call("startWallpaperActivity", "Sea", "desc", "thumb", "u1", null, "u3", 7, 1)
        val intent = started()
        assertEquals(WallpaperDetailActivity::class.java.name, intent.component!!.className)
        assertEquals(listOf("Sea", "u1", null, "u3"), listOf("title", "url", "url2", "url3").map { intent.getStringExtra(it) })
        assertEquals(7L, intent.getLongExtra("viewCount", 0))
        assertEquals(1L, intent.getLongExtra("isVip", 0))
    }

    @Test
    fun foregroundNotificationSwitchIsStoredAndStartsOrStopsService() {
        val app = shadowOf(activity.application)
        call("showForegroundNotification", false)
        // The decode default is true, so only a stored false passes.
        assertFalse(mmkv.decodeBool("show_foreground_notification", true))
        // Turning the switch off also stops ForegroundService.
        assertEquals(ForegroundService::class.java.name, app.nextStoppedService.component!!.className)
        app.clearStartedServices()
        call("showForegroundNotification", true)
        assertTrue(mmkv.decodeBool("show_foreground_notification", false))
        val start = app.nextStartedService
        assertEquals(ForegroundService::class.java.name, start.component!!.className)
        // Running the started intent's command puts the service in the foreground with
        // notification id 100.
        val service = Robolectric.buildService(ForegroundService::class.java, start).create().startCommand(0, 1).get()
        assertEquals(100, shadowOf(service).lastForegroundNotificationId)
    }

    @Test
    fun successfulPatchReachesDartAndRestartEndsProcess() {
        val restarts = dart("notifyPatcherRestart")
        mmkv.encode("restartApp", true)
        val service = Robolectric.buildService(TinkerResultService::class.java).create().get()
        // A failed result sends nothing to Dart; the single message checked below comes from the
        // successful one.
        service.onPatchResult(PatchResult().apply { isSuccess = false })
        val patch = File(activity.cacheDir, "patch.apk").apply { writeText("p") }
        service.onPatchResult(PatchResult().apply { isSuccess = true; rawPatchFilePath = patch.path })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(listOf(true)), restarts)
        // The raw patch file is deleted after the successful result.
        assertFalse(patch.exists())
        call("restartApp")
        // restartApp kills this process, as ShadowProcess records.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun musicAndSceneTriggersFollowFlagSwitchAndLimitScope() {
        val audio = shadowOf(app.getSystemService(AudioManager::class.java))
        val shown = eventViewModel.edgeLightShowEvent
        // Turns on showing, always-show, the music trigger and the charging trigger.
        listOf("edgeLightShow", "alwaysEdgeLightShow", "showLightingWhenMusicPlaying", "showLightingWhenCharging")
            .forEach { mmkv.encode(it, true) }
        // Sets the audio state, runs the music check, advances one second and returns what the
        // view model shows.
        fun music(playing: Boolean): Boolean? {
            audio.setIsMusicActive(playing)
            showEdgeLightingWhenMusicPlaying()
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            return shown.value
        }
        music(false)
        assertEquals(true, music(true))
        assertEquals(false, music(false))
        mmkv.encode("showLightingWhenMusicPlaying", false)
        // With the music trigger off, playing music shows nothing.
        assertEquals(false, music(true))
        music(false)
        mmkv.encode("showLightingWhenMusicPlaying", true)
        mmkv.encode("showLightingOnlyPortrait", true)
        val application = RuntimeEnvironment.getApplication()
        // With portrait-only on, a landscape configuration blocks both the music trigger and the
        // charging trigger.
        application.onConfigurationChanged(Configuration().apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        assertEquals(false, music(true))
        application.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(false, shown.value)
        // Back in portrait, connecting power shows the lighting.
        application.onConfigurationChanged(Configuration().apply { orientation = Configuration.ORIENTATION_PORTRAIT })
        application.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(true, shown.value)
        audio.setIsMusicActive(false)
        // Restores the audio state and the changed flags for later tests.
        listOf("edgeLightShow", "alwaysEdgeLightShow", "showLightingOnlyPortrait").forEach { mmkv.encode(it, false) }
    }
}
