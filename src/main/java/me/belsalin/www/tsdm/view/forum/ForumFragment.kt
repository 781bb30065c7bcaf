/*
 * Shows one forum's threads as a sectioned list, with one header per page, filtered to a single
 * thread type. Pages arrive as a sticky EventBus event holding the forum id and a page-to-data
 * map. getForumData stores them, and once the view is set up and visible, lazyLoad turns each page
 * not yet shown into a header plus thread rows. Scrolling to the end makes LoadMoreListener fetch
 * the next page, merge it into a copy of the map and post a new sticky event, so new data always
 * comes back in through getForumData. Tapping a thread row opens PostViewActivity.
 */
package me.belsalin.www.tsdm.view.forum

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.Utils
import com.chad.library.adapter.base.BaseQuickAdapter

import java.util.ArrayList

import kotlinx.android.synthetic.main.fragment_forum.view.*
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.android.UI

import me.belsalin.www.tsdm.R
import me.belsalin.www.tsdm.SectionEntity.ForumSection
import me.belsalin.www.tsdm.appConst.ApiConst
import me.belsalin.www.tsdm.jsonData.ForumData
import me.belsalin.www.tsdm.utils.HttpUtils
import me.belsalin.www.tsdm.utils.JsonUtils
import me.belsalin.www.tsdm.utils.MyDividerItemDecoration
import me.belsalin.www.tsdm.view.BaseFragment
import me.belsalin.www.tsdm.view.forum.adapter.ForumRecyclerAdapter

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.coroutines.experimental.bg

class ForumFragment : BaseFragment() {
    private var fid = 0
    private var isUserVisible = false
    private var page = 0
    private val adapter: ForumRecyclerAdapter by lazy { ForumRecyclerAdapter(ArrayList()) }
    /**
     * Sorted by page number, so lazyLoad walks pages in ascending order and leaves page at the
     * highest key.
     */
    private val beanMap = sortedMapOf<Int, ForumData>()
    /**
     * Holds the page numbers already turned into list rows, so an event that repeats old pages
     * only adds the new ones.
     */
    private val pageSet = hashSetOf<Int>()
    private var type = "全部"
    /**
     * True replaces the list contents and false appends to them; the value comes from the latest
     * event.
     */
    private var isSetNewBean = true

    /**
     * 实现BaseFragment抽象
     */
    override fun getLayoutId(): Int {
        return R.layout.fragment_forum
    }

    override fun initViewProperty(savedInstanceState: Bundle?) {
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
        arguments?.apply {
            // Throws if the arguments hold no "type" string.
            type = getString("type")!!
        }

        rootView?.let {
            val linearLayoutManager = LinearLayoutManager(context).apply { orientation = LinearLayoutManager.VERTICAL }
            adapter.setOnItemClickListener(RecyclerViewItemOnClick())
            it.fragmentForum_recyclerView.addItemDecoration(MyDividerItemDecoration(context!!, 1f, 0f, 0f))
            adapter.apply {
                setOnLoadMoreListener(LoadMoreListener(), it.fragmentForum_recyclerView)
                enableLoadMoreEndClick(true)
            }
            it.fragmentForum_recyclerView.setHasFixedSize(true)
            it.fragmentForum_recyclerView.layoutManager = linearLayoutManager
            it.fragmentForum_recyclerView.adapter = adapter
        }
    }


