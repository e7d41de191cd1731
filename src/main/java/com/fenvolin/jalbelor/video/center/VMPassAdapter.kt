/*
 * Lists approved videos, with delete and edit buttons and a preview on each row. createViewHolder
 * returns a VMPassHolder, which binds the upload time, hides the status label and sends every
 * action to the OnPassActionListener set through setCallback. After a delete or edit the holder
 * calls toggleMenus. Preview goes straight to the listener, unlike the fail and trash rows, which
 * only show a toast.
 */
package com.fenvolin.jalbelor.video.center

import android.content.Context
import android.view.View
import android.widget.TextView
import com.fenvolin.jalbelor.video.R
import com.fenvolin.jalbelor.video.center.model.VideoModel
import java.text.SimpleDateFormat

class VMPassAdapter(ctx: Context) : VMAdapter(ctx) {
    private var callback: OnPassActionListener? = null
    /**
     * Built on first use; formats gmtCreate as year.month.day hour:minute with a trailing upload
     * label, in the device's default locale.
     */
    private val dateFormat by lazy {
        SimpleDateFormat("yyyy.MM.dd HH:mm 上传")
    }

    interface OnPassActionListener {
        fun onDelete(video: VideoModel.Video)
        fun onEdit(video: VideoModel.Video)
        fun onPreview(video: VideoModel.Video)
    }

    override fun createViewHolder(view: View, function: ((VideoModel.Video) -> Boolean)?): VMVideoHolder {
        return createPassHolder(view, function)
    }

    fun setCallback(callback: OnPassActionListener?) {
        this.callback = callback
    }

    protected fun createPassHolder(itemView: View, function: ((VideoModel.Video) -> Boolean)?): VMPassHolder {
        return VMPassHolder(itemView, function)
    }

    inner class VMPassHolder(itemView: View, listener: ((VideoModel.Video) -> Boolean)?) : VMVideoHolder(itemView, listener) {

        override fun onBind(video: VideoModel.Video) {
            itemView.findViewById<TextView>(R.id.view_top).text = "删除"
            itemView.findViewById<TextView>(R.id.view_bottom).text = "编辑"
            itemView.findViewById<TextView>(R.id.text_desc).text = dateFormat.format(video.gmtCreate)
            itemView.findViewById<TextView>(R.id.text_status).visibility = View.GONE

            // 点击删除
            itemView.findViewById<TextView>(R.id.view_top).setOnClickListener {
                callback?.onDelete(video)
                toggleMenus(video)
            }
            // 点击编辑
            itemView.findViewById<TextView>(R.id.view_bottom).setOnClickListener {
                callback?.onEdit(video)
                toggleMenus(video)
            }
        }

        override fun onPreview(video: VideoModel.Video) {
            callback?.onPreview(video)
        }

        /**
         * Both action buttons replace the duration label; hideMenu restores the label and hides
         * the buttons.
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
