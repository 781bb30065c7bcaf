/*
 * Shows HTML in a TextView by turning it into a Spanned with HtmlSpanner, with an extra handler
 * that renders content-info tags as marked text. setHtmlTextStr parses and shows the result, and
 * it returns the untrimmed Spanned so the caller can keep it and show it again later through
 * setHtmlTextSpanned without parsing. The view is its own Drawable.Callback: a drawable's
 * invalidate redraws the view, while schedule requests and attach or detach events do nothing.
 */
package me.belsalin.www.tsdm.view.CustomView.htmltextView

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.support.v7.widget.AppCompatTextView
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.View
import com.lewish.start.htmlspanner.HtmlSpanner
import com.lewish.start.htmlspanner.SpanStack
import com.lewish.start.htmlspanner.TagNodeHandler
import me.belsalin.www.tsdm.utils.Tools
import org.htmlcleaner.TagNode

class HtmlTextView : AppCompatTextView, Drawable.Callback, View.OnAttachStateChangeListener {

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr)

    /**
     * set text with html string value
     */
    fun setHtmlTextStr(text: String, windowsWidth: Int?): Spanned {
        // With no width the spanner is built with no arguments. Otherwise it also receives the
        // context, the width and this view.
        val spanner = when {
            windowsWidth == null -> HtmlSpanner()
            else -> HtmlSpanner(context, windowsWidth, this)
        }
        // A new spanner is built on each call, so the handler is registered again every time.
        spanner.registerHandler("content-info", TagNodeContentInfo())

        val contentSpanned = spanner.fromHtml(text)
        // Only the shown text is trimmed. The returned value keeps its leading and trailing
        // whitespace.
        super.setText(contentSpanned.trim())
        return contentSpanned
    }

    /**
     * set text with Spanned Object
     */
    fun setHtmlTextSpanned(spanned: Spanned) {
        super.setText(spanned)
    }

    /**
     * Clickable is set so the view accepts the touch events the listener reads.
     */
    fun setHtmlTextTouchListener(onTextClickListener: HtmlTextViewTouchListenerExt.OnTextClickListener) {
        isClickable = true
        setOnTouchListener(HtmlTextViewTouchListenerExt(onTextClickListener))
    }

    /**
     * Drawable changes redraw the view. Schedule and unschedule requests below are ignored.
     */
    override fun invalidateDrawable(who: Drawable) {
        // Requests redraw of the whole view, whichever drawable called.
        invalidate()
    }

    override fun scheduleDrawable(who: Drawable, what: Runnable, `when`: Long) {

    }

    override fun unscheduleDrawable(who: Drawable, what: Runnable) {

    }

    override fun onViewAttachedToWindow(v: View) {

    }

    override fun onViewDetachedFromWindow(v: View) {

    }

    private inner class TagNodeContentInfo : TagNodeHandler() {
        override fun handleTagNode(node: TagNode?, builder: SpannableStringBuilder?, start: Int, end: Int, spanStack: SpanStack?) {
            // If the tag has no code attribute, or builder is null, nothing is appended or styled.
            val attValue = node?.getAttributeByName("code")
            if (attValue != null && builder != null) {
                builder.append("--${Tools.transformationCodeMsgToWords(attValue)}--")
                // The appended text starts at end, after any inner text. For "--abc--" (7 chars), the
                // dashes are end..end+2 and length-2..length, and the body lies between them.
                builder.setSpan(BackgroundColorSpan(Color.parseColor("#8839C5BB")), end, end + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                // With end 10 and body "abc", builder.length is 17: the light background covers
                // 11..17, dark gray 10..17, and the dash colors 10..12 and 15..17. The dash colors
                // are set after the dark-gray span over the same characters.
                builder.setSpan(BackgroundColorSpan(Color.parseColor("#1539c5bb")), end + 1, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                builder.setSpan(ForegroundColorSpan(Color.DKGRAY), end, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                builder.setSpan(ForegroundColorSpan(Color.parseColor("#1539c5bb")), end, end + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                builder.setSpan(ForegroundColorSpan(Color.parseColor("#1539c5bb")), builder.length - 2, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                // The italic span goes onto spanStack rather than being set directly on builder.
                spanStack?.pushSpan(StyleSpan(Typeface.ITALIC), end, builder.length)
            }
        }
    }
}
