/*
 * A shared click listener for the upgrade view: each click sends a click log and then calls
 * VideoSpaceManager.openMallPage.
 */
package com.fenvolin.jalbelor.video.center

import android.view.View
import com.fenvolin.jalbelor.base.util.LogModule
import com.fenvolin.jalbelor.base.util.SendStatisticsLog
import com.fenvolin.jalbelor.video.R
import com.fenvolin.jalbelor.video.VideoSpaceManager

object VipClickListener : View.OnClickListener {

    override fun onClick(v: View ?) {
        SendStatisticsLog.sendClickLog(LogModule.VIDEO, R.string.flurry_101226, null, null)
        VideoSpaceManager.openMallPage()
    }

}
