/*
 * Holds a tab's rows in one private list and tells the RecyclerView exactly which positions
 * changed on each add or remove, so only those rows rebind. The view type comes from each row: 1
 * and 2 get a plain text holder, and anything else gets the subclass's video holder.
 */
package com.fenvolin.jalbelor.video.center

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenvolin.jalbelor.video.R
import com.fenvolin.jalbelor.video.center.model.VideoModel

/**
 * The rows of a manager tab: a header, the videos (each tab's holder), a footer at the end.
 */
abstract class VMAdapter(val ctx: Context) : RecyclerView.Adapter<VMHolder>() {

    private val items = mutableListOf<VideoListItem>()
    /**
     * Handed to each video holder only when that holder is created, so set it before the list is
     * first laid out; holders made earlier keep the listener they got.
     */
    private var checkListener: ((VideoModel.Video) -> Boolean)? = null

    abstract fun createViewHolder(view: View, function: ((VideoModel.Video) -> Boolean)?): VMVideoHolder

    fun getContext() = ctx

    fun items(): List<VideoListItem> = items

    fun checkedItems() = items.filter { it.isChecked }

    /** Decides whether a video of the batch page may change its check. */
    fun setOnCheckListener(listener: (VideoModel.Video) -> Boolean) {
        checkListener = listener
    }

    /**
     * Counts videos only, so a list holding just a header or a footer reads as empty.
     */
    fun hasItems() = items.any { it is VideoModel.Video }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    fun addItem(item: VideoListItem) {
        items.add(item)
        notifyItemInserted(items.size - 1)
    }

    fun addItems(list: List<VideoListItem>) {
        items.addAll(list)
        // The new rows start at the old size: with 3 rows and 2 added, the size becomes 5 and the
        // range covers positions 3 and 4; an empty list notifies a range of 0.
        notifyItemRangeInserted(items.size - list.size, list.size)
    }

    fun addFooter() = addItem(VideoModel.Footer())

    fun remove(item: VideoListItem) {
        val index = items.indexOf(item)
        // indexOf matches by equals; a row not in the list is ignored and nothing is notified.
        if (index >= 0) {
            items.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int) = items[position].viewType

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VMHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            1 -> TextHolder(inflater.inflate(R.layout.video_vm_item_header, parent, false))
            2 -> TextHolder(inflater.inflate(R.layout.video_item_footer, parent, false))
            else -> createViewHolder(inflater.inflate(R.layout.video_vm_item_manager, parent, false), checkListener)
        }
    }

    override fun onBindViewHolder(holder: VMHolder, position: Int) {
        holder.onBindViewHolder(items[position])
    }

    /** The header's notice, or the footer's fixed text. */
    private class TextHolder(itemView: View) : VMHolder(itemView) {
        override fun onBindViewHolder(item: VideoListItem) {
            if (item is VideoModel.Header) {
                // The footer binds nothing and keeps the text its layout already has.
                itemView.findViewById<TextView>(R.id.text).text = item._desc
            }
        }
    }
}
