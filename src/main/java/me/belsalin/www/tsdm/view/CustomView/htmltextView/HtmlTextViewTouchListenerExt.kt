package me.belsalin.www.tsdm.view.CustomView.htmltextView

import android.text.Spanned
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

import me.belsalin.www.tsdm.utils.LinkMovementMethodExt

/**
 * Touch listener for a TextView showing spanned HTML: lifting the finger over an image calls
 * clickImg with its source, over a link clickLink with its URL, and consumes the touch; any other
 * touch is left to the view.
 */
class HtmlTextViewTouchListenerExt(private val onTextClickListener: OnTextClickListener) : View.OnTouchListener {

    interface OnTextClickListener : LinkMovementMethodExt.LinkMovementClickListener

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val textView = v as? TextView ?: return false
        val text = textView.text as? Spanned
        if (event.action != MotionEvent.ACTION_UP || text == null) return false
        return LinkMovementMethodExt.click(LinkMovementMethodExt.spanAt(textView, text, event), onTextClickListener)
    }
}
