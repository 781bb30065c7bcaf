/*
 * Shows the user's notifications in a list that is first filled from the local database and then
 * merged with batches delivered through a sticky EventBus event. initView reads and sorts the
 * stored entries off the main thread and sets isLoadingDB while it works. getLoadData waits on
 * that flag before removing duplicates, so incoming entries are checked against the loaded list.
 * New entries are put on top, and the whole list is written back. Links inside notification text
 * open a profile, or fetch the page over HTTP to find the thread and page before opening the post
 * view.
 */
package me.belsalin.www.tsdm.view.message

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager

import com.blankj.utilcode.util.LogUtils

import com.chad.library.adapter.base.BaseQuickAdapter
import java.util.Collections

import kotlinx.android.synthetic.main.fragment_message_notification.view.*
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.android.UI

import me.belsalin.www.tsdm.R
import me.belsalin.www.tsdm.appConst.UserInfoConst
import me.belsalin.www.tsdm.jsonData.MessageData
import me.belsalin.www.tsdm.model.MessageModel
import me.belsalin.www.tsdm.utils.HttpUtils
import me.belsalin.www.tsdm.utils.MyDividerItemDecoration
import me.belsalin.www.tsdm.utils.NotificationComparator
import me.belsalin.www.tsdm.utils.Tools
import me.belsalin.www.tsdm.view.BaseEventFragment
import me.belsalin.www.tsdm.view.CustomView.htmltextView.HtmlTextViewTouchListenerExt
import me.belsalin.www.tsdm.view.PhotoFullViewActivity
import me.belsalin.www.tsdm.view.forum.PostViewActivity
import me.belsalin.www.tsdm.view.message.adapter.NotificationAdapter
import me.belsalin.www.tsdm.view.user.ProfileActivity

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.coroutines.experimental.bg
import org.jsoup.Jsoup

class NotificationFragment : BaseEventFragment(), HtmlTextViewTouchListenerExt.OnTextClickListener {
    private val adapter by lazy { NotificationAdapter(arrayListOf(), this) }
    private val model = MessageModel()
    /**
     * True while initView's database read and sort are running. getLoadData polls it so that it
     * never removes duplicates against a list that has not loaded yet.
     */
    private var isLoadingDB = false

    override fun getLayoutId(): Int {
        return R.layout.fragment_message_notification
    }

    /**
     * Nothing is fetched here, because the list is filled by initView and by the sticky
     * NotificationData event.
     */
    override fun lazyLoad() {
    }
    override fun initViewProperty(savedInstanceState: Bundle?) {
        initView()
    }

    private fun initView() {
        val mContext = context
        val layoutManager = LinearLayoutManager(mContext)

        rootView?.apply {
            notification_recyclerView.setHasFixedSize(true)
            notification_recyclerView.layoutManager = layoutManager
            notification_recyclerView.adapter = adapter
            notification_recyclerView.addItemDecoration(MyDividerItemDecoration(mContext!!, 1.5f, 0f, 0f))
        }

        adapter.openLoadAnimation(BaseQuickAdapter.ALPHAIN)
        // The block runs on the main thread, and each bg block runs on a background thread. await
        // suspends the coroutine instead of blocking the UI, so setNewData sees the list only
        // after it has been read and sorted.
        async(UI) {
            isLoadingDB = true
            val list = bg {
                model.readNotificationFromDB(UserInfoConst.uid)
            }.await()
            bg {
                Collections.sort(list, NotificationComparator())
            }.await()
            adapter.setNewData(list)
            isLoadingDB = false
        }
    }

