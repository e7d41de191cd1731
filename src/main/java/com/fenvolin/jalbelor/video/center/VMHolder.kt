/*
 * Base list holder keeping an optional Boolean-returning video callback; subclasses must bind each
 * VideoListItem.
 */
package com.fenvolin.jalbelor.video.center

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.fenvolin.jalbelor.video.center.model.VideoModel

abstract class VMHolder constructor(itemView: View, val checkListener: ((VideoModel.Video) -> Boolean)? = null) : RecyclerView.ViewHolder(itemView) {

    abstract fun onBindViewHolder(item: VideoListItem)
}
