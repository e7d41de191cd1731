/*
 * Adapter that backs a RecyclerView grid with its own list of Video entries, which callers
 * replace, append to or clear. Each bind shows the formatted duration and loads a thumbnail from
 * the video path through ImageHunter. Taps go to the Listener; when VHelper.VIDEO_INFO_DEBUG is
 * set, long presses probe the file through FFMpegBridge and hand timed audio and video info to it.
 */
package com.fenvolin.videolib.gallery;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvolin.lib.libxy.gallery.Video;
import com.fenvolin.videolib.R;
import com.fenvolin.videolib.VHelper;
import com.fenvolin.videolib.ffmpeg.AVInfo;
import com.fenvolin.videolib.ffmpeg.FFMpegBridge;
import com.fenvolin.videolib.gallery.utils.SmartTimeUtils;
import com.qualator.lib.imagehunter.ImageHunter;
import com.qualator.lib.imagehunter.glidehunter.GlideHunterFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoHolder> {

    private Context context;
    /**
     * Owned by the adapter: incoming lists are copied in with addAll, so later edits to a caller's
     * list are not shown until it is passed in again.
     */
    private List<Video> datas = new ArrayList<>();
    private Listener mListener;

    public VideoAdapter(Context context) {
        this.context = context;
    }

    /**
     * Appends and notifies only the new range; with 10 items held and 5 added, positions 10 to 14
     * are inserted. A null list is ignored.
     */
    public void addDatas(List<Video> videos) {
        if (videos != null) {
            int prevSize = datas.size();
            datas.addAll(videos);
            notifyItemRangeInserted(prevSize, videos.size());
        }
    }

    /**
     * A null list keeps the current contents; an empty list clears the grid.
     */
    public void setNewDatas(List<Video> videos) {
        if (videos != null) {
            datas.clear();
            datas.addAll(videos);
            notifyDataSetChanged();
        }
    }

    public void clearDatas() {
        datas.clear();
        notifyDataSetChanged();
    }

    public void setListener(Listener listener){
        mListener = listener;
    }

    @Override
    public VideoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VideoHolder(LayoutInflater.from(context).inflate(R.layout.item_gallery_item_video, parent, false));
    }

    @Override
    public void onBindViewHolder(VideoHolder holder, int position) {
        final Video video = datas.get(position);
        holder.text_duration.setText(SmartTimeUtils.getTimeStr(video.getDuration()));
        // Sets up ImageHunter with the Glide factory on first use if nothing else has.
        if (!ImageHunter.isInitialized()) {
            ImageHunter.init(new GlideHunterFactory());
        }
        ImageHunter.with(context)
                .load(video.getPath())
                .into(holder.image);

        // mListener is read at click time, so a listener set after binding still receives taps;
        // with none set, taps do nothing.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null){
                    mListener.onItemClick(video);
                }
            }
        });
        if (VHelper.VIDEO_INFO_DEBUG){
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if(mListener != null){
                        // The probe runs on the UI thread during the long press; nanoTime
                        // differences divided by 1000 give microseconds, so 2500000 ns becomes
                        // 2500.
                        FFMpegBridge.initVideoFormat(video.getPath());
                        long audioStart = System.nanoTime();
                        AVInfo audioInfo = FFMpegBridge.findAudioInfo(AVInfo.class);
                        long audioEnd = System.nanoTime();
                        if (audioInfo != null) audioInfo.cost_time = (int) ((audioEnd - audioStart) / 1000);

                        long videoStart = System.nanoTime();
                        final AVInfo videoInfo = FFMpegBridge.findVideoInfo(AVInfo.class);
                        long videoEnd = System.nanoTime();
                        if (videoInfo != null) {
                            videoInfo.cost_time = (int) ((videoEnd - videoStart) / 1000);
                            videoInfo.path = video.getPath();
                            File file = new File(video.getPath());
                            // size is only filled for a file that exists on disk.
                            if (file.exists())
                                videoInfo.size = file.length();
                            videoInfo.modify_time = new Date(video.getDateModified()).toString();
                        }
                        // The listener runs before releaseVideoFormat, so it gets the info while
                        // the file is still open in the bridge.
                        mListener.onItemLongClick(audioInfo, videoInfo);
                        FFMpegBridge.releaseVideoFormat();
                    }
                    return true;
                }
            });
        } else {
            // Clears any handler left on a recycled holder when debug mode is off.
            holder.itemView.setOnLongClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    public final class VideoHolder extends RecyclerView.ViewHolder {

        public ImageView image;
        public TextView text_duration;

        VideoHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            text_duration = itemView.findViewById(R.id.text_duration);
        }
    }

    public interface Listener{
        void onItemClick(Video video);

        void onItemLongClick(AVInfo audioInfo, AVInfo videoInfo);
    }
}
