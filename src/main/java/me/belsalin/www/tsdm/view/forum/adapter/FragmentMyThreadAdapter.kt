/*
 * Binds each MyThreadFragment.MyThreadData into an item_fragment_my_thread_recyclerview row:
 * convert writes the trimmed title to tid_name and a digits-only count, taken from postsNumStr, to
 * posts_num.
 */
package me.belsalin.www.tsdm.view.forum.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import me.belsalin.www.tsdm.R
import me.belsalin.www.tsdm.view.forum.MyThreadFragment
import java.util.regex.Pattern

class FragmentMyThreadAdapter(list: MutableList<MyThreadFragment.MyThreadData>) :
        BaseQuickAdapter<MyThreadFragment.MyThreadData, BaseViewHolder>(R.layout.item_fragment_my_thread_recyclerview, list) {

    override fun convert(helper: BaseViewHolder, item: MyThreadFragment.MyThreadData) {
        helper.setText(R.id.tid_name, item.title.trim())
        val regEx = "[^0-9]"
        val p = Pattern.compile(regEx)
        // Drops every non-digit character, so "12 replies" becomes "12".
        val result = p.matcher(item.postsNumStr.trim()).replaceAll("")
        // If postsNumStr holds no digits at all, result is empty and posts_num shows blank text
        // instead of a number.
        helper.setText(R.id.posts_num, result.trim())
    }
}
