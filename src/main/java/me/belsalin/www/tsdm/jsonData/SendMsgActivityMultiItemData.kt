/*
 * Wraps one private-message list item with a view type for a multi-type list adapter.
 */
package me.belsalin.www.tsdm.jsonData

import com.chad.library.adapter.base.entity.MultiItemEntity

class SendMsgActivityMultiItemData(private var itemType: Int, var data: SendPrivateMsgListData.Item) : MultiItemEntity {
    /**
     * The adapter reads this value to choose which layout to use.
     */
    override fun getItemType(): Int = itemType

    companion object {
        const val OTHERS = 1
        const val ME = 2
    }
}
