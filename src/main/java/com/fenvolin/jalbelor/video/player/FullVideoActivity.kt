/*
 * Plays a video full screen, either from a URI passed in the intent or after asking the upload
 * service to turn a video id and scope into a playable URL. onCreate first reads the intent extras
 * into fields. It builds the share sheet only when a share URL is present, then creates the media
 * panel and starts playback at the passed-in position. The share fields feed both the panel's
 * share button and every ShareInfo the dialog sends. Back navigation goes through the media panel
 * whenever one exists.
 */
package com.fenvolin.jalbelor.video.player

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import com.fenvolin.lib.libxy.XYConfig
import com.fenvolin.jalbelor.base.ui.activity.BaseCompatActivity
import com.fenvolin.jalbelor.share.api.IShareService
import com.fenvolin.jalbelor.share.model.ShareInfo
import com.fenvolin.jalbelor.share.model.ShareItem
import com.fenvolin.jalbelor.share.model.ShareType
import com.fenvolin.jalbelor.share.widget.ShareLayout
import com.fenvolin.jalbelor.share.widget.bottomsheet.BottomSheetShareDialog
import com.fenvolin.jalbelor.video.R
import com.jalnelix.android.lib.protocol.upload.UploadException
import com.jalnelix.android.lib.protocol.upload.UploadResult
import com.jalnelix.android.lib.protocol.upload.WDUpload
import com.jalnelix.android.lib.protocol.upload.WDUploadQueryCallback

class FullVideoActivity: BaseCompatActivity() {
    /**
     * Intent extra keys for playback; the share and source extras are read by literal keys in
     * parseIntentData.
     */
    companion object {
        const val VIDEO_SCOPE = "video_scope"
        const val VIDEO_VID = "video_vid"
        const val VIDEO_URI = "video_uri"
        const val VIDEO_POSITION = "video_position"
    }

    /**
     * Stays null when no share URL was passed, so the share click handler has nothing to show.
     */
    private var shareDialog: BottomSheetShareDialog? = null
    private var videoUri: Uri? = null
    /**
     * Defaults to 0 when the extra is absent, so playback then starts from the beginning.
     */
    private var position: Long = 0
    private var mediaPanel: MediaPanelFullScreen? = null
    private var shareTitle: String? = null
    private var shareContent: String? = null
    private var shareImage: String? = null
    private var shareUrl:String? = null
    private var uuid: String? = null
    private var source:String? = null

