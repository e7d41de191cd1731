package com.fenvolin.jalbelor.video.service

import android.os.Bundle
import com.fenvolin.lib.router.RouteIntent

/** The entry page's route services: each opens "VideoServiceEntryPage" with its `_service`. */
abstract class VideoEntryRouteService(private val service: Int) : BaseVideoRouteService() {
    override fun videoServicePage() = "VideoServiceEntryPage"

    override fun subBundle(routeIntent: RouteIntent): Bundle? = Bundle().apply { putInt("_service", service) }
}

/** Pick a video from the gallery. */
class VideoSelectRouteService : VideoEntryRouteService(1)

/** Record a video. */
class VideoRecordRouteService : VideoEntryRouteService(2)

/** Parse a video link. */
class VideoParseRouteService : VideoEntryRouteService(3)

/** Edit the video of a vid. */
class VideoEditRouteService : VideoEntryRouteService(4)

/** "UNIVideoManagerService": the video manager. */
class VideoManagerRouteService : BaseVideoRouteService() {
    override fun videoServicePage() = "VideoManagerPage"
}
