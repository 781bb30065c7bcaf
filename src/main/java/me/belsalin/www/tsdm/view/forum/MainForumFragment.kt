/*
 * Shows the forum groups as a two-column grid and opens a group's forum list when one is tapped.
 * The groups come from a JSON string cached in preferences. The first lazy load fetches from the
 * network only when that cache is blank. The refresh button and the LoadSir reload always fetch
 * again. A successful fetch replaces the cache before the JSON is parsed and handed to the
 * adapter, while loadService switches the grid between loading, error and content views.
 */
package me.belsalin.www.tsdm.view.forum

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager

import com.blankj.utilcode.util.Utils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.kingja.loadsir.callback.Callback
import com.kingja.loadsir.core.LoadService
import com.kingja.loadsir.core.LoadSir

import kotlinx.android.synthetic.main.fragment_forum_main.view.*
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.async
import me.belsalin.www.tsdm.appConst.ApiConst
import me.belsalin.www.tsdm.appConst.ConfigConst
import org.jetbrains.anko.coroutines.experimental.POOL

import me.belsalin.www.tsdm.R
import me.belsalin.www.tsdm.jsonData.ForumGroupsData
import me.belsalin.www.tsdm.utils.HttpUtils
import me.belsalin.www.tsdm.utils.JsonUtils
import me.belsalin.www.tsdm.utils.PreferenceHelp
import me.belsalin.www.tsdm.view.BaseFragment
import me.belsalin.www.tsdm.view.forum.adapter.MainForumRecyclerAdapter
import me.belsalin.www.tsdm.view.loadViewCallback.ErrorCallback
import me.belsalin.www.tsdm.view.loadViewCallback.LoadingCallback

class MainForumFragment : BaseFragment() {
    override fun getLayoutId() = R.layout.fragment_forum_main
    private val mainForumAdapter by lazy { MainForumRecyclerAdapter(ArrayList()) }
    /**
     * Assigned in initViewProperty, so loadForumData must not run before it or this lateinit
     * access throws.
     */
    private lateinit var loadService: LoadService<Any>

    override fun initViewProperty(savedInstanceState: Bundle?) {
        initForumRecycleView()
        rootView?.run {
            scrollView.smoothScrollTo(0, 0)
            // Registering wraps the recycler view so LoadSir can swap it for loading or error
            // views; the listener runs when a reload is requested from them.
            loadService = LoadSir.getDefault().register(forum_recyclerView, Callback.OnReloadListener {
                loadService.showCallback(LoadingCallback::class.java)
                loadForumData(true)
            })
            forumGroup_refresh.setOnClickListener {
                loadService.showCallback(LoadingCallback::class.java)
                loadForumData(true)
            }
        }
    }

    override fun lazyLoad() {
        loadForumData(false)
    }

    private fun initForumRecycleView() {
        val gridLayoutManager = GridLayoutManager(context, 2)
        rootView?.run {
            forum_recyclerView.setHasFixedSize(true)
            forum_recyclerView.layoutManager = gridLayoutManager
            forum_recyclerView.adapter = mainForumAdapter
            // With nested scrolling off, the grid moves with the enclosing scroll view instead of
            // scrolling on its own.
            forum_recyclerView.isNestedScrollingEnabled = false
        }
        mainForumAdapter.openLoadAnimation(BaseQuickAdapter.ALPHAIN)
        mainForumAdapter.setOnItemClickListener { adapter, _, position ->
            val data = adapter.data[position] as ForumGroupsData.Group
            val intent = Intent(context, ForumListActivity::class.java)
            intent.putExtra("gid", data.gid)
            startActivity(intent)
        }
    }

    private fun loadForumData(isNetWork: Boolean) {
        async(UI) {
            // Reads and assignments of this variable go through the PreferenceHelp delegate for
            // the JSON cache file and forum-group key, defaulting to an empty string.
            var forumGroupCacheJson: String by PreferenceHelp(
                Utils.getApp().applicationContext,
                ConfigConst.FileName.JSON_CACHE,
                ConfigConst.ConfigName.FORUM_GROUP_CACHE,
                ""
            )
            //没有缓存或要求刷新时，从网络加载
            if (forumGroupCacheJson.isBlank() || isNetWork) {
                // The request runs on POOL, so the UI coroutine only suspends while awaiting it.
                val response = async(POOL) {
                    HttpUtils.getOfStringResponse(ApiConst.FORUM_GROUP, classTag)
                }.await()
                if (response.isSuccess) {
                    forumGroupCacheJson = response.result.toString()
                } else {
                    toastWarningMsg("获取数据失败")
                    // If a cache exists, a failed fetch falls through and the stale cached groups
                    // are shown instead of the error view.
                    if (forumGroupCacheJson.isBlank()) {
                        //都没有缓存，显示错误，退出
                        loadService.showCallback(ErrorCallback::class.java)
                        return@async
                    }
                }
            }
            val forumGroupBean = JsonUtils.jsonToBean(forumGroupCacheJson, ForumGroupsData::class.java)
            setForumDataUI(forumGroupBean)
            // This runs even when setForumDataUI returned early, so the grid keeps whatever data
            // it held before.
            loadService.showSuccess()
        }
    }

    internal fun setForumDataUI(data: ForumGroupsData) {
        // A non-zero status or an empty group list leaves the adapter's current data untouched.
        if (data.status != 0 || data.group.isEmpty()) return
        mainForumAdapter.setNewData(data.group)
    }

    // The favourites' rows, named by IForumCallBack; their screen belongs to another version (see README)
    class CollectionPostsData
    class CollectionForumData
}
