/*
 * Shows search results for the query passed in the launching Intent, fetching each page of results
 * as HTML off the main thread and parsing it with Jsoup into list rows. onCreate sets the toolbar,
 * wraps the list in a LoadSir load service, configures the RecyclerView and starts the first load.
 * Later pages come from the adapter's load-more callback, and the load view's reload listener
 * starts a load only when none is running. The isLoad flag and the page counter are shared by all
 * these paths. Tapping a row opens the post view with that row's tid.
 */
package me.belsalin.www.tsdm.view.forum

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.OrientationHelper
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.blankj.utilcode.util.EncodeUtils
import com.blankj.utilcode.util.LogUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.kingja.loadsir.callback.Callback
import com.kingja.loadsir.core.LoadService
import com.kingja.loadsir.core.LoadSir

import kotlinx.android.synthetic.main.activity_search_result.*
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.async

import me.belsalin.www.tsdm.R
import me.belsalin.www.tsdm.utils.HttpUtils
import me.belsalin.www.tsdm.utils.MyDividerItemDecoration
import me.belsalin.www.tsdm.view.BaseActivity
import me.belsalin.www.tsdm.view.forum.adapter.SearchResListRecyclerAdapter
import me.belsalin.www.tsdm.view.loadViewCallback.LoadingCallback

import org.jetbrains.anko.coroutines.experimental.bg
import org.jsoup.Jsoup

class SearchResultActivity : BaseActivity() {


    private val _this = this

    /**
     * Set to true when loadHTML starts and back to false when its coroutine ends; only the reload
     * listener checks it before loading.
     */
    private var isLoad = false
    /**
     * Next page number to request; a first page with no results is treated as having found nothing
     * at all.
     */
    private var page: Int = 1

    /**
     * 加载视图服务
     */
    private lateinit var loadService: LoadService<Any>


    private val adapter: SearchResListRecyclerAdapter by lazy {
        SearchResListRecyclerAdapter(ArrayList())
    }

    /**
     * Read lazily under the key "searchText", so the Intent is accessed only on first use, after
     * the activity is created.
     */
    private val searchText: String by lazy {
        intent.getStringExtra("searchText")
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_result)

        /**Toolbar管理*/
        //设置Toolbar标题

        activity_toolbar.title = getString(R.string.search_result)
        //绑定Toolbar
        displayToolBarBack(activity_toolbar)

