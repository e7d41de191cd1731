/*
 * Shows videos in a RecyclerView: setItems replaces the list and each item's itemType becomes its
 * view type. Type 2 inflates the folder layout and every other type the video layout. Only
 * VideoItem entries are bound, with a formatted duration, a thumbnail loaded from the content URI,
 * and a click that passes the item to the listener.
 */
package com.fenvolin.lib.libxy.gallery

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.fenvolin.lib.libxy.R
import com.fenvolin.lib.libxy.gallery.utils.DurationFormatter
import kotlinx.android.synthetic.main.xy_item_gallery_item_video.view.*

class VideoAdapter(private val context: Context) :
    RecyclerView.Adapter<VideoAdapter.VideoHolder>() {
    private val items = mutableListOf<MediaItem>()

    private var listener: OnVideoClickListener? = null

    interface OnVideoClickListener {
        fun onVideoClick(item: VideoItem)
    }

    // A null list leaves the current items on screen; otherwise the elements are copied in and all
    // rows are rebound.
    fun setItems(data: List<MediaItem>?) {
        if (data == null) {
            return
        }
        items.clear()
        items.addAll(data)
        notifyDataSetChanged()
    }

    fun setListener(listener: OnVideoClickListener) {
        this.listener = listener
    }

    inner class VideoHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun getItemViewType(position: Int): Int {
        return items[position].itemType
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoHolder {
        // View type 2 is a folder; anything else is a video
        val holder = when {
            viewType != 2 -> {
                VideoHolder(
                    LayoutInflater.from(context)
                        .inflate(R.layout.xy_item_gallery_item_video, parent, false)
                )
            }
            else -> {
                VideoHolder(
                    LayoutInflater.from(context)
                        .inflate(R.layout.xy_item_gallery_item_folder, parent, false)
                )
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: VideoHolder, position: Int) {
        // Entries that are not a VideoItem are skipped and get no binding.
        val item = items[position] as? VideoItem ?: return
        holder.itemView.text_duration.text = DurationFormatter.formatDuration(item.duration)
        Glide.with(context).load(item.contentUri).into(holder.itemView.image)
        // The lambda captures this row's item at bind time, and the listener is looked up only
        // when the click happens.
        holder.itemView.setOnClickListener {
            listener?.onVideoClick(item)
        }

        // Any long-click listener on a reused view is cleared, so cells respond only to plain
        // clicks.
        holder.itemView.setOnLongClickListener(null)
    }
}
