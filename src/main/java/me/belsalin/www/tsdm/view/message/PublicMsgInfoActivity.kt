/*
 * Displays one public message. It takes the pmid from the intent, fetches the mobile page for that
 * message, pulls out the element with id pm_ul and renders it in an HtmlTextView sized to the
 * window width. A LoadSir service wraps the scroll view and switches between the loading, error
 * and success views. Its reload listener fetches again only when no request is already running,
 * which isLoad tracks. Tapping an image opens a full-screen viewer, and tapping a link that
 * resolves to a thread id opens that thread.
 */
package me.belsalin.www.tsdm.view.message

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.Toolbar

import com.blankj.utilcode.util.LogUtils
import com.kingja.loadsir.callback.Callback
import com.kingja.loadsir.core.LoadService
import com.kingja.loadsir.core.LoadSir

import me.belsalin.www.tsdm.R
import me.belsalin.www.tsdm.utils.GetWindowSize
import me.belsalin.www.tsdm.utils.HttpUtils
import me.belsalin.www.tsdm.utils.Tools
import me.belsalin.www.tsdm.view.BaseActivity
import me.belsalin.www.tsdm.view.CustomView.htmltextView.HtmlTextView
import me.belsalin.www.tsdm.view.CustomView.htmltextView.HtmlTextViewTouchListenerExt
import me.belsalin.www.tsdm.view.PhotoFullViewActivity
import me.belsalin.www.tsdm.view.forum.PostViewActivity
import me.belsalin.www.tsdm.view.loadViewCallback.ErrorCallback
import me.belsalin.www.tsdm.view.loadViewCallback.LoadingCallback

import org.greenrobot.eventbus.EventBus
import org.jsoup.Jsoup

class PublicMsgInfoActivity : BaseActivity(), HtmlTextViewTouchListenerExt.OnTextClickListener {
    /**
     * Read once, on first use. It is 0 when the extra is absent, and that 0 goes into the request
     * URL unchanged.
     */
    private val getPmid: Int by lazy { intent.getIntExtra("pmid", 0) }

    private lateinit var loadService: LoadService<Any>

    /**
     * Set to true before each request and cleared in both callbacks, so reload taps during a
     * request don't start a second one.
     */
    private var isLoad: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_public_msg_info)
        val toolbar = findViewById<Toolbar>(R.id.activity_toolbar)
        toolbar.title = getString(R.string.msg_info)
        displayToolBarBack(findViewById(R.id.activity_toolbar))

        loadService = LoadSir.getDefault().register(findViewById<NestedScrollView>(R.id.scrollView), Callback.OnReloadListener { _ ->
            loadService.showCallback(LoadingCallback::class.java)
            // The loading view is shown even when a request is already running; only the fetch is
            // skipped.
            if (!isLoad) {
                loadHtml()
            }
        })
        loadHtml()
    }

    /**
     * 单击图片调用查看大图
     */
    override fun clickImg(url: String?) {
        val intent = Intent(this, PhotoFullViewActivity::class.java)
        intent.putExtra("urlStr", url)
        startActivity(intent)
    }

    /**
     * 绑定点击html文本中的超链接事件
     */
    override fun clickLink(url: String?) {
        LogUtils.d(url)
        if (!url.isNullOrEmpty()) {
            // The null check above makes the assertion hold. Links for which hrefToTid returns an
            // empty tid do nothing.
            val tid = Tools.hrefToTid(url!!)
            if (tid.isNotEmpty()) {
                val intent = Intent(this, PostViewActivity::class.java)
                intent.putExtra("tid", tid)
                startActivity(intent)
            }
        }
    }

    /**
     * 加载html
     */
    private fun loadHtml() {
        isLoad = true
        HttpUtils.getOfStringResponse("home.php?mod=space&do=pm&subop=viewg&pmid=$getPmid&mobile=yes", object : HttpUtils.OnGetHttpCallBack {
            override fun onGetSuccess(request: String) {
                val pm_ul = Jsoup.parse(request)
                        .getElementById("pm_ul")
                // A page without the message, such as a login page, counts as a failed load.
                if (pm_ul == null) {
                    // Reuses the error path, so the error view appears and isLoad is cleared.
                    onGetError(null)
                    return
                }
                val winWidth: Int = GetWindowSize(windowManager).width
                findViewById<HtmlTextView>(R.id.html_tv).setHtmlTextStr(pm_ul.toString(), winWidth)
                //handle clicks on images and links
                findViewById<HtmlTextView>(R.id.html_tv).setHtmlTextTouchListener(this@PublicMsgInfoActivity)

                // The event is posted 300 ms later through a Handler on the calling thread's
                // looper. Because it is sticky, a MessageActivity subscriber that registers
                // afterwards still receives it.
                Handler().postDelayed({ EventBus.getDefault().postSticky(MessageActivity.IsDataChange(true)) }, 300)

                loadService.showSuccess()
                isLoad = false
            }

            override fun onGetError(error: String?) {
                loadService.showCallback(ErrorCallback::class.java)
                isLoad = false
            }

        }, classTag)
    }
}
