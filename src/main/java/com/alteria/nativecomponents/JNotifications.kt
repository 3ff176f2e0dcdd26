/*
 * Posts a simple notification on the fixed qml_activities channel, creating that channel first on
 * Android 8 and later, where channels are required. Tapping the notification reopens the activity
 * class of QmlApi.instance, and auto-cancel removes the notification once tapped.
 */
package com.alteria.nativecomponents

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat

object JNotifications {
    /**
     * Incremented for every notification, so each one gets a new id and none replaces an earlier
     * one.
     */
    private var sNotificationId: Int = 0

    @Suppress("DEPRECATION")
    fun sendNotification(title: String, message: String, id: String) {
        val channelId = "qml_activities"

        if (QmlApi.apiLevel >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(channelId, "Activities", NotificationManager.IMPORTANCE_DEFAULT)
            val notificationManager = QmlApi.instance.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(notificationChannel)
        }

        val builder = NotificationCompat.Builder(QmlApi.instance, channelId)
        val notificationManager = QmlApi.instance.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Request code 0 together with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent. FLAG_IMMUTABLE meets the Android 12 requirement that each pending intent
        // declare its mutability.
        val pendingIntent = PendingIntent.getActivity(
            QmlApi.instance,
            0,
            Intent(QmlApi.instance, QmlApi.instance.javaClass),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        builder.setContentIntent(pendingIntent)
        builder.setSmallIcon(android.R.drawable.stat_notify_sync)
        builder.setContentTitle(title)
        builder.setContentText(message)
        builder.setAutoCancel(true)

        notificationManager.notify(sNotificationId++, builder.build())
    }
}
