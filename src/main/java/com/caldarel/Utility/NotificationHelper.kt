/*
 * Posts one high-priority, auto-cancelling notification with the given title and text on a shared
 * channel, creating that channel first on Android 8.0 and later, where every notification needs
 * one.
 */
package com.caldarel.Utility

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import com.caldarel.R

object NotificationHelper {
    fun showNotification(context: Context, title: String, message: String) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val channelId = "default_channel"
        // Channels exist only from API 26; creating one again with the same ID does not reset an
        // importance the user has changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(channelId, "Default Channel", NotificationManager.IMPORTANCE_HIGH)
            )
        }

        val notification = NotificationCompat.Builder(context, channelId)
            .setContentTitle(title)
            .setContentText(message)
            .setSmallIcon(R.drawable.ic_launcher_foreground) // Ensure icon exists
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()

        // The ID comes from the clock, so separate calls add new notifications instead of
        // replacing an earlier one.
        notificationManager.notify(System.currentTimeMillis().toInt(), notification)
    }
}
