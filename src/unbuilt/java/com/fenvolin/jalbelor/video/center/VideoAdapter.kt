/*
 * RecyclerView adapter for a mixed list of headers, footers and videos, where each item's class
 * picks its layout. Items change through the append, set, add, clear and remove methods, but only
 * append, set and clear notify the view, so after addItem or removeItemsIf the caller has to send
 * a notify call for the list to redraw. When mode is 1, video rows show checkboxes that fill
 * selectedVideos up to maxSelectable entries. Row clicks and selection changes are reported to
 * listener.
 */
package com.fenvolin.jalbelor.video.center

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenvolin.jalbelor.ui.widget.RoundedImageView
import com.fenvolin.jalbelor.video.R
import com.fenvolin.jalbelor.video.center.model.VideoModel
import com.fenvolin.jalbelor.wdkot.core.WDService
import com.fenvolin.jalbelor.wdkot.core.wdToast

class VideoAdapter(private val context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val items = mutableListOf<TypedItem>()

    // 1: selection mode with checkboxes
    var mode: Int = 0

    /**
     * The cap is checked only when a checkbox is ticked, so lowering it does not trim
     * selectedVideos.
     */
    var maxSelectable = 3

    /**
     * Rows are matched with contains and remove, so the equals of VideoModel.Video decides which
     * rows show as checked.
     */
    val selectedVideos = mutableListOf<VideoModel.Video>()

    var listener: VideoActionListener? = null

    fun appendItems(list: List<TypedItem>?) {
        list ?: return
        // New items go after the current end, so the inserted range starts at the old size: 10
        // items plus 5 new notifies positions 10 to 14.
        val offset = items.size
        items.addAll(list)
        notifyItemRangeInserted(offset, list.size)
    }

    fun setItems(list: List<TypedItem>?) {
        list ?: return
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    fun addItem(data: TypedItem) {
        items.add(data)
    }

    fun clearItems() {
        items.clear()
        notifyDataSetChanged()
    }

    fun removeItemsIf(element: (TypedItem) -> Boolean) {
        items.removeAll(element)
    }

    // 1: header, 2: footer, 3: video
    override fun getItemViewType(position: Int): Int = when (items[position]) {
        is VideoModel.Header -> 1
        is VideoModel.Footer -> 2
        else -> 3
    }

    /**
     * viewType comes from getItemViewType, and all three layouts share the VideoHolder class.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(context)
        return when (viewType) {
            1 -> VideoHolder(
                layoutInflater.inflate(
                    R.layout.video_item_video_center_header,
                    parent,
                    false
                )
            )

            2 -> VideoHolder(
                layoutInflater.inflate(
                    R.layout.video_item_footer,
                    parent,
                    false
                )
            )

            else -> VideoHolder(
                layoutInflater.inflate(
                    R.layout.video_item_video_center,
                    parent,
                    false
                )
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holderView = holder.itemView
        when (val data = items[position]) {
            is VideoModel.Video -> {
                if (mode == 1) {
                    holderView.findViewById<CheckBox>(R.id.check).visibility = View.VISIBLE
                    // drop the recycled view's listener so restoring the state does not touch another item
                    holderView.findViewById<CheckBox>(R.id.check).setOnCheckedChangeListener(null)
                    holderView.findViewById<CheckBox>(R.id.check).isChecked =
                        selectedVideos.contains(data)

                    // A tick past the limit is undone by setting the box back to false. That fires
                    // this same listener again as unchecked, where remove finds nothing to drop,
                    // so the listener is told twice.
                    holderView.findViewById<CheckBox>(R.id.check).setOnCheckedChangeListener { button, isChecked ->
                        if (isChecked) {
                            if (selectedVideos.size < maxSelectable) {
                                selectedVideos.add(data)
                            } else {
                                context.wdToast("本次最多可选${maxSelectable}个视频")
                                button.isChecked = false
                            }
                        } else {
                            selectedVideos.remove(data)
                        }
                        listener?.onSelectionChanged(data)
                    }
                } else {
                    holderView.findViewById<CheckBox>(R.id.check).visibility = View.GONE
                }

                val textDuration = holderView.findViewById<TextView>(R.id.text_duration)
                // Uses the preformatted duration when it has text, and otherwise formats the
                // numeric duration field as seconds.
                textDuration.text = data.formatDuration.takeUnless { it.isNullOrEmpty() } ?: DurationFormatter.formatDuration(data.duration.toLong())

                val defaultCoverDrawable =
                    context.resources.getDrawable(R.drawable.vd_ic_video_default)
                val coverView = holderView.findViewById<RoundedImageView>(R.id.image)
                val coverUrl = data.coverUrl
                // If the layout has no cover view, loading is skipped; otherwise the default
                // drawable shows while loading and on error.
                coverView?.let {
                    val hunter = WDService.getImageService()
                        .with(it.context)
                        .load(coverUrl)
                    hunter.placeholder(defaultCoverDrawable)
                    hunter.error(defaultCoverDrawable)
                    hunter.into(it)
                }

                // The click listener is set on each bind, replacing the previous item's listener
                // on a reused view.
                holderView.setOnClickListener {
                    listener?.onItemClicked(data)
                }
            }

            is VideoModel.Header -> {
                holderView.findViewById<TextView>(R.id.text_desc).text = data._desc
            }

            is VideoModel.Footer -> {
            }

        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * Callbacks receive the bound item, and onSelectionChanged fires after selectedVideos has been
     * updated.
     */
    interface VideoActionListener {
        fun onItemClicked(video: TypedItem)
        fun onSelectionChanged(video: TypedItem)
    }
}
