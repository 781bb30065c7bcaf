package me.belsalin.www.tsdm.view.forum

import android.app.DialogFragment
import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText

import me.belsalin.www.tsdm.R

/**
 * Bottom dialog with the reply input and a send button. The setters may be called right after
 * show(), before the view exists. Sending hands the text to the send listener and closes with an
 * empty draft; any other close hands the unsent text to the DialogFragmentTextCallback.
 */
class CommentDialogFragment : DialogFragment() {
    private var defaultText = ""
    private var replyToAuthorName: String? = null
    private var textCallback: DialogFragmentTextCallback? = null
    private var onSendClickListener: ((String) -> Unit)? = null
    private var commentEdit: EditText? = null

    interface DialogFragmentTextCallback {
        fun onDismissGetCommentTextTemp(tempText: String?)
    }

    fun setDefaultText(text: String) {
        defaultText = text
        commentEdit?.setText(text)
    }

    /**
     * A null name keeps the plain hint.
     */
    fun setReplyToAuthorName(authorName: String?) {
        replyToAuthorName = authorName
        commentEdit?.let { showHint(it) }
    }

    fun setDialogFragmentTextCallback(callback: DialogFragmentTextCallback) {
        textCallback = callback
    }

    fun setOnSendClickListener(listener: (String) -> Unit) {
        onSendClickListener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_comment, container, false)
        val edit = view.findViewById<EditText>(R.id.comment_edit)
        commentEdit = edit
        edit.setText(defaultText)
        edit.setSelection(edit.text.length)
        showHint(edit)
        view.findViewById<View>(R.id.comment_send_btn).setOnClickListener {
            val text = edit.text.toString()
            edit.setText("")
            // The empty draft is handed back now, not by onDismiss: the close is delivered later,
            // maybe after the send listener has put a refused draft back.
            textCallback?.onDismissGetCommentTextTemp("")
            textCallback = null
            onSendClickListener?.invoke(text)
            dismiss()
        }
        return view
    }

    override fun onStart() {
        super.onStart()
        dialog.window?.let {
            it.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            it.setGravity(Gravity.BOTTOM)
            it.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        textCallback?.onDismissGetCommentTextTemp(commentEdit?.text?.toString())
    }

    private fun showHint(edit: EditText) {
        val name = replyToAuthorName
        edit.hint = if (name == null) getString(R.string.comment_dialog_hint)
        else getString(R.string.comment_dialog_reply_to, name)
    }
}
