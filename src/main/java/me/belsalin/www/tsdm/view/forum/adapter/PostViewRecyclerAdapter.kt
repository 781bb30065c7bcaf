/*
 * Binds a sectioned list of forum posts: header rows show a page label, and item rows show author
 * details, avatar, rating log and the post body. The body HTML is parsed once on a worker thread
 * with HtmlSpanner, cached on the post object and applied on the UI thread, so later binds reuse
 * the cache. Taps on links and images inside the body go to an inner listener, which opens a photo
 * viewer, a forum or thread screen through the supplied UrlClickActionListener, or a browser.
 * Score labels in the rating log come from the credit-name bean passed to setExtcreditsnameBean.
 */
package me.belsalin.www.tsdm.view.forum.adapter

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.Html
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.blankj.utilcode.util.EncodeUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.Utils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseSectionQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.lewish.start.htmlspanner.HtmlSpanner
import com.lewish.start.htmlspanner.SpanStack
import com.lewish.start.htmlspanner.TagNodeHandler

import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.async

import me.belsalin.www.tsdm.R
import me.belsalin.www.tsdm.SectionEntity.PostViewSection
import me.belsalin.www.tsdm.jsonData.PostInfoData
import me.belsalin.www.tsdm.utils.GetWindowSize
import me.belsalin.www.tsdm.utils.HttpUtils
import me.belsalin.www.tsdm.utils.LinkMovementMethodExt
import me.belsalin.www.tsdm.utils.Tools
import me.belsalin.www.tsdm.view.PhotoFullViewActivity
import me.belsalin.www.tsdm.view.forum.ForumActivity
import me.belsalin.www.tsdm.view.forum.PostViewActivity
import me.belsalin.www.tsdm.view.user.ProfileActivity

import org.greenrobot.eventbus.EventBus
import org.htmlcleaner.TagNode

class PostViewRecyclerAdapter(list: List<PostViewSection>, private val activity: PostViewActivity, val urlClickActionListener: UrlClickActionListener) : BaseSectionQuickAdapter<PostViewSection, BaseViewHolder>(R.layout.item_activity_postview_recyclerview, R.layout.head_section_forum_postview, list) {
    /**
     * Credit-name lookup for rating scores; until the setter runs it is the bean built by the
     * no-argument constructor.
     */
    private var extcreditsnameBean: PostInfoData.ExtcreditsnameBean = PostInfoData.ExtcreditsnameBean()
    /**
     * Read once when the adapter is created and passed to every HtmlSpanner built while binding.
     */
    private var winWidth: Int = GetWindowSize(activity.windowManager).width
    /**
     * Shared by every avatar load: fit-center scaling, with the default avatar drawable shown when
     * a load fails.
     */
    private val glideOptions: RequestOptions = RequestOptions().fitCenter().error(R.drawable.ic_avatar)

    /**
     * Only swaps the field; rows already bound keep their score text until they are bound again.
     */
    fun setExtcreditsnameBean(extcreditsnameBean: PostInfoData.ExtcreditsnameBean) {
        this.extcreditsnameBean = extcreditsnameBean
    }

    /**
     * Header value 3 shows as "page:3".
     */
    override fun convertHead(helper: BaseViewHolder, item: PostViewSection) {
        helper.setText(R.id.tid_tv, "page:"+ item.header)
    }

