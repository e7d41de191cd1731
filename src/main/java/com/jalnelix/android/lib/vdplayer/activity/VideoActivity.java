/*
 * Full-screen video screen: getStartIntent packs a video Uri and a title into an intent, and
 * onCreate inflates the layout, reads those extras, attaches a full-screen media panel and starts
 * playback at once. Playback paused when the screen leaves the foreground is resumed on return
 * only if this class paused it. A PluginPresenter receives lifecycle calls, base-context creation,
 * theme lookup and every outgoing activity start.
 */
package com.jalnelix.android.lib.vdplayer.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.jalnelix.android.lib.vdplayer.R;
import com.jalnelix.android.lib.vdplayer.view.DefaultFullScreenMediaPanel;
import com.jalnelix.android.lib.vdplayer.view.player.VDPlayerView;
import com.qualator.framework.bundle.PluginPresenter;

public class VideoActivity extends AppCompatActivity {
    public static final String VIDEO_URI_KEY = "VIDEO_URI";
    public static final String VIDEO_TITLE = "VIDEO_TITLE";

    /**
     * Built during field initialization, so it already exists when attachBaseContext, which runs
     * after construction, calls createContext on it.
     */
    PluginPresenter mPluginPresenter = new PluginPresenter(this);

    public static Intent getStartIntent(Context context, Uri videoUri, String title) {
        Intent intent = new Intent(context, VideoActivity.class);
        intent.putExtra(VIDEO_TITLE, title);
        intent.putExtra(VIDEO_URI_KEY, videoUri);
        return intent;
    }

    VDPlayerView playerView;
    private Uri videoSrc = null;
    private String videoTitle = null;

    /**
     * True only when onPause itself paused a started, playing player, so onResume never restarts a
     * video the user paused.
     */
    private boolean isAutoPaused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mPluginPresenter.onCreate();
        super.onCreate(savedInstanceState);
        init();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (playerView.isStarted() && !playerView.isPaused()) {
            isAutoPaused = true;
            playerView.pause();
        }
        mPluginPresenter.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isAutoPaused) {
            isAutoPaused = false;
            playerView.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("handleDestroyActivity", " on sesssss ");
        mPluginPresenter.onDestroy();
    }



    /**
     * The layout must be set before findViews looks up the player. The extras must be parsed
     * before findViews hands the title to the panel and setupViews hands the Uri to the player.
     */
    private void init() {
        setContentView(R.layout.vd_play_activity_video);
        parseIntentData();

        findViews();
        setupViews();
    }

    private void parseIntentData(){
        videoSrc = getIntent().getParcelableExtra(VIDEO_URI_KEY);
        videoTitle = getIntent().getStringExtra(VIDEO_TITLE);
    }

    private void findViews() {
        playerView = findViewById(R.id.vd_play_player_view);
        playerView.getDefaultLogicController().setPlayUnique(true);

        DefaultFullScreenMediaPanel mediaPanelApi = new DefaultFullScreenMediaPanel(this);
        playerView.setMediaPanel(mediaPanelApi);
        mediaPanelApi.setTitle(videoTitle);
    }

    private void setupViews() {
        playerView.setDataSource(videoSrc,null);
        playerView.start();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(mPluginPresenter.createContext(newBase));
    }

    @Override
    public void setTheme(int resid) {
        // The presenter returns 0 when it has no replacement style, and the requested theme is
        // then used unchanged.
        int pluginStyle = mPluginPresenter.getTheme(resid);
        super.setTheme(pluginStyle == 0 ? resid : pluginStyle);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Going straight to super's three-argument form skips this class's own three-argument
        // override, so the presenter sees each intent once.
        mPluginPresenter.startActivityForResult(intent);
        super.startActivityForResult(intent, requestCode, null);
    }



    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        mPluginPresenter.startActivityForResult(intent);
        super.startActivityForResult(intent, requestCode, options);
    }
}