    /**
     * A batch of notifications, posted as a sticky event so that it still reaches this fragment if
     * it registers after the post.
     */
    data class NotificationData(val list: MutableList<MessageData.Notification>)
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun getLoadData(notificationData: NotificationData) {
        async(UI) {
            val idSet = hashSetOf<String>()
            val addList = arrayListOf<MessageData.Notification>()
            bg { //去重
                // Polls once a second on a background thread until initView has finished, so the
                // main thread stays free while it waits.
                while (isLoadingDB) {
                    LogUtils.d("wait")
                    Thread.sleep(1000)
                }
                // The key joins id and timestamp as text, so id 12 with timestamp 345 gives
                // "12345". Since add returns false for a key already present, repeats inside the
                // incoming batch are dropped too.
                adapter.data.forEach { idSet.add("${it.id}${it.timestamp}") }
                notificationData.list.forEach {
                    if (idSet.add("${it.id}${it.timestamp}")) {
                        addList.add(it)
                    }
                }
                Collections.sort(addList, NotificationComparator())
            }.await()


            // The empty message appears only when there is nothing new, nothing already shown, and
            // the fragment is visible.
            if (addList.isEmpty() && adapter.data.isEmpty() && isUserVisible) {
                toastNormalMsg("没有通知内容")
            }
            // The sorted new entries go in at position 0, above the entries already shown.
            adapter.addData(0,addList)

            // Writes the whole merged list, not only the new entries, as a copy taken here so that
            // a later change of the shown list can't meet the write.
            val merged = adapter.data.toList()
            bg {
                model.writeNotificationToDB(UserInfoConst.uid, merged)
            }
            // Removing the sticky event stops the same batch from being delivered again when the
            // fragment registers again.
            EventBus.getDefault().removeStickyEvent(notificationData)
        }
    }

    override fun clickImg(url: String?) {
        val intent = Intent(activity, PhotoFullViewActivity::class.java)
        intent.putExtra("urlStr", url)
        startActivity(intent)
    }

    override fun clickLink(url: String?) {
        LogUtils.d(url)
        if (url == null || url.isEmpty()) return
        // An empty uid means the link is not treated as a profile link, and the else branch
        // resolves it as a thread.
        val uid = Tools.herfToUid(url)
        val pid = Tools.herfToPid(url)

        when {
            uid.isNotEmpty() -> { //用户主页
                val intent = Intent(activity, ProfileActivity::class.java)
                intent.putExtra("uid", uid)
                startActivity(intent)
            }
            else -> { //转主题页
                // This cast throws if the fragment is hosted by any activity other than
                // MessageActivity.
                val mActivity = activity as MessageActivity
                mActivity.showProgressDialog()
                val onCallBack = object : HttpUtils.OnGetHttpCallBack {
                    override fun onGetError(error: String?) {
                        toastErrorMsg(getString(R.string.get_data_error))
                        mActivity.closeProgressDialog()
                    }

                    override fun onGetSuccess(str: String) {
                        val document = Jsoup.parse(str)
                        // When several "xw0" elements have an href, the loop keeps the tid and
                        // page from the last one. The page stays 1 if no element has an href.
                        val postPageSum = document.getElementsByClass("xw0")
                        if (postPageSum.isNotEmpty()) {
                            var tid = ""
                            var page = 1
                            for (webElement in postPageSum) {
                                val pageHref = webElement.attr("href")
                                if (pageHref != null && pageHref.isNotEmpty()) {
                                    tid = Tools.hrefToTid(pageHref)
                                    page = Tools.herfToPage(pageHref)
                                }
                            }
                            if (tid.isNotBlank()) {
                                LogUtils.d("$tid" + "   page:$page")
                                val intent = Intent(this@NotificationFragment.activity, PostViewActivity::class.java)
                                intent.putExtra("tid", tid)
                                intent.putExtra("page", page)
                                intent.putExtra("pid", pid)
                                this@NotificationFragment.startActivity(intent)
                            }
                        }
                        // The dialog closes on every success path, even when no tid was found and
                        // nothing is opened.
                        mActivity.closeProgressDialog()
                    }
                }
                HttpUtils.getOfStringResponse(url, onCallBack, classTag)
            }
        }
    }

}