    override fun isSupportSwipeBack(): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        parseIntentData()
        // The dialog is only needed when sharing can lead somewhere, so an empty or missing URL
        // skips building it.
        if(!TextUtils.isEmpty(shareUrl)){
            initShareDialog()
        }
        setUpViews()
    }

    override fun onPause() {
        super.onPause()
        // Playback is paused each time the activity leaves the foreground, and nothing in this
        // class resumes it.
        findViewById<AutoStopVDPlayerView>(R.id.video_full_screen_player).pause()
    }

    override fun onBackPressed() {
        if (mediaPanel == null) {
            super.onBackPressed()
        } else {
            // The panel gets an empty Intent and finishes the screen itself. setUpViews creates
            // the panel before its early exits, so a missing vid or a failed query also ends here
            // rather than at the default back handling.
            mediaPanel?.sendUpdateAndFinish(Intent())
        }
    }

    private fun parseIntentData() {
        position = intent.getLongExtra(VIDEO_POSITION, 0)
        shareTitle = intent.getStringExtra("video_share_title")
        shareContent = intent.getStringExtra("video_share_content")
        shareImage = intent.getStringExtra("video_share_image")
        shareUrl = intent.getStringExtra("video_share_url")
        uuid = intent.getStringExtra("video_uuid")
        source = intent.getStringExtra("video_source")
    }

    /** Queries the playable URL for the given video id, then starts playback at the saved position. */
    private fun exchangeVideoUri(vid: String?, scope: String? = XYConfig.defaultScope) {
        // The query is asynchronous. The player is only configured inside onSuccess, so until then
        // the panel is attached but has no data source.
        WDUpload.getInstance().queryVideoAsync(this, scope, vid, object : WDUploadQueryCallback {
            override fun onSuccess(result: UploadResult) {
                // A null videoUrl becomes Uri.EMPTY, so setDataSource still receives a non-null
                // Uri.
                videoUri = result.videoUrl?.let { Uri.parse(it) } ?: Uri.EMPTY
                findViewById<AutoStopVDPlayerView>(R.id.video_full_screen_player).setDataSource(videoUri, null)
                findViewById<AutoStopVDPlayerView>(R.id.video_full_screen_player).start()
                // The seek is issued after start, in the same order as the direct-URI branch in
                // setUpViews.
                findViewById<AutoStopVDPlayerView>(R.id.video_full_screen_player).seekTo(position)
            }

            // With no playable URL there is nothing to play, so the screen exits the same way as a missing vid.
            override fun onError(e: UploadException) {
                // A late answer after the user has left must not finish the page now on top.
                if (isFinishing) return
                onBackPressed()
            }

            // No cleanup is needed after either result, so this is left empty.
            override fun onFinish() {

            }

        })
    }

    private fun setUpViews() {
        mediaPanel = MediaPanelFullScreen(this)
        mediaPanel?.setUuid(uuid)
        // All four share fields must be non-empty. For example, a missing image hides the button
        // even when a URL is present.
        mediaPanel?.showShare = !TextUtils.isEmpty(shareTitle) && !TextUtils.isEmpty(shareUrl) && !TextUtils.isEmpty(shareContent) && !TextUtils.isEmpty(shareImage)

        if (mediaPanel?.showShare == true) {
            mediaPanel?.setShareListener(object : MediaPanel.ShareListener {
                override fun onShare() {
                    // The button is only shown when shareUrl is non-empty, and that is also the
                    // condition that builds the dialog, so the check only matters if those
                    // conditions diverge.
                    if (shareDialog != null) {
                        shareDialog!!.show()
                    }
                }
            })
        }
        findViewById<AutoStopVDPlayerView>(R.id.video_full_screen_player).setMediaPanel(mediaPanel)
        // A URI extra takes precedence, and the vid and scope extras are only read when it is
        // absent.
        videoUri = intent.getParcelableExtra(VIDEO_URI)
        if (videoUri == null) {
            val vid = intent.getStringExtra(VIDEO_VID)
            // A missing scope falls back to the same default as exchangeVideoUri's parameter.
            val scope = intent.getStringExtra(VIDEO_SCOPE) ?: XYConfig.defaultScope
            if (TextUtils.isEmpty(vid)) {
                onBackPressed()
                // Returning here skips the query, so playback never starts.
                return
            }
            exchangeVideoUri(vid, scope)
        } else {
            findViewById<AutoStopVDPlayerView>(R.id.video_full_screen_player).setDataSource(videoUri, null)
            findViewById<AutoStopVDPlayerView>(R.id.video_full_screen_player).start()
            findViewById<AutoStopVDPlayerView>(R.id.video_full_screen_player).seekTo(position)
        }
    }

    private fun initShareDialog(){
        val shareItem = ShareItem.newInstance(arrayOf(ShareType.MOMENT,ShareType.WECHAT,ShareType.QZONE,ShareType.QQ,ShareType.WEIBO,ShareType.OTHER))
        var spm:String? = "fullVideo"
        if (source != null){
            when(source){
                "HistoryTask" -> {
                    spm = "home_card_history_fullVideo"
                }
                "ToDoTask" -> {
                    spm = "home_fullVideo"
                }
                "HOMEPAGE" -> {
                    spm = "shop_create_success_fullVideo"
                }
                else -> {
                    spm = "fullVideo"
                }
            }
        }
        shareDialog = BottomSheetShareDialog.Builder(this,spm)
                .addItemView(object :BottomSheetShareDialog.ShareLayoutItemView(spm,0,shareItem){
                    override fun onItemClick(bottomSheetShareDialog: BottomSheetShareDialog, shareLayout: ShareLayout, position: Int, shareItem: ShareItem, shareService: IShareService) {
                        // The base handling runs first, then the platform-specific share.
                        super.onItemClick(bottomSheetShareDialog, shareLayout, position, shareItem, shareService)
                        val shareType = shareItem.shareType
                        // The builder is rebuilt on each click from the activity's share fields,
                        // with the jump URL and expand() applied before a platform is chosen.
                        val builder = ShareInfo.newBuilder(shareTitle,shareContent, shareImage,spm).setJumpUrl(shareUrl).expand()
                        var shareInfo : ShareInfo? = null
                        when(shareType){
                            ShareType.MOMENT -> shareInfo = builder.moment().build()
                            ShareType.QZONE -> shareInfo = builder.qzone().build()
                            ShareType.WEIBO -> shareInfo = builder.weibo().build()
                            ShareType.WECHAT -> shareInfo = builder.wechat().build()
                            ShareType.QQ -> shareInfo = builder.qq().build()
                            ShareType.OTHER -> shareInfo = builder.other().build()
                            else -> {}
                        }
                        // shareInfo stays null only for a type outside the six handled above;
                        // nothing is shared then, but the dialog is still dismissed.
                        if (shareInfo != null){
                            shareService.share(this@FullVideoActivity, shareInfo)
                        }
                        shareDialog?.dismiss()
                    }
                })
                .setNegativeButton("取消",null)
                .create()
    }
}
