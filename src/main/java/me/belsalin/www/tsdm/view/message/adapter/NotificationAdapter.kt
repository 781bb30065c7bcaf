/*
 * Binds notification entries into a BaseQuickAdapter list, where each row shows a formatted
 * timestamp and an HTML body rendered by HtmlTextView. Taps on links or text inside that body go
 * to the listener given to the constructor, and every row shares that one listener.
 */
package me.belsalin.www.tsdm.view.message.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import me.belsalin.www.tsdm.R
import me.belsalin.www.tsdm.jsonData.MessageData
import me.belsalin.www.tsdm.utils.Tools
import me.belsalin.www.tsdm.view.CustomView.htmltextView.HtmlTextView
import me.belsalin.www.tsdm.view.CustomView.htmltextView.HtmlTextViewTouchListenerExt

class NotificationAdapter(list: List<MessageData.Notification>, private val onTextClickListener: HtmlTextViewTouchListenerExt.OnTextClickListener) : BaseQuickAdapter<MessageData.Notification, BaseViewHolder>(R.layout.item_fragment_notification_recycler, list) {
    override fun convert(helper: BaseViewHolder, item: MessageData.Notification) {
        // The timestamp is turned into a string before formatting, and registering msg_tv as a
        // child view lets the adapter's item-child click callback also receive taps on the message
        // view.
        helper.setText(R.id.date_tv, Tools.formatLongTime(item.timestamp.toString()))
                .addOnClickListener(R.id.msg_tv)

        val tv = helper.getView<HtmlTextView>(R.id.msg_tv)
        tv.setHtmlTextStr(item.html, null)
        tv.setHtmlTextTouchListener(onTextClickListener)
    }
}
