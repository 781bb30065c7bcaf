/*
 * Binds each MainForumFragment.CollectionPostsData into an
 * item_fragment_mainfroum_collection_posts row by putting its trimmed title in tid_name.
 */
package me.belsalin.www.tsdm.view.forum.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import me.belsalin.www.tsdm.R
import me.belsalin.www.tsdm.view.forum.MainForumFragment

class MainCollectionPostsRecyclerAdapter(list: MutableList<MainForumFragment.CollectionPostsData>) :
        BaseQuickAdapter<MainForumFragment.CollectionPostsData, BaseViewHolder>(R.layout.item_fragment_mainfroum_collection_posts, list) {
    override fun convert(helper: BaseViewHolder, item: MainForumFragment.CollectionPostsData) {
        // The title is asserted non-null, so binding an item whose title is null throws.
        helper.setText(R.id.tid_name, item.title!!.trim())
    }
}
