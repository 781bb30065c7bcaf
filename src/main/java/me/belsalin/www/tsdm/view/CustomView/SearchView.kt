/*
 * Inflates its own layout into itself and wires the type label, input, search icon, history list
 * and clear button in the constructor, so every setter below can be called any time after
 * construction. open and close always pair the visibility change with the soft keyboard, and
 * autoOpenOrClose picks between them by isOpen. The history rows live only in the adapter:
 * setNewHistoryList fills it, a row tap copies a row into the input, and the clear button empties
 * it before calling the stored listener.
 */
package me.belsalin.www.tsdm.view.CustomView

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import me.belsalin.www.tsdm.R

/**
 * Search bar: a clickable type label, the input, a search icon, the history rows (a tap puts the
 * row in the input) and a clear-history button. Starts closed (GONE); open shows it.
 */
class SearchView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val typeTv: TextView
    private val input: EditText
    /**
     * Backed by its own list, so the rows change only through this adapter's clear and addAll.
     */
    private val historyAdapter = ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, ArrayList<String>())
    /**
     * Null until a listener is set; the clear button still empties the shown rows without one.
     */
    private var onCleanHistoryClick: (() -> Unit)? = null

    init {
        orientation = VERTICAL
        // White is applied only when the layout attributes gave no background of their own.
        if (background == null) setBackgroundColor(Color.WHITE)
        // attachToRoot is true, so the layout's views become children of this LinearLayout and the
        // findViewById calls below can reach them.
        LayoutInflater.from(context).inflate(R.layout.view_search, this, true)
        typeTv = findViewById(R.id.search_type_tv)
        input = findViewById(R.id.search_input_et)
        val historyList = findViewById<ListView>(R.id.search_history_lv)
        historyList.adapter = historyAdapter
        historyList.setOnItemClickListener { _, _, position, _ ->
            input.setText(historyAdapter.getItem(position))
            // Moves the cursor to the end of the copied row; for a row "abc" the selection becomes
            // 3.
            input.setSelection(input.text.length)
        }
        findViewById<View>(R.id.search_clean_history_tv).setOnClickListener {
            historyAdapter.clear()
            onCleanHistoryClick?.invoke()
        }
        // Hidden from the start, so isOpen is false until open or autoOpenOrClose runs.
        visibility = View.GONE
    }

    fun isOpen() = visibility == View.VISIBLE

    fun autoOpenOrClose() {
        if (isOpen()) close() else open()
    }

    private fun open() {
        visibility = View.VISIBLE
        // The input takes focus before the keyboard is requested for it.
        input.requestFocus()
        inputMethodManager().showSoftInput(input, 0)
    }

    fun close() {
        // The keyboard is hidden through the input's window token before the view goes GONE.
        inputMethodManager().hideSoftInputFromWindow(input.windowToken, 0)
        visibility = View.GONE
    }

    fun setTypeText(text: String) {
        typeTv.text = text
    }

    fun getTypeText() = typeTv.text.toString()

    fun setOnTypeClickListener(listener: () -> Unit) {
        // A later call replaces the earlier click listener.
        typeTv.setOnClickListener { listener() }
    }

    /**
     * Called with the input text when the keyboard's search action is pressed.
     */
    fun setOnSearchActionListener(listener: (String) -> Unit) {
        // Actions other than search return false and are left to the editor.
        input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                listener(input.text.toString())
                true
            } else false
        }
    }

    fun setOnSearchIconClickListener(listener: (String) -> Unit) {
        findViewById<View>(R.id.search_icon_img).setOnClickListener { listener(input.text.toString()) }
    }

    /**
     * The shown rows are cleared before listener runs; listener removes the stored history.
     */
    fun setOnCleanHistoryClickListener(listener: () -> Unit) {
        onCleanHistoryClick = listener
    }

    fun setNewHistoryList(list: ArrayList<String>) {
        // Clearing first makes this a replacement of the rows, not an append.
        historyAdapter.clear()
        historyAdapter.addAll(list)
    }

    private fun inputMethodManager() =
            context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
}
