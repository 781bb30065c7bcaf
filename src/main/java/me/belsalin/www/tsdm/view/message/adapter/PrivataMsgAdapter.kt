/*
 * Binds private message threads into a BaseQuickAdapter list, filling in the time, the trimmed
 * message text and the peer's name. Taps on the name go through the adapter's item-child click
 * callback, and the item's send flag chooses which of two labels is shown.
 */
package me.belsalin.www.tsdm.view.message.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import me.belsalin.www.tsdm.R
import me.belsalin.www.tsdm.jsonData.MessageData
import me.belsalin.www.tsdm.utils.Tools

class PrivataMsgAdapter(list: List<MessageData.PrivateMessage>) : BaseQuickAdapter<MessageData.PrivateMessage, BaseViewHolder>(R.layout.item_fragment_private_message_recycler, list) {
    override fun convert(helper: BaseViewHolder, item: MessageData.PrivateMessage) {
        helper.setText(R.id.time_tv, Tools.formatLongTime(item.timestamp.toString()))
                .setText(R.id.message_tv, item.message.trim())
                .setText(R.id.userName_tv, item.peerUsername)
                .addOnClickListener(R.id.userName_tv)
        // setGone(id, true) hides a view, so when send is true reply_lb is hidden and to_me_lb is
        // shown, and when send is false it is the other way round. Both branches set both views,
        // so a recycled row never keeps the label state of an earlier item.
        if (item.send) {
            helper.setGone(R.id.reply_lb, true)
                    .setGone(R.id.to_me_lb, false)

        } else {
            helper.setGone(R.id.reply_lb, false)
                    .setGone(R.id.to_me_lb, true)

        }
    }
}
