/*
 * Shows the private message conversation with the user whose id comes in the "uid" extra, and lets
 * the user reply. onCreate wraps the RecyclerView in LoadSir, sets up the list and requests the
 * newest page. SendPrivateMsgModel answers through the callback methods, which fill the adapter
 * and switch the load state. maxPage comes in through setMaxPage and drives pulling up for older
 * pages: it is lowered before each request and restored when the request fails. After a successful
 * send the newest page is reloaded, and a sticky event is posted when intentType is 1.
 */
package me.belsalin.www.tsdm.view.message

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.blankj.utilcode.util.LogUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.kingja.loadsir.core.LoadService
import com.kingja.loadsir.core.LoadSir

import me.belsalin.www.tsdm.R
import me.belsalin.www.tsdm.jsonData.SendMsgActivityMultiItemData
import me.belsalin.www.tsdm.model.SendPrivateMsgModel
import me.belsalin.www.tsdm.modelCallBack.IMessageCallBack
import me.belsalin.www.tsdm.utils.Tools
import me.belsalin.www.tsdm.view.BaseActivity
import me.belsalin.www.tsdm.view.CustomView.htmltextView.HtmlTextViewTouchListenerExt
import me.belsalin.www.tsdm.view.forum.PostViewActivity
import me.belsalin.www.tsdm.view.loadViewCallback.EmptyCallback
import me.belsalin.www.tsdm.view.loadViewCallback.ErrorCallback
import me.belsalin.www.tsdm.view.loadViewCallback.LoadingCallback
import me.belsalin.www.tsdm.view.message.adapter.SendMsgAdapter

import org.greenrobot.eventbus.EventBus

class SendPrivateMsgActivity : BaseActivity(), IMessageCallBack.IPrivateMsgDataCallBack, HtmlTextViewTouchListenerExt.OnTextClickListener, IMessageCallBack.ISendPrivateMsgDataCallBack {



    //-----初始化-----
    private var isLoad = false
    private val uid by lazy { intent.getStringExtra("uid") }
    /**
     * Falls back to -1 when the extra is missing; only the value 1 posts the change event after a
     * send.
     */
    private val intentType by lazy { intent.getIntExtra("intentType", -1) }

    private val adapter by lazy { SendMsgAdapter(ArrayList(), this) }

    private val model = SendPrivateMsgModel()

    private lateinit var loadService: LoadService<*>

    /**
     * Page to request next when pulling up. Example: after setMaxPage(2), the first pull requests
     * page 1 and the second requests page 0 and turns up-fetching off.
     */
    private var maxPage = 0

