/*
 * Turns system broadcasts into calls to EdgeLightingUtils.showLighting. The broadcasts covered are
 * power connection, returning home or opening recents, unlocking, a wired headset being plugged in
 * and a Bluetooth headset connecting. isEdgeLightingShow and isInEdgeLightShowLimitScope gate
 * every event first, then each event's own stored MMKV flag. The light shows only when the global
 * switch, the limit-scope check and the per-scene setting all allow it. Both headset events read
 * the same showLightingWhenHeadsetPlug flag.
 */
package com.torlerio.edgelighting.receiver

import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.torlerio.edgelighting.mmkv
import com.torlerio.edgelighting.utils.EdgeLightingUtils
import com.torlerio.edgelighting.utils.isEdgeLightingShow
import com.torlerio.edgelighting.utils.isInEdgeLightShowLimitScope

// 使用一个 Receiver 存放多个广播监听
class ScenesReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (!isEdgeLightingShow()) {
            Log.e("HomeWatcherReceiver", "全局开关未启用，跳过")
            return
        }

        // Inside the limit scope every scene is dropped without logging, unlike the global-switch
        // check above.
        if (isInEdgeLightShowLimitScope()) return

        // A null intent, or an action not listed here, matches no branch and does nothing.
        when (intent?.action) {
            // 充电状态监听
            Intent.ACTION_POWER_CONNECTED -> {
                val showLightingWhenCharging = mmkv.decodeBool("showLightingWhenCharging")
                if (showLightingWhenCharging) EdgeLightingUtils.showLighting()
            }

            Intent.ACTION_CLOSE_SYSTEM_DIALOGS -> {
                val reason = intent.getStringExtra(SYSTEM_REASON)
                val showLightingWhenReturnHome = mmkv.decodeBool("showLightingWhenReturnHome")
                // Home key, gesture home and recent apps all act the same; any other reason, or a
                // missing one, is ignored.
                when (reason) {
                    SYSTEM_GESTURE_HOME_KEY -> {
                        Log.e("HomeWatcherReceiver", "gesture_home")
                        if (showLightingWhenReturnHome) {
                            EdgeLightingUtils.showLighting()
                        }
                    }

                    SYSTEM_HOME_KEY -> {
                        Log.e("HomeWatcherReceiver", "home")
                        if (showLightingWhenReturnHome) {
                            EdgeLightingUtils.showLighting()
                        }
                    }

                    SYSTEM_HOME_RECENT_APPS -> {
                        Log.e("HomeWatcherReceiver", "recent")
                        if (showLightingWhenReturnHome) {
                            EdgeLightingUtils.showLighting()
                        }
                    }
                }
            }

            Intent.ACTION_USER_PRESENT -> {
                val showLightingWhenUnlock = mmkv.decodeBool("showLightingWhenUnlock")
                if (showLightingWhenUnlock) EdgeLightingUtils.showLighting()
            }

            Intent.ACTION_HEADSET_PLUG -> {
                val state = intent.getIntExtra(HEADSET_STATE, -1)
                val showLightingWhenHeadsetPlug = mmkv.decodeBool("showLightingWhenHeadsetPlug")
                // For the wired headset broadcast a state of 1 means plugged in, so unplugging (0)
                // or a missing extra (-1) never shows the light.
                if (state == 1 && showLightingWhenHeadsetPlug) {
                    EdgeLightingUtils.showLighting()
                }
            }

            BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED -> {
                val state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1)
                val showLightingWhenHeadsetPlug = mmkv.decodeBool("showLightingWhenHeadsetPlug")
                // Only reaching STATE_CONNECTED counts; the connecting and disconnecting states
                // and the -1 default are skipped.
                if (state == BluetoothProfile.STATE_CONNECTED && showLightingWhenHeadsetPlug) {
                    EdgeLightingUtils.showLighting()
                }
            }
        }
    }
}
