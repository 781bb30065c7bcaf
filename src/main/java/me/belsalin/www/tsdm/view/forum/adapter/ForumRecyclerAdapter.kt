/*
 * Renders a sectioned list in which header items show a page label and normal items show one
 * thread each. For a thread row, convert fills the title, author, views, replies and type text
 * from the wrapped entry t. It also picks a pin icon from displayorder.
 */
package me.belsalin.www.tsdm.view.forum.adapter

import android.view.View
import android.widget.ImageView
import com.chad.library.adapter.base.BaseSectionQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import me.belsalin.www.tsdm.R
import me.belsalin.www.tsdm.SectionEntity.ForumSection

class ForumRecyclerAdapter(list: List<ForumSection>)
    : BaseSectionQuickAdapter<ForumSection, BaseViewHolder>
(R.layout.item_fragment_forum_recyclerview,
        R.layout.head_section_forum_postview, list) {
    override fun convert(helper: BaseViewHolder, item: ForumSection) {
        item.t.run {
            // A non-zero readperm is appended to the title; for example, readperm 10 on the title
            // "Foo" gives "Foo【阅读权限10】".
            val title = if (readperm!=0) {
                "${this.title.trim()}【阅读权限${readperm}】"
            } else {
                this.title.trim()
            }
            helper.setText(R.id.title_tv, title)
            helper.setText(R.id.author_tv, author.trim())
            helper.setText(R.id.views_tv, views.trim())
            helper.setText(R.id.replies_tv, replies.trim())
            helper.setText(R.id.type_tv, typehtml.trim())
            val iv = helper.getView<ImageView>(R.id.displayOrder_img)
            iv.run {
                val displayOrder = displayorder
                if (displayOrder.trim()=="0") {
                    visibility = View.GONE
                } else {
                    visibility = View.VISIBLE
                }
                // "1" and "2" share one pin drawable, "3" gets another, and "0" hides the icon.
                // Any other value leaves the view visible without setting its background here.
                when (displayOrder.trim()) {
                    "1", "2" -> {
                        visibility = View.VISIBLE
                        setBackgroundResource(R.drawable.ic_top_1_2)
                    }
                    "3" -> {
                        visibility = View.VISIBLE
                        setBackgroundResource(R.drawable.ic_top_3)
                    }
                    "0" -> visibility = View.GONE


                }
            }

        }
    }

    override fun convertHead(helper: BaseViewHolder, item: ForumSection) {
        // The header text follows a "page:" prefix, so a section with header 2 shows "page:2".
        helper.setText(R.id.page_tv, "page:${item.header}")
    }
}
