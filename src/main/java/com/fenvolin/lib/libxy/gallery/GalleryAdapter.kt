/*
 * Shows media folders in a RecyclerView: setItems replaces the list, each item's itemType becomes
 * its view type, and onCreateViewHolder picks the folder layout for type 2 or an empty layout for
 * any other type. Binding fills a folder cell with its first child's thumbnail, its name and its
 * child count, and a click passes the folder to the listener given to setListener.
 */
package com.fenvolin.lib.libxy.gallery

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.fenvolin.lib.libxy.R
import kotlinx.android.synthetic.main.xy_item_gallery_item_folder.view.*

class GalleryAdapter(private val context: Context) :
    RecyclerView.Adapter<GalleryAdapter.BaseVideoHolder>() {
    private val items = mutableListOf<MediaItem>()

    private var listener: OnFolderClickListener? = null

    interface OnFolderClickListener {
        fun onFolderClick(item: Folder<VideoItem>)
    }

    // A null list is ignored and leaves the current items on screen; otherwise the elements are
    // copied into the adapter's own list and every row is rebound.
    fun setItems(data: List<MediaItem>?) {
        if (data == null) {
            return
        }
        items.clear()
        items.addAll(data)
        notifyDataSetChanged()
    }

    fun setListener(listener: OnFolderClickListener) {
        this.listener = listener
    }

    abstract inner class BaseVideoHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class GalleryHolder(itemView: View) : BaseVideoHolder(itemView)
    inner class EmptyHolder(itemView: View) : BaseVideoHolder(itemView)

    override fun getItemViewType(position: Int): Int {
        return items[position].itemType
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseVideoHolder {
        // View type 2 is a folder; anything else shows the empty layout
        val holder = when (viewType) {
            2 -> {
                GalleryHolder(
                    LayoutInflater.from(context)
                        .inflate(R.layout.xy_item_gallery_item_folder, parent, false)
                )
            }
            else -> {
                EmptyHolder(
                    LayoutInflater.from(context).inflate(R.layout.xy_layout_nothing, parent, false)
                )
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: BaseVideoHolder, position: Int) {
        // Items that are not a Folder, such as those shown with the empty layout, are not bound at
        // all.
        val folder = items[position] as? Folder<VideoItem> ?: return
        // The thumbnail comes from the first child's content URI, so a folder must have at least
        // one child here, because first() throws on an empty childList.
        val item = folder.childList.first()
        Glide.with(context).load(item.contentUri).into(holder.itemView.image)
        holder.itemView.text_name.text = folder.name
        holder.itemView.text_size.text = folder.childCount.toString()
        // The listener is read when the click happens, so one set after binding still receives it;
        // with no listener the click does nothing.
        holder.itemView.setOnClickListener {
            listener?.onFolderClick(folder)
        }
    }
}
