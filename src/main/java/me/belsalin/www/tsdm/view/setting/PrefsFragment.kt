/*
 * Builds the settings screen from an XML preference resource and wires behaviour onto entries
 * found by key. onCreate inflates the preferences and caches the screen's SharedPreferences in sp,
 * then runs the init helpers; they need both the inflated entries and sp, so they must come after.
 * The check-in switch decides whether the mood and message entries are enabled and show summaries.
 * The top-post switch swaps its own title, about opens AboutActivity, and logout asks for
 * confirmation before clearing the stored user and closing the host activity.
 */
package me.belsalin.www.tsdm.view.setting

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.EditTextPreference
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.SwitchPreference
import android.support.v7.app.AlertDialog

import me.belsalin.www.tsdm.R
import me.belsalin.www.tsdm.appConst.UserInfoConst
import me.belsalin.www.tsdm.model.UserModel
import me.belsalin.www.tsdm.utils.Tools

import org.greenrobot.eventbus.EventBus

class PrefsFragment : PreferenceFragment() {
    /**
     * These fields are set by initCheckIn so the change listeners can reach the dependent entries.
     * They are lateinit, so reading them before initCheckIn runs throws.
     */
    private lateinit var autoCheckInSP: SwitchPreference
    private lateinit var checkInMood: ListPreference
    private lateinit var checkInSay: EditTextPreference
    private lateinit var sp: SharedPreferences
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.settingpreference)
        // The check-in helpers read stored values and their defaults through sp, so it must be set
        // before they run.
        sp = preferenceScreen.sharedPreferences
        initCheckIn()
        initVisibilityPostTop()
        initAbout()
        initLogout()
    }

    private fun initCheckIn() {
        autoCheckInSP = findPreference("auto_check_in") as SwitchPreference
        checkInMood = findPreference("check_in_mood") as ListPreference
        checkInSay = findPreference("check_in_say") as EditTextPreference
        // The listener runs before the new value is saved, so it acts on newValue rather than on
        // the switch state. Enabling restores the summaries from stored values, with mood
        // defaulting to kx and mapped to a name through Tools; disabling clears them. Returning
        // true lets the change be saved.
        autoCheckInSP.setOnPreferenceChangeListener { preference, newValue ->
            val value = newValue as Boolean
            if (value) {
                checkInMood.isEnabled = true
                checkInSay.isEnabled = true
                checkInMood.summary = Tools.checkInMoodValueToName(sp.getString("check_in_mood", "kx"))
                checkInSay.summary = sp.getString("check_in_say", "来自Android客户端")
            } else {
                checkInMood.isEnabled = false
                checkInSay.isEnabled = false
                checkInMood.summary = null
                checkInSay.summary = null
            }
            true
        }

        checkInMood.setOnPreferenceChangeListener { preference, newValue ->
            val value = newValue as String
            // The stored mood value is a code, so the summary shows the display name that Tools
            // maps it to.
            checkInMood.summary = Tools.checkInMoodValueToName(value)
            true
        }

        checkInSay.setOnPreferenceChangeListener { preference, newValue ->
            val value = newValue as String

            // Too short: reset to the default text and reject the new value
            if (value.length < 3) {
                sp.edit().putString("check_in_say", "来自Android客户端").apply()
                checkInSay.summary = sp.getString("check_in_say", "来自Android客户端")
                // Returning false stops the framework from saving the rejected text, so the
                // default written just above remains. For example, entering two characters leaves
                // the default text both saved and shown.
                false
            } else {
                checkInSay.summary = value
                true
            }

        }

        // Applies the loaded switch state at startup with the same rules as the listener. The
        // disabled branch here leaves the summaries unchanged instead of setting them to null.
        if (autoCheckInSP.isChecked) {
            checkInMood.isEnabled = true
            checkInSay.isEnabled = true
            checkInMood.summary = Tools.checkInMoodValueToName(sp.getString("check_in_mood", "kx"))
            checkInSay.summary = sp.getString("check_in_say", "来自Android客户端")
        } else {
            checkInMood.isEnabled = false
            checkInSay.isEnabled = false
        }
    }


    private fun initVisibilityPostTop() {
        val visibilityPostTopSP = findPreference("visibility_post_top") as SwitchPreference
        // Sets the title from the saved state at startup; the listener below makes the same choice
        // on each change, using newValue.
        if (visibilityPostTopSP.isChecked) {
            visibilityPostTopSP.setTitle(getString(R.string.show_top))
        } else {
            visibilityPostTopSP.setTitle(getString(R.string.hide_top))
        }
        visibilityPostTopSP.setOnPreferenceChangeListener { preference, newValue ->
            val value = newValue as Boolean
            if (value) {
                visibilityPostTopSP.setTitle(getString(R.string.show_top))
            } else {
                visibilityPostTopSP.setTitle(getString(R.string.hide_top))
            }
            true
        }
    }

    private fun initAbout() {
        val about: Preference = findPreference("about")
        about.setOnPreferenceClickListener {
            activity.startActivity(Intent(activity, AboutActivity::class.java))
            true
        }
    }

    private fun initLogout() {
        val logout: Preference = findPreference("logout")
        logout.setOnPreferenceClickListener {
            // A new dialog is built on every click, and the cancel button only dismisses it.
            val alertDialog: AlertDialog = AlertDialog.Builder(activity)
                    .setNegativeButton(getString(R.string.cancel), { dialogInterface, i ->
                        dialogInterface.dismiss()
                    })
                    .setPositiveButton(getString(R.string.ok), { dialogInterface, i ->
                        val model = UserModel()
                        // On confirm, the stored user info for the current uid is removed. A newly
                        // constructed UserInfoData is then posted as a sticky event on the default
                        // EventBus, so subscribers that register later still receive it. Finally
                        // the host activity is finished.
                        model.removeUserInfoFormDB(UserInfoConst.uid)
                        EventBus.getDefault().postSticky(UserModel.UserInfoData())
                        dialogInterface.dismiss()
                        activity.finish()
                    })
                    .create()
            alertDialog.setMessage("确定要退出登录么？ /(ㄒoㄒ)/~~")
            alertDialog.setTitle("提示")
            alertDialog.setCancelable(true)
            alertDialog.show()
            true
        }
    }

}
