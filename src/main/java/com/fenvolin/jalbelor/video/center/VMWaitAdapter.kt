/*
 * Shows videos that are still under review or failed review. Its holder turns the top menu slot
 * into a single action, reports taps on it to the OnActionListener and then closes the menu. A tap
 * on the cover shows a toast with the review state instead of a preview. Opening the menu hides
 * the duration and shows the action.
 */
package com.fenvolin.jalbelor.video.center

import android.content.Context
import android.view.View
import android.widget.TextView
import com.fenvolin.jalbelor.video.R
import com.fenvolin.jalbelor.video.center.model.VideoModel
import com.fenvolin.jalbelor.wdkot.core.wdToast

class VMWaitAdapter(ctx: Context) : VMAdapter(ctx) {

    /**
     * With a null listener, a tap on the action only closes the menu.
     */
    private var listener: OnActionListener? = null

    fun setOnActionListener(listener: OnActionListener?) {
        this.listener = listener
    }

    interface OnActionListener {
        fun onAction(video: VideoModel.Video)
    }

    /**
     * With this override, VMAdapter builds every row as a VMWaitHolder.
     */
    override fun createViewHolder(itemView: View, listener: ((VideoModel.Video) -> Boolean)?): VMVideoHolder {
        return newWaitHolder(itemView, listener)
    }

    protected fun newWaitHolder(itemView: View, listener: ((VideoModel.Video) -> Boolean)?): VMWaitHolder {
        return VMWaitHolder(itemView, listener)
    }

    /**
     * Inner, so that it can reach the adapter's listener and context.
     */
    inner class VMWaitHolder(itemView: View, listener: ((VideoModel.Video) -> Boolean)?) : VMVideoHolder(itemView, listener) {

        override fun onBind(video: VideoModel.Video) {
            itemView.findViewById<TextView>(R.id.view_top).text = "删除"
            // Hides the bottom slot, which leaves one menu action.
            itemView.findViewById<TextView>(R.id.view_bottom).visibility = View.GONE

            itemView.findViewById<TextView>(R.id.text_desc).text = dateFormat.format(video.gmtCreate)
            itemView.findViewById<TextView>(R.id.text_status).visibility = View.VISIBLE
            // A verifyState of 0 shows the in-review text, and any other value shows the failed
            // text.
            itemView.findViewById<TextView>(R.id.text_status).text = if (video.verifyState == 0) "视频审核中..." else "视频审核失败"
            itemView.findViewById<TextView>(R.id.view_top).setOnClickListener { _ ->
                this@VMWaitAdapter.listener?.onAction(video)
                // The menu must be open for the action to show, so this toggle closes it again
                // after the listener runs.
                toggleMenus(video)
            }
        }

        override fun onPreview(video: VideoModel.Video) {
            // Uses the same split as the status line: 0 means in review, and anything else means
            // failed.
            this@VMWaitAdapter.getContext().wdToast("${if (video.verifyState == 0) "审核中" else "审核失败"}的视频暂不支持预览")
        }

        /**
         * The action and the duration badge share the space, so each hook shows one and hides the
         * other.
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
