/*
 * Part of the stand-in for the maker's server: the users' video libraries, kept in memory, and the
 * thor methods the plug-in calls on them (media/*, itemappser/fk.checkVideo, and the upload and
 * query of a video that the host's upload service and the upload SDK send, and the editing screens'
 * account of a finished upload, media/video.syncVideoInfo).
 * Tabs are VMTab's values: 0 passed review, 1 in review, 2 trash, 3 failed review. An upload enters
 * review; once the review delay is over, the review passes a file Mp4Probe can read as a video and
 * fails any other. Trash is kept 15 days, then deleted for good. Every video not deleted for good
 * counts against the user's space.
 */
package com.jalnelix.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

final class VideoLibrary {

    static final int TAB_PASS = 0;
    static final int TAB_WAIT = 1;
    static final int TAB_TRASH = 2;
    static final int TAB_FAIL = 3;

    /** verifyState values */
    static final int REVIEWING = 0;
    static final int PASSED = 1;
    static final int FAILED = 2;

    static final long TRASH_KEPT_MS = TimeUnit.DAYS.toMillis(15);

    private static final class Video {
        String vid;
        String uid;
        String scope;
        long size;
        long duration;
        long gmtCreate;
        long reviewAt;
        int verifyState = REVIEWING;
        long trashedAt;
        String videoFile;
        String coverFile;
        String videoUrl;
        String coverUrl;
        byte[] bytes;
        Map<String, Object> params;
    }

    private final ThorServer server;
    private final VideoServer.Settings settings;
    private final Map<String, Video> videos = new LinkedHashMap<>();

    VideoLibrary(ThorServer server, VideoServer.Settings settings) {
        this.server = server;
        this.settings = settings;
    }

    void install() {
        server.register("media", "video.nums", "1.0", this::nums);
        server.register("media", "media.getMediaListByStatus", "1.0", call -> list(call, false));
        server.register("media", "media.getMediaListByStatus", "3.0", call -> list(call, true));
        server.register("media", "media.updateMediaStatus", "1.0", this::updateStatus);
        server.register("media", "media.secondUpdateDeleteStatus", "1.0", this::deleteForGood);
        server.register("media", "video.deleteVideos", "1.0", this::deleteVideos);
        server.register("media", "media.getMediaByUserIdVimgId", "1.0", this::video);
        server.register("media", "video.syncVideoInfo", "1.0", this::syncVideoInfo);
        server.register("itemappser", "fk.checkVideo", "1.0", this::checkVideo);
        server.register("upload", "video.upload", "1.0", this::upload);
        server.register("upload", "video.query", "1.0", this::query);
    }

    private synchronized Object nums(ThorServer.Call call) {
        settle(System.currentTimeMillis());
        String uid = call.uid();
        JSONObject count = new JSONObject();
        count.put("nums", count(uid));
        count.put("maxNums", maxNums(uid));
        count.put("isVip", settings.vipUsers.contains(uid));
        count.put("batchLimit", settings.batchLimit);
        return count;
    }

    private synchronized Object list(ThorServer.Call call, boolean nested) throws ThorServer.ApiException {
        int page = call.integer("page");
        int pageSize = call.integer("pageSize");
        int tab = call.integer("whichTab");
        if (page < 0 || pageSize <= 0 || tab < TAB_PASS || tab > TAB_FAIL) {
            throw new ThorServer.ApiException(ThorServer.BAD_REQUEST, "分页或标签无效");
        }
        long now = System.currentTimeMillis();
        settle(now);
        List<Video> inTab = new ArrayList<>();
        for (Video video : videos.values()) {
            if (video.uid.equals(call.uid()) && tabOf(video) == tab) {
                inTab.add(video);
            }
        }
        // newest first; trash by the time of deletion
        inTab.sort(Comparator.comparingLong((Video v) -> tab == TAB_TRASH ? v.trashedAt : v.gmtCreate).reversed());
        JSONArray pageVideos = new JSONArray();
        for (int i = page * pageSize; i < inTab.size() && i < (page + 1) * pageSize; i++) {
            pageVideos.add(json(inTab.get(i), now));
        }
        JSONObject list = new JSONObject();
        list.put("videos", pageVideos);
        if (tab == TAB_TRASH && !inTab.isEmpty()) {
            list.put("yellowContent", "已删除的视频保留" + TimeUnit.MILLISECONDS.toDays(TRASH_KEPT_MS) + "天，到期后彻底删除");
        }
        if (!nested) {
            return list;
        }
        JSONObject model = new JSONObject();
        model.put("mediaList", list);
        return model;
    }

