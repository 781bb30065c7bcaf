/*
 * Shows public messages in a list that is refreshed by sticky EventBus events carrying
 * PublicMessageData. Each event is diffed against the adapter's current list with DiffUtil, and
 * the changes are dispatched to the adapter. Only after that is the adapter's list replaced with
 * the new one. The sticky event is then removed and the removal result is logged. Tapping a row
 * opens PublicMsgInfoActivity with that message's pmid.
 */
package me.belsalin.www.tsdm.view.message

import android.content.Intent
import android.os.Bundle
import android.support.v7.util.DiffUtil
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import com.blankj.utilcode.util.LogUtils

import kotlinx.android.synthetic.main.fragment_public_message.view.*

import me.belsalin.www.tsdm.R
import me.belsalin.www.tsdm.jsonData.MessageData
import me.belsalin.www.tsdm.utils.MyDividerItemDecoration
import me.belsalin.www.tsdm.view.BaseEventFragment
import me.belsalin.www.tsdm.view.message.adapter.PublicMsgDiffAdapter
import me.belsalin.www.tsdm.view.message.adapter.PublicMsgDiffCallBack

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PublicMessageFragment : BaseEventFragment() {
    private val adapter: PublicMsgDiffAdapter by lazy {
        // The context!! here throws if the adapter is first touched while the fragment has no
        // context.
        PublicMsgDiffAdapter(ArrayList(), context!!)
    }

    override fun getLayoutId(): Int = R.layout.fragment_public_message
    override fun initViewProperty(savedInstanceState: Bundle?) = initView()
    override fun lazyLoad() {}

    private fun initView() {
        val layoutManager = LinearLayoutManager(context)
        rootView?.let {
            it.public_message_recyclerView.setHasFixedSize(true)
            it.public_message_recyclerView.layoutManager = layoutManager
            it.public_message_recyclerView.adapter = adapter
            it.public_message_recyclerView.addItemDecoration(MyDividerItemDecoration(context!!, 1.5f, 0f, 0f))

        }
        adapter.setOnItemClickListener(OnItemClickListener())
    }

    data class PublicMessageData(val list: List<MessageData.PublicMessage>)

    inner class OnItemClickListener : PublicMsgDiffAdapter.OnItemClickListener {
        override fun onItemClick(adapter: PublicMsgDiffAdapter, view: View, position: Int) {
            // The position indexes adapter.list, which holds the list from the latest handled
            // event.
            val item = adapter.list[position]
            val intent = Intent(activity, PublicMsgInfoActivity::class.java)
            intent.putExtra("pmid", item.pmid)
            startActivity(intent)
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun getLoadData(publicMessageData: PublicMessageData) {
        // The adapter's current list is passed as the old list, and detectMoves is true, so
        // reordered items are reported as moves.
        val result = DiffUtil.calculateDiff(
            PublicMsgDiffCallBack(
                adapter.list, publicMessageData.list
            ),
            true
        )
        result.dispatchUpdatesTo(adapter)
        // This must follow the diff. If the list were assigned first, the callback would compare
        // the new list with itself and report no changes.
        adapter.list = publicMessageData.list
        // isOk is true only when a matching sticky event was found and removed; it is only logged.
        val isOk = EventBus.getDefault().removeStickyEvent(publicMessageData)
        LogUtils.d(isOk)
    }
}
