/*
 * Checks check-in from the drawer. Once the form hash is loaded, the drawer item starts
 * CheckInActivity with that hash as the formHash extra. The activity then shows a page whose text
 * tells whether the user has checked in today. The message " ab " is refused with the field error
 * tint_50max_character and no toast. Picking an emotion and entering another message gives a
 * success toast and page text naming user, mood and message, and a second submit ends in the
 * already-checked-in toast.
 */
package me.belsalin.www.tsdm.view.user

import android.support.design.widget.NavigationView
import android.widget.Button
import android.widget.TextView
import com.jaredrummler.materialspinner.MaterialSpinner
import com.rengwuxian.materialedittext.MaterialEditText
import me.belsalin.www.tsdm.AppTest
import me.belsalin.www.tsdm.appConst.UserInfoConst
import me.belsalin.www.tsdm.R
import me.belsalin.www.tsdm.view.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class CheckInActivityTest : AppTest() {
    @Test
    fun checkInFromTheDrawer() {
        val values = storeUser("alice", "alice123")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The drawer item passes the form hash on as an extra, checked below, so it must be loaded
        // before the click.
        waitUntil { UserInfoConst.formHash.isNotEmpty() }
        main.findViewById<NavigationView>(R.id.nav_view)!!.menu.performIdentifierAction(R.id.nav_qiandao, 0)
        waitUntil { shadowOf(main).peekNextStartedActivity() != null }
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(CheckInActivity::class.java.name, intent.component!!.className)
        assertEquals(values.formhash, intent.getStringExtra("formHash"))

        val activity = Robolectric.buildActivity(CheckInActivity::class.java, intent).setup().get()
        val html = activity.findViewById<TextView>(R.id.checkInHtml_tv)!!
        waitUntil { html.text.contains("您今天还没有签到") }
        val say = activity.findViewById<MaterialEditText>(R.id.todaySay_input)!!
        val submit = activity.findViewById<Button>(R.id.submit_btn)!!
        say.setText(" ab ")
        submit.performClick()
        assertEquals(activity.getString(R.string.tint_50max_character), say.error)
        assertEquals(0, ShadowToast.shownToastCount())

        val spinner = activity.findViewById<MaterialSpinner>(R.id.emotion_spinner)!!
        spinner.expand()
        // Position 4 is expected to read 奋斗, which then shows up in the page text after
        // submitting.
        spinner.listView.performItemClick(null, 4, 4)
        assertEquals("奋斗", spinner.text.toString())
        say.setText("今天也来签到")
        submit.performClick()
        waitUntil { html.text.contains("您今天已经签到过了") }
        assertEquals(null, say.error)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("签到成功"))
        assertTrue(html.text.contains("alice 心情：奋斗 说：今天也来签到"))
        // A second submit after success is expected to be answered by the toast saying today's
        // check-in is already done.
        submit.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "您今日已经签到，请明天再来！" }
    }
}