    private synchronized Object video(ThorServer.Call call) throws ThorServer.ApiException {
        return json(find(call, "vid"), System.currentTimeMillis());
    }

    /** status 1 moves the video to the trash, 0 brings it back. */
    private synchronized Object updateStatus(ThorServer.Call call) throws ThorServer.ApiException {
        int status = call.integer("status");
        if (status != 0 && status != 1) {
            throw new ThorServer.ApiException(ThorServer.BAD_REQUEST, "状态无效");
        }
        Video video = find(call, "vimgId");
        if (status == 1 && video.trashedAt == 0) {
            video.trashedAt = System.currentTimeMillis();
        } else if (status == 0) {
            video.trashedAt = 0;
        }
        return 0;
    }

    private synchronized Object deleteForGood(ThorServer.Call call) throws ThorServer.ApiException {
        remove(find(call, "vimgId"));
        return 0;
    }

    /**
     * Deletes the given videos of one tab: from the passed tab they go to the trash, from the
     * others they are deleted for good. Videos not in that tab are left alone. Gives how many.
     */
    private synchronized Object deleteVideos(ThorServer.Call call) throws ThorServer.ApiException {
        int tab = call.integer("whichTab");
        JSONArray ids = call.param.getJSONArray("videoIds");
        if (ids == null || ids.isEmpty()) {
            throw new ThorServer.ApiException(ThorServer.BAD_REQUEST, "缺少参数 videoIds");
        }
        if (ids.size() > settings.batchLimit) {
            throw new ThorServer.ApiException(ThorServer.BAD_REQUEST, "一次最多删除" + settings.batchLimit + "个视频");
        }
        long now = System.currentTimeMillis();
        settle(now);
        int done = 0;
        for (int i = 0; i < ids.size(); i++) {
            Video video = videos.get(ids.getString(i));
            if (video == null || !video.uid.equals(call.uid()) || tabOf(video) != tab) {
                continue;
            }
            if (tab == TAB_PASS) {
                video.trashedAt = now;
            } else {
                remove(video);
            }
            done++;
        }
        return done;
    }

    private Object checkVideo(ThorServer.Call call) {
        JSONObject check = new JSONObject();
        boolean signedIn = !call.uid().isEmpty();
        check.put("pass", signedIn ? 1 : 0);
        if (!signedIn) {
            check.put("message", "登录后才能发布视频");
            check.put("forwardUrl", "");
        }
        return check;
    }

    /**
     * {scope, fileName, video: Base64 of the file, cover: Base64 of a JPEG (optional), params}:
     * keeps the file and its cover, and the video enters review.
     */
    private synchronized Object upload(ThorServer.Call call) throws ThorServer.ApiException {
        String uid = call.uid();
        byte[] bytes = base64(call.string("video"));
        String cover = call.param.getString("cover");
        settle(System.currentTimeMillis());
        if (count(uid) >= maxNums(uid)) {
            throw new ThorServer.ApiException(ThorServer.FORBIDDEN, "视频库空间不足");
        }
        Video video = new Video();
        video.vid = UUID.randomUUID().toString().replace("-", "");
        video.uid = uid;
        video.scope = call.param.getString("scope");
        video.size = bytes.length;
        video.gmtCreate = System.currentTimeMillis();
        video.reviewAt = video.gmtCreate + settings.reviewDelayMs;
        video.bytes = bytes;
        JSONObject params = call.param.getJSONObject("params");
        video.params = params != null ? params : new JSONObject();
        video.videoFile = video.vid + ".mp4";
        video.videoUrl = server.putFile(video.videoFile, "video/mp4", bytes);
        if (cover != null && !cover.isEmpty()) {
            video.coverFile = video.vid + ".jpg";
            video.coverUrl = server.putFile(video.coverFile, "image/jpeg", base64(cover));
        }
        videos.put(video.vid, video);

        JSONObject result = new JSONObject();
        result.put("vid", video.vid);
        result.put("url", video.videoUrl);
        result.put("thumbnail", video.coverUrl);
        result.put("uid", uid);
        result.put("scope", video.scope);
        result.put("verifyState", video.verifyState);
        return result;
    }

