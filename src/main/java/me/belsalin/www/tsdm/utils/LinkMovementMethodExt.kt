package me.belsalin.www.tsdm.utils

import android.text.Spannable
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ImageSpan
import android.text.style.URLSpan
import android.view.MotionEvent
import android.widget.TextView

/**
 * A LinkMovementMethod that hands a tap on an image to clickImg (with the image source) and a tap
 * on a link to clickLink (with its URL) instead of opening it.
 */
class LinkMovementMethodExt private constructor(private val listener: LinkMovementClickListener) : LinkMovementMethod() {

    interface LinkMovementClickListener {
        fun clickImg(url: String?)
        fun clickLink(urlStr: String?)
    }

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP && click(spanAt(widget, buffer, event), listener)) return true
        return super.onTouchEvent(widget, buffer, event)
    }

    companion object {
        fun getInstance(listener: LinkMovementClickListener) = LinkMovementMethodExt(listener)

        /** Hands an image's source to clickImg and a link's URL to clickLink; false for no such span. */
        fun click(span: Any?, listener: LinkMovementClickListener) = when (span) {
            is ImageSpan -> { listener.clickImg(span.source); true }
            is URLSpan -> { listener.clickLink(span.url); true }
            else -> false
        }

        /**
         * The ImageSpan, else the URLSpan, of text under the touch point of widget, or null (also
         * when the point is beside the line's text or the view has no layout yet).
         */
        fun spanAt(widget: TextView, text: Spanned, event: MotionEvent): Any? {
            val layout = widget.layout ?: return null
            val x = event.x - widget.totalPaddingLeft + widget.scrollX
            val y = event.y.toInt() - widget.totalPaddingTop + widget.scrollY
            val line = layout.getLineForVertical(y)
            if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) return null
            val offset = layout.getOffsetForHorizontal(line, x)
            return text.getSpans(offset, offset, ImageSpan::class.java).firstOrNull()
                    ?: text.getSpans(offset, offset, URLSpan::class.java).firstOrNull()
        }
    }
}
