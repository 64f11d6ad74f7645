/*
 * Keeps the app in the foreground by posting an ongoing notification each time the service is
 * started. createForegroundNotification creates a fixed channel on Android O and later before
 * building the notification. Tapping the notification opens MainActivity.
 */
package com.torlerio.edgelighting.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.torlerio.edgelighting.R
import com.torlerio.edgelighting.activivty.MainActivity

// 保活前台服务
class ForegroundService : Service() {
    /**
     * Binding is not supported; the service is only used through start commands.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The fixed notification id 100 means repeated starts replace the same notification
        // instead of adding new ones.
        startForeground(100, createForegroundNotification())
        return super.onStartCommand(intent, flags, startId)
    }

    private fun createForegroundNotification(): Notification {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // app 版本大于 Android O 需创建通知渠道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName = resources.getString(R.string.app_name)
            // This channel id must stay equal to the one passed to the builder below, or on
            // Android O and later the notification has no channel.
            val channel = NotificationChannel(
                "notification_channel_edgeLighting",
                channelName,
                NotificationManager.IMPORTANCE_DEFAULT
            )
            channel.setShowBadge(false)
            manager.createNotificationChannel(channel)
        }
        val builder = NotificationCompat.Builder(this, "notification_channel_edgeLighting")
        builder.setSmallIcon(R.drawable.ic_launcher)
        builder.setContentTitle("氛围光效服务运行中")
        builder.setShowWhen(false)
        val nfIntent = Intent(this, MainActivity::class.java)
        // FLAG_IMMUTABLE only exists from Android M, so older versions get the mutable form;
        // request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent across builds.
        builder.setContentIntent(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.getActivity(
                this,
                1,
                nfIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            else PendingIntent.getActivity(this, 1, nfIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        )
        return builder.build() // 获取构建好的通知
    }
}
