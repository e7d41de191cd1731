/*
 * Binds FilterModel entries to rows that show a title, an icon and a mask over the one selected
 * row. The hosting fragment calls setSelectedPosition on each click, and the mask moves by
 * rebinding only the old row and the new row.
 */
package com.fenvolin.lib.libxy.vd.filter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenvolin.lib.libxy.R
import com.fenvolin.lib.libxy.vd.edit.common.adapter.ItemClickAdapter

class FilterAdapter(private val models: List<FilterModel>) :
    ItemClickAdapter<FilterAdapter.FilterViewHolder>() {

    /**
     * Starts at 0 to match the fragment's default selection of the first filter.
     */
    private var selectedPosition = 0

    override fun bindItemViewHolder(holder: FilterViewHolder, position: Int) {
        val model = models[position]
        holder.name.text = model.title
        holder.image.setImageResource(model.icon)
        holder.mask.visibility = if (selectedPosition == position) View.VISIBLE else View.GONE
    }

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): FilterViewHolder {
        return FilterViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.xy_filter_layout_vd, parent, false))
    }

    override fun getItemCount() = models.size

    /**
     * Both rows are notified so the old mask hides and the new one shows. Picking the row that is
     * already selected notifies that row twice.
     */
    fun setSelectedPosition(position: Int) {
        val lastPos = selectedPosition
        selectedPosition = position

        notifyItemChanged(lastPos)
        notifyItemChanged(selectedPosition)
    }


    class FilterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.text)
        val image: ImageView = itemView.findViewById(R.id.image)
        val mask: ImageView = itemView.findViewById(R.id.image_mask)
    }
}
