/*
 * Binds one video row: it picks the cover source, lets the subclass fill its own fields in onBind,
 * then sets up the check box or menu button and the tap handlers. The row's state lives on the
 * Video item itself in _isMultiChecked, isChecked and _isMenuShowing, so a recycled view shows the
 * right state when it is bound again. updateMenus turns _isMenuShowing into calls to the
 * showMenu/hideMenu hooks and a cover background. Subclasses must implement onBind, may override
 * onPreview, showMenu and hideMenu, and call toggleMenus from their own buttons.
 */
package com.fenvolin.jalbelor.video.center

import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import com.fenvolin.jalbelor.ui.widget.RoundedImageView
import com.fenvolin.jalbelor.video.R
import com.fenvolin.jalbelor.video.center.model.VideoModel
import com.fenvolin.jalbelor.wdkot.core.wdShowImage
import java.io.File
import java.text.SimpleDateFormat

abstract class VMVideoHolder(itemView: View, listener: ((VideoModel.Video) -> Boolean)? = null) : VMHolder(itemView, listener) {

    /**
     * Created lazily and shared with subclasses; the pattern ends in literal text after the time,
     * and without an explicit locale it formats in the default locale.
     */
    protected val dateFormat by lazy { SimpleDateFormat("yyyy.MM.dd HH:mm 上传") }

    override fun onBindViewHolder(item: VideoListItem) {
        // Items that are not videos leave the view as it is.
        if (item !is VideoModel.Video) return

        // Typed Any? because it may become a File: a non-empty _coverPath whose file exists wins
        // over coverUrl, while a null or empty path or a missing file keeps the URL.
        var imageUrl: Any? = item.coverUrl
        val coverPath = item._coverPath
        if (coverPath?.isNotEmpty() == true) {
            val coverFile = File(coverPath)
            if (coverFile.exists()) {
                imageUrl = coverFile
            }
        }

        // onBind runs before the steps below, so any view they change ends up in the state they
        // set, not the one onBind set.
        onBind(item)

        if (item._isMultiChecked) {
            itemView.findViewById<View>(R.id.view_menu).visibility = View.GONE
            itemView.findViewById<CheckBox>(R.id.check).visibility = View.VISIBLE
            itemView.findViewById<CheckBox>(R.id.check).isChecked = item.isChecked
        } else {
            itemView.findViewById<View>(R.id.check).visibility = View.GONE
            itemView.findViewById<View>(R.id.view_menu).visibility = View.VISIBLE
        }

        itemView.findViewById<RoundedImageView>(R.id.image).wdShowImage(imageUrl) {
            placeholder(R.drawable.vd_ic_video_default)
            error(R.drawable.vd_ic_video_default)
        }

        itemView.findViewById<TextView>(R.id.text_duration).text = item.formatDuration

        itemView.findViewById<LinearLayout>(R.id.layout_cover).setOnClickListener {
            if (item._isMultiChecked) {
                // The box toggles only when the listener returns true, and a null listener blocks
                // toggling; item.isChecked then copies the new box state.
                if (checkListener?.invoke(item) == true) {
                    itemView.findViewById<CheckBox>(R.id.check).toggle()
                    item.isChecked = itemView.findViewById<CheckBox>(R.id.check).isChecked
                }
            } else {
                // With the menu open, a cover tap only closes the menu and does not preview.
                if (item._isMenuShowing) {
                    item._isMenuShowing = false
                    updateMenus(item)
                } else {
                    onPreview(item)
                }
            }
        }

        // Restores this item's stored menu state on the recycled view before any tap.
        updateMenus(item)

        itemView.findViewById<View>(R.id.view_menu).setOnClickListener {
            item._isMenuShowing = !item._isMenuShowing
            updateMenus(item)
        }
    }

    abstract fun onBind(video: VideoModel.Video)

    protected open fun onPreview(video: VideoModel.Video) {}

    protected open fun showMenu() {}

    protected open fun hideMenu() {}

    private fun updateMenus(item: VideoModel.Video) {
        if (item._isMenuShowing) {
            showMenu()
            itemView.findViewById<LinearLayout>(R.id.layout_cover).setBackgroundResource(R.drawable.shape_rect_96000000_corner6dp)
        } else {
            hideMenu()
            itemView.findViewById<LinearLayout>(R.id.layout_cover).setBackgroundResource(R.drawable.shape_rect_66000000_corner6dp)
        }
    }

    /**
     * Does the same flip as a tap on the menu button, for subclasses to call from their own menu
     * actions.
     */
    protected fun toggleMenus(item: VideoModel.Video) {
        item._isMenuShowing = !item._isMenuShowing
        updateMenus(item)
    }
}
