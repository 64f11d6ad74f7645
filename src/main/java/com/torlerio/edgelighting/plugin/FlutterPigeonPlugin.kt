/*
 * Bridges the Flutter UI to native edge-lighting settings and permission screens through Pigeon.
 * Each setter ignores a null argument, otherwise stores the value in mmkv and publishes it on the
 * matching eventViewModel event. Each getter reads the same mmkv key, with a fixed fallback when
 * nothing is stored. Permission and settings calls hand off to the utils helpers, and results go
 * back to Flutter through flutterApi. flutterApi and the EventBus subscription exist only between
 * onAttachedToEngine and onDetachedFromEngine.
 */
package com.torlerio.edgelighting.plugin

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Process
import android.util.Log
import android.view.accessibility.AccessibilityManager

import com.torlerio.edgelighting.eventViewModel
import com.torlerio.edgelighting.mmkv
import com.torlerio.edgelighting.activivty.MainActivity
import com.torlerio.edgelighting.activivty.WallpaperDetailActivity
import com.torlerio.edgelighting.model.TinkerRestartEvent
import com.torlerio.edgelighting.utils.EdgeLightingUtils
import com.torlerio.edgelighting.utils.checkBatteryOptimizations
import com.torlerio.edgelighting.utils.gotoNotificationAccessSetting
import com.torlerio.edgelighting.utils.ignoringBatteryOptimizations
import com.torlerio.edgelighting.utils.isEdgeLightingShow
import com.torlerio.edgelighting.utils.isNotificationMonitorServiceEnable
import com.torlerio.edgelighting.utils.rateInMarket
import com.torlerio.edgelighting.utils.sendFeedbackEmail
import com.torlerio.edgelighting.utils.shareBySystem
import com.torlerio.edgelighting.utils.startToAutoStartSetting
import com.lzf.easyfloat.interfaces.OnPermissionResult
import com.lzf.easyfloat.permission.PermissionUtils

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugins.Pigeon.FlutterAPI
import io.flutter.plugins.Pigeon.HostAPI

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Serves HostAPI calls from Dart and holds the outgoing FlutterAPI; the MainActivity it wraps is
 * the context for every system call.
 */
