/*
 * Checks the forum list of a group, opened from MainActivity. Each of the group's forums must
 * appear with its count of posts made today and an icon from the meta data, and sub-forums must
 * stay off the list. A forum that the server gains after the meta was cached must still be listed.
 */
package me.belsalin.www.tsdm.view.forum

import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.widget.ImageView
import me.belsalin.www.tsdm.AppTest
import me.belsalin.www.tsdm.R
import me.belsalin.www.tsdm.model.PostModel
import me.belsalin.www.tsdm.view.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ForumListActivityTest : AppTest() {
    @Test
    fun tappingAGroupListsItsForumsWithTodaysPostsAndIcons() {
        // one post today, in 综合讨论
        val alice = login("alice", "alice123")
        // A status of 0 marks the reply as accepted, giving one post today in that forum.
        assertEquals(0, PostModel().httpSubmitPost("2", "1", alice.formhash, "今天的回复", "", "", "", null, "test")!!.status)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { "动漫讨论区" in texts(main.window.decorView) }
        row(main.window.decorView, "动漫讨论区").performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(ForumListActivity::class.java.name, intent.component!!.className)
        val a = Robolectric.buildActivity(ForumListActivity::class.java, intent).setup().get()
        // The joined texts must end with the group name, then each forum followed by its count of
        // today's posts.
        waitUntil { texts(a.window.decorView).joinToString("|").endsWith("动漫讨论区|综合讨论|今日: 1|新番情报|今日: 0") }
        // A sub-forum is not listed with the group's forums.
        assertFalse("同人创作" in texts(a.window.decorView))
        // each forum's icon, from meta, is loaded
        val list = a.findViewById<RecyclerView>(R.id.forumList_recyclerView)!!
        // Every row currently laid out must have its icon loaded.
        waitUntil { (0 until list.childCount).all { list.getChildAt(it).findViewById<ImageView>(R.id.forumList_img)!!.loaded() } }
    }

    @Test
    fun aForumOpenedAfterTheMetaWasCachedIsListed() {
        val cache = app.getSharedPreferences("json_cache", Context.MODE_PRIVATE)
        // The meta must be cached first, so the forum added next is missing from that cache.
        waitUntil { !cache.getString("META_CACHE", "").isNullOrBlank() }
        // A forum with id 7 added to group 1 after the meta was cached.
        server.addForum(7, 1, "新开版块")
        val a = Robolectric.buildActivity(ForumListActivity::class.java, Intent().putExtra("gid", 1)).setup().get()
        // The new forum appears at the end of group 1's list even though the cached meta lacks it.
        waitUntil { texts(a.window.decorView).joinToString("|").endsWith("新番情报|今日: 0|新开版块|今日: 0") }
    }
}
