/*
 * Shows one forum board whose id comes from the launching intent. loadForumData fetches the board
 * on a background pool and then fills the toolbar, the drawer header, and the subforum and
 * moderator lists. On the first successful load it builds one tab fragment per thread type. Thread
 * data reaches those fragments as a sticky ForumEventBusData event. Reloads come from
 * swipe-to-refresh and from a successful new-thread event, and the sticky board event is cleared
 * on create and destroy so another board's data is not picked up.
 */
package me.belsalin.www.tsdm.view.forum

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v4.app.Fragment
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.blankj.utilcode.util.LogUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions

import com.chad.library.adapter.base.BaseQuickAdapter
import kotlinx.android.synthetic.main.activity_forum.*
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.async

import me.belsalin.www.tsdm.R
import me.belsalin.www.tsdm.appConst.ApiConst
import me.belsalin.www.tsdm.jsonData.ForumData
import me.belsalin.www.tsdm.utils.HttpUtils
import me.belsalin.www.tsdm.utils.JsonUtils
import me.belsalin.www.tsdm.view.BaseEventBusActivity
import me.belsalin.www.tsdm.view.forum.adapter.ForumNavItemListRecyclerAdapter
import me.belsalin.www.tsdm.view.user.ProfileActivity

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.coroutines.experimental.POOL

import java.util.TreeMap

