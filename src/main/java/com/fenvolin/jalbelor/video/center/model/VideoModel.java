package com.fenvolin.jalbelor.video.center.model;

import com.fenvolin.jalbelor.video.center.VideoListItem;

import java.util.List;

/**
 * A page of the user's videos as media.getMediaListByStatus gives it: flat (1.0) or under
 * mediaList (3.0); the rows of the manager's lists (Header, Video, Footer) and the space count of
 * media/video.nums.
 */
public class VideoModel {

    public String yellowContent;
    public List<Video> videos;
    public VideoModel mediaList;

    /** The user's space: nums of maxNums used, whether VIP, how many one batch may delete. */
    public static class Count {
        public boolean isVip;
        public int nums;
        public int maxNums;
        public int batchLimit;
    }

    /** A row of a list: header 1, footer 2, video 3; checked in the batch page. */
    abstract static class Row implements VideoListItem {
        private boolean checked;

        @Override
        public boolean isChecked() {
            return checked;
        }

        @Override
        public void setChecked(boolean checked) {
            this.checked = checked;
        }
    }

    /** The yellow notice over a list. */
    public static class Header extends Row {
        public String _desc;

        @Override
        public int getViewType() {
            return 1;
        }
    }

    /** The end of a list: no more pages. */
    public static class Footer extends Row {
        @Override
        public int getViewType() {
            return 2;
        }
    }

    public static class Video extends Row {
        public String vimgId;
        public String scope;
        public String coverUrl;
        public String formatDuration;
        public long duration;
        public long size;
        public long gmtCreate;
        public int verifyState;
        public String verifyDesc;
        public boolean isVerifyOk;
        public boolean isTmpDelete;
        public String deletedRestTime;
        /** The local cover of a video just uploaded, shown until the server's one is there. */
        public String _coverPath;
        public boolean _isMultiChecked;
        public boolean _isMenuShowing;

        @Override
        public int getViewType() {
            return 3;
        }
    }
}
