/*
 * Opens ProfileActivity by uid or by username once the meta data is loaded, and checks the texts
 * on screen. These include profile fields, credits, groups and the link to a related user's
 * profile. A username that matches nobody gives a toast. A group that is missing from the meta
 * data's userGroupInfo is not shown.
 */
package me.belsalin.www.tsdm.view.user

import android.content.Intent
import android.view.View
import me.belsalin.www.tsdm.AppTest
import me.belsalin.www.tsdm.R
import me.belsalin.www.tsdm.appConst.MetaDataConst
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ProfileActivityTest : AppTest() {
    private fun open(key: String, value: String): ProfileActivity {
        // Group names are looked up in MetaDataConst, as the second test shows, so it must be
        // loaded before the activity starts.
        waitUntil { MetaDataConst.metaDataConst != null }
        val intent = Intent(app, ProfileActivity::class.java).putExtra(key, value)
        return Robolectric.buildActivity(ProfileActivity::class.java, intent).setup().get()
    }

    @Test
    fun byUidShowsFieldsCreditsGroupsAndCpLink() {
        val a = open("uid", "1")
        waitUntil { texts(a.window.decorView).contains("爱丽丝") }
        val shown = texts(a.window.decorView)
        assertTrue(shown.toString(), shown.containsAll(listOf("alice", "今天也要元气满满", "威望", "50", "天使币", "300", "探索", "1", "bob")))
        // 管理员 must appear exactly twice, which containsAll alone could not check.
        assertEquals(2, shown.count { it == "管理员" })
        a.v<View>(R.id.cp_tv).performClick()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(ProfileActivity::class.java.name, next.component!!.className)
        assertEquals("2", next.getStringExtra("uid"))
    }

    @Test
    fun byUserNameAndUnknownUser() {
        // The name padded with spaces is still expected to find carol.
        val a = open("username", " carol ")
        waitUntil { texts(a.window.decorView).contains("卡罗尔") }
        assertTrue(texts(a.window.decorView).containsAll(listOf("carol", "中级会员", "<无>")))
        open("username", "nobody")
        waitUntil { ShadowToast.getTextOfLatestToast() == "没有此用户数据" }
        // a group that the loaded meta data doesn't know yet is left out
        val meta = MetaDataConst.metaDataConst!!
        MetaDataConst.metaDataConst = meta.copy(userGroupInfo = meta.userGroupInfo.filter { it.name != "中级会员" })
        val b = open("username", "carol")
        waitUntil { texts(b.window.decorView).contains("卡罗尔") }
        assertTrue("中级会员" !in texts(b.window.decorView))
        // MetaDataConst is shared static state, so the full meta data is put back for the tests
        // that follow.
        MetaDataConst.metaDataConst = meta
    }
}
