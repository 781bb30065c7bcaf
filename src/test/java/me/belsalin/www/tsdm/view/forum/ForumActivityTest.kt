/*
 * Drives forum screens against the test server. A group's list opens a forum with type tabs and an
 * image. Its threads page in at the list's end, and a pull refreshes page 1. A tab filters by
 * type, and the drawer links sub-forums and moderators. Other cases check that pinned threads
 * follow the visibility setting, that an empty forum opens its drawer with a toast, and that a
 * page that failed to load is retried by tapping its footer. The private helpers read the visible
 * fragment's list, its sections and footer, and stand in for the drawer's slide and a pull.
 */
package me.belsalin.www.tsdm.view.forum

import android.content.Intent
import android.os.SystemClock
import android.preference.PreferenceManager
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import me.belsalin.www.tsdm.AppTest
import me.belsalin.www.tsdm.R
import me.belsalin.www.tsdm.SectionEntity.ForumSection
import me.belsalin.www.tsdm.model.PostModel
import me.belsalin.www.tsdm.view.forum.adapter.ForumRecyclerAdapter
import me.belsalin.www.tsdm.view.user.ProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ForumActivityTest : AppTest() {
    @Test
    fun aForumShowsItsTypesDrawerAndPagesOfThreads() {
        val forums = Robolectric.buildActivity(ForumListActivity::class.java, Intent().putExtra("gid", 1)).setup().get()
        waitUntil { "综合讨论" in texts(forums.window.decorView) }
        row(forums.window.decorView, "综合讨论").performClick()
        val a = Robolectric.buildActivity(ForumActivity::class.java, shadowOf(forums).nextStartedActivity).setup().get()
        // The tabs are the all tab followed by each thread type of the forum.
        waitUntil { texts(a.findViewById<View>(R.id.tabLayout)!!) == listOf("全部", "讨论", "求助", "分享") }
        assertEquals("综合讨论", a.findViewById<Toolbar>(R.id.activity_toolbar)!!.title)
        waitUntil { a.findViewById<ImageView>(R.id.forum_imageView)!!.loaded() }
        // page 1 (pinned first), then more pages at the list's end until the last
        var list = list(a)
        // The scroll inside the check lets each next page load until the footer says there is no
        // more.
        waitUntil { list.scrollToPosition(list.adapter!!.itemCount - 1); footer(list) == "没有更多了" }
        assertEquals("欢迎来到综合讨论区", threads(list)[0].title)
        // Twelve threads in all over three pages, with a header section "1", "2", "3" before each
        // page's threads.
        assertEquals(12, threads(list).size)
        assertEquals(listOf("1", "2", "3"), data(list).filter { it.isHeader }.map { it.header })
        // pull to refresh: page 1 anew, where a thread just replied to comes first after the pinned one
        val alice = login("alice", "alice123")
        // A reply to a thread, so the refreshed page 1 is expected to move that thread up, right
        // after the pinned one.
        PostModel().httpSubmitPost("2", "1", alice.formhash, "顶一下", "", "", "", null, "test")
        list.scrollToPosition(0)
        // SwipeRefreshLayout only starts a pull when its child cannot scroll up, so the list must
        // be at its top.
        waitUntil { !list.canScrollVertically(-1) }
        pull(a.findViewById(R.id.swipeRefreshLayout)!!)
        waitUntil { threads(list)[1].title == "高阶讨论（阅读权限20）" && !a.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)!!.isRefreshing }
        // a type's tab lists that type only
        find(a.findViewById<View>(R.id.tabLayout)!!, "求助")!!.performClick()
        // Choosing a tab makes another ForumFragment visible, so the list is looked up again until
        // it is a new one with threads.
        waitUntil { list(a) != list && threads(list(a)).isNotEmpty() }
        list = list(a)
        assertTrue(threads(list).all { it.typehtml == "[求助]" })
        // the drawer: sub-forums open their forum, moderators their profile
        shadowOf(a).clickMenuItem(R.id.action_nav)
        val drawer = a.findViewById<DrawerLayout>(R.id.drawer_layout)!!
        waitUntil { opened(drawer) }
        val nav = a.findViewById<View>(R.id.nav_view)!!
        // The drawer lists the forum, a sub-forum heading and its sub-forum, then a moderator
        // heading and the moderators.
        assertEquals(listOf("综合讨论", "子版块", "同人创作", "版主", "alice", "dev_author"), texts(nav))
        row(nav, "同人创作").performClick()
        var next = shadowOf(a).nextStartedActivity
        assertEquals(ForumActivity::class.java.name, next.component!!.className)
        assertEquals(5, next.getIntExtra("fid", 0))
        row(nav, "dev_author").performClick()
        next = shadowOf(a).nextStartedActivity
        assertEquals(ProfileActivity::class.java.name, next.component!!.className)
        assertEquals("dev_author", next.getStringExtra("username"))
    }

    @Test
    fun pinnedThreadsFollowTheSettingAndAnEmptyForumOpensTheDrawer() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("visibility_post_top", false).commit()
        // With pinned threads hidden, the first thread is a regular one and the pinned welcome
        // thread is absent.
        val a = Robolectric.buildActivity(ForumActivity::class.java, Intent(app, ForumActivity::class.java).putExtra("fid", 1)).setup().get()
        waitUntil { threads(list(a)).isNotEmpty() }
        assertEquals("测试主题 12", threads(list(a))[0].title)
        assertFalse(threads(list(a)).any { it.title == "欢迎来到综合讨论区" })
        // fid 4 has no threads, so its drawer opens with the sub-forum list and a toast points to
        // the sub-forums.
        val empty = Robolectric.buildActivity(ForumActivity::class.java, Intent(app, ForumActivity::class.java).putExtra("fid", 4)).setup().get()
        val drawer = empty.findViewById<DrawerLayout>(R.id.drawer_layout)!!
        waitUntil { opened(drawer) && "水区分部" in texts(drawer) }
        assertEquals("没有帖子 %>_<% ,去子版块看看吧", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aPageThatFailedToLoadIsAskedForAgain() {
        val a = Robolectric.buildActivity(ForumActivity::class.java, Intent(app, ForumActivity::class.java).putExtra("fid", 1)).setup().get()
        waitUntil { threads(list(a)).isNotEmpty() }
        val list = list(a)
        server.down = true
        // With the server down, the next page fails and the footer turns into a retry prompt.
        waitUntil { list.scrollToPosition(list.adapter!!.itemCount - 1); footer(list) == "加载失败，点击重试" }
        server.down = false
        list.findViewHolderForAdapterPosition(list.adapter!!.itemCount - 1)!!.itemView.performClick()
        waitUntil { list.scrollToPosition(list.adapter!!.itemCount - 1); footer(list) == "没有更多了" }
        // After the retry the pages are still "1", "2", "3", with none repeated or skipped.
        assertEquals(listOf("1", "2", "3"), data(list).filter { it.isHeader }.map { it.header })
    }

    /** Runs the drawer's slide, which a device runs as it draws frames. */
    private fun opened(drawer: DrawerLayout): Boolean {
        // computeScroll advances the drawer's slide by one step, so the open state is reached
        // across repeated checks.
        drawer.computeScroll()
        return drawer.isDrawerOpen(GravityCompat.END)
    }

    /**
     * Each type tab has its own ForumFragment; the one with userVisibleHint set is the one shown.
     */
    private fun list(a: ForumActivity) = a.supportFragmentManager.fragments.first { it is ForumFragment && it.userVisibleHint }.view as RecyclerView

    @Suppress("UNCHECKED_CAST")
    private fun data(list: RecyclerView) = (list.adapter as ForumRecyclerAdapter).data as List<ForumSection>

    private fun threads(list: RecyclerView) = data(list).filter { !it.isHeader }.map { it.t }

    /**
     * Null while the last item has no view holder, as when it is not laid out yet.
     */
    private fun footer(list: RecyclerView) =
            (list.findViewHolderForAdapterPosition(list.adapter!!.itemCount - 1)?.itemView as? TextView)?.text?.toString()

    /** A pull on the layout; its spinner's end, which calls the refresh listener, runs as a device draws, not here. */
    private fun pull(s: SwipeRefreshLayout) {
        // All events share one time, so the gesture has no real duration.
        val t = SystemClock.uptimeMillis()
        // Down at 10, a small move, then a move far beyond the trigger distance, and up, so the
        // layout starts refreshing.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_MOVE to 800f, MotionEvent.ACTION_UP to 800f))
            s.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100f, y, 0))
        assertTrue(s.isRefreshing)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(s) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }
}
