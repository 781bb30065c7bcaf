/*
 * Binds each forum group in the list to a row that shows only the group's title in forum_name.
 */
package me.belsalin.www.tsdm.view.forum.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import me.belsalin.www.tsdm.R
import me.belsalin.www.tsdm.jsonData.ForumGroupsData

class MainForumRecyclerAdapter(list: List<ForumGroupsData.Group>) :
        BaseQuickAdapter<ForumGroupsData.Group, BaseViewHolder>(
                R.layout.item_fragment_mainforum_recyclerview, list) {

    override fun convert(helper: BaseViewHolder, item: ForumGroupsData.Group) {
        // The title is trimmed so that surrounding whitespace does not show in the row.
        helper.setText(R.id.forum_name, item.title.trim())
    }
}
