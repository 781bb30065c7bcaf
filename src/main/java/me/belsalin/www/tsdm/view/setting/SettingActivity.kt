/*
 * Hosts the settings screen. It sets the layout and the toolbar title with a back control, then
 * places a new PrefsFragment into the frame container.
 */
package me.belsalin.www.tsdm.view.setting

import android.os.Bundle
import android.support.v7.widget.Toolbar

import me.belsalin.www.tsdm.R
import me.belsalin.www.tsdm.view.BaseActivity

class SettingActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        val toolbar: Toolbar = findViewById(R.id.activity_toolbar)
        toolbar.title = getString(R.string.settings)
        displayToolBarBack(findViewById(R.id.activity_toolbar))
        // replace removes any fragment already in the container, such as one restored after
        // recreation, before adding the new PrefsFragment.
        fragmentManager.beginTransaction()
                .replace(R.id.setting_frameLayout, PrefsFragment())
                .commit()
    }
}