class FlutterPigeonPlugin(private val activity: MainActivity) : FlutterPlugin,
    HostAPI {

    /**
     * Calls use ?. so replies before attach or after detach are silently dropped.
     */
    var flutterApi: FlutterAPI? = null

    /**
     * Pigeon sends Dart ints as Long; toInt keeps only the low 32 bits, so 3L becomes 3 for both
     * the stored value and the event.
     */
    override fun setEdgeStyle(style: Long?) {
        if (style != null) {
            mmkv.encode("edgeLightStyle", style.toInt())
            eventViewModel.edgeStyleChangeEvent.value = style.toInt()
        }

    }

    /**
     * Stored as Float, so a Dart 0.35 read back through getEdgeAlpha comes back as the nearest
     * float widened to Double, not exactly 0.35.
     */
    override fun setEdgeAlpha(alpha: Double?) {

        if (alpha != null) {
            mmkv.encode("sliderStrokeAlpha", alpha.toFloat())
            eventViewModel.edgeStrokeAlphaChangeEvent.value = alpha.toFloat()
        }

    }

    override fun setEdgeStrokeWidth(strokeWidth: Double?) {

        if (strokeWidth != null) {
            mmkv.encode("sliderStrokeWidth", strokeWidth.toFloat())
            eventViewModel.edgeStrokeWidthChangeEvent.value = strokeWidth.toFloat()
        }

    }

    /**
     * Asserts the flag non-null with !!, so a null from Dart throws here; the Boolean overload
     * below forwards to the activity.
     */
    override fun checkAppUpdate(showNewerToast: Boolean?) {
        checkAppUpdate(showNewerToast!!)
    }

    override fun showForegroundNotification(isShow: Boolean?) {
        showForegroundNotification(isShow!!)
    }

    /**
     * Returns the SDK level as a string, such as "33", not the release name.
     */
    override fun getAndroidVersion(): String {
        return Build.VERSION.SDK
    }

    override fun setEdgeDuration(duration: Long?) {

        if (duration != null) {
            mmkv.encode("sliderDuration", duration.toInt())
            eventViewModel.edgeDurationChangeEvent.value = duration.toInt()
        }

    }

    override fun setEdgeScreenRadius(radius: Double?) {
        if (radius != null) {
            mmkv.encode("sliderScreenRadius", radius.toFloat())
            eventViewModel.edgeScreenRadiusChangeEvent.value = radius.toFloat()
        }

    }

    /**
     * The fallbacks here (108, 1, 5, 10, 0) are what Flutter sees before the matching setter has
     * ever stored a value.
     */
    override fun getEdgeScreenRadius(): Double? {
        return mmkv.decodeFloat("sliderScreenRadius", 108f).toDouble()
    }

    override fun getEdgeAlpha(): Double? {
        return mmkv.decodeFloat("sliderStrokeAlpha", 1f).toDouble()
    }

    override fun getEdgeDuration(): Long? {

        return mmkv.decodeInt("sliderDuration", 5).toLong()

    }

    override fun getEdgeStrokeWidth(): Double? {

        return mmkv.decodeFloat("sliderStrokeWidth", 10f).toDouble()

    }

    override fun getEdgeStyle(): Long {

        return mmkv.decodeInt("edgeLightStyle", 0).toLong()

    }

    override fun setEdgeColor(color: String?) {

        if (color != null) {
            mmkv.encode("edgeLightColor", color)
            eventViewModel.edgeColorChangeEvent.value = color
        }

    }

    /**
     * Stored as the raw string Flutter sent; the literal is returned only when no color has been
     * saved yet.
     */
    override fun getEdgeColor(): String {
        val decodeString = mmkv.decodeString("edgeLightColor")
        return decodeString ?: "ff2b5db2"
    }

    override fun setEdgeLightingShowStatus(isShow: Boolean?) {

        if (isShow != null) {
            mmkv.encode("edgeLightShow", isShow)
            eventViewModel.edgeLightShowEvent.value = isShow
        }

    }

    /**
     * Reads through the isEdgeLightingShow helper rather than decoding edgeLightShow here, so both
     * paths must agree on the key.
     */
    override fun getEdgeLightingShowStatus(): Boolean {
        return isEdgeLightingShow()
    }

    override fun getEdgeLightingFloatWindowStatus(): Boolean {
        return PermissionUtils.checkPermission(activity)
    }

    override fun getEdgeLightingAccessibilityServiceStatus(): Boolean {
        return isAccessibilityServiceEnable(activity)
    }

    /**
     * Returns false for a null context; otherwise scans the enabled services for this app's one.
     */
    private fun isAccessibilityServiceEnable(context: Context?): Boolean {
        if (context == null) {
            return false
        }
        // The cast throws NullPointerException if the system returns no accessibility
        // service.
        val manager =
            context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        // Only services enabled with generic feedback are listed, so the search sees no others.
        val info: List<AccessibilityServiceInfo> =
            manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_GENERIC)
        for (i in info.indices) {
            val accessibilityServiceInfo: AccessibilityServiceInfo = info.get(i)
            // Substring match on the service id, so any enabled generic-feedback service whose id
            // contains this name counts.
            if (accessibilityServiceInfo.id.contains("EdgeLightingAccessibilityService")) {
                return true
            }
        }
        return false
    }

    override fun getNotificationMonitorServiceStatus(): Boolean {
        return isNotificationMonitorServiceEnable(activity)

    }

    override fun startWallpaperActivity(
        title: String?,
        desc: String?,
        thumbUrl: String?,
        url: String?,
        url2: String?,
        url3: String?,
        viewCount: Long?,
        isVip: Long?
    ) {

        // Any exception while building or starting the intent is printed and swallowed, so the
        // Dart call finishes with no error.
        try {
            val intent =
                Intent(activity, WallpaperDetailActivity::class.java).apply {
                    // Extras are added only for non-null arguments, so the detail screen must
                    // handle absent keys; viewCount and isVip travel as Long extras.
                    if (title != null) {
                        putExtra("title", title)
                    }
                    if (desc != null) {
                        putExtra("desc", desc)
                    }
                    if (thumbUrl != null) {
                        putExtra("thumbUrl", thumbUrl)
                    }
                    if (url != null) {
                        putExtra("url", url)
                    }
                    if (url2 != null) {
                        putExtra("url2", url2)
                    }
                    if (url3 != null) {
                        putExtra("url3", url3)
                    }
                    if (viewCount != null) {
                        putExtra("viewCount", viewCount)
                    }
                    if (isVip != null) {
                        putExtra("isVip", isVip)
                    }
                }
            activity.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * The from tag is echoed back so Dart can tell which caller asked; only "HomeController" also
     * initializes edge lighting when access is granted.
     */
    override fun requestFloatWindowPermission(from: String) {
        PermissionUtils.requestPermission(activity, object : OnPermissionResult {
            override fun permissionResult(isOpen: Boolean) {
                if (from == "HomeController") {
                    if (isOpen) {
                        EdgeLightingUtils.init()
                    }
                }
                // Sent whether or not permission was granted; the empty lambda ignores Dart's
                // reply.
                flutterApi?.onRequestFloatWindowPermission(from, isOpen) {}
            }
        })

    }

    override fun ignoringBatteryOptimizations() {
        ignoringBatteryOptimizations(activity)

    }

    override fun requestAutoBootStartPermission() {
        startToAutoStartSetting(activity)

    }

    override fun checkBatteryOptimizations(): Boolean {
        return checkBatteryOptimizations(activity)

    }

    override fun requestNotificationListenerServerPermission() {
        gotoNotificationAccessSetting(activity)
    }

    /**
     * Ends this process at once; no activity is started from here.
     */
    override fun restartApp() {
        Process.killProcess(Process.myPid())
    }

    /**
     * Two arguments select the top-level utils function rather than this one-argument member.
     */
    override fun shareBySystem(title: String) {
        shareBySystem(activity, title)
    }

    override fun rateInMarket() {
        rateInMarket(activity)
    }

    override fun sendFeedbackEmail(title: String) {
        sendFeedbackEmail(activity, title)
    }

    /**
     * The fully qualified name is required: unqualified, the call would resolve to this same
     * member and recurse.
     */
    fun showForegroundNotification(isShow: Boolean) {
        com.torlerio.edgelighting.utils.showForegroundNotification(isShow)


    }

    fun checkAppUpdate(showNewerToast: Boolean) {
        activity.checkAppUpdate(showNewerToast)
    }

    /**
     * Delivered on the main thread, where the Pigeon channel is used.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTinkerRestartEvent(event: TinkerRestartEvent) {
        Log.e("UpgradeLogic", "Native端接收重启事件成功，开始发送Flutter端")
        // The restartApp flag is read from mmkv at delivery time and forwarded to Flutter.
        val restartApp = mmkv.decodeBool("restartApp")
        Log.e("UpgradeLogic", "restartApp: $restartApp")
        flutterApi?.notifyPatcherRestart(restartApp) { }
    }

    /**
     * The handler is registered first so Dart calls work before the outgoing API and event
     * subscription exist.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        HostAPI.setup(flutterPluginBinding.binaryMessenger, this)
        flutterApi = FlutterAPI(flutterPluginBinding.binaryMessenger)
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Passing null removes this object's handlers from the messenger.
        HostAPI.setup(binding.binaryMessenger, null)
        flutterApi = null
        // Must pair with the register above; EventBus throws if the same subscriber is registered
        // twice, so a re-attach without this would fail.
        EventBus.getDefault().unregister(this)
    }
}
