package me.belsalin.www.tsdm.view.message.adapter

import android.support.v7.util.DiffUtil

import me.belsalin.www.tsdm.jsonData.MessageData

/**
 * Rows are the same message when their pmid matches, and unchanged while the read flag is equal.
 * A changed row's payload is its new read flag (a Boolean), which PublicMsgDiffAdapter applies
 * to the read label alone.
 */
class PublicMsgDiffCallBack(private val oldList: List<MessageData.PublicMessage>,
                            private val newList: List<MessageData.PublicMessage>) : DiffUtil.Callback() {

    override fun getOldListSize() = oldList.size

    override fun getNewListSize() = newList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
            oldList[oldItemPosition].pmid == newList[newItemPosition].pmid

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
            oldList[oldItemPosition].read == newList[newItemPosition].read

    override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? =
            newList[newItemPosition].read
}
