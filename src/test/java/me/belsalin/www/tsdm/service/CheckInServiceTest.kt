/*
 * Checks that automatic check-in happens once a day. Check-in preferences are set and a user is
 * stored, and then MainActivity is started; it is expected to start CheckInService with the user's
 * formhash. The service's handler then runs twice. Only one toast may appear, today's date must be
 * saved in a preferences file named by the formhash, and the sign page must show the chosen mood
 * and text.
 */
package me.belsalin.www.tsdm.service

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import me.belsalin.www.tsdm.AppTest
import me.belsalin.www.tsdm.utils.HttpUtils
import me.belsalin.www.tsdm.view.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date

class CheckInServiceTest : AppTest() {
    @Test
    fun autoCheckInOnceADay() {
        // commit writes synchronously, so the preferences are in place before MainActivity reads
        // them at start.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_check_in", true)
            .putString("check_in_mood", "ym").putString("check_in_say", "自动来签到").commit()
        val values = storeUser("alice", "alice123")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        var intent: Intent? = null
        // nextStartedService pops one intent per call and generateSequence stops at the first
        // null, so this drains the queue and keeps the CheckInService intent, skipping any other
        // service started alongside it.
        waitUntil {
            generateSequence { shadowOf(app).nextStartedService }
                .firstOrNull { it.component!!.className == CheckInService::class.java.name }?.let { intent = it }
            intent != null
        }
        assertEquals(values.formhash, intent!!.getStringExtra("formHash"))

        // Two runs on the same day: the second must neither toast nor post again, which the
        // single-toast count below checks.
        repeat(2) {
            val service = Robolectric.buildIntentService(CheckInService::class.java, intent).create().get()
            // onHandleIntent is protected, so it is called through reflection on the created
            // service instance.
            CheckInService::class.java.getDeclaredMethod("onHandleIntent", Intent::class.java)
                .apply { isAccessible = true }.invoke(service, intent)
            // Toasts are posted to the main looper; idling it lets them show before they are
            // counted.
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals("今日已自动签到", ShadowToast.getTextOfLatestToast())
        // The saved date uses the compact yyyyMMdd form of the current day, in a preferences file
        // named by the user's formhash.
        assertEquals(SimpleDateFormat("yyyyMMdd").format(Date()),
            app.getSharedPreferences(values.formhash, Context.MODE_PRIVATE).getString("date", ""))
        val page = HttpUtils.getOfStringResponse("plugin.php?id=dsu_paulsign:sign&mobile=yes").result.toString()
        // The stored mood value "ym" has to appear on the page as its display label, next to the
        // configured text.
        assertTrue(page.contains("alice 心情：郁闷 说：自动来签到"))
    }
}