    /**
     * 实现BaseFragment抽象
     */
    override fun lazyLoad() {
        // Load more stays off while rows are rebuilt, so a fetch cannot start in the middle of an
        // update.
        adapter.setEnableLoadMore(false)
        beanMap.forEach {
            // add returns false for a page already shown, so that page is neither rebuilt nor
            // duplicated; page 0 is always skipped.
            val isAddPage = pageSet.add(it.key)
            page = it.key
            if (isAddPage && page != 0) {
                val threads = ArrayList<ForumData.Thread>()
                if (type == "全部")
                    threads.addAll(it.value.thread)
                else {
                    for (thread in it.value.thread) {
                        if (thread.typehtml.contains(type))
                            threads.add(thread)
                    }
                }
                // With the "visibility_post_top" preference off, only threads whose displayorder
                // is "0" are kept; the default of true keeps them all.
                val isVisibilityPostTop = PreferenceManager.getDefaultSharedPreferences(Utils.getApp().applicationContext).getBoolean("visibility_post_top", true)
                val sdList = ArrayList<ForumSection>()
                // The header row carries only the page number as its text.
                sdList.add(ForumSection(true, page.toString()))
                for (thread in threads) {
                    if (isVisibilityPostTop)
                        sdList.add(ForumSection(thread))
                    else {
                        if (thread.displayorder.trim() == "0")
                            sdList.add(ForumSection(thread))
                    }
                }
                // For a fresh data set, the list jumps to the top before its contents are
                // replaced.
                if (isSetNewBean) {
                    rootView?.apply { fragmentForum_recyclerView.layoutManager!!.scrollToPosition(0) }
                    adapter.setNewData(sdList)
                } else
                    adapter.addData(sdList)
            }
        }
        adapter.setEnableLoadMore(true)
    }


    override fun onResume() {
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
        super.onResume()
    }


    override fun onDestroyView() {
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)
        // Requests are tagged with classTag plus type, so only this fragment's fetches are
        // cancelled.
        HttpUtils.cancelRequestFromTag(classTag + type)
        beanMap.clear()
        super.onDestroyView()
    }


    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun getForumData(data: ForumActivity.ForumEventBusData) {
        //注意清空beanMap，不然旧的数据会一直保留
        beanMap.clear()
        beanMap.putAll(data.beanMap)
        fid = data.fid
        isSetNewBean = data.isSetNewBean
        if (isSetNewBean) {
            // Forgetting which pages were shown makes lazyLoad rebuild every page in the new map.
            pageSet.clear()
        }
        //没有执行这个判断，在首次Fragment创建时候将会重复执行lazyLoad方法
        if (isInit && isUserVisible) {
            lazyLoad()
            isLoad = true
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        this.isUserVisible = isVisibleToUser
        if (!isVisibleToUser) {
            // Hiding the page marks loading as ended, so no fetch starts for a list nobody sees.
            adapter.loadMoreEnd()
        } else {
            lazyLoad()
        }
        super.setUserVisibleHint(isVisibleToUser)
    }

    private inner class LoadMoreListener : BaseQuickAdapter.RequestLoadMoreListener {
        override fun onLoadMoreRequested() {
            async(UI) {
                // With pages 1 to 3 shown, page is 3 and this asks for page 4.
                page += 1
                LogUtils.d(page)
                val apiStr = ApiConst.FORUM + "fid=$fid&page=$page"
                // The blocking request runs on a background thread while the coroutine resumes on
                // the UI thread.
                val response = bg { HttpUtils.getOfStringResponse(apiStr, classTag + type) }.await()
                if (response.isSuccess) {
                    val bean = JsonUtils.jsonToBean(response.result.toString(), ForumData::class.java)
                    // An empty thread list is taken as being past the last page, so loading stops.
                    if (bean.thread.isNotEmpty()) {
                        // The copy keeps the earlier pages, and posting with false makes
                        // getForumData keep pageSet, so lazyLoad then appends only page 4.
                        val map = java.util.TreeMap<Int, ForumData>()
                        map.putAll(beanMap)
                        map[page] = bean
                        EventBus.getDefault().postSticky(ForumActivity.ForumEventBusData(fid, map, false))
                        adapter.loadMoreComplete()

                    } else {
                        adapter.loadMoreEnd()
                    }
                } else {
                    // The failed page is asked for again on retry.
                    page -= 1
                    adapter.loadMoreFail()
                }
            }
        }
    }

    private inner class RecyclerViewItemOnClick : BaseQuickAdapter.OnItemClickListener {
        override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
            // Header rows carry no thread, so clicking them does nothing.
            val item = adapter.data[position] as ForumSection
            //判断是否为头，是头是没有数据的，不做动作
            if (!item.isHeader) {
                val intent = Intent(context, PostViewActivity::class.java)
                intent.putExtra("tid", item.t.tid)
                intent.putExtra("fid", fid.toString())
                startActivity(intent)
            }
        }
    }
}
