/*
 * Shows the user's private-message conversations in a list that is filled by sticky EventBus
 * events carrying PrivateMessageData. Tapping a row opens SendPrivateMsgActivity for that peer and
 * records the peer uid and row position. While a uid is recorded, later events only overwrite that
 * one row instead of replacing the whole list. Tapping the user name in a row opens
 * ProfileActivity for that peer. Each handled event is removed from sticky storage so it is not
 * delivered again.
 */
package me.belsalin.www.tsdm.view.message

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import com.chad.library.adapter.base.BaseQuickAdapter

import kotlinx.android.synthetic.main.fragment_private_message.view.*

import me.belsalin.www.tsdm.R
import me.belsalin.www.tsdm.jsonData.MessageData
import me.belsalin.www.tsdm.utils.MyDividerItemDecoration
import me.belsalin.www.tsdm.view.BaseEventFragment
import me.belsalin.www.tsdm.view.message.adapter.PrivataMsgAdapter
import me.belsalin.www.tsdm.view.user.ProfileActivity

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PrivateMessageFragment : BaseEventFragment() {
    /**
     * Peer uid of the last tapped row; 0 means no row has been tapped yet, so the next event
     * replaces the whole list.
     */
    private var chickItemUid = 0
    /**
     * Adapter position of that tapped row, used as the slot to overwrite when new data arrives.
     */
    private var chickPosition = 0
    /**
     * Built on first use with an empty list; rows only arrive through getLoadData.
     */
    private val adapter: PrivataMsgAdapter by lazy {
        PrivataMsgAdapter(ArrayList())
    }

    override fun getLayoutId() = R.layout.fragment_private_message
    override fun initViewProperty(savedInstanceState: Bundle?) = initView()
    override fun lazyLoad() {}

    private fun initView() {
        val layoutManager = LinearLayoutManager(context)
        rootView?.let {
            it.private_message_recyclerView.setHasFixedSize(true)
            it.private_message_recyclerView.layoutManager = layoutManager
            it.private_message_recyclerView.adapter = adapter
            it.private_message_recyclerView.addItemDecoration(
                MyDividerItemDecoration(context!!, 1.5f, 0f, 0f)
            )
        }

        adapter.openLoadAnimation(BaseQuickAdapter.ALPHAIN)
        adapter.onItemChildClickListener = ItemChildClickListener()
        // The clicked row's data supplies the peer uid (sent as a string) and the trimmed user
        // name for the send screen.
        adapter.setOnItemClickListener { adapter, _, position ->
            val item = adapter.data[position] as MessageData.PrivateMessage
            val intent = Intent(activity, SendPrivateMsgActivity::class.java)
            intent.putExtra("uid", item.peerUid.toString())
            intent.putExtra("userName", item.peerUsername.trim())
            intent.putExtra("intentType", 1)
            startActivity(intent)
            // Once set, this uid switches getLoadData from full replacement to single-row updates.
            chickItemUid = item.peerUid
            chickPosition = position
        }
    }

    /**
     * Only taps on userName_tv are handled; any other child view id matches no branch and does
     * nothing.
     */
    private inner class ItemChildClickListener : BaseQuickAdapter.OnItemChildClickListener {
        override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View?, position: Int) {
            if (view != null) {
                val item = adapter.data[position] as MessageData.PrivateMessage
                when (view.id) {
                    R.id.userName_tv -> {
                        val intent = Intent(activity, ProfileActivity::class.java)
                        intent.putExtra("uid", item.peerUid.toString())
                        startActivity(intent)
                    }
                }
            }
        }
    }


    data class PrivateMessageData(val list: List<MessageData.PrivateMessage>)

    /**
     * Because the subscription is sticky, the most recent PrivateMessageData is delivered even if
     * it was posted before this fragment registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun getLoadData(privateMessageData: PrivateMessageData) {
        // 扫描列表里的UID，与请求到的数据UID相等，则更新view.
        if (chickItemUid != 0) {
            for (message in privateMessageData.list) {
                // Each matching message is written to the same recorded position, so if several
                // match, the last one wins. For example, after tapping row 3 with uid 42, a list
                // containing uid 42 replaces row 3 only.
                if (message.peerUid == chickItemUid) {
                    adapter.setData(chickPosition, message)
                }
            }
        } else {
            adapter.setNewData(privateMessageData.list)
        }
        EventBus.getDefault().removeStickyEvent(privateMessageData)  // 移除eventBus的黏性事件
    }
}
