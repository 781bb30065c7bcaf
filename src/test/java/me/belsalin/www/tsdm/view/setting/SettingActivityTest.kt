/*
 * Runs the settings screen end to end. A stored user opens MainActivity, and the drawer's settings
 * item starts SettingActivity. The test then clicks rows in PrefsFragment's list and checks each
 * row's summary or title together with the value saved in the default shared preferences. It
 * covers the auto check-in switch that enables mood and message, picking a mood, a two-character
 * message that leaves both summary and stored value at 来自Android客户端, the pinned-post toggle and
 * the about row. Logout clears the stored user and resets the drawer header once MainActivity
 * comes back to the front.
 */
package me.belsalin.www.tsdm.view.setting

import android.app.AlertDialog
import android.content.DialogInterface
import android.preference.EditTextPreference
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceManager
import android.support.design.widget.NavigationView
import android.widget.ListView
import android.widget.TextView
import me.belsalin.www.tsdm.AppTest
import me.belsalin.www.tsdm.R
import me.belsalin.www.tsdm.model.UserModel
import me.belsalin.www.tsdm.view.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

class SettingActivityTest : AppTest() {
    @Test
    fun settingsAboutAndLogout() {
        storeUser("alice", "alice123")
        val mainController = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = mainController.get()
        val userName = main.findViewById<TextView>(R.id.userName_tv)!!
        waitUntil { userName.text == "alice" }
        main.findViewById<NavigationView>(R.id.nav_view)!!.menu.performIdentifierAction(R.id.nav_settings, 0)
        waitUntil { shadowOf(main).peekNextStartedActivity() != null }
        // MainActivity is paused and stopped here so that restart().resume() after logout replays
        // its return to the front, which is when its header is expected to change.
        mainController.pause().stop()
        // peekNextStartedActivity above left the intent in the queue, so nextStartedActivity still
        // returns it here to build SettingActivity.
        val activity = Robolectric.buildActivity(SettingActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val fragment = activity.fragmentManager.findFragmentById(R.id.setting_frameLayout) as PrefsFragment
        val list = fragment.view!!.findViewById<ListView>(android.R.id.list)!!
        fun click(key: String): Preference {
            val pref = fragment.findPreference(key)
            // Matches the row by identity with the preference object; first throws if no row holds
            // that preference.
            val position = (0 until list.adapter.count).first { list.adapter.getItem(it) === pref }
            list.performItemClick(list.adapter.getView(position, null, list), position, 0)
            return pref
        }
        // Types into the editor of the message preference and confirms it. Waiting for the dialog
        // to close lets the value be saved before the assertions read it.
        fun say(text: String) {
            (fragment.findPreference("check_in_say") as EditTextPreference).editText.setText(text)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitUntil { !ShadowDialog.getLatestDialog().isShowing }
        }
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)

        val mood = fragment.findPreference("check_in_mood") as ListPreference
        val sayPref = fragment.findPreference("check_in_say")
        // Mood and message start disabled and are expected to follow the auto check-in switch.
        assertFalse(mood.isEnabled || sayPref.isEnabled)
        click("auto_check_in")
        assertTrue(prefs.getBoolean("auto_check_in", false) && mood.isEnabled && sayPref.isEnabled)
        assertEquals("开心", mood.summary)
        click("check_in_mood")
        val moodDialog = ShadowAlertDialog.getLatestAlertDialog()
        waitUntil { moodDialog.window!!.decorView.isAttachedToWindow }
        // Item 7 of the mood list is expected to show 衰 as the summary and store shuai.
        shadowOf(moodDialog).clickOnItem(7)
        waitUntil { !ShadowDialog.getLatestDialog().isShowing }
        assertEquals("衰" to "shuai", mood.summary to prefs.getString("check_in_mood", ""))
        click("check_in_say")
        say("每天都来签到")
        assertEquals("每天都来签到", prefs.getString("check_in_say", ""))
        click("check_in_say")
        say("ab")
        assertEquals("来自Android客户端" to "来自Android客户端", sayPref.summary to prefs.getString("check_in_say", ""))

        assertEquals("显示置顶帖", fragment.findPreference("visibility_post_top").title)
        // click returns the same preference object, so its title is read after the toggle and has
        // changed from 显示置顶帖.
        assertEquals("隐藏置顶帖", click("visibility_post_top").title)
        assertFalse(prefs.getBoolean("visibility_post_top", true))

        click("about")
        assertEquals(AboutActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        click("logout")
        (ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { activity.isFinishing }
        assertNull(UserModel().readUserInfoFromDB())
        mainController.restart().resume()
        waitUntil { userName.text == "点击头像登录" }
    }
}
