package me.belsalin.www.tsdm.view

import android.content.Context
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.Toolbar
import android.view.View
import me.belsalin.www.tsdm.AppTest
import me.belsalin.www.tsdm.MyApplication
import me.belsalin.www.tsdm.R
import me.belsalin.www.tsdm.appConst.MetaDataConst
import me.belsalin.www.tsdm.view.forum.MainForumFragment
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class MainActivityTest : AppTest() {
    private val groups = listOf("动漫讨论区", "站务区")
    private val cache get() = app.getSharedPreferences("json_cache", Context.MODE_PRIVATE)

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun shown(a: MainActivity) = texts(a.window.decorView)

    @Test
    fun startShowsTheForumGroups() {
        assertTrue(app is MyApplication)
        val activity = start()
        assertTrue(activity.findViewById<Toolbar>(R.id.toolbar) != null)
        assertTrue(activity.findViewById<DrawerLayout>(R.id.drawer_layout) != null)
        waitUntil { shown(activity).containsAll(groups) }
        // the app's set-up: meta fetched and cached, the bus built with the generated index
        waitUntil { MetaDataConst.metaDataConst != null && cache.getString("META_CACHE", "")!!.contains("forum_info") }
        assertTrue(EventBus.getDefault().toString().contains("indexCount=1"))
        // recreated, as on rotation: the restored forum fragment alone
        val recreated = Robolectric.buildActivity(MainActivity::class.java).setup().recreate().get()
        assertEquals(1, recreated.supportFragmentManager.fragments.count { it is MainForumFragment })
    }

    @Test
    fun groupsComeFromTheCacheUntilRefreshedAndTheErrorViewReloads() {
        // a cached list is shown without the server; a failed refresh keeps it and warns
        cache.edit().putString("FORUM_GROUP_CACHE", """{"status":0,"group":[{"title":"旧分区","gid":9}]}""").commit()
        server.down = true
        var a = start()
        waitUntil { "旧分区" in shown(a) }
        a.findViewById<View>(R.id.forumGroup_refresh)!!.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "获取数据失败" && "旧分区" in shown(a) }
        // a refresh that reaches the server replaces the list and the cache
        server.down = false
        a.findViewById<View>(R.id.forumGroup_refresh)!!.performClick()
        waitUntil { shown(a).containsAll(groups) && "旧分区" !in shown(a) }
        assertTrue(cache.getString("FORUM_GROUP_CACHE", "")!!.contains("站务区"))
        // nothing cached and no server: the error view, and a tap on it reloads
        cache.edit().clear().commit()
        server.down = true
        a = start()
        waitUntil { "加载失败，点击重试" in shown(a) }
        assertFalse(shown(a).any { it in groups })
        server.down = false
        val error = find(a.window.decorView, "加载失败，点击重试")!!
        (error.parent as View).performClick()
        waitUntil { shown(a).containsAll(groups) && "加载失败，点击重试" !in shown(a) }
    }
}