    /**
     * {vid, uid, duration, size, cover_url, gifUrl, scope}: what the client says of an upload it
     * finished; kept with the video's params.
     */
    private synchronized Object syncVideoInfo(ThorServer.Call call) throws ThorServer.ApiException {
        find(call, "vid").params.putAll(call.param);
        JSONObject result = new JSONObject();
        result.put("success", true);
        return result;
    }

    /** {vid, scope}: the stored video's address. */
    private synchronized Object query(ThorServer.Call call) throws ThorServer.ApiException {
        Video video = find(call, "vid");
        JSONObject result = new JSONObject();
        result.put("vid", video.vid);
        result.put("scope", video.scope);
        result.put("videoUrl", video.videoUrl);
        result.put("coverUrl", video.coverUrl);
        result.put("verifyState", video.verifyState);
        return result;
    }

    private Video find(ThorServer.Call call, String key) throws ThorServer.ApiException {
        settle(System.currentTimeMillis());
        Video video = videos.get(call.string(key));
        if (video == null || !video.uid.equals(call.uid())) {
            throw new ThorServer.ApiException(ThorServer.NOT_FOUND, "视频不存在");
        }
        return video;
    }

    /** Reviews what is due and empties the trash of what has been kept long enough. */
    private void settle(long now) {
        for (Iterator<Video> it = videos.values().iterator(); it.hasNext(); ) {
            Video video = it.next();
            if (video.verifyState == REVIEWING && now >= video.reviewAt) {
                video.duration = Mp4Probe.durationSeconds(video.bytes);
                video.verifyState = video.duration >= 0 ? PASSED : FAILED;
                video.bytes = null;
            }
            if (video.trashedAt > 0 && now - video.trashedAt >= TRASH_KEPT_MS) {
                server.removeFile(video.videoFile);
                server.removeFile(video.coverFile);
                it.remove();
            }
        }
    }

    private void remove(Video video) {
        server.removeFile(video.videoFile);
        server.removeFile(video.coverFile);
        videos.remove(video.vid);
    }

    private static int tabOf(Video video) {
        if (video.trashedAt > 0) {
            return TAB_TRASH;
        }
        return video.verifyState == PASSED ? TAB_PASS : video.verifyState == FAILED ? TAB_FAIL : TAB_WAIT;
    }

    private int count(String uid) {
        int count = 0;
        for (Video video : videos.values()) {
            if (video.uid.equals(uid)) {
                count++;
            }
        }
        return count;
    }

    private int maxNums(String uid) {
        return settings.vipUsers.contains(uid) ? settings.vipMaxNums : settings.maxNums;
    }

    private static byte[] base64(String text) throws ThorServer.ApiException {
        try {
            return Base64.getDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new ThorServer.ApiException(ThorServer.BAD_REQUEST, "文件内容无法解码");
        }
    }

    private static JSONObject json(Video video, long now) {
        JSONObject json = new JSONObject();
        json.put("vimgId", video.vid);
        json.put("scope", video.scope);
        json.put("videoUrl", video.videoUrl);
        json.put("coverUrl", video.coverUrl);
        json.put("size", video.size);
        json.put("gmtCreate", video.gmtCreate);
        json.put("verifyState", video.verifyState);
        json.put("verifyDesc", video.verifyState == PASSED ? "审核通过" : video.verifyState == FAILED ? "审核失败" : "审核中");
        json.put("isVerifyOk", video.verifyState == PASSED);
        json.put("isTmpDelete", video.trashedAt > 0);
        if (video.verifyState == PASSED) {
            json.put("duration", video.duration);
            json.put("formatDuration", formatDuration(video.duration));
        }
        if (video.trashedAt > 0) {
            long days = Math.max(1, (video.trashedAt + TRASH_KEPT_MS - now + TimeUnit.DAYS.toMillis(1) - 1) / TimeUnit.DAYS.toMillis(1));
            json.put("deletedRestTime", days + "天后彻底删除");
        }
        return json;
    }

    private static String formatDuration(long seconds) {
        long hours = seconds / 3600;
        long minutes = seconds / 60 % 60;
        return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format("%d:%02d", minutes, seconds % 60);
    }
}
