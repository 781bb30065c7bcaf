/*
 * Opens a public message from the public tab of the message screen and checks its HTML view. The
 * row starts unread. A link span in the message starts the post screen for tid 15, and an image
 * span starts the full-view screen with the image URL. Back on the list the row shows read. A
 * second info screen, whose page lacks the message, shows the error view.
 */
package me.belsalin.www.tsdm.view.message

import android.os.Looper
import android.support.design.widget.BottomNavigationView
import android.support.v7.widget.RecyclerView
import android.text.style.ImageSpan
import android.text.style.URLSpan
import android.widget.TextView
import me.belsalin.www.tsdm.AppTest
import me.belsalin.www.tsdm.R
import me.belsalin.www.tsdm.view.PhotoFullViewActivity
import me.belsalin.www.tsdm.view.forum.PostViewActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

@GraphicsMode(GraphicsMode.Mode.NATIVE) // text layout that finds the tapped link
class PublicMsgInfoActivityTest : AppTest() {
    @Test
    fun publicMessageOpensWithTappableLinkAndImageAndIsShownReadAfterReturning() {
        login("bob", "bob12345", "1", "Mary")
        val messages = Robolectric.buildActivity(MessageActivity::class.java).setup()
        messages.get().v<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.menu_public_message
        // The recycler is looked up on every call, since it is null until the tab's fragment has
        // built it; the row is null until its text appears.
        val row = { messages.get().findViewById<RecyclerView>(R.id.public_message_recyclerView)?.let(::rows)?.firstOrNull { texts(it).contains("欢迎使用客户端") } }
        waitUntil { row() != null }
        assertEquals(true, texts(row()!!).contains("未读"))
        row()!!.performClick()
        val intent = shadowOf(messages.get()).nextStartedActivity
        // The list is paused and stopped here, so the later restart().resume() brings it back to
        // the foreground before the read label is checked.
        messages.pause().stop()

        val info = Robolectric.buildActivity(PublicMsgInfoActivity::class.java, intent).setup().get()
        val html = info.v<TextView>(R.id.html_tv)
        waitUntil { html.text.contains("欢迎！请先阅读 社区守则。") }
        tapSpan(html, URLSpan::class.java)
        val thread = shadowOf(info).nextStartedActivity
        assertEquals(PostViewActivity::class.java.name, thread.component!!.className)
        assertEquals("15", thread.getStringExtra("tid"))
        tapSpan(html, ImageSpan::class.java)
        val photo = shadowOf(info).nextStartedActivity
        assertEquals(PhotoFullViewActivity::class.java.name, photo.component!!.className)
        assertEquals(server.baseUrl() + "static/image/pic/client.png", photo.getStringExtra("urlStr"))

        // Runs main-looper work due within the next 300 ms of fake time before the list comes
        // back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        messages.restart().resume()
        waitUntil { texts(row()!!).contains("已读") }
        // a page without the message (the session ended) shows the error view
        server.pages["subop=viewg"] = "<div id=\"messagetext\"><p>您需要先登录才能继续本操作</p></div>"
        // The same intent is reused, so only the changed page separates this screen from the one
        // that loaded.
        val failed = Robolectric.buildActivity(PublicMsgInfoActivity::class.java, intent).setup().get()
        waitUntil { "加载失败，点击重试" in texts(failed.window.decorView) }
    }
}
