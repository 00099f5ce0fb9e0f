/*
 * Drives two syncs against the test backend to check that pulled reminders become alarms and that
 * announcements notify only above a stored baseline. The first sync starts from a queued reminder
 * record for user 1. It must post the sync notification 1001, schedule exactly one alarm at 07:45
 * on the due date, and store announcement id 1 as the baseline without showing notification 3001.
 * Firing that alarm must produce notification 7001 on the reminders channel. Lowering the baseline
 * to 0 before a second sync turns announcement 1 into a new one, which is shown and whose event
 * alarm, request code 4001, is scheduled.
 */
package com.sollevio.agrofacil

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class NotificationTest : AppTest() {
    @Test
    fun pulledReminderAndNewAnnouncementAreScheduledAndShown() {
        startBackend()
        // Next year keeps the due date ahead of today whenever the test runs, and the expected
        // trigger time is built from the same year.
        val year = Calendar.getInstance().get(Calendar.YEAR) + 1
        cacheUser(1, "user@mail.example", "campo123")
        bg {
            dao.insertOfflineRecord(OfflineRecord().apply {
                userId = 1; entityType = "reminder"; createdAt = 1
                jsonData = """{"title":"Vacunar terneros","reminder_type":"vacuna","due_date":"$year-03-10","is_completed":0}"""
            })
        }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))

        // First sync: the reminder comes back and is scheduled; announcements only set the baseline.
        assertTrue(sync())
        assertEquals(1, prefs.getInt("last_notified_announcement_id_1", -1))
        assertNull(notifications.getNotification(3001))
        assertEquals("Datos Sincronizados", notifications.getNotification(1001).extras.getString(Notification.EXTRA_TITLE))
        // single() fails if the first sync scheduled no alarm or more than one.
        val reminderAlarm = alarms.scheduledAlarms.single()
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        assertEquals(fmt.parse("$year-03-10 07:45:00")!!.time, reminderAlarm.triggerAtMs)

        // The alarm fires: ReminderReceiver shows the reminder.
        alarms.fireAlarm(reminderAlarm)
        // Polls because the notification is not expected to exist the moment fireAlarm returns.
        waitFor { notifications.getNotification(7001) != null }
        val reminder = notifications.getNotification(7001)
        assertEquals("⏰ Vacunar terneros", reminder.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("agrofacil_reminders", reminder.channelId)

        // Announcement 1 above the stored baseline is new: shown now and its event scheduled.
        prefs.edit().putInt("last_notified_announcement_id_1", 0).commit()
        assertTrue(sync())
        val announcement = notifications.getNotification(3001)
        assertEquals("💉 Campaña de Vacunación — Asociación de Productores de Achacachi",
            announcement.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("agrofacil_reminders", announcement.channelId)
        // The predicate picks the announcement alarm by its request code from whatever alarms are
        // scheduled now, and fails if none or several match.
        assertEquals(fmt.parse("2099-05-20 08:30:00")!!.time,
            alarms.scheduledAlarms.single { shadowOf(it.operation).requestCode == 4001 }.triggerAtMs)
        // After the second sync the baseline is back at 1, the id of the announcement just shown.
        assertEquals(1, prefs.getInt("last_notified_announcement_id_1", -1))
    }
}