    private var loadPage = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send_msg)

        //标题
        val toolbar = findViewById<Toolbar>(R.id.activity_toolbar)
        val title = "与" + intent.getStringExtra("userName") + "的私信"
        toolbar.title = title

        //toolBar
        displayToolBarBack(toolbar)

        //注册loadSir事败重试
        loadService = LoadSir.getDefault().register(findViewById<RecyclerView>(R.id.send_msg_recyclerView)) { _ ->
            if (!isLoad) {
                loadService.showCallback(LoadingCallback::class.java)
                loadNewData()
            }
        }

        //recyclerView
        initRecyclerView()
        loadNewData()

        //imgClick
        findViewById<ImageView>(R.id.send_img).setOnClickListener {
            if (!isLoad) {
                sendMsg()
            }
        }

        //touch导致软键盘弹出,此处显示新消息
        findViewById<EditText>(R.id.msg_input).setOnTouchListener { _, _ ->
            findViewById<RecyclerView>(R.id.send_msg_recyclerView).smoothScrollToPosition(findViewById<RecyclerView>(R.id.send_msg_recyclerView).adapter!!.itemCount - 1)
            // Returning false lets the EditText still handle the touch, so focus and the soft
            // keyboard work as usual.
            false
        }
    }

    override fun clickImg(url: String?) {
    }

    override fun clickLink(url: String?) {
        if (url.isNullOrEmpty()) {
            return
        }
        // Only links that yield a non-empty tid open PostViewActivity; any other link is ignored.
        val tid = Tools.hrefToTid(url!!)
        if (tid.isNotEmpty()) {
            val intent = Intent(this, PostViewActivity::class.java)
            intent.putExtra("tid", tid)
            startActivity(intent)
        }
    }


    //-----recyclerView-----
    private fun initRecyclerView() {
        val linearLayoutManager = LinearLayoutManager(this)

        // Stacking from the end keeps the latest messages at the bottom, as in a chat.
        linearLayoutManager.stackFromEnd = true
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL

        adapter.openLoadAnimation(BaseQuickAdapter.SCALEIN)

        // Fires when the list is scrolled near the top, to fetch an older page.
        adapter.setUpFetchListener {
            loadUpData()
        }
        adapter.setUpFetchEnable(true)

        findViewById<RecyclerView>(R.id.send_msg_recyclerView).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.send_msg_recyclerView).layoutManager = linearLayoutManager
        findViewById<RecyclerView>(R.id.send_msg_recyclerView).adapter = adapter
    }


    //加载更早消息
    private fun loadUpData() {
        maxPage -= 1
        LogUtils.d(maxPage)
        if (maxPage <= 0) {
            adapter.setUpFetchEnable(false)
        }
        // Marks a fetch in progress; every result callback resets it for UP, so the next pull can
        // fire again.
        adapter.isUpFetching = true
        model.loadMsgData(LoadType.UP, uid, maxPage, classTag, this)
    }


    //加载最新消息
    private fun loadNewData() {
        model.loadMsgData(LoadType.NEW, uid, 0, classTag, this)
    }


    //加载消息回调
    override fun onLoadPrivateMsgError(loadType: LoadType, error: String?) {
        toastErrorMsg(error)
        when (loadType) {
            LoadType.NEW -> loadService.showCallback(ErrorCallback::class.java)
            LoadType.UP -> {
                // Undo the decrement so the next pull retries the same page.
                maxPage += 1
                adapter.isUpFetching = false
            }
        }
    }

    override fun onLoadPrivateMsgFail(loadType: LoadType, msg: String) {
        toastWarningMsg(msg)
        when (loadType) {
            LoadType.NEW -> {
                // The empty view's retry text is hidden, so a NEW load that returns nothing offers
                // no retry.
                loadService.setCallBack(EmptyCallback::class.java) { _, view ->
                    val textView = view.findViewById<TextView>(R.id.empty_again_tv)
                    textView.visibility = View.GONE
                }
                loadService.showCallback(EmptyCallback::class.java)
            }
            LoadType.UP -> {
                maxPage += 1
                adapter.isUpFetching = false
            }
        }
    }

    override fun onLoadPrivateMsgSuccess(loadType: LoadType, dataList: List<SendMsgActivityMultiItemData>) {
        when (loadType) {
            LoadType.NEW -> {
                // The fetched list goes through model.filterData together with the current items,
                // and the result is appended at the end. The list then jumps to its last item.
                val newData = model.filterData(adapter.data, dataList)
                adapter.addData(newData)
                findViewById<RecyclerView>(R.id.send_msg_recyclerView).scrollToPosition(adapter.data.size - 1)
                loadService.showSuccess()
            }
            LoadType.UP -> {
                val newData = model.filterData(adapter.data, dataList)
                // Older messages are inserted at index 0, above those already shown.
                adapter.addData(0, newData)
                adapter.isUpFetching = false
            }
        }
    }


    /**
     * Both counters start from the page count the model reports.
     */
    override fun setMaxPage(maxPage: Int) {
        this.maxPage = maxPage
        loadPage = maxPage
    }


    //发送信息
    private fun sendMsg() {
        // Without a uid nothing is sent and no progress dialog is shown.
        if (uid == null) {
            return
        }
        showProgressDialog(getString(R.string.send_in))
        // The text is trimmed before it is passed to the model.
        model.httpPostSendMsg(uid!!, findViewById<EditText>(R.id.msg_input).text.toString().trim(), classTag, this)
    }

    //发送信息回调
    override fun onSendMsgSuccess(msg: String) {
        //清空输入
        findViewById<EditText>(R.id.msg_input).text = null

        toastSuccessMsg(msg)
        // Reloads the newest page after 500 ms, while the progress dialog is closed at once.
        Handler().postDelayed(Runnable {
            loadNewData()
            if (intentType == 1) {
                // Sticky, so MessageActivity still receives it if it registers later.
                EventBus.getDefault().postSticky(MessageActivity.IsDataChange(true))
            }
        }, 500)
        closeProgressDialog()
    }

    override fun onSendMsgFail(msg: String) {
        toastWarningMsg(msg)
        closeProgressDialog()
    }

    override fun onSendMsgError(msg: String?) {
        // Ignores msg and always shows the same retry text.
        toastErrorMsg("发送失败，请重试")
        closeProgressDialog()
    }

    //--------加载私信数据类型---------
    enum class LoadType {
        NEW, UP
    }
}
