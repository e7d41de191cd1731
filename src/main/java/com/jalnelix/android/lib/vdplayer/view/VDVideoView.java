/*
 * Hosts a surface or texture render view and drives an IMediaPlayer through a state machine held
 * in currentState. Public calls such as setDataSource, start, pause, seekTo and stop, together
 * with the render view's surface callbacks, each move that state. A player is only built in
 * openVideo once both a URI and a surface holder exist, so requests made earlier are kept as
 * SET_DATA_WITH_* states and replayed when the surface arrives. Player callbacks (prepared, size
 * change, seek complete, completion, error) finish the moves. Every move goes through
 * beforeChangeState then changeState, which notify OnStateListeners and also drive keep-screen-on
 * and audio focus.
 */
package com.jalnelix.android.lib.vdplayer.view;

import android.app.Application;
import android.content.Context;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.jalnelix.android.lib.executor.VExecutorManager;
import com.jalnelix.android.lib.vdplayer.IRenderView;
import com.jalnelix.android.lib.vdplayer.IVideoPlayer;
import com.jalnelix.android.lib.vdplayer.R;
import com.jalnelix.android.lib.vdplayer.player.AndroidMediaPlayer;
import com.jalnelix.android.lib.vdplayer.player.IMediaPlayer;
import com.jalnelix.android.lib.vdplayer.player.PreloadMediaPlayer;
import com.jalnelix.android.lib.vdplayer.player.VDMediaDataSource;
import com.jalnelix.android.lib.vdplayer.utils.CloudConfig;
import com.jalnelix.android.lib.vdplayer.utils.DebugConfig;
import com.jalnelix.android.lib.vdplayer.widget.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p> video view using to play video with IMediaPlayer, support play, pause, stop, release, seekto.
 * it will bind render view.
 * when video size changed it can wait for render view size changed.{@link VDVideoView#needWaitForSizeChange}
 * you can set enable or disable seek back, seek forward, pause at will. in default these options were on.
 * this class provide similar ux api as VideoView with IMediaPlayer, please see more on {@link VDVideoView#setDataSource(Uri)},
 */
public class VDVideoView extends FrameLayout implements IVideoPlayer {

    /**
     * Settings bag read by the view at construction (render type), when a player is built (player
     * type, silence, looping, speed) and on every state change (screen-on, audio focus); setters
     * return this so calls can be chained.
     */
    public static class Config {

        /**
         * Process-wide template; createDefault copies it, so editing one view's Config never
         * changes the template or other views.
         */
        private static Config sDefault = null;

        /**
         * Handed unchanged to renderView.setAspectRatio in setRenderView; its meaning is defined
         * by the render view.
         */
        int aspectRatio = 0;
        RenderType renderType = RenderType.SURFACE_VIEW;
        PlayerType playerType = PlayerType.ANDROID_PLAYER;

        boolean isKeepScreenOn = false;
        boolean isKeepScreenOnWhilePlaying = true;
        DecodeType decodeType = DecodeType.HARDWARE;

        boolean canPause = true;
        boolean canSeekBack = true;
        boolean canSeekForward = true;

        /**
         * Also written by the view itself in setLooping and when isLooping finds the player
         * disagrees.
         */
        boolean isLooping = false;

        /**
         * Applied to each new player in openVideo and to the live player by the view's setSpeed.
         */
        private float speed = 1.0f;

        /**
         * Only takes effect when isInSilenceMode is false, see isAutoAudioFocus.
         */
        private boolean autoAudioFocus = true;

        /**
         * Passed as the duration hint of AudioManager.requestAudioFocus when playback starts.
         */
        private int audioFocusMode = AudioManager.AUDIOFOCUS_GAIN;


        /**
         * it will influence the feature about the sound and anything the player will make sound.
         */
        private boolean isInSilenceMode = false;

        /**
         * Opaque to this class; it only reaches player providers through the Config passed to
         * createMediaPlayer.
         */
        private Object extMediaPlayerConfig;

        /**
         * Only Configs created after this call see the new template; passing null makes
         * createDefault return the built-in defaults again.
         */
        public static void setDefault(Config config) {
            sDefault = config;
        }

        /**
         * Returns a fresh object every time, either the built-in defaults or a copy of the
         * template, so callers may modify the result freely.
         */
        public static Config createDefault() {
            if (sDefault == null) {
                return new Config();
            } else {
                return new Config(sDefault);
            }
        }

        private Config() {
        }

        /**
         * Copies every setting one by one; extMediaPlayerConfig is copied as a reference, so both
         * Configs share that object.
         */
        private Config(Config config) {
            aspectRatio = config.aspectRatio;
            renderType = config.renderType;
            canPause = config.canPause;
            canSeekBack = config.canSeekBack;
            canSeekForward = config.canSeekForward;
            decodeType = config.decodeType;

            extMediaPlayerConfig = config.extMediaPlayerConfig;

            isInSilenceMode = config.isInSilenceMode;
            autoAudioFocus = config.autoAudioFocus;
            audioFocusMode = config.audioFocusMode;

            isKeepScreenOn = config.isKeepScreenOn;
            isKeepScreenOnWhilePlaying = config.isKeepScreenOnWhilePlaying;
            isLooping = config.isLooping;
            playerType = config.playerType;
            speed = config.speed;
        }

        /**
         * All setters below only store the value; a view built with this Config reads most of them
         * later, so changing a Config after construction affects that view where it reads the
         * field again.
         */
        public Config setAspectRatio(int aspectRatio) {
            this.aspectRatio = aspectRatio;
            return this;
        }

        public Config setRenderType(RenderType renderType) {
            this.renderType = renderType;
            return this;
        }

        public Config setPlayerType(PlayerType playerType) {
            this.playerType = playerType;
            return this;
        }

        public Config setKeepScreenOn(boolean keepScreenOn) {
            isKeepScreenOn = keepScreenOn;
            return this;
        }

        public Config setKeepScreenOnWhilePlaying(boolean keepScreenOnWhilePlaying) {
            isKeepScreenOnWhilePlaying = keepScreenOnWhilePlaying;
            return this;
        }

        public Config setDecodeType(DecodeType decodeType) {
            this.decodeType = decodeType;
            return this;
        }

        public Config setCanSeekBack(boolean canSeekBack) {
            this.canSeekBack = canSeekBack;
            return this;
        }

        public Config setCanSeekForward(boolean canSeekForward) {
            this.canSeekForward = canSeekForward;
            return this;
        }

        public Config setCanPause(boolean canPause) {
            this.canPause = canPause;
            return this;
        }

        public Config setInSilenceMode(boolean inSilenceMode) {
            isInSilenceMode = inSilenceMode;
            return this;
        }

        public Config setAutoAudioFocus(boolean autoAudioFocus) {
            this.autoAudioFocus = autoAudioFocus;
            return this;
        }

        public Config setAudioFocusMode(int audioFocusMode) {
            this.audioFocusMode = audioFocusMode;
            return this;
        }

        public Config setExtMediaPlayerConfig(Object extMediaPlayerConfig) {
            this.extMediaPlayerConfig = extMediaPlayerConfig;
            return this;
        }

        public Config setLooping(boolean looping) {
            isLooping = looping;
            return this;
        }

        public boolean isLooping() {
            return isLooping;
        }

        public int getAspectRatio() {
            return aspectRatio;
        }

        public RenderType getRenderType() {
            return renderType;
        }

        public PlayerType getPlayerType() {
            return playerType;
        }

        public boolean isKeepScreenOn() {
            return isKeepScreenOn;
        }

        public boolean isKeepScreenOnWhilePlaying() {
            return isKeepScreenOnWhilePlaying;
        }

        public DecodeType getDecodeType() {
            return decodeType;
        }

        public boolean isCanPause() {
            return canPause;
        }

        public boolean isCanSeekBack() {
            return canSeekBack;
        }

        public boolean isCanSeekForward() {
            return canSeekForward;
        }

        public Object getExtMediaPlayerConfig() {
            return extMediaPlayerConfig;
        }

        public float getSpeed() {
            return speed;
        }

        /**
         * it will override the ext media player's speed config
         */
        public void setSpeed(float speed) {
            // Unlike the other setters this returns nothing, so it cannot sit in the middle of a
            // setter chain.
            this.speed = speed;
        }
    }

    /**
     * Holds values requested while no player exists; openVideo applies them to the new player and
     * then drops the whole object.
     */
    private static class PendingAction {
        /**
         * Null means no volume was requested; otherwise already clamped to 0..1 by setVolume.
         */
        Float volumn;
    }

    private static final String TAG = "VDVideoView";

    /**
     * Static and shared by every view; filled by the static block and registerPlayerType, and
     * looked up only for IJK_PLAYER and EXO_PLAYER, since ANDROID_PLAYER is built directly.
     */
    private static Map<PlayerType, MediaPlayerProvider> sPlayerTypeProviders = new HashMap<>();

    static {
        // Optional providers are loaded by reflection; any Throwable (class absent, cast failure,
        // constructor error) just leaves that type out of the map, and createPlayer then throws
        // IllegalStateException for it.
        try {
            PlayerType playerType = PlayerType.EXO_PLAYER;
            Class<?> cls = Class.forName("com.jalnelix.android.lib.vdplayer.exo.ExoPlayerProvider");
            sPlayerTypeProviders.put(playerType, (MediaPlayerProvider) cls.newInstance());
        } catch (Throwable t) {
            //do nothing
        }

        try {
            PlayerType playerType = PlayerType.IJK_PLAYER;
            Class<?> cls = Class.forName("com.jalnelix.android.lib.vdplayer.ijk.IjkPlayerProvider");
            sPlayerTypeProviders.put(playerType, (MediaPlayerProvider) cls.newInstance());
        } catch (Throwable t) {
            //do nothing
        }
    }

    /**
     * Replaces any provider already mapped for the type, including the reflectively loaded ones,
     * and affects players built afterwards in every view.
     */
    public static void registerPlayerType(PlayerType type, MediaPlayerProvider provider) {
        sPlayerTypeProviders.put(type, provider);
    }

    /**
     * all possible internal states
     */
    public enum PlayStateParams {
        /**
         * Neither a URI nor a surface is present.
         */
        IDLE,
        /**
         * URI set but no surface yet; the SET_DATA_WITH_* variants additionally remember whether
         * the caller wants start, pause or seek once the surface appears.
         */
        SET_DATA,
        SET_DATA_WITH_START,
        SET_DATA_WITH_PAUSE,
        SET_DATA_WITH_SEEK,
        SET_DATA_WITH_SEEK_PAUSE,
        /**
         * Surface created but no URI yet; setDataSource then moves to CAN_START.
         */
        SUR_CRET,
        /**
         * URI and surface both present but no player; start() opens the video from here.
         */
        CAN_START,
        /**
         * Player built and prepareAsync issued; the variants remember a pause or seek to apply in
         * onPrepared.
         */
        PREPARING,
        PREPARING_SEEK,
        PREPARING_PAUSE,
        PREPARING_SEEK_PAUSE,
        PLAYING,
        /**
         * Prepared or resumed, but the render view is still resizing; the player is paused or not
         * yet started until onSurfaceChanged fires.
         */
        PLAYING_WAIT_FOR_SIZE,
        PAUSE,
        COMPLETE;

        /**
         * Counts pending pauses too, so it can be true before any player exists, for example in
         * SET_DATA_WITH_PAUSE.
         */
        public boolean isPause() {
            return this == SET_DATA_WITH_PAUSE || this == PAUSE || this == SET_DATA_WITH_SEEK_PAUSE
                    || this == PREPARING_PAUSE || this == PREPARING_SEEK_PAUSE;
        }

        public boolean isComplete() {
            return this == COMPLETE;
        }

        /**
         * The four states without a pending intent or an active player; COMPLETE is not among
         * them.
         */
        public boolean isStopped() {
            return this == IDLE || this == SET_DATA || this == CAN_START || this == SUR_CRET;
        }

        /**
         * True for every other state, including SET_DATA_WITH_* states that have no player yet.
         */
        public boolean isStarted() {
            return !isStopped();
        }

        public boolean isPreparing() {
            return (this == PREPARING || this == PREPARING_PAUSE || this == PREPARING_SEEK
                    || this == PREPARING_SEEK_PAUSE);
        }

        public boolean isPlaying() {
            return (this == PLAYING || this == PLAYING_WAIT_FOR_SIZE);
        }

        /**
         * States whose seekPosition is still waiting to be applied; the SET_DATA_WITH_SEEK ones
         * become PREPARING_SEEK ones when the surface appears, and onPrepared calls seekTo.
         */
        public boolean isSeek() {
            return this == PREPARING_SEEK || this == PREPARING_SEEK_PAUSE || this == SET_DATA_WITH_SEEK
                    || this == SET_DATA_WITH_SEEK_PAUSE;
        }
    }

    /**
     * on state change listener which give you the window to do action on the state.
     */
    public interface OnStateListener {

        /**
         * before state change, giving a chance to do action before state changed
         */
        void beforeStateChange(PlayStateParams oldState, PlayStateParams newState);

        /**
         * the hook after state has changed
         */
        void onStateChange(PlayStateParams oldState, PlayStateParams newState);

        /**
         * on video decode internal error
         */
        void onError(int what, int extra); //video decode error

        /**
         * buffer start when in caching stream steps
         */
        void onBufferingStart();

        /**
         * buffer end when stream usage filled
         */
        void onBufferingEnd();
    }

    /**
     * Current render target; callbacks from any other render view are ignored by checking against
     * this field.
     */
    private IRenderView renderView;
    private PlayStateParams currentState = PlayStateParams.IDLE;
    /**
     * Application context used for the audio service and for setting the player's data source.
     */
    private Context appContext;
    /**
     * Non-null only between openVideo and release.
     */
    private IMediaPlayer mediaPlayer;
    private Uri uri;
    /**
     * Last rotation reported by the player; reapplied to a new render view in setRenderView and
     * reset to 0 by release.
     */
    private int videoRotationDegree;
    /**
     * Video size last reported by the player; compared with surfaceWidth and surfaceHeight in
     * needWaitForSizeChange.
     */
    private int videoWidth;
    private int videoHeight;
    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * Set when the surface is created and cleared when it is destroyed; openVideo refuses to run
     * while it is null.
     */
    private IRenderView.ISurfaceHolder surfaceHolder = null;
    private List<OnStateListener> stateListenerList = new ArrayList<>();
    private boolean isBuffering = false;
    /**
     * Target of a seek that cannot run yet; onPrepared applies it in the seek states, and
     * setDataSource and stop reset it to 0.
     */
    private long seekPosition;
    private AudioManager audioManager;
    private List<OnSeekListener> onSeekListenerList = new ArrayList<>();
    private List<OnDataSourceChangeListener> onDataSourceChangeListenerList = new ArrayList<>();
    /**
     * Tracks whether focus was requested so changeState asks only once and release abandons it
     * only once.
     */
    private boolean isAudioFocus;
    private Config config;
    private PendingAction pendingAction;

    /**
     * The same instance is passed to requestAudioFocus and abandonAudioFocus so the abandon call
     * matches the request.
     */
    AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    };
    /**
     * Receives surface lifecycle events from the render view and combines them with the current
     * state.
     */
    IRenderView.IRenderCallback surfaceHolderCallback = new IRenderView.IRenderCallback() {

        @Override
        public void onSurfaceCreated(IRenderView.ISurfaceHolder holder, int width, int height) {
            // A replaced render view can still report events; acting on them would bind or release
            // the wrong surface.
            if (holder.getRenderView() != renderView) {
                LogUtil.e("onSurfaceCreated: unmatched render callback");
                return;
            }

            PlayStateParams oldState = currentState;
            boolean needOpenVideo = false;
            PlayStateParams newState;

            // The surface completes a pending request: IDLE waits for a URI, SET_DATA becomes
            // CAN_START, and each SET_DATA_WITH_* opens the video and moves to the matching
            // PREPARING_* state.
            switch (oldState) {
                case IDLE:
                    newState = PlayStateParams.SUR_CRET;
                    break;
                case SET_DATA:
                    newState = PlayStateParams.CAN_START;
                    break;
                case SET_DATA_WITH_START:
                    newState = PlayStateParams.PREPARING;
                    needOpenVideo = true;
                    break;
                case SET_DATA_WITH_PAUSE:
                    newState = PlayStateParams.PREPARING_PAUSE;
                    needOpenVideo = true;
                    break;
                case SET_DATA_WITH_SEEK:
                    newState = PlayStateParams.PREPARING_SEEK;
                    needOpenVideo = true;
                    break;
                case SET_DATA_WITH_SEEK_PAUSE:
                    newState = PlayStateParams.PREPARING_SEEK_PAUSE;
                    needOpenVideo = true;
                    break;
                // The surface appeared while a player stage was already active; the player is
                // released and the view settles in CAN_START.
                default:
                    LogUtil.e("surface create after open video: " + oldState);
                    newState = PlayStateParams.CAN_START;
                    break;
            }

            // The holder is stored before openVideo, which returns false while surfaceHolder is
            // null.
            beforeChangeState(newState);
            surfaceHolder = holder;
            if (newState == PlayStateParams.CAN_START) {
                release();
                changeState(newState);
            } else {
                if (needOpenVideo) {
                    // If openVideo fails no changeState happens here; the error handler has
                    // already released the player and, for the seek states, moved to CAN_START
                    // itself.
                    if (openVideo()) {
                        changeState(newState);
                    }
                } else {
                    changeState(newState);
                }
            }
        }

        @Override
        public void onSurfaceChanged(IRenderView.ISurfaceHolder holder, int format, int width, int height) {
            if (holder.getRenderView() != renderView) {
                LogUtil.e("onSurfaceChanged: unmatched render callback");
                return;
            }
            // Stored so needWaitForSizeChange can compare the new surface size with the video
            // size.
            surfaceWidth = width;
            surfaceHeight = height;

            switch (currentState) {
                // Any surface size change ends the wait and starts the player, whether or not the
                // new size equals the video size.
                case PLAYING_WAIT_FOR_SIZE:
                    beforeChangeState(PlayStateParams.PLAYING);
                    mediaPlayer.start();
                    changeState(PlayStateParams.PLAYING);
                    break;
                default:
                    LogUtil.e("surface changed without in waiting size changed state: " + currentState);
                    break;
            }
        }

        @Override
        public void onSurfaceDestroyed(IRenderView.ISurfaceHolder holder) {
            // Destroying the surface always releases the player, because it has nothing to draw
            // on.
            if (holder.getRenderView() != renderView) {
                LogUtil.e("onSurfaceDestroyed: unmatched render callback");
                return;
            }

            PlayStateParams destroy = null;

            // SUR_CRET falls back to IDLE; states still waiting for a surface keep their state and
            // intent; every player state drops to SET_DATA, keeping the URI but no longer playing,
            // so start() must be called again after a new surface appears.
            switch (currentState) {
                case SUR_CRET:
                    destroy = PlayStateParams.IDLE;
                    break;
                case IDLE:
                case SET_DATA:
                case SET_DATA_WITH_START:
                case SET_DATA_WITH_PAUSE:
                case SET_DATA_WITH_SEEK:
                case SET_DATA_WITH_SEEK_PAUSE:
                    destroy = null;
                    break;
                default:
                    destroy = PlayStateParams.SET_DATA;
                    break;
            }
            if (destroy != null) {
                beforeChangeState(destroy);
            }
            // The holder is cleared and the player released between the two notifications, so
            // onStateChange listeners already see no player.
            surfaceHolder = null;
            release();
            if (destroy != null) {
                changeState(destroy);
            }
        }
    };
    /**
     * Keeps the render view's video size current and, only while PLAYING, pauses until the surface
     * has resized when the render view asks for that.
     */
    IMediaPlayer.OnVideoSizeChangedListener sizeChangedListener = new IMediaPlayer.OnVideoSizeChangedListener() {

        public void onVideoSizeChanged(IMediaPlayer mp, int width, int height) {
            updateVideoSize(width, height);

            switch (currentState) {
                case PLAYING:
                    if (needWaitForSizeChange(videoWidth, videoHeight)) {
                        beforeChangeState(PlayStateParams.PLAYING_WAIT_FOR_SIZE);
                        mediaPlayer.pause();
                        changeState(PlayStateParams.PLAYING_WAIT_FOR_SIZE);
                    }
                    break;
            }
        }
    };
    /**
     * Applies the intent recorded in the PREPARING_* state once the player is ready; the size is
     * updated first so needWaitForSizeChange compares fresh values.
     */
    IMediaPlayer.OnPreparedListener preparedListener = new IMediaPlayer.OnPreparedListener() {

        public void onPrepared(IMediaPlayer mp) {
            updateVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
            switch (currentState) {
                // Seeks to the remembered position and stays paused, for example after start,
                // seekTo(5000) and pause were all called before preparing finished.
                case PREPARING_SEEK_PAUSE:
                    beforeChangeState(PlayStateParams.PAUSE);
                    mediaPlayer.seekTo(seekPosition);
                    mediaPlayer.pause();
                    changeState(PlayStateParams.PAUSE);
                    break;
                case PREPARING_PAUSE:
                    beforeChangeState(PlayStateParams.PAUSE);
                    mediaPlayer.pause();
                    changeState(PlayStateParams.PAUSE);
                    break;
                case PREPARING_SEEK:
                    beforeChangeState(PlayStateParams.PLAYING);
                    mediaPlayer.seekTo(seekPosition);
                    mediaPlayer.start();
                    changeState(PlayStateParams.PLAYING);
                    break;
                case PREPARING:
                    // The player is not started here; onSurfaceChanged starts it once the render
                    // view has resized.
                    if (needWaitForSizeChange(videoWidth, videoHeight)) {
                        justChangeState(PlayStateParams.PLAYING_WAIT_FOR_SIZE);
                    } else {
                        beforeChangeState(PlayStateParams.PLAYING);
                        mediaPlayer.start();
                        changeState(PlayStateParams.PLAYING);
                    }
                    break;
                default:
                    LogUtil.e("prepared without in preparing state: " + currentState);
                    break;
            }
        }
    };
    IMediaPlayer.OnCompletionListener completionListener = new IMediaPlayer.OnCompletionListener() {

        public void onCompletion(IMediaPlayer mp) {
            // Only PLAYING moves to COMPLETE; completion reported in any other state is only
            // logged.
            switch (currentState) {
                case PLAYING:
                    justChangeState(PlayStateParams.COMPLETE);
                    break;
                default:
                    LogUtil.e("complete without playing state: " + currentState);
                    break;
            }
        }
    };
    private IMediaPlayer.OnInfoListener onInfoListener;
    /**
     * Forwards to onInfoListener when one is set, then tracks buffering and rotation; it returns
     * true for every info code.
     */
    IMediaPlayer.OnInfoListener infoListener = new IMediaPlayer.OnInfoListener() {

        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            if (onInfoListener != null) {
                onInfoListener.onInfo(mp, what, extra);
            }
            switch (what) {
                // Buffering flags are mirrored in isBuffering so the view can report them; release
                // resets the flag.
                case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                    LogUtil.d("MEDIA_INFO_BUFFERING_START:");
                    isBuffering = true;
                    for (OnStateListener listener : stateListenerList) {
                        listener.onBufferingStart();
                    }
                    break;
                case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                    LogUtil.d("MEDIA_INFO_BUFFERING_END:");
                    isBuffering = false;
                    for (OnStateListener listener : stateListenerList) {
                        listener.onBufferingEnd();
                    }
                    break;
                case IMediaPlayer.MEDIA_INFO_VIDEO_ROTATION_CHANGED:
                    // Stored so a later render view or release can reapply or reset the rotation.
                    videoRotationDegree = extra;
                    LogUtil.d("MEDIA_INFO_VIDEO_ROTATION_CHANGED: " + extra);
                    if (renderView != null) {
                        renderView.setVideoRotation(extra);
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    };
    /**
     * Also called by openVideo with codes 1 and 0 when opening fails. Listeners receive the raw
     * codes before any state change.
     */
    IMediaPlayer.OnErrorListener errorListener = new IMediaPlayer.OnErrorListener() {

        public boolean onError(IMediaPlayer mp, int framework_err, int impl_err) {
            for (OnStateListener listener : stateListenerList) {
                listener.onError(framework_err, impl_err);
            }
            // Player states and both SET_DATA_WITH_SEEK states (grouped with default) release and
            // move to CAN_START; IDLE, SUR_CRET, CAN_START, SET_DATA and the start and pause
            // pending states only release and keep their state.
            switch (currentState) {
                case PLAYING:
                case PREPARING:
                case PREPARING_PAUSE:
                case PREPARING_SEEK:
                case PREPARING_SEEK_PAUSE:
                case PLAYING_WAIT_FOR_SIZE:
                case PAUSE:
                case COMPLETE:
                case SET_DATA_WITH_SEEK_PAUSE:
                case SET_DATA_WITH_SEEK:
                default:
                    beforeChangeState(PlayStateParams.CAN_START);
                    release();
                    changeState(PlayStateParams.CAN_START);
                    break;
                case IDLE:
                case SUR_CRET:
                case CAN_START:
                case SET_DATA:
                case SET_DATA_WITH_PAUSE:
                case SET_DATA_WITH_START:
                    release();
                    break;
            }
            return true;
        }
    };
    /**
     * Last percent from the player; reset to 0 for each new player in openVideo.
     */
    private int currentBufferPercentage;
    IMediaPlayer.OnBufferingUpdateListener bufferingUpdateListener = new IMediaPlayer.OnBufferingUpdateListener() {
        public void onBufferingUpdate(IMediaPlayer mp, int percent) {
            currentBufferPercentage = percent;
        }
    };
    /**
     * A seek can change the picture size, so after a seek in PLAYING the size wait is checked
     * again.
     */
    IMediaPlayer.OnSeekCompleteListener seekCompleteListener = new IMediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(IMediaPlayer mp) {
            switch (currentState) {
                case PLAYING:
                    if (needWaitForSizeChange(videoWidth, videoHeight)) {
                        beforeChangeState(PlayStateParams.PLAYING_WAIT_FOR_SIZE);
                        mediaPlayer.pause();
                        changeState(PlayStateParams.PLAYING_WAIT_FOR_SIZE);
                    }
                    break;
                default:
                    LogUtil.e("seek complete without in seeking state: " + currentState);
                    break;
            }
        }
    };

    /**
     * Layout-inflation constructor; the Config comes from XML attributes over the default
     * template.
     */
    public VDVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, null);
    }

    /**
     * Programmatic constructor; a non-null config bypasses XML, a null one falls back to the
     * defaults.
     */
    public VDVideoView(Context context, Config config) {
        super(context);
        init(context, null, 0, config);
    }

    public VDVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, null);
    }

    public VDVideoView(Context context) {
        super(context);
        init(context, null, 0, null);
    }

    /**
     * Stores on this view's Config; only players built after this call can see it.
     */
    public void setExtMediaPlayerConfig(Object config) {
        this.config.setExtMediaPlayerConfig(config);
    }

    public PlayerType getPlayerType() {
        return this.config.playerType;
    }

    /**
     * get internal video player state
     *
     * @return video player state
     */
    public PlayStateParams getState() {
        return currentState;
    }

    /**
     * set video URI, you must set this first before call {@link VDVideoView#start()};
     * when change a new setDataSource url, it will automatically release current media player if it was opened
     * and reset the pending seek position.
     *
     * @param uri video uri
     * @see VDVideoView#seekTo(long)
     * @see VDVideoView#start()
     * @see VDVideoView#release()
     */
    @Override
    public void setDataSource(Uri uri) {
        // Debug logging and a printed stack trace for tracing who set the source; no effect on
        // behaviour.
        if (DebugConfig.isDebug()) {
            Log.i(TAG, " set data source: " + uri);
        }
        if (DebugConfig.needOpenStack()) {
            new Exception().printStackTrace();
        }
        boolean isDataSourceChanged = false;
        PlayStateParams nextState = null;

        Uri oldUri = getVideoUri();

        // IDLE and SUR_CRET gain a URI; states that have no player yet keep their state, so a
        // pending start, pause or seek carries over to the new URI; every player state is marked
        // for a stop.
        switch (currentState) {
            case IDLE:
                nextState = PlayStateParams.SET_DATA;
                break;
            case SUR_CRET:
                nextState = PlayStateParams.CAN_START;
                break;
            case SET_DATA:
            case SET_DATA_WITH_SEEK:
            case CAN_START:
                break;
            case SET_DATA_WITH_PAUSE:
                break;
            case SET_DATA_WITH_START:
                break;
            case SET_DATA_WITH_SEEK_PAUSE:
                break;
            default:
                //other state, we may release current player, reset it's data source.
                isDataSourceChanged = true;
                break;
        }
        // The open player is stopped while the old uri is still set, so its preload entry is freed.
        if (isDataSourceChanged) {
            stop();
        }
        // After a stop the state is CAN_START, so playing the new URI needs another start() call.
        this.uri = uri;
        // The pending seek target is reset but a SET_DATA_WITH_SEEK state stays, so it then seeks
        // to 0 after preparing.
        this.seekPosition = 0;
        // renderView is non-null here because initRenders always builds one for both render types.
        renderView.setVideoSize(0, 0); //zero video size before resize

        if (!isDataSourceChanged) {
            if (nextState != null) {
                beforeChangeState(nextState);
                changeState(nextState);
            }
        }

        // Listeners run even when the URI did not change; oldUri may be null on the first call.
        for (OnDataSourceChangeListener listener : onDataSourceChangeListenerList) {
            listener.onDataSourceChange(oldUri, uri);
        }
    }

    public boolean canSeekBack() {
        return this.config.canSeekBack;
    }

    public boolean canSeekForward() {
        return this.config.canSeekForward;
    }

    public boolean canPause() {
        return this.config.canPause;
    }

    @Override
    public void setVolume(float volume) {
        // Clamps to 0..1, for example 1.5 becomes 1 and -0.2 becomes 0.
        if (volume < 0) {
            volume = 0;
        } else if (volume > 1) {
            volume = 1;
        }
        // Without a player the value waits in pendingAction; openVideo applies it after
        // createPlayer, so it replaces the zero volume set there in silence mode.
        if (mediaPlayer == null) {
            if (pendingAction == null) {
                pendingAction = new PendingAction();
            }
            pendingAction.volumn = volume;
        } else {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    public Uri getVideoUri() {
        return this.uri;
    }

    public void addStateListener(OnStateListener listener) {
        stateListenerList.add(listener);
    }

    public void removeStateListener(OnStateListener listener) {
        stateListenerList.remove(listener);
    }

    @Override
    public void stop() {
        // States with no player and no intent do nothing; pending intents drop back to SET_DATA;
        // any player state releases the player, clears the seek target and ends in CAN_START,
        // keeping URI and surface for a later start().
        switch (currentState) {
            case IDLE:
            case SUR_CRET:
            case CAN_START:
                break;
            case SET_DATA:
                break;
            case SET_DATA_WITH_PAUSE:
            case SET_DATA_WITH_SEEK:
            case SET_DATA_WITH_START:
            case SET_DATA_WITH_SEEK_PAUSE:
                beforeChangeState(PlayStateParams.SET_DATA);
                changeState(PlayStateParams.SET_DATA);
                break;
            default:
                beforeChangeState(PlayStateParams.CAN_START);
                seekPosition = 0;
                release();
                changeState(PlayStateParams.CAN_START);
                break;
        }
    }

    /**
     * start to play video file
     * if video player is in paused state, it will resume playing video.
     *
     * @see VDVideoView#pause()
     * @see VDVideoView#stop()
     * @see VDVideoView#release()
     */
    @Override
    public void start() {
        if (DebugConfig.isDebug()) {
            Log.i(TAG, " start");
        }
        if (DebugConfig.needOpenStack()) {
            new Exception().printStackTrace();
        }

        // PAUSE resumes; pending-pause states switch to their start form; CAN_START opens the
        // video; every other state, including IDLE, SUR_CRET, PLAYING, PREPARING and COMPLETE,
        // ignores the call.
        switch (currentState) {
            case PAUSE:
                // If the render view is still resizing the player stays paused and
                // onSurfaceChanged starts it later.
                if (needWaitForSizeChange(videoWidth, videoHeight)) {
                    justChangeState(PlayStateParams.PLAYING_WAIT_FOR_SIZE);
                } else {
                    beforeChangeState(PlayStateParams.PLAYING);
                    mediaPlayer.start();
                    changeState(PlayStateParams.PLAYING);
                }
                break;
            case SET_DATA_WITH_PAUSE:
                justChangeState(PlayStateParams.SET_DATA_WITH_START);
                break;
            case SET_DATA:
                justChangeState(PlayStateParams.SET_DATA_WITH_START);
                break;
            case PREPARING_PAUSE:
                justChangeState(PlayStateParams.PREPARING);
                break;
            case PREPARING_SEEK_PAUSE:
                justChangeState(PlayStateParams.PREPARING_SEEK);
                break;
            case SET_DATA_WITH_SEEK_PAUSE:
                justChangeState(PlayStateParams.SET_DATA_WITH_SEEK);
                break;
            case CAN_START:
                beforeChangeState(PlayStateParams.PREPARING);
                // When openVideo fails the state stays CAN_START, since the error handler only
                // releases in that state.
                if (openVideo()) {
                    changeState(PlayStateParams.PREPARING);
                }
                break;
            default:
                break;
        }
    }

    /**
     * to pause video which is playing video.
     * <p> video disable ability to pause will ignore this call</>
     *
     * @see VDVideoView#canPause()
     * @see VDVideoView#start()
     * @see VDVideoView#stop()
     * @see VDVideoView#release()
     */
    @Override
    public void pause() {
        if (DebugConfig.isDebug()) {
            Log.i(TAG, " pause");
        }
        if (DebugConfig.needOpenStack()) {
            new Exception().printStackTrace();
        }
        // With pausing disabled every call is ignored, including pauses requested before a player
        // exists.
        if (!config.canPause) {
            return;
        }

        // Pending states switch to their pause form so onPrepared or the surface callback applies
        // it; PLAYING and PLAYING_WAIT_FOR_SIZE pause the player at once; states already paused or
        // without a request do nothing.
        switch (currentState) {
            case SET_DATA:
                break;
            case SET_DATA_WITH_PAUSE:
                break;
            case SET_DATA_WITH_START:
                justChangeState(PlayStateParams.SET_DATA_WITH_PAUSE);
                break;
            case SET_DATA_WITH_SEEK:
                justChangeState(PlayStateParams.SET_DATA_WITH_SEEK_PAUSE);
                break;
            case SET_DATA_WITH_SEEK_PAUSE:
                break;
            case PREPARING:
                justChangeState(PlayStateParams.PREPARING_PAUSE);
                break;
            case PREPARING_PAUSE:
                break;
            case PREPARING_SEEK:
                justChangeState(PlayStateParams.PREPARING_SEEK_PAUSE);
                break;
            case PREPARING_SEEK_PAUSE:
                break;
            case PLAYING:
                beforeChangeState(PlayStateParams.PAUSE);
                mediaPlayer.pause();
                changeState(PlayStateParams.PAUSE);
                break;
            case PLAYING_WAIT_FOR_SIZE:
                beforeChangeState(PlayStateParams.PAUSE);
                mediaPlayer.pause();
                changeState(PlayStateParams.PAUSE);
                break;
            case PAUSE:
                break;
            default:
                break;
        }
    }

    @Override
    public long getDuration() {
        // Before preparing finishes there is no duration to report, so -1 is returned.
        if (isAfterPrepared()) {
            return (int) mediaPlayer.getDuration();
        }
        return -1;
    }

    @Override
    public long getCurrentPosition() {
        // Returns 0 before preparing, so seekTo's direction checks then treat any positive
        // position as a forward seek.
        if (isAfterPrepared()) {
            return (int) mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public void seekTo(long pos) {

        // Direction is judged against the current position; an equal position passes both checks.
        // For example, with canSeekForward false and the player at 10000, seekTo(12000) is ignored
        // while seekTo(8000) proceeds.
        if (getCurrentPosition() > pos && !config.canSeekBack) {
            return;
        }

        if (getCurrentPosition() < pos && !config.canSeekForward) {
            return;
        }

        if (DebugConfig.needOpenStack()) {
            new Exception().printStackTrace();
        }

        boolean isChanged = true;

        // Stored before the state check, so a call in PREPARING_SEEK, which the switch does not
        // handle, still replaces the pending target: seekTo(1000) then seekTo(2000) while
        // preparing makes onPrepared seek to 2000.
        seekPosition = pos;
        switch (currentState) {
            case PLAYING:
                mediaPlayer.seekTo(pos);
                break;
            case PLAYING_WAIT_FOR_SIZE:
                mediaPlayer.seekTo(pos);
                break;
            case PAUSE:
                mediaPlayer.seekTo(pos);
                break;
            // Seeking from COMPLETE restarts playback; start() alone ignores COMPLETE.
            case COMPLETE:
                beforeChangeState(PlayStateParams.PLAYING);
                mediaPlayer.start();
                mediaPlayer.seekTo(pos);
                changeState(PlayStateParams.PLAYING);
                break;

            // No player is ready yet; the target is kept in seekPosition and the state records
            // that onPrepared must seek.
            case PREPARING:
                justChangeState(PlayStateParams.PREPARING_SEEK);
                break;
            case PREPARING_PAUSE:
                justChangeState(PlayStateParams.PREPARING_SEEK_PAUSE);
                break;
            case SET_DATA_WITH_PAUSE:
                justChangeState(PlayStateParams.SET_DATA_WITH_SEEK_PAUSE);
                break;
            case SET_DATA_WITH_START:
                justChangeState(PlayStateParams.SET_DATA_WITH_SEEK);
                break;
            default:
                isChanged = false;
                break;
        }

        // Seek listeners hear only about seeks the current state accepted.
        if (isChanged) {
            for (OnSeekListener listener : onSeekListenerList) {
                listener.onSeek(this, pos);
            }
        }
    }

    @Override
    public boolean isStarted() {
        return currentState.isStarted();
    }

    /**
     * check state of current internal state, if it's  between these non-ready state,
     * {@link VDVideoView#isPlaying()}, {@link VDVideoView#isPaused()}, {@link VDVideoView#isComplete()}, {@link VDVideoView#isStopped()}
     * {@link VDVideoView#isBuffering()}, {@link VDVideoView#getState()}
     *
     * @return true when in preparing state.
     */
    @Override
    public boolean isPreparing() {
        return currentState.isPreparing();
    }

    /**
     * check if media player is prepared(after {@link IMediaPlayer.OnPreparedListener} called).
     *
     * @return true in playing, paused, waiting for size or complete state with a media player.
     */
    @Override
    public boolean isAfterPrepared() {
        // Both a player and a post-prepare state are required, so duration and position queries
        // never reach a player that is still preparing.
        return mediaPlayer != null
                && (currentState == PlayStateParams.PLAYING || currentState == PlayStateParams.PAUSE || currentState == PlayStateParams.PLAYING_WAIT_FOR_SIZE || currentState == PlayStateParams.COMPLETE);
    }

    @Override
    public boolean isPlaying() {
        return currentState.isPlaying();
    }

    /**
     * check if video player is in pause state.
     */
    @Override
    public boolean isPaused() {
        return currentState.isPause();
    }

    /**
     * check the buffering status of video stream source
     *
     * @see VDVideoView#getBufferPercentage()
     */
    @Override
    public boolean isBuffering() {
        return isBuffering;
    }

    /**
     * check if video player is in complete state at here, video player will be ready to call {@link VDVideoView#seekTo(long)}
     * {@link VDVideoView#start()};
     */
    @Override
    public boolean isComplete() {
        return currentState.isComplete();
    }

    @Override
    public boolean isStopped() {
        return currentState.isStopped();
    }

    /**
     * <p>get current percentage of 100 of cached data buffered of video stream source.</>
     *
     * @return buffered percentage reported by the media player, 0 when there is no media player.
     */
    @Override
    public int getBufferPercentage() {
        // Without a player there is nothing buffered, so the stored percent is ignored.
        if (mediaPlayer != null) {
            return currentBufferPercentage;
        }
        return 0;
    }

    @Override
    public void setLooping(boolean looping) {
        // Stored so the next player built by openVideo also gets it.
        config.isLooping = looping;

        if (mediaPlayer != null) {
            mediaPlayer.setLooping(looping);
        }
    }

    @Override
    public boolean isLooping() {
        // The player is treated as the source of truth; a mismatch is logged and the stored value
        // updated.
        if (mediaPlayer != null && config.isLooping != mediaPlayer.isLooping()) {
            config.isLooping = mediaPlayer.isLooping();
            LogUtil.e("VDVideoView", "video view's looping status not same as media player");
        }
        return config.isLooping;
    }

    @Override
    public void setSpeed(float speed) {
        // Stored for later players and applied to the current one when present.
        config.speed = speed;
        if (mediaPlayer != null) {
            mediaPlayer.setSpeed(speed);
        }
    }

    public void addOnSeekListener(OnSeekListener listener) {
        onSeekListenerList.add(listener);
    }

    public void removeOnSeekListener(OnSeekListener listener) {
        onSeekListenerList.remove(listener);
    }

    public void addOnDataSourceChangeListener(OnDataSourceChangeListener listener) {
        onDataSourceChangeListenerList.add(listener);
    }

    public void removeOnDataSourceChangeListener(OnDataSourceChangeListener listener) {
        onDataSourceChangeListenerList.remove(listener);
    }

    public IMediaPlayer createPlayer() {
        // Public, but openVideo is its caller in this class; with a preload EXO provider it reads
        // uri, so uri must be set.
        IMediaPlayer player = null;
        switch (config.playerType) {
            case ANDROID_PLAYER:
                player = new AndroidMediaPlayer();
                break;
            case IJK_PLAYER:
                MediaPlayerProvider provider = sPlayerTypeProviders.get(PlayerType.IJK_PLAYER);
                // A player type whose provider could not be loaded or registered fails here rather
                // than falling back to another type.
                if (provider == null) {
                    throw new IllegalStateException("need ijk media provider, please compile it");
                }
                player = provider.createMediaPlayer(getContext(), config);
                break;
            case EXO_PLAYER:
                provider = sPlayerTypeProviders.get(PlayerType.EXO_PLAYER);
                if (provider == null) {
                    throw new IllegalStateException("need exo media provider, please compile it");
                }
                // A preload provider may hand back a player that already holds a data source;
                // openVideo checks for that and skips preparing.
                if (provider instanceof PreloadMediaPlayerProvider) {
                    player = ((PreloadMediaPlayerProvider) provider).getPreloadMediaPlayer(getContext(), uri.toString()).getMediaPlayer();
                } else {
                    player = provider.createMediaPlayer(getContext(), config);
                }
                break;
        }

        // Silence mode mutes each new player at creation time.
        if (config.isInSilenceMode) {
            player.setVolume(0, 0);
        }
        return player;
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, Config config) {

        // The application context is kept rather than the given one.
        if (context instanceof Application) {
            this.appContext = context;
        } else {
            this.appContext = context.getApplicationContext();
        }

        // Only when no Config was passed are XML attributes read, so a Config passed in code
        // ignores layout attributes.
        if (config == null) {
            config = getConfigFromXmlAttr(context, attrs, defStyleAttr);
        }
        this.config = config;
        // The render type is fixed here; later changes to config.renderType do not rebuild the
        // render view.
        initRenders(this.config.renderType);

        // In the layout editor no AudioManager is fetched, so audioManager stays null there.
        if (!this.isInEditMode()) {
            audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        }

        this.videoWidth = 0;
        this.videoHeight = 0;
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
    }

    /**
     * With isKeepScreenOn the screen stays on for the whole attachment; changeState only manages
     * the flag when isKeepScreenOn is false.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.config.isKeepScreenOn) {
            setKeepScreenOn(true);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.config.isKeepScreenOn) {
            setKeepScreenOn(false);
        }
    }

    /**
     * Silence mode disables focus handling even when autoAudioFocus is true.
     */
    private boolean isAutoAudioFocus() {
        return !config.isInSilenceMode && config.autoAudioFocus;
    }

    /**
     * Frees the player and resets per-player state; with no player it still clears buffering,
     * rotation and focus. Callers bracket it between beforeChangeState and changeState.
     */
    private void release() {
        isBuffering = false;
        if (DebugConfig.needOpenStack()) {
            new Exception().printStackTrace();
        }
        if (DebugConfig.isDebug()) {
            Log.i(TAG, " release player: " + mediaPlayer);
        }
        if (mediaPlayer != null) {
            // The display is detached first so the surface is no longer held by the player being
            // freed.
            mediaPlayer.setDisplay(null);
            // The check looks at the registered EXO provider, not at this view's player type, and
            // uses the current uri to find the entry.
            if (sPlayerTypeProviders.get(PlayerType.EXO_PLAYER) instanceof PreloadMediaPlayerProvider) {
                ((PreloadMediaPlayerProvider) sPlayerTypeProviders.get(PlayerType.EXO_PLAYER)).releasePreloadPlayer(uri.toString());
            }
            // When the remote switch chooses async, the player is released on an IO thread; in
            // both cases the field is cleared at once so this view no longer touches it.
            if (CloudConfig.getInstance().releaseAsync()) {
                VExecutorManager.INSTANCE.io().submit(new ReleaseRunnable(mediaPlayer));
            } else {
                if (DebugConfig.isDebug()) {
                    Log.i(TAG, " release media player directly");
                }
                mediaPlayer.release();
            }
            mediaPlayer = null;
        }
        if (videoRotationDegree != 0) {
            videoRotationDegree = 0;
            if (renderView != null) {
                renderView.setVideoRotation(0);
            }
        }
        // Focus is given up only here, so pausing keeps focus until the player is released.
        if (isAudioFocus) {
            audioManager.abandonAudioFocus(audioFocusChangeListener);
            isAudioFocus = false;
        }
    }

    /**
     * Starts from the template and uses each current value as the attribute default, so absent
     * attributes keep the template values.
     */
    public Config getConfigFromXmlAttr(Context context, AttributeSet attrs, int defStyleAttr) {
        Config config = Config.createDefault();

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.VDVideoView, defStyleAttr, 0);
        config.setAspectRatio(typedArray.getInt(R.styleable.VDVideoView_vdp_video_view_aspect, config.aspectRatio))
                .setKeepScreenOn(typedArray.getBoolean(R.styleable.VDVideoView_vdp_video_view_keep_screen_on, config.isKeepScreenOn))
                .setKeepScreenOnWhilePlaying(typedArray.getBoolean(R.styleable.VDVideoView_vdp_video_view_keep_screen_on_while_playing, config.isKeepScreenOnWhilePlaying))
                .setCanPause(typedArray.getBoolean(R.styleable.VDVideoView_vdp_video_view_can_pause, config.canPause))
                .setCanSeekBack(typedArray.getBoolean(R.styleable.VDVideoView_vdp_video_view_can_seek_back, config.canSeekBack))
                .setCanSeekForward(typedArray.getBoolean(R.styleable.VDVideoView_vdp_video_view_can_seek_forward, config.canSeekForward))
                .setInSilenceMode(typedArray.getBoolean(R.styleable.VDVideoView_vdp_video_view_silence_mode, config.isInSilenceMode))
                .setLooping(typedArray.getBoolean(R.styleable.VDVideoView_vdp_video_view_looping, config.isLooping));

        // Unknown integers leave the template value; for example 2 selects TEXTURE_VIEW and 5
        // keeps whatever the template had.
        int renderType = typedArray.getInt(R.styleable.VDVideoView_vdp_video_view_render_type, config.renderType.getValue());
        if (renderType == RenderType.SURFACE_VIEW.getValue()) {
            config.setRenderType(RenderType.SURFACE_VIEW);
        } else if (renderType == RenderType.TEXTURE_VIEW.getValue()) {
            config.setRenderType(RenderType.TEXTURE_VIEW);
        }

        int playerType = typedArray.getInt(R.styleable.VDVideoView_vdp_video_view_player_type, config.playerType.getValue());
        if (playerType == PlayerType.IJK_PLAYER.getValue()) {
            config.setPlayerType(PlayerType.IJK_PLAYER);
        } else if (playerType == PlayerType.ANDROID_PLAYER.getValue()) {
            config.setPlayerType(PlayerType.ANDROID_PLAYER);
        } else if (playerType == PlayerType.EXO_PLAYER.getValue()) {
            config.setPlayerType(PlayerType.EXO_PLAYER);
        }

        int decodeType = typedArray.getInt(R.styleable.VDVideoView_vdp_video_view_decode_type, config.decodeType.getValue());
        if (decodeType == DecodeType.SOFTWARE.getValue()) {
            config.setDecodeType(DecodeType.SOFTWARE);
        } else if (decodeType == DecodeType.HARDWARE.getValue()) {
            config.setDecodeType(DecodeType.HARDWARE);
        }
        typedArray.recycle();
        return config;
    }

    /**
     * Detaches the old render view, its callback and the player's display before adding the new
     * one; a null argument only removes.
     */
    private void setRenderView(IRenderView renderView) {
        if (this.renderView != null) {
            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(null);
            }

            View renderUIView = this.renderView.getView();
            this.renderView.removeRenderCallback(surfaceHolderCallback);
            this.renderView = null;
            removeView(renderUIView);
        }

        if (renderView == null) {
            return;
        }

        this.renderView = renderView;
        // A render view added after a video size is known gets that size at once instead of
        // waiting for the next size callback.
        renderView.setAspectRatio(config.aspectRatio);
        if (videoWidth > 0 && videoHeight > 0) {
            renderView.setVideoSize(videoWidth, videoHeight);
        }

        View renderUIView = this.renderView.getView();

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        renderUIView.setLayoutParams(lp);
        addView(renderUIView);

        // The callback is registered after the view is added, so surface events only arrive for
        // the current renderView.
        this.renderView.addRenderCallback(surfaceHolderCallback);
        this.renderView.setVideoRotation(videoRotationDegree);
    }

    /**
     * Every RenderType value builds a view; the default branch would only remove the current one.
     */
    private void initRenders(RenderType renderType) {
        IRenderView uniRenderView = null;
        switch (renderType) {
            case TEXTURE_VIEW:
                uniRenderView = new TextureRenderView(getContext());
                break;
            case SURFACE_VIEW:
                uniRenderView = new SurfaceRenderView(getContext());
                break;
            default:
                uniRenderView = null;
                break;
        }
        setRenderView(uniRenderView);
    }

    @Override
    public void setIgnoreDestroy(boolean ignored) {
        // Passed through to the render view, which decides how surface destruction is handled.
        if (renderView != null) {
            if (DebugConfig.isDebug()) {
                Log.i(TAG, " ignore destroy");
            }
            renderView.setIgnoreDestroy(ignored);
        }
    }

    /**
     * update a new state to the pre-changed state
     */
    protected void justChangeState(PlayStateParams newState) {
        // For moves with no player call between the two notifications.
        beforeChangeState(newState);
        changeState(newState);
    }

    /**
     * Listeners see the state that is about to be left as currentState.
     */
    protected void beforeChangeState(PlayStateParams newState) {
        LogUtil.i(TAG, "Before Change state: " + newState);

        for (OnStateListener listener : stateListenerList) {
            listener.beforeStateChange(currentState, newState);
        }
    }

    /**
     * The field is set before listeners run, so getState inside onStateChange returns the new
     * state.
     */
    private void changeState(PlayStateParams newState) {
        LogUtil.i(TAG, "Change state: " + newState);

        PlayStateParams oldState = currentState;
        currentState = newState;

        for (OnStateListener listener : stateListenerList) {
            listener.onStateChange(oldState, newState);
        }

        // Active and about-to-play states keep the screen on; every other state, including pending
        // pauses, lets it turn off.
        if (!this.config.isKeepScreenOn && this.config.isKeepScreenOnWhilePlaying) {
            if (newState == PlayStateParams.PLAYING || newState == PlayStateParams.SET_DATA_WITH_START
                    || newState == PlayStateParams.PREPARING || newState == PlayStateParams.PREPARING_SEEK
                    || newState == PlayStateParams.PLAYING_WAIT_FOR_SIZE) {
                setKeepScreenOn(true);
            } else {
                setKeepScreenOn(false);
            }
        }

        // Focus is requested once on entering PLAYING or PLAYING_WAIT_FOR_SIZE and kept until
        // release.
        if (newState.isPlaying() && isAutoAudioFocus() && !isAudioFocus) {
            audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, this.config.audioFocusMode);
            isAudioFocus = true;
        }
    }

    /**
     * prepare video to play, it will check setDataSource and surfaceCreate ready.
     */
    private boolean openVideo() {
        // Called from the surface callback and from start(); whichever of URI or surface comes
        // last triggers the open.
        if (uri == null || surfaceHolder == null) {
            // not ready for playback just yet, will try again later
            return false;
        }

        // Any earlier player is freed before building a new one, so at most one player exists per
        // view.
        release();
        mediaPlayer = createPlayer();
        // Listeners are attached before the data source is set so no callback is missed.
        mediaPlayer.setLooping(config.isLooping);
        mediaPlayer.setSpeed(config.speed);
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnVideoSizeChangedListener(sizeChangedListener);
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(errorListener);
        mediaPlayer.setOnInfoListener(infoListener);
        mediaPlayer.setOnBufferingUpdateListener(bufferingUpdateListener);
        mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);

        if (pendingAction != null) {
            if (pendingAction.volumn != null) {
                mediaPlayer.setVolume(pendingAction.volumn, pendingAction.volumn);
            }
            pendingAction = null;
        }

        currentBufferPercentage = 0;

        VDMediaDataSource dataSource = mediaPlayer.getDataSource();
        // Matching source URIs mean the player was preloaded for this video, so preparing is
        // skipped.
        if (dataSource != null && dataSource.getSourceUri() != null && dataSource.getSourceUri().toString().equals(uri.toString())) {
            bindSurfaceHolder(mediaPlayer, surfaceHolder);
            try {
                mediaPlayer.setDataSource(appContext, new VDMediaDataSource(uri));
            } catch (IOException e) {
                e.printStackTrace();
            }

            Log.i(TAG, " preload media player success! is playing: " + mediaPlayer.isPlaying());
            beforeChangeState(PlayStateParams.PLAYING);
            // preloaded player already has this source, start it without preparing
            mediaPlayer.start();
            // Posted so it runs after the caller's own changeState (PREPARING or a PREPARING
            // variant). It only applies while the same player is still preparing, and a pause
            // requested in between is honoured.
            final IMediaPlayer preloadPlayer = mediaPlayer;
            post(new Runnable() {
                @Override
                public void run() {
                    if (mediaPlayer != preloadPlayer || !currentState.isPreparing()) {
                        return;
                    }
                    if (currentState.isPause()) {
                        beforeChangeState(PlayStateParams.PAUSE);
                        mediaPlayer.pause();
                        changeState(PlayStateParams.PAUSE);
                    } else {
                        changeState(PlayStateParams.PLAYING);
                    }
                }
            });
        } else {
            // Normal path: setDataSource, bind the surface, then prepareAsync; onPrepared carries
            // on from the PREPARING_* state the caller sets after this returns true.
            try {
                mediaPlayer.setDataSource(appContext, new VDMediaDataSource(uri));
                bindSurfaceHolder(mediaPlayer, surfaceHolder);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.prepareAsync();
            } catch (IOException | IllegalArgumentException ex) {
                LogUtil.e("Unable to open content: " + uri, ex);
                // Failure goes through the same handler as player errors, which releases and may
                // change state before false is returned.
                errorListener.onError(mediaPlayer, 1, 0);
                return false;
            }
        }
        requestLayout();
        invalidate();
        return true;
    }

    /**
     * A null holder detaches the display instead of binding.
     */
    private void bindSurfaceHolder(IMediaPlayer mp, IRenderView.ISurfaceHolder holder) {
        if (mp == null)
            return;

        if (holder == null) {
            mp.setDisplay(null);
            return;
        }

        holder.bindToMediaPlayer(mp);
    }

    /**
     * Without a render view it always waits. Otherwise it waits only if the render view asks and
     * the sizes differ: video 1280x720 on a 1080x608 surface waits, on a 1280x720 surface it does
     * not.
     */
    private boolean needWaitForSizeChange(int videoWidth, int videoHeight) {
        if (renderView == null) {
            return true;
        }
        return renderView.shouldWaitForResize() && (videoWidth != surfaceWidth || videoHeight != surfaceHeight);
    }

    /**
     * set new render conditioned on new video's real size changed.
     */
    public void updateVideoSize(int videoWidth, int videoHeight) {
        // Zero sizes are stored but not sent, so the render view keeps its last real size.
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        if (this.videoWidth != 0 && this.videoHeight != 0) {
            if (renderView != null) {
                renderView.setVideoSize(this.videoWidth, this.videoHeight);
            }
        }
    }

    /**
     * Notified with the requested position, which may still be waiting for onPrepared.
     */
    public interface OnSeekListener {

        /**
         * called when {@link VDVideoView#seekTo(long)} accepts a seek in the current state
         */
        void onSeek(VDVideoView view, long pos);
    }

    /**
     * Called on every setDataSource with the previous and new URI.
     */
    public interface OnDataSourceChangeListener {

        void onDataSourceChange(Uri old, Uri now);
    }

    /**
     * Implemented by optional player modules; the EXO provider must also be this type to be stored
     * by the static block.
     */
    public interface MediaPlayerProvider {

        IMediaPlayer createMediaPlayer(Context context, Config config);
    }

    /**
     * getPreloadMediaPlayer and releasePreloadPlayer are keyed by the same uri string, so release
     * must run before uri changes.
     */
    public interface PreloadMediaPlayerProvider {

        PreloadMediaPlayer getPreloadMediaPlayer(Context context, String url);

        /**
         * called when media player release
         */
        void releasePreloadPlayer(String url);
    }

    /**
     * The int values match the player type XML attribute read in getConfigFromXmlAttr.
     */
    public enum PlayerType {
        ANDROID_PLAYER(1),
        IJK_PLAYER(2),
        EXO_PLAYER(3);

        int value;

        PlayerType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum DecodeType {
        SOFTWARE(1),
        HARDWARE(2);

        int value;

        DecodeType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum RenderType {
        SURFACE_VIEW(1),
        TEXTURE_VIEW(2);

        int value;

        RenderType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Holds its own reference so the player can be released on another thread after the view has
     * cleared its field.
     */
    private static class ReleaseRunnable implements Runnable {

        final IMediaPlayer mediaPlayer;

        private ReleaseRunnable(IMediaPlayer mediaPlayer) {
            this.mediaPlayer = mediaPlayer;
        }

        @Override
        public void run() {
            mediaPlayer.release();
        }
    }
}
