/*
 * Shows the device's videos in a three-column grid and sends a tapped video on to processing. On
 * each resume it asks for the storage write permission and, once granted, creates a VideoLoader
 * whose load and change callbacks replace the adapter's list. A tap probes the file through
 * FFMpegBridge, checks audio, then duration, then codec, and starts VideoProcessorEntry toward
 * VideoEditorActivity or VideoPreviewActivity. A RESULT_OK result from a launched screen is passed
 * back to this screen's caller and closes it. Lifecycle, theme and launch hooks are forwarded to a
 * PluginPresenter.
 */
package com.fenvolin.videolib.gallery;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.fenvolin.lib.wdpermission.Permission;
import com.fenvolin.lib.wdpermission.WDPermission;
import com.fenvolin.lib.wdpermission.vdcommon.VDCommonPDefaultListener;
import com.fenvolin.lib.libxy.gallery.Video;
import com.fenvolin.videolib.PermissionUtils;
import com.fenvolin.videolib.R;
import com.fenvolin.videolib.VHelper;
import com.fenvolin.videolib.ffmpeg.AVInfo;
import com.fenvolin.videolib.ffmpeg.FFMpegBridge;
import com.fenvolin.videolib.preview.VideoPreviewActivity;
import com.fenvolin.lib.libxy.vd.edit.VideoEditorActivity;
import com.fenvolin.videolib.process.VideoProcessorEntry;
import com.fenvolin.videolib.util.VideoUTUtil;
import com.qualator.framework.annotation.Export;
import com.qualator.framework.bundle.PluginPresenter;

import java.util.HashMap;
import java.util.List;

/**
 * 从相册选择视频的界面
 */
@Export
public class GallerySelectActivity extends AppCompatActivity implements GalleryLoaderCallbacks {

    private ImageView back;
    private RecyclerView recycler;
    private LinearLayout emptyView;
    private VideoAdapter adapter;

    private VideoLoader videoLoader;

    /**
     * Built at field initialization so it already exists when attachBaseContext runs, which
     * Android calls before onCreate.
     */
    PluginPresenter mPluginPresenter = new PluginPresenter(this);

    /**
     * Codes sent as the error_type value of select_video_error events; each check method reports
     * at most one code per call.
     */
    private final int ERROR_LARGE = 0;
    private final int ERROR_SMALL = 1;
    private final int ERROR_NO_AUDIO = 2;
    private final int ERROR_UNKNOWN_AUDIO = 3;
    private final int ERROR_UNKNOWN_VIDEO = 4;
    private final int ERROR_VIDEO_FORMAT = 5;
    private final int ERROR_VIDEO_TOCUT = 6;

