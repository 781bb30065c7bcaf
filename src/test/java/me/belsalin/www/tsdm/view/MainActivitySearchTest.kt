/*
 * Drives MainActivity's search view: the search-type dialog, text entry and the search icon, plus
 * the history list. Thread, user id, username and forum searches must open their screens with the
 * right extra. Full-text search needs a login and opens SearchResultActivity, whose list pages to
 * its end and opens a tapped thread. Refused input shows a toast, starts nothing and leaves the
 * history unchanged. The test reads the history by pausing and resuming the activity.
 */
package me.belsalin.www.tsdm.view

import android.content.Intent
import android.os.Looper
import android.support.design.widget.NavigationView
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import me.belsalin.www.tsdm.AppTest
import me.belsalin.www.tsdm.R
import me.belsalin.www.tsdm.view.forum.ForumActivity
import me.belsalin.www.tsdm.view.forum.PostViewActivity
import me.belsalin.www.tsdm.view.forum.SearchResultActivity
import me.belsalin.www.tsdm.view.user.LoginActivity
import me.belsalin.www.tsdm.view.user.ProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class MainActivitySearchTest : AppTest() {
    /**
     * Lazy, so each test chooses when setup runs, while search and history always use the same
     * activity.
     */
    private val main: ActivityController<MainActivity> by lazy { Robolectric.buildActivity(MainActivity::class.java) }
    private val a get() = main.get()
    private val searchView get() = a.findViewById<View>(R.id.searchView)!!

    /** Opens the search view if closed, picks the type in its dialog, enters the text and taps the search icon. */
    private fun search(type: Int, text: String): Intent? {
        // The menu item toggles the view, so it is clicked only when the view is hidden; a second
        // click would close it.
        if (!searchView.isShown) shadowOf(a).clickMenuItem(R.id.action_search)
        a.findViewById<View>(R.id.search_type_tv)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, type, type.toLong())
        a.findViewById<EditText>(R.id.search_input_et)!!.setText(text)
        a.findViewById<View>(R.id.search_icon_img)!!.performClick()
        return shadowOf(a).nextStartedActivity
    }

    private fun history(): List<String> {
        // The history list is shown again on resume, so pause and resume refresh it before its
        // adapter is read.
        main.pause().resume()
        val adapter = a.findViewById<ListView>(R.id.search_history_lv)!!.adapter
        return (0 until adapter.count).map { adapter.getItem(it) as String }
    }

    @Test
    fun searchOpensTheScreensOfEachTypeAndKeepsItsHistory() {
        main.setup()
        shadowOf(a).clickMenuItem(R.id.action_search)
        assertTrue(searchView.isShown)
        shadowOf(a).clickMenuItem(R.id.action_search)
        assertFalse(searchView.isShown)
        shadowOf(a).clickMenuItem(R.id.action_search)
        // The back key while the view is open must close it, and onKeyDown is expected to return
        // false.
        assertFalse(a.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertFalse(searchView.isShown)
        fun opens(type: Int, text: String, screen: Class<*>, key: String, value: Any) {
            val intent = search(type, text)!!
            assertEquals(a.resources.getStringArray(R.array.search_type)[type], a.findViewById<TextView>(R.id.search_type_tv)!!.text)
            assertEquals(screen.name, intent.component!!.className)
            // fid must arrive as an Int while tid, uid and username arrive as strings, so the
            // extra is compared with value's own type.
            assertEquals(value, intent.extras!!.get(key))
            assertFalse(searchView.isShown)
            main.pause().resume() // back from the opened screen
        }
        opens(1, "15", PostViewActivity::class.java, "tid", "15")
        opens(2, "2", ProfileActivity::class.java, "uid", "2")
        opens(3, "bob", ProfileActivity::class.java, "username", "bob")
        opens(4, "1", ForumActivity::class.java, "fid", 1)
        // full text, logged in: the results, paged at the list's end, a tap opens the thread
        val uid = a.findViewById<NavigationView>(R.id.nav_view)!!.getHeaderView(0).findViewById<TextView>(R.id.uid_tv)!!
        // Login waits until the navigation header shows its uid text.
        waitUntil { uid.text.startsWith("uid") }
        login("alice", "alice123")
        val intent = search(0, "测试主题")!!
        assertEquals(SearchResultActivity::class.java.name, intent.component!!.className)
        val results = Robolectric.buildActivity(SearchResultActivity::class.java, intent).setup().get()
        val list = results.findViewById<RecyclerView>(R.id.search_recyclerView)!!
        waitUntil { "测试主题 12" in texts(list) }
        // Scrolling to the end on each check lets the next page load, until the last item is the
        // no-more footer.
        waitUntil {
            list.scrollToPosition(list.adapter!!.itemCount - 1)
            (list.findViewHolderForAdapterPosition(list.adapter!!.itemCount - 1)?.itemView as? TextView)?.text == "没有更多了"
        }
        // 11 adapter items: the footer, which is the last item, plus ten results.
        assertEquals(11, list.adapter!!.itemCount)
        list.scrollToPosition(0)
        waitUntil { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals("12", shadowOf(results).nextStartedActivity.getStringExtra("tid"))
        // the history: shown again on resume, then cleared
        assertEquals(setOf("15", "2", "bob", "1", "测试主题"), history().toSet())
        a.findViewById<View>(R.id.search_clean_history_tv)!!.performClick()
        assertEquals(emptyList<String>(), history())
    }

    @Test
    fun searchRefusesWhatItCannotUse() {
        main.setup()
        // Refused cases: a blank text, a non-numeric thread id, a user id with a letter, a
        // negative forum id, a forum id above Int's 2147483647, and full text without a login.
        for ((type, text, message) in listOf(Triple(0, " ", "请输入搜索内容"), Triple(1, "abc", "请输入正确的主题ID"),
                Triple(2, "1a", "请输入正确的用户ID"), Triple(4, "-1", "请输入正确的版块ID"), Triple(4, "99999999999", "请输入正确的版块ID"), Triple(0, "测试", "请先登录"))) {
            assertNull(search(type, text))
            assertEquals(message, ShadowToast.getTextOfLatestToast())
            assertTrue(searchView.isShown)
        }
        // full text needs login: the login screen follows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // None of the refused texts entered the history.
        assertEquals(emptyList<String>(), history())
    }

    @Test
    fun aResultWithoutAnAuthorLinkIsListed() {
        login("alice", "alice123")
        val results = Robolectric.buildActivity(SearchResultActivity::class.java, Intent(app, SearchResultActivity::class.java).putExtra("searchText", "新番预告")).setup().get()
        waitUntil { texts(results.findViewById<RecyclerView>(R.id.search_recyclerView)!!).containsAll(listOf("下季度新番预告", "新番情报")) }
    }
}
