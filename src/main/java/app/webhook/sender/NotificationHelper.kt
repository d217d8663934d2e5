/*
 * Shows an alert as a system notification with a warning icon. On Android O and later it uses the
 * channel-based builder and creates the channel only when it is absent. Earlier versions use the
 * builder without a channel.
 */
package app.webhook.sender

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

class NotificationHelper(private val context: Context, private val notificationId: Int) {
    private val channelId = "alert_sender"
    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun sendNotification(title: String, text: String, priority: Int, ongoing: Boolean) {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel(channelId) == null) {
                notificationManager.createNotificationChannel(
                        NotificationChannel(channelId, "Alerts", NotificationManager.IMPORTANCE_HIGH)
                )
            }
            Notification.Builder(context, channelId)
        } else {
            Notification.Builder(context)
        }
        builder.setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(priority)
                .setOngoing(ongoing)
        // Every call reuses the id given to the constructor, so a later alert replaces the one
        // already shown rather than adding another.
        notificationManager.notify(notificationId, builder.build())
    }
}
