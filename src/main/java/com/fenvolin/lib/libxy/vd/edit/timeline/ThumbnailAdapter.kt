/*
 * Feeds a RecyclerView one ImageView per bitmap held in an in-memory list, with every image sized
 * to the thumbWidth and thumbHeight passed in. addBitmap appends a bitmap and clearBitmaps wipes
 * the list, and both notify the adapter. Binding shows the bitmap at the row's position, and
 * recycling clears the image.
 */
package com.fenvolin.lib.libxy.vd.edit.timeline

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.fenvolin.lib.libxy.R

class ThumbnailAdapter(private val thumbWidth: Int, private val thumbHeight: Int) :
    RecyclerView.Adapter<ThumbnailAdapter.ThumbnailViewHolder>() {

    private val bitmaps: MutableList<Bitmap> = mutableListOf()

    override fun onBindViewHolder(holder: ThumbnailViewHolder, position: Int) {
        bindThumbnail(holder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ThumbnailViewHolder {
        // Inflated with a null parent, so the image's size is set here from the constructor
        // values.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.xy_item_video_thumbnail, null)
        val holder = ThumbnailViewHolder(view)
        val layoutParams = holder.image.layoutParams
        layoutParams.width = thumbWidth
        layoutParams.height = thumbHeight
        holder.image.layoutParams = layoutParams
        return holder
    }

    override fun onViewRecycled(holder: ThumbnailViewHolder) {
        recycleViewHolder(holder)
    }

    /**
     * The position indexes straight into bitmaps, so it must be below getItemCount.
     */
    fun bindThumbnail(holder: ThumbnailViewHolder, position: Int){
        val bitmap = bitmaps[position]
        holder.image.setImageBitmap(bitmap)
    }

    override fun getItemCount(): Int {
        return bitmaps.size
    }

    /**
     * Clearing the image drops the recycled row's reference to its bitmap, while the list still
     * holds the bitmap.
     */
    fun recycleViewHolder(holder: ThumbnailViewHolder){
        super.onViewRecycled(holder)
        holder.image.setImageBitmap(null)
    }

    inner class ThumbnailViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var image: ImageView = itemView.findViewById(R.id.image_thumb)
    }

    fun addBitmap(bitmap: Bitmap){
        bitmaps.add(bitmap)
        // After the add, lastIndex is the new item's position; for example, a third bitmap is
        // inserted at 2.
        notifyItemInserted(bitmaps.lastIndex)
    }

    fun clearBitmaps(){
        bitmaps.clear()
        // Notifies a whole-list change, since every position is gone.
        notifyDataSetChanged()
    }
}