    override fun convert(helper: BaseViewHolder, item: PostViewSection) {
        val postData: PostInfoData.PostlistBean = item.t
        // The reply, author and avatar clicks are reported to the adapter's item-child click
        // listener and handled by whoever registered it.
        helper.setText(R.id.author_nickname_tv, postData.authorNickname)
                .setText(R.id.time_tv, Tools.formatLongTime(postData.timestamp.trim()))
                .setText(R.id.floor_tv, "#" + postData.floor)
                .setText(R.id.author_tv, postData.author.trim() )
                .addOnClickListener(R.id.reply_tv)
                .addOnClickListener(R.id.author_tv)
                .addOnClickListener(R.id.avatar_img)

        val rateLinearlayout = helper.getView<LinearLayout>(R.id.rate_linearLayout)
        val spiltLine = helper.getView<View>(R.id.split_line)
        if (postData.ratelog.isNotEmpty()) {
            LogUtils.d("addview")
            // A recycled row may still hold rate views from the post it showed before, so they are
            // cleared before new ones are added.
            rateLinearlayout.removeAllViews()
            rateLinearlayout.visibility = View.VISIBLE
            spiltLine.visibility = View.VISIBLE
            postData.ratelog.forEach { rate ->
                val view = LayoutInflater.from(activity).inflate(R.layout.item_rate, RelativeLayout(activity), false)
                val rateName = view.findViewById<TextView>(R.id.rate_name_tv)
                rateName.setOnClickListener {
                    val profileIntent = Intent(activity, ProfileActivity::class.java)
                    profileIntent.putExtra("uid", rate.uid.toString())
                    activity.startActivity(profileIntent)
                }
                val reason = view.findViewById<TextView>(R.id.reason_tv)
                reason.text = rate.reason
                val score = view.findViewById<TextView>(R.id.score_tv)
                rateName.text = rate.username
                var scoreStr = ""
                // Each score entry is split by Tools.profileExtcreditsSubString: element 0 picks
                // credit name 1 to 7 and element 1 is the amount. A split of ["2","5"] appends the
                // second credit name, "+5" and a full-width comma, and any other key appends only
                // the amount. Every entry ends with the comma, the last one too.
                rate.score.forEach {
                    val subList = Tools.profileExtcreditsSubString(it)
                    when (subList[0]) {
                        "1" -> scoreStr += "${extcreditsnameBean.`get$1`()}+${subList[1]}，"
                        "2" -> scoreStr += "${extcreditsnameBean.`get$2`()}+${subList[1]}，"
                        "3" -> scoreStr += "${extcreditsnameBean.`get$3`()}+${subList[1]}，"
                        "4" -> scoreStr += "${extcreditsnameBean.`get$4`()}+${subList[1]}，"
                        "5" -> scoreStr += "${extcreditsnameBean.`get$5`()}+${subList[1]}，"
                        "6" -> scoreStr += "${extcreditsnameBean.`get$6`()}+${subList[1]}，"
                        "7" -> scoreStr += "${extcreditsnameBean.`get$7`()}+${subList[1]}，"
                        else -> scoreStr += "${subList[1]}，"
                    }
                }
                score.text = scoreStr
                rateLinearlayout.addView(view)
            }
        } else {
            rateLinearlayout.visibility = View.GONE
            spiltLine.visibility = View.GONE
        }
        val imgView = helper.getView<ImageView>(R.id.avatar_img)
        // Loads through the application context, so the request is not tied to this activity, and
        // fades in over 500 ms.
        Glide.with(Utils.getApp().applicationContext).load(postData.avatar.trim())
                .apply(glideOptions)
                .transition(DrawableTransitionOptions().crossFade(500))
                .into(imgView)
        // Runs on the UI dispatcher, so the view can be set directly. The flag-taking
        // Html.fromHtml overload is used on API 24 and later, and the older two-argument one
        // before that.
        async(UI) {
            val strBuilder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(postData.authortitle, Html.FROM_HTML_MODE_LEGACY, null, null)
            } else {
                Html.fromHtml(postData.authortitle, null, null)
            }
            val authorTitle = helper.getView<TextView>(R.id.authorTitle_tv)
            // Trimming drops the leading and trailing whitespace that the HTML conversion can add.
            authorTitle.text = strBuilder.trim()
        }

