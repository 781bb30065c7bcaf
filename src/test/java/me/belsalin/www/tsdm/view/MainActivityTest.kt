package me.belsalin.www.tsdm.view

import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.Toolbar
import me.belsalin.www.tsdm.AppTest
import me.belsalin.www.tsdm.MyApplication
import me.belsalin.www.tsdm.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class MainActivityTest : AppTest() {
    @Test
    fun startShowsTheForumGroups() {
        assertTrue(app is MyApplication)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(activity.findViewById<Toolbar>(R.id.toolbar) != null)
        assertTrue(activity.findViewById<DrawerLayout>(R.id.drawer_layout) != null)
        waitUntil { texts(activity.window.decorView).containsAll(listOf("动漫讨论区", "站务区")) }
    }
}
