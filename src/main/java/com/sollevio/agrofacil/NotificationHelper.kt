/*
 * Shows notifications on a named channel, creating the channel the first time it is used. It also
 * schedules reminders as alarms whose broadcast reaches ReminderReceiver, which turns them back
 * into a notification through showScheduled. scheduleReminder packs the id, title, message and
 * channel into intent extras, and showScheduled reads them back under the same keys before calling
 * showNotification.
 */
package com.sollevio.agrofacil

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.AlarmManagerCompat
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Posts the sync's notifications and schedules reminders, which ReminderReceiver shows when
 * their alarm fires.
 */
object NotificationHelper {
    /**
     * Channel used when a caller or an alarm's intent names none.
     */
    private const val DEFAULT_CHANNEL = "agrofacil_sync_channel"
    /**
     * scheduleReminder writes these keys and showScheduled reads them, so both sides must use the
     * same strings.
     */
    private const val EXTRA_ID = "notification_id"
    private const val EXTRA_TITLE = "notification_title"
    private const val EXTRA_MESSAGE = "notification_message"
    private const val EXTRA_CHANNEL = "notification_channel"

    fun showNotification(context: Context, id: Int, title: String, message: String, channelId: String = DEFAULT_CHANNEL) {
        val manager = NotificationManagerCompat.from(context)
        // Created only when missing. The three known ids get a readable name, and any other id is
        // named after itself, e.g. "agrofacil_alerts" appears as "Alertas".
        if (manager.getNotificationChannel(channelId) == null) {
            val name = when (channelId) {
                "agrofacil_reminders" -> "Recordatorios"
                "agrofacil_alerts" -> "Alertas"
                DEFAULT_CHANNEL -> "Sincronización"
                else -> channelId
            }
            manager.createNotificationChannel(
                NotificationChannelCompat.Builder(channelId, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                    .setName(name)
                    .build()
            )
        }
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setAutoCancel(true)
            .build()
        // Posting again with an id already in use replaces that notification instead of adding
        // one.
        manager.notify(id, notification)
    }

    fun scheduleReminder(context: Context, id: Int, triggerAtMillis: Long, title: String, message: String, channelId: String) {
        val intent = Intent(context, ReminderReceiver::class.java)
            .putExtra(EXTRA_ID, id)
            .putExtra(EXTRA_TITLE, title)
            .putExtra(EXTRA_MESSAGE, message)
            .putExtra(EXTRA_CHANNEL, channelId)
        // The request code is the reminder id, so scheduling again with the same id matches the
        // same PendingIntent. FLAG_UPDATE_CURRENT then swaps in the new extras, and the new alarm
        // replaces the earlier one.
        val pending = PendingIntent.getBroadcast(context, id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Without the exact-alarm grant (Android 12+), the alarm fires at about that time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            AlarmManagerCompat.setAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, triggerAtMillis, pending)
        } else {
            // RTC_WAKEUP takes wall-clock milliseconds and wakes the device; the AllowWhileIdle
            // variants still fire during Doze.
            AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, triggerAtMillis, pending)
        }
    }

    internal fun showScheduled(context: Context, intent: Intent) {
        // Missing extras fall back to id 0, empty texts and the sync channel.
        showNotification(
            context,
            intent.getIntExtra(EXTRA_ID, 0),
            intent.getStringExtra(EXTRA_TITLE) ?: "",
            intent.getStringExtra(EXTRA_MESSAGE) ?: "",
            intent.getStringExtra(EXTRA_CHANNEL) ?: DEFAULT_CHANNEL
        )
    }
}

/** Receives a reminder's alarm and shows its notification. */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        NotificationHelper.showScheduled(context, intent)
    }
}
