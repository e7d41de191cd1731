/*
 * Lists videos that are still in review or have failed review, with one action per row.
 * createViewHolder gives each row a VMFailHolder, an inner class so it can reach this adapter's
 * callback and ctx. Binding shows only the delete button; clicking it reports the video to the
 * OnDeleteListener and then calls toggleMenus, while preview shows a toast instead of playing.
 */
package com.fenvolin.jalbelor.video.center

import android.content.Context
import android.view.View
import android.widget.TextView
import com.fenvolin.jalbelor.video.R
import com.fenvolin.jalbelor.video.center.model.VideoModel
import com.fenvolin.jalbelor.wdkot.core.wdToast

class VMFailAdapter(ctx: Context) : VMAdapter(ctx) {
    /**
     * Stays null until setCallback runs; while it is null, a delete click only calls toggleMenus.
     */
    private var callback: OnDeleteListener? = null

    override fun createViewHolder(view: View, function: ((VideoModel.Video) -> Boolean)?): VMVideoHolder {
        return createFailHolder(view, function)
    }

    fun setCallback(callback: OnDeleteListener?) {
        this.callback = callback
    }

    interface OnDeleteListener {
        fun onDelete(video: VideoModel.Video)
    }

    protected fun createFailHolder(itemView: View, function: ((VideoModel.Video) -> Boolean)?): VMFailHolder {
        return VMFailHolder(itemView, function)
    }

    inner class VMFailHolder(itemView: View, listener: ((VideoModel.Video) -> Boolean)?) : VMVideoHolder(itemView, listener) {

        override fun onBind(video: VideoModel.Video) {
            itemView.findViewById<TextView>(R.id.view_top).text = "删除"
            itemView.findViewById<TextView>(R.id.view_bottom).visibility = View.GONE
            itemView.findViewById<TextView>(R.id.text_desc).text = dateFormat.format(video.gmtCreate)
            itemView.findViewById<TextView>(R.id.text_status).visibility = View.VISIBLE
            // verifyState 0 reads as under review; every other value, including unknown ones,
            // reads as review failed.
            itemView.findViewById<TextView>(R.id.text_status).text = if (video.verifyState == 0) {
                "视频审核中..."
            } else {
                "视频审核失败"
            }

            // 点击删除
            itemView.findViewById<TextView>(R.id.view_top).setOnClickListener {
                // The callback is read at click time, so a later setCallback still reaches rows
                // that are already bound.
                callback?.onDelete(video)
                toggleMenus(video)
            }
        }

        override fun onPreview(video: VideoModel.Video) {
            this@VMFailAdapter.ctx.wdToast("${if (video.verifyState == 0) "审核中" else "审核失败"}的视频暂不支持预览")
        }

        /**
         * The delete button takes the place of the duration label; hideMenu reverses this.
         */
        override fun showMenu() {
            itemView.findViewById<TextView>(R.id.text_duration).visibility = View.GONE
            itemView.findViewById<TextView>(R.id.view_top).visibility = View.VISIBLE
        }

        override fun hideMenu() {
            itemView.findViewById<TextView>(R.id.text_duration).visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.view_top).visibility = View.GONE
        }
    }
}