class ForumActivity : BaseEventBusActivity(), NavigationView.OnNavigationItemSelectedListener {
    private lateinit var navHeadLayout: View
    private val subforumItemAdapter by lazy { ForumNavItemListRecyclerAdapter(arrayListOf()) }
    private val moderatorItemAdapter by lazy { ForumNavItemListRecyclerAdapter(arrayListOf()) }
    /**
     * Guards setTabLayoutData so tabs and fragments are built once; later refreshes only post new
     * data to the existing fragments.
     */
    private var isFirstRun: Boolean = true
    /**
     * Fixed at 1 and used twice: in the request URL, and as the key of the map posted to the
     * fragments.
     */
    private val page = 1
    /**
     * Falls back to 0 when the intent has no "fid"; that 0 is then sent in the request as it is.
     */
    private val getFid: Int by lazy {
        intent.getIntExtra("fid", 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forum)
        val toolbar = findViewById<Toolbar>(R.id.activity_toolbar)
        displayToolBarBack(toolbar)
        // Clears any board event left by another ForumActivity, such as a parent board that opened
        // this one from its subforum list, so this screen's fragments do not show that data.
        EventBus.getDefault().removeStickyEvent(ForumEventBusData::class.java)

        // Must be assigned before loadForumData runs, because its coroutine reads the header views
        // through this field.
        navHeadLayout = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)
        loadForumData(true)

        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary)
        swipeRefreshLayout.setOnRefreshListener {
            loadForumData(true)
        }
        // The spinner stays on until the end of loadForumData's coroutine turns it off, on both
        // the success and the error path.
        swipeRefreshLayout.isRefreshing = true
    }

    /**
     * Runs on every successful load, so the layout manager and click listener are set again each
     * time and setNewData replaces the list. A Subforum click opens a new ForumActivity with that
     * subforum's fid, and a Moderator click opens ProfileActivity by username.
     */
    private fun setNavItemRecycler(recyclerView: RecyclerView, adapter: ForumNavItemListRecyclerAdapter, list: List<Any>) {
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        adapter.openLoadAnimation(BaseQuickAdapter.ALPHAIN) //添加动画
        adapter.setOnItemClickListener { baseQuickAdapter, _, i ->
            val data = baseQuickAdapter.data[i]
            if (data is ForumData.Subforum) {
                val intent = Intent(this, ForumActivity::class.java)
                intent.putExtra("fid", data.fid.toInt())
                startActivity(intent)
            } else if (data is ForumData.Moderator) {
                val intent = Intent(this, ProfileActivity::class.java)
                intent.putExtra("username", data.username)
                startActivity(intent)
            }
        }
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.adapter = adapter
        adapter.setNewData(list)
    }

    /**
     * The UI coroutine suspends on the pool job, so the views are only touched on the main thread.
     * The second await returns the already finished result rather than sending the request again.
     * Only status 0 updates the screen, and any other status returns without a message.
     */
    private fun loadForumData(isSetNewBean: Boolean) {
        async(UI) {
            val apiStr = ApiConst.FORUM + "fid=$getFid&page=$page"
            LogUtils.d(apiStr)
            // Tagged with classTag so onDestroy can cancel the request if it is still pending.
            val response = async(POOL) { HttpUtils.getOfStringResponse(apiStr, classTag) }
            if (response.await().isSuccess) {
                val bean = JsonUtils.jsonToBean(response.await().result.toString(), ForumData::class.java)
                if (bean.status == 0) {
                    val toolbar = findViewById<Toolbar>(R.id.activity_toolbar)
                    toolbar.title = bean.forumname
                    navHeadLayout.findViewById<TextView>(R.id.forum_tv).text = bean.forumname
                    val glideOptions = RequestOptions()
                            .centerCrop()
                            .error(R.drawable.ic_tsdm)
                    val navImg = navHeadLayout.findViewById<ImageView>(R.id.forum_imageView)

                    Glide.with(this@ForumActivity)
                            .load(bean.forumCover)
                            .apply(glideOptions)
                            .transition(DrawableTransitionOptions().crossFade(300)) //渐变效果
                            .into(navImg)
                    val subforumRecycler = navHeadLayout.findViewById<RecyclerView>(R.id.subforum_recyclerView)
                    val moderatorRecycler = navHeadLayout.findViewById<RecyclerView>(R.id.moderator_recyclerView)
                    setNavItemRecycler(subforumRecycler, subforumItemAdapter, bean.subforum)
                    setNavItemRecycler(moderatorRecycler, moderatorItemAdapter, bean.moderator)

                    // Clearing the flag before building tabs means a refresh never creates a
                    // second set of fragments.
                    if (isFirstRun) {
                        isFirstRun = false
                        setTabLayoutData(bean = bean)
                    }
                    // With no threads, the drawer is opened to point at the subforums and no event
                    // is posted, so the fragments keep whatever they last showed. Otherwise the
                    // page's bean is posted sticky, so a fragment that registers later still
                    // receives it.
                    if (bean.thread.isEmpty()) {
                        toastWarningMsg("没有帖子 %>_<% ,去子版块看看吧")
                        findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(Gravity.END)
                    } else {
                        //send new data to page
                        EventBus.getDefault().postSticky(ForumEventBusData(getFid, TreeMap<Int, ForumData>().apply { put(page, bean) }, isSetNewBean))
                    }
                }
            } else toastErrorMsg("获取数据出错啦")
            if (swipeRefreshLayout.isRefreshing) swipeRefreshLayout.isRefreshing = false
        }
    }

    /**
     * Builds one fragment per threadtype entry and passes each tab title as its "type" argument.
     * The first entry's name is replaced by a fixed label; for example, three entries give the
     * titles [label, name1, name2]. An empty list creates no tabs.
     */
    private fun setTabLayoutData(bean: ForumData) {
        val dataList = bean.threadtype
        if (dataList.isNotEmpty()) {
            //init tab layout
            val titles = Array(dataList.size) { i ->
                if (i == 0) "全部" else dataList[i].name
            }
            //get ForumFragment
            val frgList = arrayListOf<Fragment>()
            titles.forEach {
                val fragment = ForumFragment()
                val b = Bundle()
                b.putString("type", it)
                fragment.arguments = b
                frgList.add(fragment)
            }
            tabLayout.setViewPager(view_pager, titles, this, frgList)
        }
    }

    override fun onDestroy() {
        // Cancels this screen's pending requests and drops its sticky board event so the next
        // screen does not inherit it.
        HttpUtils.cancelRequestFromTag(classTag)
        EventBus.getDefault().removeStickyEvent(ForumEventBusData::class.java)
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.forum_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_nav -> {
                // Toggles the right-hand (END) drawer that holds the header built in
                // loadForumData.
                if (drawer_layout.isDrawerOpen(GravityCompat.END)) {
                    drawer_layout.closeDrawer(GravityCompat.END)
                } else {
                    drawer_layout.openDrawer(GravityCompat.END)
                }
                true
            }
            R.id.action_newThread -> {
                val intent = Intent(this, NewThreadActivity::class.java)
                // Passes this board's fid so the new thread is posted to the same board.
                intent.putExtra("fid", getFid)
                startActivity(intent)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Consumes every drawer menu selection without doing anything.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        return true
    }

    override fun onBackPressed() {
        // Back closes an open drawer first and only leaves the screen when the drawer is already
        // closed.
        if (drawer_layout.isDrawerOpen(GravityCompat.END)) drawer_layout.closeDrawer(GravityCompat.END)
        else super.onBackPressed()
    }

    /**
     * beanMap maps page number to bean. isSetNewBean tells receivers whether the data replaces
     * what they already show.
     */
    data class ForumEventBusData(val fid: Int, val beanMap: TreeMap<Int, ForumData>, val isSetNewBean: Boolean)

    //Subscribe to get the NewThreadActivity isPostSuccess News
    //if success refresh ForumFragment
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun postNewThreadSuccess(isSuccessData: NewThreadActivity.IsPostNewThreadDataSuccess) {
        /**
         * Reloads only on success. The sticky event is removed in either case, so it is handled
         * once and does not fire again when a subscriber registers later.
         */
        if (isSuccessData.isSuccess) loadForumData(true)
        EventBus.getDefault().removeStickyEvent(NewThreadActivity.IsPostNewThreadDataSuccess::class.java)
    }
}
