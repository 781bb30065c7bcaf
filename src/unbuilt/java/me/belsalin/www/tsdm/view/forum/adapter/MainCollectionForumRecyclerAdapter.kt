/*
 * Binds each MainForumFragment.CollectionForumData into an item_fragment_mainforum_recyclerview
 * row by putting its trimmed title in forum_name.
 */
package me.belsalin.www.tsdm.view.forum.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import me.belsalin.www.tsdm.R
import me.belsalin.www.tsdm.view.forum.MainForumFragment

class MainCollectionForumRecyclerAdapter(list: MutableList<MainForumFragment.CollectionForumData>) :
        BaseQuickAdapter<MainForumFragment.CollectionForumData, BaseViewHolder>(R.layout.item_fragment_mainforum_recyclerview, list) {
    override fun convert(helper: BaseViewHolder, item: MainForumFragment.CollectionForumData) {
        // The title is asserted non-null, so binding an item whose title is null throws.
        helper.setText(R.id.forum_name, item.title!!.trim())
    }
}
