/*
 * Opens a private conversation from the private tab of the message screen and sends in it. The
 * adapter must hold seven messages in order, the latest page loaded first and the earlier page put
 * above it. A send shows the text, clears the input and toasts. An empty send is refused, and with
 * the server down the failure toast shows and the progress dialog closes.
 */
package me.belsalin.www.tsdm.view.message

import android.support.design.widget.BottomNavigationView
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.EditText
import me.belsalin.www.tsdm.AppTest
import me.belsalin.www.tsdm.R
import me.belsalin.www.tsdm.view.message.adapter.SendMsgAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class SendPrivateMsgActivityTest : AppTest() {
    @Test
    fun conversationShowsLatestPageThenEarlierOnTopAndSends() {
        login("bob", "bob12345", "1", "Mary")
        val messages = Robolectric.buildActivity(MessageActivity::class.java).setup().get()
        messages.v<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.menu_private_message
        val row = { messages.findViewById<RecyclerView>(R.id.private_message_recyclerView)?.let(::rows)?.firstOrNull { texts(it).contains("alice") } }
        waitUntil { row() != null }
        row()!!.performClick()

        val activity = Robolectric.buildActivity(SendPrivateMsgActivity::class.java, shadowOf(messages).nextStartedActivity).setup().get()
        val list = activity.v<RecyclerView>(R.id.send_msg_recyclerView)
        val adapter = list.adapter as SendMsgAdapter
        // the latest page (6, 7) first, then the page before it on top; alice's are the others'
        waitUntil { adapter.data.size == 7 }
        // Message text and itemType are joined so one list checks both: message 1 ends in type 1,
        // message 2 in type 2, alternating up to 7.
        assertEquals((1..7).map { "私信 $it：你好呀" + (if (it % 2 == 1) 1 else 2) }, adapter.data.map { it.data.message + it.itemType })
        assertEquals("与alice的私信", activity.v<Toolbar>(R.id.activity_toolbar).title)

        val input = activity.v<EditText>(R.id.msg_input)
        val send = activity.v<View>(R.id.send_img)
        input.setText("周末见")
        send.performClick()
        waitUntil { texts(list).contains("周末见") }
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast())
        assertEquals("", input.text.toString())
        // The sent message takes the count from 7 to 8.
        assertEquals(8, adapter.data.size)

        send.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "不能发送空消息" }
        // The refused empty send adds nothing.
        assertEquals(8, adapter.data.size)

        // unreachable: the failure is told and the progress dialog closed
        server.down = true
        input.setText("再见")
        send.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "发送失败，请重试" }
        // The progress dialog from the failed send must not stay open.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
