/*
 * Checks the message screen reached from the main screen's drawer, and defines tapSpan, which the
 * other message tests also use. A stored user and one stored notification are seeded. The server's
 * two notifications are expected above the stored one, and the store grows to three. The test then
 * switches tabs, refreshes after a message is read elsewhere, follows both links of a mention, and
 * recreates the activity to count each tab's fragment.
 */
package me.belsalin.www.tsdm.view.message

import android.support.design.widget.BottomNavigationView
import android.support.design.widget.NavigationView
import android.support.v4.widget.SwipeRefreshLayout
import android.text.Spanned
import android.text.style.URLSpan
import android.view.MotionEvent
import android.widget.TextView
import me.belsalin.www.tsdm.AppTest
import me.belsalin.www.tsdm.R
import me.belsalin.www.tsdm.jsonData.MessageData
import me.belsalin.www.tsdm.model.MessageModel
import me.belsalin.www.tsdm.utils.HttpUtils
import me.belsalin.www.tsdm.view.MainActivity
import me.belsalin.www.tsdm.view.forum.PostViewActivity
import me.belsalin.www.tsdm.view.user.ProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Taps the text view on the first char of the first span of type [type] that [match]es. */
fun tapSpan(tv: TextView, type: Class<*>, match: (Any) -> Boolean = { true }) {
    // The cast needs the view to hold spanned text, and first throws when no span of the type
    // matches.
    val text = tv.text as Spanned
    val span = text.getSpans(0, text.length, type).first(match)
    val i = text.getSpanStart(span)
    val layout = tv.layout
    val line = layout.getLineForOffset(i)
    // x is the left edge of the span's first character, moved one pixel inside and shifted by the
    // paddings into view coordinates. y is the vertical middle of that line.
    val x = layout.getPrimaryHorizontal(i) + tv.totalPaddingLeft + 1
    val y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + tv.totalPaddingTop
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) tv.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
}

@GraphicsMode(GraphicsMode.Mode.NATIVE) // text layout that finds the tapped link
class MessageActivityTest : AppTest() {
    @Test
    fun drawerOpensMessagesWithTabsRefreshAndNotificationLinks() {
        storeUser("bob", "bob12345", "1", "Mary")
        // The seeded notification is expected last, below the two that come from the server.
        MessageModel().writeNotificationToDB("2", listOf(MessageData.Notification(1000, "很早的提醒", 99)))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { main.v<TextView>(R.id.userName_tv).text == "bob" }
        main.v<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_message, 0)
        // peek only checks that the drawer item started something; the next line takes the intent
        // itself.
        waitUntil { shadowOf(main).peekNextStartedActivity() != null }
        val activity = Robolectric.buildActivity(MessageActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val root = activity.window.decorView
        val refresh = activity.v<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // notifications: the server's two on top of the stored one, newest first, then stored again
        val shown = { texts(activity.v(R.id.notification_recyclerView)).filter { it.contains("提") || it.contains("招呼") } }
        // Waits on both the list and the database, so the server's two are shown and also stored
        // beside the seeded one.
        waitUntil { shown().size == 3 && MessageModel().readNotificationFromDB("2").size == 3 }
        assertEquals(listOf("carol 向您打了个招呼", "alice 在主题 欢迎来到综合讨论区 中提到了您", "很早的提醒"), shown())

        val tabs = activity.v<BottomNavigationView>(R.id.bottomNavigation)
        tabs.selectedItemId = R.id.menu_private_message
        waitUntil { texts(root).containsAll(listOf("carol", "bob，周末一起看番吗？", "alice", "私信 7：你好呀")) }
        tabs.selectedItemId = R.id.menu_public_message
        waitUntil { texts(root).containsAll(listOf("欢迎使用客户端", "系统维护通知")) }
        // Both public messages start unread; filtering strings that end in 读 keeps only the
        // read-state labels.
        assertEquals(listOf("未读", "未读"), texts(root).filter { it.endsWith("读") })

        // read elsewhere, then pull to refresh: the list reloads
        HttpUtils.getOfStringResponse("home.php?mod=space&do=pm&subop=viewg&pmid=2&mobile=yes")
        // a pull ends in the spinner's settle animation, which never runs undrawn here: its end calls the app's listener
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Message 2's page was requested through the same HTTP client before the refresh.
        // Afterwards the first label reads 已读 while the second stays 未读.
        waitUntil { texts(root).filter { it.endsWith("读") } == listOf("已读", "未读") }

        // notification links: a user opens the profile, a post opens its thread at its page
        tabs.selectedItemId = R.id.menu_notification
        val mention = rows(activity.v(R.id.notification_recyclerView)).map { it.v<TextView>(R.id.msg_tv) }.first { it.text.contains("提到") }
        // The mention carries more than one URLSpan; the match picks the one whose url holds
        // uid=1, which starts the profile for uid 1.
        tapSpan(mention, URLSpan::class.java) { (it as URLSpan).url.contains("uid=1") }
        val profile = shadowOf(activity).nextStartedActivity
        assertEquals(ProfileActivity::class.java.name, profile.component!!.className)
        assertEquals("1", profile.getStringExtra("uid"))
        tapSpan(mention, URLSpan::class.java) { (it as URLSpan).url.contains("ptid=") }
        // The thread link's start is waited for. Its intent carries tid 1, page 2 and a non-empty
        // pid.
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val thread = shadowOf(activity).nextStartedActivity
        assertEquals(PostViewActivity::class.java.name, thread.component!!.className)
        assertEquals("1", thread.getStringExtra("tid"))
        assertEquals(2, thread.getIntExtra("page", 0))
        assertTrue(thread.getStringExtra("pid")!!.isNotEmpty())

        // recreated, as on rotation: each opened tab's fragment once
        val again = Robolectric.buildActivity(MessageActivity::class.java).setup()
        again.get().v<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.menu_private_message
        waitUntil { again.get().supportFragmentManager.fragments.any { it is PrivateMessageFragment } }
        // recreate() rebuilds the activity from its saved state. The counts of one
        // NotificationFragment and one PrivateMessageFragment show that restored fragments are not
        // added a second time.
        val fragments = again.recreate().get().supportFragmentManager.fragments
        assertEquals(listOf(1, 1), listOf(NotificationFragment::class.java, PrivateMessageFragment::class.java).map { k -> fragments.count { k.isInstance(it) } })
    }
}