    private WDPermission mWDPermission;
    //是否需要转码视频
    private boolean isTransform;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        mPluginPresenter.onCreate();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_gallery);

        recycler = findViewById(R.id.recycler);
        back = findViewById(R.id.back);
        emptyView = findViewById(R.id.gallery_empty_view);

        recycler.setLayoutManager(new GridLayoutManager(this, 3));
        adapter = new VideoAdapter(this);
        recycler.setAdapter(adapter);

        // Called before the item listener is installed, so VHelper has received the launch intent
        // before any tap reads its duration limits.
        VHelper.initConfig(getIntent());
        adapter.setListener(new VideoAdapter.Listener() {
            @Override
            public void onItemClick(Video video) {
                // A missing path gets the generic format toast without touching FFMpegBridge.
                if (video == null || TextUtils.isEmpty(video.getPath())) {
                    showFormatError();
                    return;
                }
                // The bridge holds one opened file between initVideoFormat and releaseVideoFormat;
                // both stream queries must run in between, and releasing before the checks means
                // no early return below leaves it open.
                FFMpegBridge.initVideoFormat(video.getPath());
                AVInfo audioInfo = FFMpegBridge.findAudioInfo(AVInfo.class);
                AVInfo videoInfo = FFMpegBridge.findVideoInfo(AVInfo.class);
                FFMpegBridge.releaseVideoFormat();

                //检测音频是否符合要求
                boolean formatOK = checkAudioInfo(audioInfo);
                // Only an audio format of -1 stops here; a file with no audio stream passes after
                // being reported.
                if (!formatOK) {
                    showFormatError();
                    return;
                }

                //统计各种视频信息
                VideoUTUtil.commitSelectVideoInfo(videoInfo, audioInfo);

                //检测时长是否符合要求
                if (checkDuration(video.getDuration())) {
                    //检测视频是否符合要求
                    boolean transformResult = checkVideoInfo(video, videoInfo);
                    // checkVideoInfo runs just before this builder and may set isTransform, which
                    // setTransform then reads; its result picks the target, true meaning
                    // VideoEditorActivity. For example an hevc file under the cut limit gives true
                    // with isTransform set, while an h264 file under the limit gives false and
                    // goes to preview. When checkDuration fails it has already shown its own
                    // toast, so nothing is launched.
                    new VideoProcessorEntry(GallerySelectActivity.this)
                            .videoPath(video.getPath())
                            .videoFrom("gallery_select")
                            .minDuration(VHelper.minRecordCutDurationMs)
                            .maxDuration(VHelper.maxRecordCutDurationMs)
                            .setTransform(isTransform)
                            .start(transformResult ? VideoEditorActivity.class : VideoPreviewActivity.class);

                    // Cleared after each launch so a later tap starts from false; checkVideoInfo
                    // only ever sets it to true.
                    isTransform=false;
                }
            }

            @Override
            public void onItemLongClick(final AVInfo audioInfo, final AVInfo videoInfo) {
                // Only acts in debug mode; the adapter also installs its long-press handler only
                // then.
                if (VHelper.VIDEO_INFO_DEBUG) {
                    Intent intent = new Intent(GallerySelectActivity.this, VideoInfoActivity.class);
                    intent.putExtra("wd_audio_info", audioInfo);
                    intent.putExtra("wd_video_info", videoInfo);
                    startActivity(intent);
                }
            }

        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GallerySelectActivity.this.finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is relayed; a cancelled child leaves this gallery open for another pick.
        if (resultCode == RESULT_OK) {
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Requested on every resume, so the check repeats each time the screen returns; every
        // grant assigns a new VideoLoader, and onDestroy unregisters whichever one the field holds
        // last.
        mWDPermission = new WDPermission(this);
        mWDPermission.request(new VDCommonPDefaultListener() {
            public void onPermissionGranted() {
                videoLoader = new VideoLoader(GallerySelectActivity.this);
                videoLoader.initLoader();
                videoLoader.addCallbacks(GallerySelectActivity.this);
            }

            public void onShowRationale(WDPermission permission, List<Permission> denyPermissions) {
                PermissionUtils.shownRationaleDlg(permission, denyPermissions, GallerySelectActivity.this);
            }
        }, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
    }


    private void showFormatError() {
        Toast toast = Toast.makeText(this, getResources().getString(R.string.format_error),
                Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Both bounds are inclusive: with a maximum of 60000 ms, a 60000 ms video passes while 60001
     * ms shows the too-large toast and reports ERROR_LARGE; below the minimum it reports
     * ERROR_SMALL. Returns false on either failure.
     */
    private boolean checkDuration(long duration) {
        boolean durationOk = true;
        HashMap<String, String> arg = new HashMap<>(2);
        if (duration > VHelper.maxVideoDurationMs) {
            durationOk = false;
            Toast.makeText(GallerySelectActivity.this, "视频过大，暂不支持", Toast.LENGTH_SHORT).show();

            arg.put("error_type ", ERROR_LARGE + "");
            VideoUTUtil.commitUt("select_video_error", arg);
        } else if (duration < VHelper.minVideoDurationMs) {
            durationOk = false;
            Toast.makeText(GallerySelectActivity.this, "视频过小，暂不支持", Toast.LENGTH_SHORT).show();

            arg.put("error_type ", ERROR_SMALL + "");
            VideoUTUtil.commitUt("select_video_error", arg);
        }
        return durationOk;
    }

    /**
     * Returns false only for an audio format of -1 (ERROR_UNKNOWN_AUDIO); a null info reports
     * ERROR_NO_AUDIO but still returns true, so videos without audio are accepted.
     */
    private boolean checkAudioInfo(AVInfo audioInfo) {
        boolean formatOK = true;
        HashMap<String, String> arg = new HashMap<>(1);
        if (audioInfo == null) {
            arg.put("error_type ", ERROR_NO_AUDIO + "");
            VideoUTUtil.commitUt("select_video_error", arg);
        } else if (audioInfo.format == -1) {
            formatOK = false;
            arg.put("error_type ", ERROR_UNKNOWN_AUDIO + "");
            VideoUTUtil.commitUt("select_video_error", arg);
        }
        return formatOK;
    }

    //检测视频是否正确
    private boolean checkVideoInfo(Video video, AVInfo videoInfo) {
        // Starts as true and only the final branch clears it: the result is false only when the
        // codec name contains "264" or "avc" and the duration is at most maxRecordCutDurationMs. A
        // null or empty codec name reports ERROR_UNKNOWN_VIDEO and returns true without setting
        // isTransform.
        boolean needsEdit = true;
        HashMap<String, String> arg = new HashMap<>(2);
        if (videoInfo == null || TextUtils.isEmpty(videoInfo.codec_name)) {
            arg.put("error_type ", ERROR_UNKNOWN_VIDEO + "");
            VideoUTUtil.commitUt("select_video_error", arg);
        } else if (!(videoInfo.codec_name.contains("264") || videoInfo.codec_name.contains("avc"))) {
            arg.put("error_type ", ERROR_VIDEO_FORMAT + "");
            arg.put("video_format", videoInfo.codec_name);
            VideoUTUtil.commitUt("select_video_error", arg);

            isTransform = true;
        } else if (video.getDuration() > VHelper.maxRecordCutDurationMs) {
            arg.put("error_type ", ERROR_VIDEO_TOCUT + "");
            arg.put("video_format", videoInfo.codec_name);
            VideoUTUtil.commitUt("select_video_error", arg);
        } else {
            needsEdit = false;
        }
        return needsEdit;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (videoLoader != null) {
            videoLoader.removeCallbacks(this);
        }
        mPluginPresenter.onDestroy();
    }

    @Override
    public void onLoadFinished(List<Video> videos) {
        // Only the finished load toggles the empty view; onLoadChanged replaces the data but
        // leaves the view as it was.
        emptyView.setVisibility(videos.size() == 0 ? View.VISIBLE : View.GONE);
        adapter.setNewDatas(videos);
    }

    @Override
    public void onLoadChanged(List<Video> videos) {
        adapter.setNewDatas(videos);
    }

    @Override
    protected void attachBaseContext(Context baseContext) {
        // Every context this activity uses is built on the presenter's wrapper of the base
        // context.
        super.attachBaseContext(mPluginPresenter.createContext(baseContext));
    }

    @Override
    public void onBackPressed() {
        // Any exception from the default back handling is printed and dropped instead of crashing.
        try {
            super.onBackPressed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPluginPresenter.onPause();
    }

    @Override
    public void setTheme(int resid) {
        // A presenter result of 0 means keep the requested theme.
        int theme = mPluginPresenter.getTheme(resid);
        super.setTheme(theme == 0 ? resid : theme);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Calls super's three-argument form directly rather than this class's override, so the
        // presenter sees each launch once.
        mPluginPresenter.startActivityForResult(intent);
        super.startActivityForResult(intent, requestCode, null);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        mPluginPresenter.startActivityForResult(intent);
        super.startActivityForResult(intent, requestCode, options);
    }
}
