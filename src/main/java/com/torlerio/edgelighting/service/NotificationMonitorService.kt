/*
 * Reacts to each posted notification. It shows the edge light for notifications from other apps
 * when the notification setting is on and the limit scope allows it, then always runs the
 * music-playing check.
 */
package com.torlerio.edgelighting.service

import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.torlerio.edgelighting.mmkv
import com.torlerio.edgelighting.utils.EdgeLightingUtils
import com.torlerio.edgelighting.utils.isInEdgeLightShowLimitScope
import com.torlerio.edgelighting.utils.showEdgeLightingWhenMusicPlaying

class NotificationMonitorService : NotificationListenerService() {
    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        val packageName = sbn?.packageName
        // A null sbn gives a null package name, which passes both package checks and reaches the
        // setting check.
        if (packageName != this.packageName) {
            // 应用自身和系统的通知不显示
            if (packageName != "android") {
                // 判断是否开启通知光效以及是否在限制显示的范围内
                if (mmkv.decodeBool("showLightingWhenNotification") && !isInEdgeLightShowLimitScope()) {
                    EdgeLightingUtils.showLighting()
                }
            }
        }
        // Runs for every posted notification, including this app's and the system's, whatever the
        // notification setting is.
        showEdgeLightingWhenMusicPlaying()
    }
}
