/*
 * Lists the signed-in user's threads and opens a thread's posts when an item is tapped. After
 * initViewProperty builds the list, LoadSir wraps the RecyclerView to show loading, empty and
 * error states, and swipe-to-refresh is set up. lazyLoad and a pull start loadMyThread, which
 * hands this fragment to ThreadModel. The model then calls back with cached data, fresh data, an
 * empty result or an error. isMyThreadLoad marks a request in flight. Every callback but the cache
 * one clears it, so the LoadSir retry is skipped while a request is pending.
 */
package me.belsalin.www.tsdm.view.forum

import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.kingja.loadsir.core.LoadService
import com.kingja.loadsir.core.LoadSir
import me.belsalin.www.tsdm.R
import me.belsalin.www.tsdm.model.ThreadModel
import me.belsalin.www.tsdm.modelCallBack.IThreadCallBack
import me.belsalin.www.tsdm.utils.MyDividerItemDecoration
import me.belsalin.www.tsdm.view.BaseFragment
import me.belsalin.www.tsdm.view.forum.adapter.FragmentMyThreadAdapter
import me.belsalin.www.tsdm.view.loadViewCallback.EmptyCallback
import me.belsalin.www.tsdm.view.loadViewCallback.ErrorCallback
import me.belsalin.www.tsdm.view.loadViewCallback.LoadingCallback

class MyThreadFragment : BaseFragment(), IThreadCallBack.IMyThreadCallBack {

    /**
     * postsNumStr has no default, so every instance must be given it.
     */
    data class MyThreadData(
            val tid: String = "",
            val title: String = "",
            val postsNumStr: String
    )

    private val model = ThreadModel()

    /**
     * Built on first use, which is in initMyThreadRecycleView.
     */
    private val myThreadAdapter: FragmentMyThreadAdapter by lazy {
        FragmentMyThreadAdapter(ArrayList<MyThreadData>())
    }
    /**
     * Assigned only when rootView is non-null. A model callback that arrives before that throws.
     */
    private lateinit var loadService: LoadService<Any?>
    private var isMyThreadLoad: Boolean = false


    override fun getLayoutId(): Int {
        return R.layout.fragment_main_my_thread
    }

    override fun initViewProperty(savedInstanceState: Bundle?) {
        initMyThreadRecycleView()
        rootView?.let {
            // The lambda is the retry action of the state views. It shows loading and forces a
            // reload only if no request is pending.
            loadService = LoadSir.getDefault().register(it.findViewById<RecyclerView>(R.id.my_thread_recyclerView)) {
                loadService.showCallback(LoadingCallback::class.java)
                if (!isMyThreadLoad) {
                    loadMyThread(true)
                }
            }
            it.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setColorSchemeResources(
                    R.color.colorAccent, R.color.colorPrimary)
            it.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
                loadMyThread(true)
            }
        }
    }

    /**
     * The first load passes false for isForce, unlike retry and pull-to-refresh.
     */
    override fun lazyLoad() {
        loadMyThread(false)
    }

    private fun initMyThreadRecycleView() {
        val linearLayoutManager = LinearLayoutManager(context)
        rootView?.let {
            it.findViewById<RecyclerView>(R.id.my_thread_recyclerView).setHasFixedSize(true)
            it.findViewById<RecyclerView>(R.id.my_thread_recyclerView).layoutManager = linearLayoutManager
            it.findViewById<RecyclerView>(R.id.my_thread_recyclerView).adapter = myThreadAdapter
            // context!! throws if the fragment is not attached.
            it.findViewById<RecyclerView>(R.id.my_thread_recyclerView).addItemDecoration(MyDividerItemDecoration(context!!, 1f, 0f, 0f))
        }
        myThreadAdapter.openLoadAnimation(BaseQuickAdapter.ALPHAIN)
        // Each item opens PostViewActivity with the thread's tid as the "tid" extra.
        myThreadAdapter.setOnItemClickListener { baseQuickAdapter, _, i ->
            val myThreadData = baseQuickAdapter.data[i] as MyThreadData
            val intent = Intent(context, PostViewActivity::class.java)
            intent.putExtra("tid", myThreadData.tid)
            startActivity(intent)
        }
    }

    private fun loadMyThread(isForce: Boolean) {
        // The flag is set before the request, so a retry during it does nothing.
        isMyThreadLoad = true
        model.httpGetMyThreadData(isForce, classTag, this)
    }

    /**
     * Cached data leaves isMyThreadLoad set and the refresh indicator running.
     */
    override fun getCacheMyThread(dataList: List<MyThreadData>) {
        myThreadAdapter.setNewData(dataList)
        loadService.showSuccess()
    }

    override fun getMyThreadSuccess(dataList: List<MyThreadData>) {
        myThreadAdapter.setNewData(dataList)
        loadService.showSuccess()
        isMyThreadLoad = false
        // The safe call does nothing if the view is already gone.
        rootView?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
    }

    override fun getMyThreadEmpty() {
        loadService.showCallback(EmptyCallback::class.java)
        isMyThreadLoad = false
        rootView?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
    }

    /**
     * The error text is not shown. Only the error state view is.
     */
    override fun getMyThreadError(error: String?) {
        loadService.showCallback(ErrorCallback::class.java)
        isMyThreadLoad = false
        rootView?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
    }

}
