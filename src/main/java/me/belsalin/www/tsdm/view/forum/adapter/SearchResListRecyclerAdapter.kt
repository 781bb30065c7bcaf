/*
 * Fills each search result row with the result's title, forum name, author and date, chaining the
 * setText calls on the holder.
 */
package me.belsalin.www.tsdm.view.forum.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import me.belsalin.www.tsdm.R
import me.belsalin.www.tsdm.view.forum.SearchResultActivity

class SearchResListRecyclerAdapter(list: List<SearchResultActivity.SearchResultData>) :
        BaseQuickAdapter<SearchResultActivity.SearchResultData, BaseViewHolder>
(R.layout.item_activity_search_recycler, list) {

    override fun convert(helper: BaseViewHolder, item: SearchResultActivity.SearchResultData) {
        // The title and forum name are trimmed, while the author and date are shown exactly as
        // received.
        helper.setText(R.id.title_tv, item.title.trim())
                .setText(R.id.type_tv, item.forumName.trim())
                .setText(R.id.author_tv, item.author)
                .setText(R.id.date_tv, item.date)
    }
}
