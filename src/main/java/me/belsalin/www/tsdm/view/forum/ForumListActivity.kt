/*
 * Shows the forums of one group, whose id comes in as the "gid" intent extra, and opens
 * ForumActivity with a row's "fid" when it is tapped. onCreate wraps the RecyclerView in a LoadSir
 * load service, sets up the list, then starts loadForumData. Loading runs on coroutines, with
 * network and parsing work done off the main thread. The isLoad flag, shared by loadForumData and
 * the reload listener, keeps a retry tap from starting a second request while one is in flight.
 */
package me.belsalin.www.tsdm.view.forum

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.Toolbar
import android.view.View

import com.chad.library.adapter.base.BaseQuickAdapter
import com.kingja.loadsir.callback.Callback
import com.kingja.loadsir.core.LoadService
import com.kingja.loadsir.core.LoadSir

import kotlinx.android.synthetic.main.activity_forum_list.*
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.async

import me.belsalin.www.tsdm.R
import me.belsalin.www.tsdm.appConst.ApiConst
import me.belsalin.www.tsdm.appConst.MetaDataConst
import me.belsalin.www.tsdm.jsonData.ForumListData
import me.belsalin.www.tsdm.model.MetaModel
import me.belsalin.www.tsdm.utils.HttpUtils
import me.belsalin.www.tsdm.utils.JsonUtils
import me.belsalin.www.tsdm.utils.MyDividerItemDecoration
import me.belsalin.www.tsdm.view.BaseActivity
import me.belsalin.www.tsdm.view.forum.adapter.ForumListRecyclerAdapter
import me.belsalin.www.tsdm.view.loadViewCallback.ErrorCallback
import me.belsalin.www.tsdm.view.loadViewCallback.LoadingCallback

import org.jetbrains.anko.coroutines.experimental.bg

class ForumListActivity : BaseActivity() {

    private val adapter: ForumListRecyclerAdapter by lazy { ForumListRecyclerAdapter(ArrayList()) }

    /**
     * Read once on first access; it is 0 when the extra is missing. The value is appended directly
     * to the forum-list URL.
     */
    val getGid: Int by lazy {
        intent.getIntExtra("gid",0)
    }

    /**
     * Set true when loadForumData starts and reset only after the coroutine finishes, on both
     * success and error.
     */
    var isLoad: Boolean = false

    private lateinit var loadService: LoadService<Any>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forum_list)

        val toolbar = findViewById<Toolbar>(R.id.activity_toolbar)
        displayToolBarBack(toolbar)

        // onReload runs when the user taps the error view; it switches to the loading view and
        // retries unless a load is running.
        loadService = LoadSir.getDefault().register(forumList_recyclerView, object : Callback.OnReloadListener {
            override fun onReload(v: View?) {
                if (!isLoad) {
                    loadService.showCallback(LoadingCallback::class.java)
                    loadForumData()
                }
            }
        })

        initRecyclerView()
        // loadService must already be assigned here, because loadForumData calls showSuccess or
        // showCallback on it.
        loadForumData()
    }

    private fun initRecyclerView() {
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        adapter.openLoadAnimation(BaseQuickAdapter.ALPHAIN)
        adapter.setOnItemClickListener(RecyclerViewItemOnClick())
        forumList_recyclerView.addItemDecoration(MyDividerItemDecoration(this, 1f, 0f, 0f))
        forumList_recyclerView.setHasFixedSize(true)
        forumList_recyclerView.layoutManager = linearLayoutManager
        forumList_recyclerView.adapter = adapter
    }

    private fun loadForumData() {
        isLoad = true
        // The body runs on the UI thread, and each bg block runs in the background; await suspends
        // without blocking the UI.
        async(UI) {
            // Group metadata is fetched only while the global is still null, and it finishes
            // before the forum request starts.
            if (MetaDataConst.metaDataConst == null) {
                bg { MetaModel().geMetaBean() }.await()
            }
            val response = bg { HttpUtils.getOfStringResponse(ApiConst.FORUM_LIST + getGid, classTag) }.await()
            if (response.isSuccess) {
                val bean = JsonUtils.jsonToBean(response.result.toString(), ForumListData::class.java)
                setUI(bean)
                // The success view is shown even when setUI added nothing.
                loadService.showSuccess()
            } else {
                loadService.showCallback(ErrorCallback::class.java)
            }
            isLoad = false
        }
    }

    fun setUI(data: ForumListData?) {
        // A null bean throws here. Only status 0 with a non-empty forum list sets the title and
        // appends rows.
        if (data!!.status == 0 && !data.forum.isEmpty()) {
            val toolbar = findViewById<Toolbar>(R.id.activity_toolbar)
            toolbar.title = data.groupname
            adapter.addData(data.forum)
        }
    }

    private inner class RecyclerViewItemOnClick : BaseQuickAdapter.OnItemClickListener {
        override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
            // position indexes the adapter's own data list, whose items are ForumListData.Forum.
            val data = adapter.data[position] as ForumListData.Forum
            val intent = Intent(this@ForumListActivity, ForumActivity::class.java)
            intent.putExtra("fid", data.fid)
            startActivity(intent)
        }
    }

}
