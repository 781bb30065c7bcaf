/*
 * Checks that a stored user is restored on the next start. The navigation header must show the
 * server's group name, the user name and uid, and the formhash must be restored. The stored
 * cookies must let the server recognise the user, so a profile request with no uid returns that
 * user. Tapping the avatar opens a profile showing the server's data.
 */
package me.belsalin.www.tsdm.view

import android.support.design.widget.NavigationView
import android.view.View
import android.widget.TextView
import me.belsalin.www.tsdm.AppTest
import me.belsalin.www.tsdm.R
import me.belsalin.www.tsdm.appConst.UserInfoConst
import me.belsalin.www.tsdm.model.ProfileModel
import me.belsalin.www.tsdm.view.user.ProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MainActivityUserTest : AppTest() {
    @Test
    fun nextStartRestoresTheStoredUserAndItsCookies() {
        // What the login screen stores, then a new process.
        val values = storeUser("carol", "carol123", "3", "Paris")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val header = main.v<NavigationView>(R.id.nav_view).getHeaderView(0)
        // The group name is filled only after the server answers, so it is waited for before the
        // other header fields are read.
        waitUntil { header.v<TextView>(R.id.groupName_tv).text.toString() == "中级会员" }
        assertEquals("carol", header.v<TextView>(R.id.userName_tv).text)
        assertEquals("uid：3", header.v<TextView>(R.id.uid_tv).text)
        assertEquals(values.formhash, UserInfoConst.formHash)
        // The server knows who asks again: the profile of "me".
        assertEquals("carol", ProfileModel().getProfileOfUid(null)!!.username)
        header.v<View>(R.id.avatarImgView).performClick()
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        waitUntil { texts(profile.window.decorView).contains("卡罗尔") }
    }
}
