/*
 * Hosts the my-threads fragment in a bare activity against the test server, three times over.
 * Logged out it shows the empty text. Logged in it lists the user's threads with their reply
 * counts. With the server down, a new instance shows the list kept from the earlier load and then
 * the error view. Tapping the error view after the server returns reloads the list, and tapping a
 * row starts the post screen with that thread's tid.
 */
package me.belsalin.www.tsdm.view.forum

import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.TextView
import me.belsalin.www.tsdm.AppTest
import me.belsalin.www.tsdm.R
import me.belsalin.www.tsdm.view.forum.adapter.FragmentMyThreadAdapter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MyThreadFragmentTest : AppTest() {
    /** The fragment alone in a plain activity; no screen of this version shows it. */
    private fun host(): FragmentActivity {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // commitNow runs the add synchronously, so the fragment's views exist when host returns
        // and callers can look up the list at once.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, MyThreadFragment()).commitNow()
        return activity
    }

    private fun FragmentActivity.shown() = texts(window.decorView)
    /**
     * Non-null asserted, so any call before the fragment's view exists fails here rather than
     * later.
     */
    private fun FragmentActivity.list() = findViewById<RecyclerView>(R.id.my_thread_recyclerView)!!

    @Test
    fun listsMyThreadsCachedThenFreshWithEmptyAndErrorViewsAndOpensOnTap() {
        // logged out the site answers its login notice: no threads
        val loggedOut = host()
        waitUntil { loggedOut.shown().contains("暂无内容") }

        login("carol", "carol123", "3", "Paris")
        val first = host()
        waitUntil { first.shown().contains("新番情报汇总") }
        val row = rows(first.list()).first { texts(it).contains("新番情报汇总") }
        assertEquals("1", row.findViewById<TextView>(R.id.posts_num)!!.text.toString())

        // offline: the cached list at once, then the error view; a tap on it reloads
        server.down = true
        val second = host()
        // Read straight after host(), with no wait. The five titles must already be in the adapter
        // while the server is down, so they can only come from what the earlier logged-in load
        // kept.
        assertEquals(listOf("水一贴", "新番情报汇总", "测试主题 10", "测试主题 6", "高阶讨论（阅读权限20）"),
                (second.list().adapter as FragmentMyThreadAdapter).data.map { it.title })
        waitUntil { second.shown().contains("加载失败，点击重试") }
        server.down = false
        // The retry view sits beside the list in the list's parent; the first child of that parent
        // that has any text is taken to be it.
        rows(second.list().parent as ViewGroup).first { texts(it).isNotEmpty() }.performClick()
        waitUntil { second.shown().contains("测试主题 10") }
        rows(second.list()).first { texts(it).contains("测试主题 10") }.performClick()
        // nextStartedActivity takes the intent from the row tap; its extra tid must be 10, the
        // thread of the tapped title.
        val intent = shadowOf(second).nextStartedActivity
        assertEquals(PostViewActivity::class.java.name, intent.component!!.className)
        assertEquals("10", intent.getStringExtra("tid"))
    }
}
