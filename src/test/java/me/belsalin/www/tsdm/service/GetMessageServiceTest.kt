/*
 * Checks the message-polling service for a stored user. MainActivity starts GetMessageService once
 * the user's uid is loaded, and the test then runs that intent through a Robolectric IntentService
 * controller. The first run must post two reminders and two private messages and set the next
 * alarm at the configured interval. A second run posts only the still-unread private messages.
 * With the message setting off, no new alarm is set.
 */
package me.belsalin.www.tsdm.service

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import android.support.v4.app.NotificationCompat
import me.belsalin.www.tsdm.AppTest
import me.belsalin.www.tsdm.appConst.UserInfoConst
import me.belsalin.www.tsdm.view.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class GetMessageServiceTest : AppTest() {
    /**
     * Getters rather than vals, so each use reads the system services and their shadows afresh
     * after every run.
     */
    private val manager get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val notifications get() = shadowOf(manager).allNotifications
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    /**
     * Builds, creates and runs the service on the given intent synchronously within the test.
     */
    private fun run(intent: Intent) = Robolectric.buildIntentService(GetMessageService::class.java, intent).create().handleIntent()

    @Test
    fun startedForStoredUserPostsNewMessagesOnceAndSetsNextAlarm() {
        storeUser("bob", "bob12345", "1", "Mary")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // uid "2" shows that MainActivity has loaded the stored user; only then is the service
        // intent queued.
        waitUntil { UserInfoConst.uid == "2" }
        val intent = shadowOf(app).nextStartedService
        assertEquals(GetMessageService::class.java.name, intent.component!!.className)

        // The refresh interval is in minutes: "5" must become 5 * 60000 = 300000 ms after the run
        // starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("refresh_msg_time", "5").apply()
        val start = System.currentTimeMillis()
        run(intent)
        waitUntil { notifications.size == 4 }
        // Title and text are joined with "|" so each notification compares as one string,
        // unordered.
        val texts = notifications.map { it.extras.getString(NotificationCompat.EXTRA_TITLE) + "|" + it.extras.getString(NotificationCompat.EXTRA_TEXT) }
        assertEquals(setOf("提醒|carol 向您打了个招呼", "提醒|alice 在主题 欢迎来到综合讨论区 中提到了您",
                "carol 私信|bob，周末一起看番吗？", "alice 私信|私信 7：你好呀"), texts.toSet())
        val alarm = alarms.nextScheduledAlarm!!
        assertEquals(GetMessageService::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
        // A 5000 ms tolerance allows for the time between recording start and the service
        // scheduling the alarm.
        assertEquals((start + 5 * 60000).toDouble(), alarm.triggerAtMs.toDouble(), 5000.0)

        // the next run posts the unread private messages again, the stored notifications not
        manager.cancelAll()
        // After cancelAll, only the two private-message notifications may return; reminders
        // already shown are not posted again.
        run(intent)
        waitUntil { notifications.isNotEmpty() }
        assertEquals(listOf("alice 私信", "carol 私信"), notifications.map { it.extras.getString(NotificationCompat.EXTRA_TITLE)!! }.sorted())

        // setting off: no next alarm
        alarms.nextScheduledAlarm
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("message_top_sp", false).apply()
        run(intent)
        assertNull(alarms.peekNextScheduledAlarm())
    }
}
