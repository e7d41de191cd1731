/*
 * Debug screen that prints every field of the audio and video AVInfo records passed in the extras
 * wd_audio_info and wd_video_info, which GallerySelectActivity sends on a debug long press. Each
 * section is filled only when its extra is present and is an AVInfo; otherwise those views keep
 * their layout text. Lifecycle, theme and launch hooks go to a PluginPresenter the same way as in
 * GallerySelectActivity.
 */
package com.fenvolin.videolib.gallery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import android.widget.TextView;

import com.fenvolin.videolib.R;
import com.fenvolin.videolib.ffmpeg.AVInfo;
import com.qualator.framework.bundle.PluginPresenter;

import java.io.Serializable;

public class VideoInfoActivity extends AppCompatActivity {

    /**
     * Created at field initialization because attachBaseContext, which Android calls before
     * onCreate, already needs it.
     */
    PluginPresenter mPluginPresenter = new PluginPresenter(this);

    /**
     * The labels are built by string concatenation, which this suppression allows.
     */
    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        mPluginPresenter.onCreate();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_info_debug);
        Serializable audioInfo = getIntent().getSerializableExtra("wd_audio_info");

        // A missing extra, or one that is not an AVInfo, leaves the audio section unfilled.
        if (audioInfo != null && audioInfo instanceof AVInfo) {
            showAudioInfo((AVInfo) audioInfo);
        }
        Serializable videoInfo = getIntent().getSerializableExtra("wd_video_info");
        if (videoInfo != null && videoInfo instanceof AVInfo) {
            showVideoInfo((AVInfo) videoInfo);
        }
    }

    /**
     * cost_time is in microseconds as measured by VideoAdapter's long press; bitrate is shown raw
     * and again divided by 1024, and the time base is printed as numerator/denominator.
     */
    private void showAudioInfo(AVInfo audioInfo) {
        ((TextView) findViewById(R.id.audio_cost_time)).setText("查询消耗: " + audioInfo.cost_time + "us");
        ((TextView) findViewById(R.id.audio_bitrate)).setText("码率: " + audioInfo.bitrate + "B/s " + audioInfo.bitrate / 1024 + "KB/s");
        ((TextView) findViewById(R.id.audio_channels)).setText("通道数: " + audioInfo.channels);
        ((TextView) findViewById(R.id.audio_codec_name)).setText("编解码器: " + audioInfo.codec_name);
        ((TextView) findViewById(R.id.audio_duration)).setText("时长: " + audioInfo.duration + "s");
        ((TextView) findViewById(R.id.audio_duration_ts)).setText("时基时长: " + audioInfo.duration_ts);
        ((TextView) findViewById(R.id.audio_format)).setText("格式: " + audioInfo.format);
        ((TextView) findViewById(R.id.audio_nb_frames)).setText("总帧数: " + audioInfo.nb_frames);
        ((TextView) findViewById(R.id.audio_sample_rate)).setText("采样率: " + audioInfo.sample_rate);
        ((TextView) findViewById(R.id.audio_time_base)).setText("时基: " + audioInfo.time_base_num + "/" + audioInfo.time_base_den);
    }

    /**
     * path, size and modify_time are set only by VideoAdapter's debug long press. The size line
     * shows bytes, bytes/1024, and a float megabyte value, so 5242880 bytes reads as 5.0 MB.
     */
    private void showVideoInfo(AVInfo videoInfo) {
        ((TextView) findViewById(R.id.path)).setText("路径: " + videoInfo.path);
        ((TextView) findViewById(R.id.size)).setText("大小: " + videoInfo.size + "B " + videoInfo.size / 1024 + "KB " + videoInfo.size / 1024f / 1024f + "MB");
        ((TextView) findViewById(R.id.modify_time)).setText("修改时间: " + videoInfo.modify_time);
        ((TextView) findViewById(R.id.video_cost_time)).setText("查询消耗: " + videoInfo.cost_time + "us");
        ((TextView) findViewById(R.id.video_avg_frame_rate)).setText("平均帧率: " + videoInfo.avg_frame_rate);
        ((TextView) findViewById(R.id.video_bitrate)).setText("码率: " + videoInfo.bitrate + "B/s " + videoInfo.bitrate / 1024 + "KB/s");
        ((TextView) findViewById(R.id.video_codec_name)).setText("编解码器: " + videoInfo.codec_name);
        ((TextView) findViewById(R.id.video_duration)).setText("时长: " + videoInfo.duration + "s");
        ((TextView) findViewById(R.id.video_duration_ts)).setText("时基时长: " + videoInfo.duration_ts);
        ((TextView) findViewById(R.id.video_format)).setText("格式: " + videoInfo.format);
        ((TextView) findViewById(R.id.video_height)).setText("高: " + videoInfo.height);
        ((TextView) findViewById(R.id.video_level)).setText("level: " + videoInfo.level);
        ((TextView) findViewById(R.id.video_nb_frames)).setText("总帧数: " + videoInfo.nb_frames);
        ((TextView) findViewById(R.id.video_profile)).setText("profile: " + videoInfo.profile);
        ((TextView) findViewById(R.id.video_profile_name)).setText("profileName: " + videoInfo.profile_name);
        ((TextView) findViewById(R.id.video_r_frame_rate)).setText("帧率: " + videoInfo.r_frame_rate);
        ((TextView) findViewById(R.id.video_time_base)).setText("时基: " + videoInfo.time_base_num + "/" + videoInfo.time_base_den);
        ((TextView) findViewById(R.id.video_width)).setText("宽: " + videoInfo.width);
    }

    @Override
    protected void attachBaseContext(Context baseContext) {
        // Base context wrapped by the presenter, as in GallerySelectActivity.
        super.attachBaseContext(mPluginPresenter.createContext(baseContext));
    }

    @Override
    public void onBackPressed() {
        // Exceptions from default back handling are printed and swallowed.
        try {
            super.onBackPressed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The presenter is told after super for destroy and pause, the opposite of onCreate where
        // it goes first.
        mPluginPresenter.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        mPluginPresenter.onPause();
    }

    @Override
    public void setTheme(int resid) {
        // A presenter theme of 0 keeps the requested resid.
        int theme = mPluginPresenter.getTheme(resid);
        super.setTheme(theme == 0 ? resid : theme);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Goes straight to super's three-argument form so the presenter is told once per launch,
        // not twice through the override below.
        mPluginPresenter.startActivityForResult(intent);
        super.startActivityForResult(intent, requestCode, null);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        mPluginPresenter.startActivityForResult(intent);
        super.startActivityForResult(intent, requestCode, options);
    }
}
