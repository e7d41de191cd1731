/*
 * A RecyclerView holder that only wraps the item view and binds nothing.
 */
package com.fenvolin.jalbelor.video.center

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class VideoHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