        //注册加载视图服务
        loadService = LoadSir.getDefault().register(search_recyclerView, Callback.OnReloadListener {
            // Skips the reload while a request is already in flight, so two responses cannot add
            // rows for the same page.
            if (!isLoad) {
                loadService.showCallback(LoadingCallback::class.java)
                loadHTML()
            }
        })
        initRecyclerView()
        loadHTML()
    }

    private fun initRecyclerView() {

        //添加列表适配器
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = OrientationHelper.VERTICAL
        // Unlike the reload listener, this callback calls loadHTML without checking isLoad.
        adapter.setOnLoadMoreListener({
            loadHTML()
        }, findViewById<RecyclerView>(R.id.search_recyclerView))
        adapter.enableLoadMoreEndClick(true)
        adapter.onItemClickListener = RecyclerViewItemOnClick()
        search_recyclerView.addItemDecoration(MyDividerItemDecoration(this, 1.0f, 0.0f, 0.0f))
        search_recyclerView.setHasFixedSize(true)
        search_recyclerView.layoutManager = linearLayoutManager
        search_recyclerView.adapter = adapter
    }

    /**
     * 加载数据
     */
    private fun loadHTML() {
        isLoad = true
        // The coroutine runs on the UI thread, and bg moves the HTTP call to a background thread;
        // await suspends without blocking, so the code after it can touch the adapter and views.
        async(UI) {
            //将任务转移到子线程
            val response = bg {
                // searchText and page are inserted into the query string as they are.
                HttpUtils.getOfStringResponse("plugin.php?id=Kahrpba:search&mobile=yes&page=$page&query=$searchText", classTag)
            }.await()
            //返回主线程
            if (response.isSuccess) {
                try {
                    val doc = Jsoup.parse(response.result.toString())
                    val resultBlocks = doc.getElementsByClass("ts_se_rs")
                    if (resultBlocks.isNotEmpty()) {
                        val dataList = ArrayList<SearchResultData>()
                        for (block in resultBlocks) {
                            val searchResultData = SearchResultData()
                            val titlePart = block.getElementsByClass("r_")
                            val infoPart = block.getElementsByClass("a_")
                            // Title and tid are filled only when the title part contains a link;
                            // otherwise the row keeps empty defaults.
                            if (titlePart.isNotEmpty() && titlePart[0].getElementsByTag("a").isNotEmpty()) {
                                val titleLinks = titlePart[0].getElementsByTag("a")
                                // The relative href is joined to the base address, and each ';' is
                                // replaced by its URL-encoded form before the string is parsed as
                                // a Uri.
                                val tsUri =
                                        Uri.parse(("http://forum.example/" + titleLinks[0].attr("href")).replace(";", EncodeUtils.urlEncode(";")))
                                var tid = ""
                                // The first parameter whose name contains "tid" wins, for example
                                // "mod=viewthread&tid=123" gives "123"; with no match, tid stays
                                // empty.
                                for (paramName in tsUri.queryParameterNames) {
                                    if (paramName.contains("tid")) {
                                        tid = tsUri.getQueryParameter(paramName)
                                        break
                                    }
                                }

                                searchResultData.title = titleLinks[0].text()
                                searchResultData.tid = tid
                            }
                            if (infoPart.isNotEmpty()) {
                                searchResultData.author = infoPart[0].getElementsByTag("a").first()?.text() ?: ""
                                searchResultData.date = infoPart[0].getElementsByClass("dateshow").first()?.text() ?: ""
                                searchResultData.forumName = infoPart[0].getElementsByClass("forum_l").first()?.text() ?: ""
                            }
                            dataList.add(searchResultData)
                        }
                        adapter.addData(dataList)
                        // The page advances only after rows are added, so a failed or empty fetch
                        // leaves the same page to be requested again.
                        page++
                        adapter.loadMoreComplete()
                    } else {
                        // An empty first page shows the empty layout with its retry text hidden;
                        // an empty later page marks the end of the list.
                        if (page == 1) {
                            val emptyView = LayoutInflater.from(_this).inflate(R.layout.layout_empty, search_recyclerView, false)
                            emptyView.findViewById<TextView>(R.id.empty_again_tv).visibility = View.INVISIBLE
                            adapter.emptyView = emptyView
                        } else {
                            adapter.loadMoreEnd()
                        }
                    }
                    //传递成功信号
                    loadService.showSuccess()
                } catch (e: Error) {
                    LogUtils.e(e)
                }
            } else {
                //连接失败
                adapter.loadMoreFail()
            }
            // Reset after success, empty results and connection failure alike, which lets the
            // reload listener start the next load.
            isLoad = false
        }
    }

    /**
     * The defaults are empty strings, so a result block without an "r_" or "a_" part, or without a
     * link, date or forum in it, still becomes a row, with those fields left blank.
     */
    data class SearchResultData(var tid: String = "",
                                var title: String = "",
                                var author: String = "",
                                var date: String = "",
                                var forumName: String = "")

    /**
     * 点击事件
     */
    private inner class RecyclerViewItemOnClick : BaseQuickAdapter.OnItemClickListener {
        override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
            // Position indexes the adapter's data list, which holds only the SearchResultData rows
            // added by loadHTML.
            val data = adapter.data[position] as SearchResultData
            startActivity(Intent(_this, PostViewActivity::class.java).apply {
                // The tid may be an empty string when the link had no tid parameter.
                putExtra("tid", data.tid)
            })
        }
    }
}
