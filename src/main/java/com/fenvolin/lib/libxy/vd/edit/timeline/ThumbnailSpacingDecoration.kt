package com.fenvolin.lib.libxy.vd.edit.timeline

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Pads the thumbnail strip by the side width before the first thumbnail and after the last, so
 * that the strip's ends can scroll under the range handles.
 */
class ThumbnailSpacingDecoration(private val side: Int, visibleCount: Int, private val count: Int) :
    RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        outRect.left = if (position == 0) side else 0
        outRect.right = if (position == count - 1) side else 0
    }
}
