package com.torlerio.edgelighting.utils

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.talmeria.magicwallpaperhd.wallpaper.board.utils.StoreUtils
import com.torlerio.edgelighting.AppLike
import com.torlerio.edgelighting.BuildConfig
import com.torlerio.edgelighting.R
import com.torlerio.edgelighting.app
import com.torlerio.edgelighting.mmkv
import com.torlerio.edgelighting.service.ForegroundService
import java.io.File

// Global switch, set from the Dart side together with the overlay show event.
fun isEdgeLightingShow(): Boolean = mmkv.decodeBool("edgeLightShow", false)

// Always-on mode: a shown lighting is never hidden by the duration timer.
fun isAlwaysEdgeLightingShow(): Boolean = mmkv.decodeBool("alwaysEdgeLightShow", false)

// True while scene triggers must stay off: the portrait-only setting with the screen in landscape.
fun isInEdgeLightShowLimitScope(): Boolean =
    mmkv.decodeBool("showLightingOnlyPortrait", false) && !AppLike.isScreenPortrait

/**
 * Compares the audio state with the last check: music starting shows the lighting, music stopping
 * hides it at once. Runs only behind the music flag, the global switch and the limit scope.
 */
fun showEdgeLightingWhenMusicPlaying() {
    val playing = (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).isMusicActive
    if (playing == AppLike.isMusicPlaying) return
    AppLike.isMusicPlaying = playing
    if (!mmkv.decodeBool("showLightingWhenMusicPlaying") || !isEdgeLightingShow() || isInEdgeLightShowLimitScope()) return
    if (playing) EdgeLightingUtils.showLighting() else EdgeLightingUtils.hideLightingImmediately()
}

fun showForegroundNotification(isShow: Boolean) {
    mmkv.encode("show_foreground_notification", isShow)
    val intent = Intent(app, ForegroundService::class.java)
    if (isShow) ContextCompat.startForegroundService(app, intent) else app.stopService(intent)
}

fun ignoringBatteryOptimizations(activity: Activity) {
    try {
        activity.startActivity(
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${activity.packageName}"))
        )
    } catch (e: Exception) {
        activity.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
    }
}

// True when the app is already exempt from battery optimisation.
fun checkBatteryOptimizations(context: Context): Boolean =
    (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(context.packageName)

fun gotoNotificationAccessSetting(context: Context) {
    context.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
}

fun isNotificationMonitorServiceEnable(context: Context): Boolean =
    NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.packageName)

// Vendor auto-start pages, tried in turn; the app's details page when none opens.
private val autoStartPages = listOf(
    "com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity",
    "com.huawei.systemmanager/.startupmgr.ui.StartupNormalAppListActivity",
    "com.coloros.safecenter/.startupapp.StartupAppListActivity",
    "com.vivo.permissionmanager/.activity.BgStartUpManagerActivity"
)

fun startToAutoStartSetting(context: Context) {
    for (page in autoStartPages) {
        try {
            context.startActivity(Intent().setComponent(ComponentName.unflattenFromString(page)))
            return
        } catch (e: Exception) {
        }
    }
    context.startActivity(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
    )
}

fun shareBySystem(context: Context, title: String) {
    val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, title)
        .putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text, title, context.packageName))
    context.startActivity(Intent.createChooser(intent, title))
}

fun rateInMarket(context: Context) {
    StoreUtils.openStorePage(context, context.packageName)
}

fun sendFeedbackEmail(context: Context, title: String) {
    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.feedback_email)))
        .putExtra(Intent.EXTRA_SUBJECT, title)
        .putExtra(
            Intent.EXTRA_TEXT,
            "\n\n${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}, ${context.packageName} ${BuildConfig.VERSION_NAME}"
        )
    context.startActivity(intent)
}

fun File.copyFile(target: File) {
    copyTo(target, true)
}

fun getWallpaperDir(context: Context): File = File(context.filesDir, "wallpaper").apply { mkdirs() }