        // Parse the message off the UI thread once, then reuse the cached result
        if (postData.msgCharSequence == null || postData.msgCharSequence!!.isBlank()) {
            Tools.fixedThreadPool.execute {
                val htmlSpanner = HtmlSpanner(winWidth)
                // Teaches the spanner the custom content-info tag; without it those tags would not
                // be replaced with their words.
                htmlSpanner.registerHandler("content-info", TagNodeContentInfo())
                val text = htmlSpanner.fromHtml(postData.message)
                // The parsed text is applied on the UI thread because views may only be touched
                // there, and only while the row still shows this post: it may have been reused
                // for another one meanwhile.
                activity.runOnUiThread {
                    val msgTextView = helper.getView<TextView>(R.id.message_tv)
                    // The adapter position minus the header count indexes the data list. getOrNull
                    // returns null for an unbound position (-1) or one past the end, and the
                    // identity check skips rows that now show a different post.
                    if (data.getOrNull(helper.adapterPosition - headerLayoutCount)?.t === postData) msgTextView.text = text.trim()
                    // The cache is stored even when the row was reused, so the next bind of this
                    // post takes the synchronous branch.
                    postData.msgCharSequence = text.trim()
                    // Link and image spans react to taps only when this movement method is
                    // installed.
                    msgTextView.movementMethod = LinkMovementMethodExt.getInstance(MsgImgLinkMovementClickListener())
                }
            }
        } else {
            // Cached path: text and click handling are set during the bind itself, with no thread
            // hop.
            val msgTextView = helper.getView<TextView>(R.id.message_tv)
            msgTextView.text = postData.msgCharSequence
            msgTextView.movementMethod = LinkMovementMethodExt.getInstance(MsgImgLinkMovementClickListener())
        }
    }

    // Replaces a content-info tag with the words for its "code" attribute
    class TagNodeContentInfo : TagNodeHandler() {
        /**
         * Only when the tag carries a code attribute, its words are appended at the end of the
         * builder and a null span is pushed over the last appended character.
         */
        override fun handleTagNode(node: TagNode?, builder: SpannableStringBuilder?, start: Int, end: Int, spanStack: SpanStack?) {
            val content = node?.getAttributeByName("code")
            if (content != null && builder != null) {
                builder.append(Tools.transformationCodeMsgToWords(content))
                LogUtils.d(content)
                spanStack?.pushSpan(null, builder.length - 1, builder.length)
            }
        }
    }

    private inner class MsgImgLinkMovementClickListener : LinkMovementMethodExt.LinkMovementClickListener {
        /**
         * The viewer receives the tapped image URL under the "urlStr" extra.
         */
        override fun clickImg(url: String?) {
            val intent = Intent(activity, PhotoFullViewActivity::class.java)
            intent.putExtra("urlStr", url)
            activity.startActivity(intent)
        }

        override fun clickLink(urlStr: String?) {
            LogUtils.d(urlStr)
            val uri = Uri.parse(urlStr)
            // The match is a substring test: any host contained in HttpUtils.baseHttp counts as
            // the forum.
            if (uri.host != null && HttpUtils.baseHttp.contains(uri.host)) {
                // The link is parsed again with each ';' percent-encoded before its query
                // parameters are read.
                val tsUri = Uri.parse(urlStr?.replace(";", EncodeUtils.urlEncode(";")))
                var fid = ""
                var tid = ""
                var action = ""
                // Names are matched with contains, so a name that merely includes "fid", "tid" or
                // "action" also counts, and the later match wins.
                tsUri.queryParameterNames.forEach {
                    if (it.contains("action")) {
                        action = tsUri.getQueryParameter(it)
                    }
                    if (it.contains("fid")) {
                        fid = tsUri.getQueryParameter(it)
                    }
                    if (it.contains("tid")) {
                        tid = tsUri.getQueryParameter(it)
                    }
                }
                // A reply link opens no screen; it posts a sticky event with two null fields for
                // PostViewActivity to show its submit dialog.
                when (action) {
                    "reply" -> EventBus.getDefault().postSticky(PostViewActivity.ShowSubmitDialogData(null, null))
                    else -> {
                        // Only a plain integer fid names a forum.
                        if (fid.toIntOrNull() != null) {
                            val intent = Intent(activity, ForumActivity::class.java)
                            // fid takes precedence: "?fid=12&tid=34" opens forum 12, and tid is
                            // used only when fid is not an integer.
                            intent.putExtra("fid", fid.toInt())
                            urlClickActionListener.intentActivity(intent)
                        } else if (tid.isNotEmpty()) {
                            val intent = Intent(activity, PostViewActivity::class.java)
                            intent.putExtra("tid", tid)
                            urlClickActionListener.intentActivity(intent)
                        }
                    }
                }
                return
            }
            // Links without a host are relative to the forum root
            if (uri.host == null || uri.host.isBlank()) {
                // A host-less link such as "forum.php?tid=5" is prefixed with the base address and
                // handled again, which sends it through the forum branch when that host matches.
                clickLink(HttpUtils.baseHttp + uri)
            } else {
                // Links to any other host are handed to the caller to open in a browser.
                urlClickActionListener.intentBrowser(uri)
            }
        }
    }

    /**
     * Implemented by the adapter's owner: intentActivity starts the in-app forum or thread screen
     * built here, and intentBrowser opens an outside link.
     */
    interface UrlClickActionListener {
        fun intentActivity(intent:Intent)
        fun intentBrowser (uri:Uri)
    }
}
