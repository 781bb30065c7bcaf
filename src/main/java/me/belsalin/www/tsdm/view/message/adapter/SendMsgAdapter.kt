/*
 * Shows a conversation as a multi-type list, where each item's type picks between a layout for the
 * other user's messages and a layout for the user's own messages. The init block registers both
 * layouts, and convert branches on the holder's view type to fill the matching view ids with the
 * author, formatted time and HTML message. Link and text taps in either layout go to the one
 * listener passed to the constructor.
 */
package me.belsalin.www.tsdm.view.message.adapter

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import me.belsalin.www.tsdm.R
import me.belsalin.www.tsdm.jsonData.SendMsgActivityMultiItemData
import me.belsalin.www.tsdm.utils.Tools
import me.belsalin.www.tsdm.view.CustomView.htmltextView.HtmlTextView
import me.belsalin.www.tsdm.view.CustomView.htmltextView.HtmlTextViewTouchListenerExt

class SendMsgAdapter(list: List<SendMsgActivityMultiItemData>, private val onTextClickListener: HtmlTextViewTouchListenerExt.OnTextClickListener) : BaseMultiItemQuickAdapter<SendMsgActivityMultiItemData, BaseViewHolder>(list) {


    // OTHERS: message from the other user, ME: own message
    init {
        addItemType(SendMsgActivityMultiItemData.OTHERS, R.layout.item_activity_send_msg_others)
        addItemType(SendMsgActivityMultiItemData.ME, R.layout.item_activity_send_msg_me)
    }

    override fun convert(helper: BaseViewHolder, item: SendMsgActivityMultiItemData) {
        // Branching on the holder's view type guarantees that the ids looked up exist in the
        // layout that was inflated for that type.
        when (helper.itemViewType) {
            SendMsgActivityMultiItemData.OTHERS -> {
                helper.setText(R.id.other_userName_tv, item.data.nodeauthor)
                // The timestamp is passed to formatLongTime as it is, without the toString
                // conversion the list adapters use.
                helper.setText(R.id.other_time_tv, Tools.formatLongTime(item.data.timestamp))

                val msgTextView = helper.getView<HtmlTextView>(R.id.other_message)
                // The second argument is passed as null here, in the same way as in the ME branch
                // and in NotificationAdapter.
                msgTextView.setHtmlTextStr(item.data.message, null)
                msgTextView.setHtmlTextTouchListener(onTextClickListener)


            }

            // The own-message layout uses its own view ids, but fills the same fields as OTHERS.
            SendMsgActivityMultiItemData.ME -> {
                helper.setText(R.id.me_userName_tv, item.data.nodeauthor)
                helper.setText(R.id.me_time_tv, Tools.formatLongTime(item.data.timestamp))

                val msgTextView = helper.getView<HtmlTextView>(R.id.me_message)
                msgTextView.setHtmlTextStr(item.data.message, null)
                msgTextView.setHtmlTextTouchListener(onTextClickListener)
            }
        }
    }
}
