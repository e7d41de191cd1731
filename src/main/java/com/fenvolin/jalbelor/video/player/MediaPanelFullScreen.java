/*
 * Full-screen media panel with gesture control turned on. The close button, the back button and
 * playback completion all end in sendUpdateAndFinish. That method sends a local
 * VIDEO_PLAYER_UPDATE broadcast carrying the uuid and the current playback position, and then
 * finishes the top activity. On completion the broadcast also carries "complete" set to true. The
 * overlay's alpha follows the panel's display animation.
 */
package com.fenvolin.jalbelor.video.player;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.fenvolin.android.lib.wdutils.WDLocalBroadcastUitl;
import com.fenvolin.jalbelor.boostbus.api.IPageService;
import com.fenvolin.jalbelor.video.R;
import com.qualator.framework.Framework;

public class MediaPanelFullScreen extends MediaPanel {

    private View overlayView;
    private View closeButton;
    private View backButton;
    /**
     * Echoed back in every update broadcast. It stays null unless setUuid is called before the
     * panel finishes.
     */
    private String uuid;

    public MediaPanelFullScreen(Context context) {
        super(context, R.layout.video_player_media_panel_full_screen);
        enableGestureControl(true);
    }

    @Override
    protected void findViews() {
        super.findViews();
        overlayView = findViewById(R.id.view_overlay);
        closeButton = findViewById(R.id.img_btn_close);
        backButton = findViewById(R.id.img_btn_back);
    }

    @Override
    protected void onDisplayAnimatorUpdate(float value) {
        super.onDisplayAnimatorUpdate(value);
        // The overlay fades in step with the panel, using the same animator value.
        overlayView.setAlpha(value);
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendUpdateAndFinish(new Intent());
            }
        });
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendUpdateAndFinish(new Intent());
            }
        });
        // Only completion is acted on. The other callbacks are left empty, so playing, pausing and
        // starting send nothing.
        setPlayerStateListener(new PlayerStateListener() {
            @Override
            public void onPlaying() {
            }

            @Override
            public void onPause() {
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onComplete() {
                Intent intent = new Intent();
                intent.putExtra("complete", true);
                sendUpdateAndFinish(intent);
            }
        });
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void sendUpdateAndFinish(Intent intent) {
        intent.setAction("com.fenvolin.jalbelor.video.action.VIDEO_PLAYER_UPDATE");
        intent.putExtra("uuid", this.uuid);
        // The position is read before the activity is finished, so the receiver gets the point
        // where playback stopped.
        intent.putExtra("position", getPlayerView().getCurrentPosition());
        WDLocalBroadcastUitl.sendBroadcast(getContext(), intent);
        ((IPageService) Framework.service("page_service")).getTopActivity().finish();
    }

    @Override
    protected boolean disableHidePanelOnStart() {
        return false;
    }
}
