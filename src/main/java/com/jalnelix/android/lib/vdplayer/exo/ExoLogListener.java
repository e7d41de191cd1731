/*
 * Extends ExoPlayer's EventLogger to turn player callbacks into analytics events sent through
 * ExoUTUtil for one playback session. setUrl opens a session (start time, MD5 session id,
 * playStart) unless one is still open, and the first-frame report, posted on the main thread,
 * closes it by zeroing startTime. Video size, duration, cached bytes and bitrate are collected
 * from callbacks into fields. buildCustomMap copies them into the base attribute map that every
 * event starts from. Buffering, pause, end and error events follow, and onRelease sends the final
 * playComplete.
 */
package com.jalnelix.android.lib.vdplayer.exo;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.analytics.Mp4LayerCollector;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheKeyFactory;
import com.google.android.exoplayer2.upstream.cache.CacheSpan;
import com.google.android.exoplayer2.util.EventLogger;
import com.jalnelix.android.lib.ut.WDUT;
import com.jalnelix.android.lib.vdplayer.Statistic;
import com.jalnelix.android.lib.vdplayer.VDPlayerInitializer;
import com.jalnelix.android.lib.vdplayer.utils.DebugConfig;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExoLogListener extends EventLogger {
    private static final String TAG = "ExoLogListener";
    /**
     * Stalls are only reported once playback position is past this many milliseconds.
     */
    private static final int MIN_BUFFER_POSITION = 500;
    private long bitrate;
    private long duration;
    private int width;
    private int height;
    private long size;
    private boolean isPlayed = false;
    private boolean isFirstFramed = false;
    private String url = "";
    /**
     * Session start on the elapsedRealtime clock; 0 means no open session, which lets the next
     * setUrl start one.
     */
    private long startTime = 0;
    /**
     * Copy of the session start that survives the reset of startTime, used for playTotalTime in
     * onRelease.
     */
    private long playStartTime = 0;
    private boolean isBuffing = false;
    private long bufferStartTime;
    private Cache cache;
    /**
     * Cache details gathered in onVideoSizeChanged and merged into the first-frame event.
     */
    private Map<String, Object> cacheMap = new HashMap<>();
    private String playSessionId = "";
    private int waitCount = 0;
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable firstFrameRunnable;
    private long preparedConsume = 0;
    private long setUrlConsume = 0;
    private boolean hasPreUrl = false;
    private long firstFrameConsume = 0;
    private boolean mp4LayerReverse = false;
    /**
     * Start time of the previous counted stall, -1 before the first, used for the gap between
     * stalls.
     */
    private long lastBufferStartTime = -1;

    SimpleExoPlayer exoPlayer;
    private DefaultBandwidthMeter bandwidthMeter;

    public ExoLogListener(Context context, MappingTrackSelector trackSelector, SimpleExoPlayer player) {
        super(trackSelector);
        this.exoPlayer = player;
        // An initial estimate of 0 makes videoBandwidth report 0 until the meter has measured a
        // transfer; callers reach the meter through getBandwidthMeter.
        bandwidthMeter = new DefaultBandwidthMeter.Builder(context.getApplicationContext())
                .setInitialBitrateEstimate(0)
                .build();
    }

    @Override
    public void onDecoderInputFormatChanged(AnalyticsListener.EventTime eventTime, int trackType, Format format) {
        super.onDecoderInputFormatChanged(eventTime, trackType, format);
        // Only a video-track format change refreshes duration from the player, in milliseconds.
        if (format != null && format.sampleMimeType != null && format.sampleMimeType.startsWith("video")) {
            duration = exoPlayer.getDuration();
        }
    }

    @Override
    public void onVideoSizeChanged(AnalyticsListener.EventTime eventTime, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        super.onVideoSizeChanged(eventTime, width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
        this.width = width;
        this.height = height;

        if (cache != null) {
            try {
                // The pair's first value is used as the media size, -1 meaning unknown, and its
                // second is reported as videoCacheSize.
                Pair<Long, Long> pair = PreloadManager.getCached(new DataSpec(Uri.parse(url)), cache);

                size = pair.first;
                if (size != -1 && duration / 1000 > 0) {
                    // Bytes times 8 over 1024 gives kilobits, divided by whole seconds: 10,485,760
                    // bytes over 60,000 ms gives 83,886,080 / 1024 = 81,920, then / 60 = 1365.
                    // Durations under one second give 0 seconds, so bitrate falls back to 0.
                    bitrate = size * 8 / 1024 / (duration / 1000);
                } else {
                    bitrate = 0;
                }
                String key = CacheKeyFactory.DEFAULT.buildCacheKey(new DataSpec(Uri.parse(url)));
                // Each cached span becomes a start/end byte range, so videoCachePart shows which
                // parts of the file are already cached.
                NavigableSet<CacheSpan> cacheSpans = cache.getCachedSpans(key);
                JSONArray array = new JSONArray();
                if (cacheSpans != null) {
                    for (CacheSpan span : cacheSpans) {
                        JSONObject obj = new JSONObject();
                        obj.put("start", span.position);
                        obj.put("end", span.position + span.length);
                        array.put(obj);
                    }
                }
                cacheMap.put("videoCacheSize", pair.second);
                cacheMap.put("videoCachePart", array);
                Log.i(TAG, " cache map: " + cacheMap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPlayerStateChanged(AnalyticsListener.EventTime eventTime, boolean playWhenReady, int playbackState) {
        super.onPlayerStateChanged(eventTime, playWhenReady, playbackState);
        if (DebugConfig.isDebug()) {
            Log.i(TAG, "onPlayerStateChanged playState: " + getPlayerStateString(playbackState));
        }
        if (playWhenReady) {
            isPlayed = true;
        }
        // Once the player has ever been asked to play, every callback with playWhenReady false
        // sends playPause, not only the first one after a change.
        if (isPlayed && !playWhenReady) {
            ExoUTUtil.trackEvent("playPause", buildCustomMap());
        }
        switch (playbackState) {
            case Player.STATE_BUFFERING:
                DebugConfig.printStack(TAG);
                // A stall counts only after the first-frame report has run and playback is past
                // MIN_BUFFER_POSITION, which keeps the initial load out of the count.
                if (isFirstFramed) {
                    if (exoPlayer != null && exoPlayer.getCurrentPosition() > MIN_BUFFER_POSITION) {
                        DebugConfig.LogI(TAG, " start buffer current position: " + exoPlayer.getCurrentPosition());
                        long bufferInterval = -1;
                        int tempWaitCount = waitCount;
                        if (lastBufferStartTime > 0) {
                            bufferInterval = SystemClock.elapsedRealtime() - lastBufferStartTime;
                        }
                        lastBufferStartTime = SystemClock.elapsedRealtime();
                        isBuffing = true;
                        waitCount++;
                        bufferStartTime = SystemClock.elapsedRealtime();
                        Map<String, Object> custom = buildCustomMap();
                        if (bufferInterval > 0) {
                            // The gap since the previous stall is keyed by the count before this
                            // stall: the second stall, with waitCount 1, adds key "1" with the
                            // milliseconds since the first. The first stall has no previous start
                            // and adds no key.
                            custom.put(String.valueOf(tempWaitCount), bufferInterval);
                        }
                        ExoUTUtil.trackEvent("playBufferStart", custom);
                    }
                }
                break;
            case Player.STATE_READY:
                // Closes a counted stall with its length in milliseconds.
                if (isBuffing) {
                    isBuffing = false;
                    Map<String, Object> custom = buildCustomMap();
                    custom.put("bufferTime", SystemClock.elapsedRealtime() - bufferStartTime);
                    ExoUTUtil.trackEvent("playBufferOver", custom);
                }
                // Measured once per setUrl, which resets it to 0, as time from session start to
                // the first ready state.
                if (preparedConsume == 0) {
                    preparedConsume = SystemClock.elapsedRealtime() - startTime;
                }
                break;
            case Player.STATE_ENDED:
                ExoUTUtil.trackEvent("playArriveEnd", buildCustomMap());
                break;
            default:
        }
    }

    @Override
    public void onPositionDiscontinuity(AnalyticsListener.EventTime eventTime, int reason) {
        super.onPositionDiscontinuity(eventTime, reason);
        // An automatic move to the next item also counts as reaching the end, but only after the
        // first-frame report.
        if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
            if (isFirstFramed) {
                ExoUTUtil.trackEvent("playArriveEnd", buildCustomMap());
            }
        }
    }

    @Override
    public void onRenderedFirstFrame(AnalyticsListener.EventTime eventTime, Object output, long renderTimeMs) {
        super.onRenderedFirstFrame(eventTime, output, renderTimeMs);
        Log.i(TAG, " onRenderedFirstFrame");
        // Recomputed on every first-frame callback; the runnable reads it when it runs, so the
        // latest value is the one reported.
        firstFrameConsume = SystemClock.elapsedRealtime() - startTime;
        if (firstFrameRunnable == null) {
            firstFrameRunnable = new Runnable() {
                @Override
                public void run() {
                    isFirstFramed = true;

                    Map<String, Object> custom = buildCustomMap();
                    custom.put("loadTime", firstFrameConsume);
                    // Position and buffered position are read when the delayed runnable runs, not
                    // when the frame was rendered.
                    custom.put("seekTime", exoPlayer.getCurrentPosition());
                    custom.put("bufferPosition", exoPlayer.getBufferedPosition());
                    custom.put("setUrlTime", setUrlConsume);
                    custom.put("hasPreUrl", hasPreUrl);
                    custom.put("mp4LayerReverse", mp4LayerReverse);
                    custom.put("localTime", SystemClock.elapsedRealtime());
                    if (!TextUtils.isEmpty(Statistic.getCacheSpeed(url))) {
                        custom.put("cacheSpeed", Statistic.getCacheSpeed(url));
                    }
                    if (DebugConfig.isDebug()) {
                        Log.i(TAG, "prepare: " + preparedConsume + " firstFrame: " + firstFrameConsume + " prepare to first: " + (firstFrameConsume - preparedConsume) + " click to url: " + setUrlConsume + " has pre url: " + hasPreUrl + " layer reverse: " + mp4LayerReverse);
                    }

                    custom.putAll(cacheMap);
                    // Zeroing startTime closes the session, so the next setUrl starts a new one
                    // with a fresh id and playStart.
                    startTime = 0;
                    ExoUTUtil.trackEvent("playFirstFrameStart", custom);

                }
            };
        }
        // Removing and reposting debounces the report: repeated first-frame callbacks within 200
        // ms send one event, 200 ms after the last.
        if (!isFirstFramed) {
            handler.removeCallbacks(firstFrameRunnable);
            handler.postDelayed(firstFrameRunnable, 200);
        }
    }

    @Override
    public void onSeekStarted(AnalyticsListener.EventTime eventTime) {
        super.onSeekStarted(eventTime);
        // A seek before the report has run cancels the pending report; the next first-frame
        // callback reposts it.
        if (!isFirstFramed) {
            if (firstFrameRunnable != null) {
                handler.removeCallbacks(firstFrameRunnable);
            }
        }
    }

    @Override
    public void onLoadError(AnalyticsListener.EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
        super.onLoadError(eventTime, loadEventInfo, mediaLoadData, error, wasCanceled);
        ExoUTUtil.commitErrorTrace(error, buildCustomMap(), "loaderror");
    }

    @Override
    public void onPlayerError(AnalyticsListener.EventTime eventTime, ExoPlaybackException error) {
        super.onPlayerError(eventTime, error);
        Map<String, Object> custom = buildCustomMap();
        if (DebugConfig.isDebug()) {
            Log.i(TAG, " error: " + error + " url: " + url);
        }
        ExoUTUtil.commitErrorTrace(error, custom, "playerror");
    }

    public void onRelease() {
        Map<String, Object> custom = buildCustomMap();
        Statistic.setLastBufferCount(waitCount);
        // Measured from playStartTime, which survives the startTime reset done by the first-frame
        // report.
        custom.put("playTotalTime", SystemClock.elapsedRealtime() - playStartTime);
        custom.put("waitCount", waitCount);
        ExoUTUtil.trackEvent("playComplete", custom);
        // Cancels a pending first-frame report so it cannot fire after release.
        if (firstFrameRunnable != null) {
            handler.removeCallbacks(firstFrameRunnable);
        }
    }

    public DefaultBandwidthMeter getBandwidthMeter() {
        return bandwidthMeter;
    }

    private long getBitrateEstimate() {
        if (bandwidthMeter != null) {
            // The meter's bits per second divided by 1024, e.g. 2,048,000 gives 2000.
            return bandwidthMeter.getBitrateEstimate() / 1024;
        }
        return 0;
    }

    public void setMp4LayerReverse(boolean reverse) {
        this.mp4LayerReverse = reverse;
    }

    public void setUrl(String url) {
        long now = System.currentTimeMillis();
        this.url = url;
        if (DebugConfig.isDebug()) {
            Log.i(TAG, " set url: " + url);
        }
        // Click times are subtracted from elapsedRealtime, so they are meaningful only if stored
        // on that clock. A click recorded for this exact url sets hasPreUrl; otherwise the
        // "default_url" entry, if any, supplies the timing without setting it.
        long clickTime = Statistic.getClickTime(url);
        if (clickTime > 0) {
            setUrlConsume = SystemClock.elapsedRealtime() - clickTime;
            hasPreUrl = true;
        } else {
            long defaultUrlClickTime = Statistic.getClickTime("default_url");
            if (defaultUrlClickTime > 0) {
                setUrlConsume = SystemClock.elapsedRealtime() - defaultUrlClickTime;
            }
        }
        preparedConsume = 0;
        // A repeated setUrl while a session is open keeps the original start time and session id
        // and sends no second playStart.
        if (startTime == 0) {
            startTime = SystemClock.elapsedRealtime();
            playStartTime = startTime;
            isFirstFramed = false;
            // The id hashes the WDUT.getCUIDSync value, the url and the current wall-clock time,
            // so two sessions of the same video get different ids.
            playSessionId = md5(WDUT.getCUIDSync() + "_" + url + System.currentTimeMillis());
            ExoUTUtil.trackEvent("playStart", buildCustomMap());
        }
        // A new callback is registered on the shared collector on each call, updating
        // mp4LayerReverse for later events.
        Mp4LayerCollector.getInstance().setReverseCallback(new Mp4LayerCollector.Mp4LayerReverseCallback() {
            @Override
            public void layerReverse(boolean reverse) {
                mp4LayerReverse = reverse;
            }
        });
        Log.i(TAG, " consuem time: " + (System.currentTimeMillis() - now));
    }

    public void setCache(Cache cache) {
        this.cache = cache;
    }

    public Map<String, Object> buildCustomMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("videoUrl", url);
        map.put("videoDuration", duration);
        map.put("videoWidth", width);
        map.put("videoHeight", height);
        map.put("videoSize", size);
        map.put("videoBitrate", bitrate);
        map.put("videoBandwidth", getBitrateEstimate());
        // Frame rate is always reported as 0.
        map.put("videoFps", 0);
        map.put("playSessionId", playSessionId);
        // prePage comes from WDUT's current page when it has a previous page, else "Pre" plus
        // VDPlayerInitializer.curPage, else it is left out.
        if (WDUT.getCurPageObj() != null && !TextUtils.isEmpty(WDUT.getCurPageObj().getPrePage())) {
            map.put("prePage", WDUT.getCurPageObj().getPrePage());
            if (DebugConfig.isDebug()) {
                Log.i(TAG, " pre page: " + WDUT.getCurPageObj().getPrePage());
            }
        } else if (!TextUtils.isEmpty(VDPlayerInitializer.curPage)) {
            map.put("prePage", "Pre" + VDPlayerInitializer.curPage);
        }
        try {
            // Reading the position is wrapped so a failing player call cannot stop the map being
            // returned.
            if (exoPlayer != null) {
                map.put("videoCurrentPlayTime", exoPlayer.getCurrentPosition());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    public static String md5(String s) {
        // Null or empty input gives an empty string, as does any digest failure.
        if (TextUtils.isEmpty(s)) {
            return "";
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytes = md.digest(s.getBytes());
            String result = "";
            for (byte b : bytes) {
                String temp = Integer.toHexString(b & 0xff);
                // Hex digits are zero-padded per byte, e.g. 0x0a gives "0a" rather than "a", so
                // the 16 digest bytes always give 32 characters.
                if (temp.length() == 1) {
                    temp = "0" + temp;
                }
                result += temp;
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getPlayerStateString(int state) {
        // Any state other than ready, buffering or ended, including idle, is reported as
        // "State_End".
        String stateString = "State_End";
        switch (state) {
            case Player.STATE_READY:
                stateString = "STATE_READY";
                break;
            case Player.STATE_BUFFERING:
                stateString = "STATE_BUFFERING";
                break;
            case Player.STATE_ENDED:
                stateString = "STATE_ENDED";
                break;
        }
        return stateString;
    }
}
