/*
 * A plain RecyclerView adapter for public messages, where each row shows the formatted time, a
 * trimmed preview and a read or unread label with its own colour. The list is a var, so a caller
 * can swap in new data and then notify the adapter. A partial bind with a payload redraws only the
 * read label, which lets a change in read state skip a full rebind. Row clicks go to an
 * OnItemClickListener, and only holders created after setOnItemClickListener was called get a
 * click handler.
 */
package me.belsalin.www.tsdm.view.message.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import me.belsalin.www.tsdm.R
import me.belsalin.www.tsdm.jsonData.MessageData
import me.belsalin.www.tsdm.utils.Tools

class PublicMsgDiffAdapter(var list: List<MessageData.PublicMessage>, val context: Context) : RecyclerView.Adapter<PublicMsgDiffAdapter.DiffVH>() {

    private var onItemClickListener: OnItemClickListener? = null

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DiffVH {
        val view = LayoutInflater.from(context).inflate(R.layout.item_fragment_public_message_recycler, parent, false)
        val diffVH: DiffVH = DiffVH(view)
        diffVH.itemView?.let {
            // The click listener is only attached when a listener was set before the holder was created
            if (onItemClickListener != null) {
                it.setOnClickListener {
                    // layoutPosition is read when the click happens rather than when the holder is
                    // created, so the reported position still matches the row after items move or
                    // the holder is recycled.
                    onItemClickListener!!.onItemClick(this, it, diffVH.layoutPosition)
                }
            }
        }

        return diffVH
    }

    override fun onBindViewHolder(holder: DiffVH, position: Int) {
        val data = list[position]
        holder.timeTv.text = Tools.formatLongTime(data.timestamp.toString())
        holder.msgTv.text = data.preview.trim()
        // The read label and its colour are set in both branches, so a reused holder cannot keep
        // the wrong colour from an earlier item.
        if (data.read) {
            holder.isReadTv.setTextColor(ContextCompat.getColor(context, R.color.unableTextColor))
            holder.isReadTv.text = "已读"
        } else {
            holder.isReadTv.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryDark))
            holder.isReadTv.text = "未读"
        }

    }

    /**
     * With no payloads this falls back to the full bind. Otherwise only the first payload is used,
     * and it is cast to Boolean as the new read flag. For example, a payload of true turns the
     * label grey with the read text while the time and preview stay untouched. Any further
     * payloads are ignored.
     */
    override fun onBindViewHolder(holder: DiffVH, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            this.onBindViewHolder(holder, position)
        } else {

            val isRead = payloads[0] as Boolean
            if (isRead) {
                holder.isReadTv.setTextColor(ContextCompat.getColor(context, R.color.unableTextColor))
                holder.isReadTv.text = "已读"
            } else {
                holder.isReadTv.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryDark))
                holder.isReadTv.text = "未读"
            }
        }
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    /**
     * Views are looked up once when the holder is created and then reused on every bind. Because
     * this is an inner class, each holder keeps a reference to the adapter.
     */
    inner class DiffVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val timeTv: TextView = itemView.findViewById(R.id.time_tv)
        val msgTv: TextView = itemView.findViewById(R.id.message_tv)
        val isReadTv: TextView = itemView.findViewById(R.id.isRead_tv)
    }

    interface OnItemClickListener {
        fun onItemClick(adapter: PublicMsgDiffAdapter, view: View, position: Int)
    }

}
