/*
 * Lists deleted videos, with permanent delete and restore on each row. createViewHolder returns a
 * VMTrashHolder that fills the row and routes both buttons to the OnTrashActionListener, calling
 * toggleMenus after each. Preview is refused with a toast, as it is for failed videos.
 */
package com.fenvolin.jalbelor.video.center

import android.content.Context
import android.view.View
import android.widget.TextView
import com.fenvolin.jalbelor.video.R
import com.fenvolin.jalbelor.video.center.model.VideoModel
import com.fenvolin.jalbelor.wdkot.core.wdToast

class VMTrashAdapter(ctx: Context) : VMAdapter(ctx) {

    /**
     * Null until setCallback runs; while it is null, button clicks only call toggleMenus.
     */
    private var callback: OnTrashActionListener? = null

    override fun createViewHolder(view: View, function: ((VideoModel.Video) -> Boolean)?): VMVideoHolder {
        return createTrashHolder(view, function)
    }

    fun setCallback(callback: OnTrashActionListener?) {
        this.callback = callback
    }

    interface OnTrashActionListener {
        fun onRestore(video: VideoModel.Video)
        fun onDelete(video: VideoModel.Video)
    }

    protected fun createTrashHolder(itemView: View, function: ((VideoModel.Video) -> Boolean)?): VMTrashHolder {
        return VMTrashHolder(itemView, function)
    }

    inner class VMTrashHolder(itemView: View, listener: ((VideoModel.Video) -> Boolean)?) : VMVideoHolder(itemView, listener) {

        override fun onBind(video: VideoModel.Video) {
            // The top button is permanent delete and the bottom one is restore; they reuse the
            // same view ids as the pass rows' delete and edit.
            itemView.findViewById<TextView>(R.id.view_top).text = "彻底删除"
            itemView.findViewById<TextView>(R.id.view_bottom).text = "恢复"
            // deletedRestTime is shown as given, unlike the other rows, which format gmtCreate.
            itemView.findViewById<TextView>(R.id.text_desc).text = video.deletedRestTime
            itemView.findViewById<TextView>(R.id.text_status).visibility = View.GONE

            // 点击删除
            itemView.findViewById<TextView>(R.id.view_top).setOnClickListener {
                callback?.onDelete(video)
                toggleMenus(video)
            }
            // 点击恢复
            itemView.findViewById<TextView>(R.id.view_bottom).setOnClickListener {
                // Restore reports the video first and then runs toggleMenus, the same order as
                // delete.
                callback?.onRestore(video)
                toggleMenus(video)
            }
        }

        /**
         * Every trash row refuses preview, whatever the video's state.
         */
        override fun onPreview(video: VideoModel.Video) {
            this@VMTrashAdapter.ctx.wdToast("已删除的视频暂不支持预览")
        }

        /**
         * Shows both buttons in place of the duration label; hideMenu undoes this.
         */
        override fun showMenu() {
            itemView.findViewById<TextView>(R.id.text_duration).visibility = View.GONE
            itemView.findViewById<TextView>(R.id.view_top).visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.view_bottom).visibility = View.VISIBLE
        }

        override fun hideMenu() {
            itemView.findViewById<TextView>(R.id.text_duration).visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.view_top).visibility = View.GONE
            itemView.findViewById<TextView>(R.id.view_bottom).visibility = View.GONE
        }
    }
}
