/*
 * Binds each forum entry to a list row: its trimmed title, a today-post count formatted into a
 * string resource, and, when forum metadata is loaded, an icon. The icon URL is looked up by fid
 * in that metadata and loaded with Glide. When the metadata is null, no image load is started for
 * the row.
 */
package me.belsalin.www.tsdm.view.forum.adapter

import android.widget.ImageView
import com.blankj.utilcode.util.Utils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import me.belsalin.www.tsdm.R
import me.belsalin.www.tsdm.appConst.MetaDataConst
import me.belsalin.www.tsdm.jsonData.ForumListData

class ForumListRecyclerAdapter(list: List<ForumListData.Forum>) :
        BaseQuickAdapter<ForumListData.Forum, BaseViewHolder>(
                R.layout.item_activity_forumlist_recyclerview, list) {

    override fun convert(helper: BaseViewHolder, item: ForumListData.Forum) {
        helper.setText(R.id.forumList_name, item.title.trim())

        // The count is turned into text and passed to the today_post format string. The app
        // context from Utils is used, so the adapter needs no context handed in.
        helper.setText(R.id.today_post_tv,
                Utils.getApp()
                        .applicationContext
                        .getString(R.string.today_post, "${item.todaypost}"))

        if (MetaDataConst.metaDataConst!=null) {
            // The fid is compared as text; a forum the metadata lacks gets no URL, so the row shows
            // the failure image, not another forum's icon.
            val imageUrl = MetaDataConst.metaDataConst!!
                    .forumInfo
                    .firstOrNull { it.fid==item.fid.toString() }?.icon ?: ""

            val context = Utils.getApp().applicationContext
            val url = imageUrl.trim()
            val imgView = helper.getView<ImageView>(R.id.forumList_img)

            //Glide Processing image loading
            val requestOptions = RequestOptions()
                    .fitCenter()
                    .error(R.drawable.ic_load_image_failure)

            // The loaded drawable fades in over 500 ms rather than appearing at once.
            Glide.with(context)
                    .load(url)
                    .apply(requestOptions)
                    .transition(DrawableTransitionOptions().crossFade(500))
                    .into(imgView)
        }

    }
}
