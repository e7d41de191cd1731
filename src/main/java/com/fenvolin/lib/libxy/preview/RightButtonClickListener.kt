package com.fenvolin.lib.libxy.preview

import android.view.View

/**
 * The preview's right button: uploads the video shown.
 */
class RightButtonClickListener(private val activity: XYVideoPreviewActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.startUpload()
    }
}
