/*
 * Serves as the application delegate that Tinker loads; onBaseContextAttached installs multidex
 * and the Tinker patch loader before onCreate runs. onCreate publishes the Application, an
 * EventViewModel and the "app" MMKV store through the companion, then fills the view model's
 * events from stored settings, using defaults for missing keys. It then routes system signals into
 * EdgeLightingUtils: scene broadcasts, incoming-call state, foreground and background changes of
 * the process, and a five-second music poll. The companion fields are lateinit, so reading them
 * before onCreate throws.
 */
package com.torlerio.edgelighting

import android.annotation.SuppressLint
import android.app.Application
import android.bluetooth.BluetoothHeadset
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.Log

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDex

import com.torlerio.edgelighting.event.EventViewModel
import com.torlerio.edgelighting.receiver.ScenesReceiver
import com.torlerio.edgelighting.tinker.TinkerResultService
import com.torlerio.edgelighting.utils.EdgeLightingUtils
import com.torlerio.edgelighting.utils.isEdgeLightingShow
import com.torlerio.edgelighting.utils.showEdgeLightingWhenMusicPlaying
import com.torlerio.edgelighting.utils.showForegroundNotification
import com.talmeria.magicwallpaperhd.wallpaper.board.video.AppSettings
import com.tencent.mmkv.MMKV
import com.tencent.tinker.entry.DefaultApplicationLike
import com.tencent.tinker.lib.patch.UpgradePatch
import com.tencent.tinker.lib.tinker.Tinker

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@SuppressLint("MissingPermission")
class AppLike(
    application: Application?,
    tinkerFlags: Int,
    tinkerLoadVerifyFlag: Boolean,
    applicationStartElapsedTime: Long,
    applicationStartMillisTime: Long,
    tinkerResultIntent: Intent?
) : DefaultApplicationLike(
    application,
    tinkerFlags,
    tinkerLoadVerifyFlag,
    applicationStartElapsedTime,
    applicationStartMillisTime,
    tinkerResultIntent
) {

    /**
     * Holds process-wide state for the rest of the app; each lateinit field is set once in
     * onCreate. isMusicPlaying and isScreenPortrait are plain mutable flags with no
     * synchronisation.
     */
    companion object {
        lateinit var instance: Application
            private set
        lateinit var eventViewModelInstance: EventViewModel
            private set
        var isMusicPlaying = false
        lateinit var mmkv: MMKV
            private set
        var isScreenPortrait = true
    }

    override fun onCreate() {
        super.onCreate()
        instance = application
        eventViewModelInstance = EventViewModel()
        // Must come before mmkvWithID two lines down, because MMKV has to be initialised before
        // any store is opened.
        MMKV.initialize(application)
        AppSettings.init(application)
        mmkv = MMKV.mmkvWithID("app")
        registerProcessLifecycleOwner()
        // Each event takes its stored value or the default given here, so a fresh install starts
        // hidden, with stroke width 10, alpha 1, radius 108, style 0 and duration 5.
        eventViewModelInstance.edgeLightShowEvent.value = mmkv.decodeBool("edgeLightShow", false)
        // decodeString gives null for a missing key, so the elvis operator supplies the default
        // colour string.
        eventViewModelInstance.edgeColorChangeEvent.value =  mmkv.decodeString("edgeLightColor")?: "ff2b5db2"
        eventViewModelInstance.edgeStrokeWidthChangeEvent.value =
            mmkv.decodeFloat("sliderStrokeWidth", 10.0f)
        eventViewModelInstance.edgeStrokeAlphaChangeEvent.value =
            mmkv.decodeFloat("sliderStrokeAlpha", 1.0f)
        eventViewModelInstance.edgeScreenRadiusChangeEvent.value =
            mmkv.decodeFloat("sliderScreenRadius", 108.0f)
        eventViewModelInstance.edgeStyleChangeEvent.value =
            mmkv.decodeInt("edgeLightStyle", 0)
        eventViewModelInstance.edgeDurationChangeEvent.value =
            mmkv.decodeInt("sliderDuration", 5)

        // Registered dynamically on the application context, so it keeps receiving these actions
        // for the life of the process.
        application.registerReceiver(ScenesReceiver(), IntentFilter().apply {
            addAction(Intent.ACTION_POWER_CONNECTED)
            addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
            addAction(Intent.ACTION_USER_PRESENT)
            addAction(Intent.ACTION_HEADSET_PLUG)
            addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
        })

        listenPhoneState()
        EdgeLightingUtils.init()
        // The foreground notification is shown when the key has never been stored.
        showForegroundNotification(mmkv.decodeBool("show_foreground_notification", true))
        loopCheckMusicPlaying()
    }

    override fun onBaseContextAttached(base: Context) {
        super.onBaseContextAttached(base)
        MultiDex.install(base)
        installTinker()
    }

    // Checks every 5 seconds whether music is playing and shows the edge lighting accordingly.
    private fun loopCheckMusicPlaying() {
        // GlobalScope on Main means the loop is never cancelled and runs for the whole process;
        // the catch stops one failing check from ending it.
        GlobalScope.launch(Dispatchers.Main) {
            while (true) {
                try {
                    showEdgeLightingWhenMusicPlaying()
                } catch (e: Exception) {
                    Log.e("loopStartStatusBarLrc", e.message.toString())
                }
                delay(5000L)
            }
        }
    }

    /**
     * Only the ringing state matters; lighting fires when the stored flag is true (false when
     * absent) and edge lighting is currently enabled.
     */
    private fun listenPhoneState() {
        (application.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).listen(
            object : PhoneStateListener() {
                override fun onCallStateChanged(state: Int, incomingNumber: String?) {
                    if (state == TelephonyManager.CALL_STATE_RINGING && mmkv.decodeBool("showLightingWhenReceiveCall") && isEdgeLightingShow()) {
                        EdgeLightingUtils.showLighting()
                    }
                }
            },
            PhoneStateListener.LISTEN_CALL_STATE
        )
    }

    private fun installTinker() {
        // The built instance is registered as the Tinker singleton before install loads any patch,
        // and install results go to TinkerResultService.
        val tinker: Tinker = Tinker.Builder(application).build()
        Tinker.create(tinker)
        tinker.install(tinkerResultIntent, TinkerResultService::class.java, UpgradePatch())
    }

    private fun registerProcessLifecycleOwner() {
        // When the app returns to the foreground, pending lighting callbacks are cleared and the
        // show event is set again. When it goes to the background, EdgeLightingUtils draws the
        // lighting instead.
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                when (event) {
                    Lifecycle.Event.ON_START -> {
                        EdgeLightingUtils.clearHandlerCallback()
                        if (isEdgeLightingShow()) {
                            eventViewModelInstance.edgeLightShowEvent.value = true
                        }
                    }
                    Lifecycle.Event.ON_STOP -> {
                        if (isEdgeLightingShow()) {
                            EdgeLightingUtils.showLighting()
                        }
                    }
                    else -> {}
                }
            }
        })
    }

    /**
     * Forwards to the wrapped Application so other code can observe activity events.
     */
    fun registerActivityLifecycleCallbacks(callback: Application.ActivityLifecycleCallbacks?){
        application.registerActivityLifecycleCallbacks(callback)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only definite landscape or portrait re-initialises EdgeLightingUtils and updates
        // isScreenPortrait; an undefined orientation leaves both unchanged.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            EdgeLightingUtils.init()
        }
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isScreenPortrait = false
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            isScreenPortrait = true
        }
    }
}
