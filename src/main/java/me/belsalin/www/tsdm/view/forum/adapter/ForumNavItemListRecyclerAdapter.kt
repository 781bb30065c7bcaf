/*
 * One nav-item list shows either subforums or moderators. The constructor casts the list to Any
 * items, and convert writes a subforum's name or a moderator's username into the same text view.
 */
package me.belsalin.www.tsdm.view.forum.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import me.belsalin.www.tsdm.R
import me.belsalin.www.tsdm.jsonData.ForumData

class ForumNavItemListRecyclerAdapter(list: List<out Any?>) :
        BaseQuickAdapter<Any, BaseViewHolder>(R.layout.item_nav, list as List<Any?>?) {

    override fun convert(helper: BaseViewHolder, item: Any) {
        // Items of any other type leave the text view unchanged.
        when (item) {
            is ForumData.Subforum -> helper.setText(R.id.item_nav_tv, item.name.trim())
            is ForumData.Moderator -> helper.setText(R.id.item_nav_tv, item.username.trim())
        }
    }
}
