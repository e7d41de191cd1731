/*
 * Finds and creates MediaCodec instances and wraps buffer access that differs between API levels.
 * initMediaCodeList fills a static list of codec infos once, sorted so hardware-accelerated codecs
 * come first. createCodecByType walks that list and builds the first codec of the requested
 * direction that reports capabilities for the MIME type. Hardware detection uses the platform
 * flags from API 29 and a name-based rule before that.
 */
package com.jalnelix.android.lib.media.mediakit.codec.util;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.text.TextUtils;

import com.jalnelix.android.lib.media.mediakit.codec.frame.CodecType;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;

public class MediaCodecUtils {
    /**
     * Filled by initMediaCodeList and read by createCodecByType, both while holding the class
     * lock.
     */
    private static final ArrayList<MediaCodecInfo> MEDIA_CODE_LIST = new ArrayList<>();

    public static synchronized void initMediaCodeList() {
        // A non-empty list means the scan already ran; an empty list, for example after
        // getCodecCount threw and n stayed 0, is scanned again on the next call.
        if (MEDIA_CODE_LIST.size() > 0) {
            return;
        }
        int n = 0;
        try {
            n = MediaCodecList.getCodecCount();
        } catch (Exception e) {
            e.printStackTrace();
        }
        MediaCodecInfo info;
        for (int i = 0; i < n; i++) {
            try {
                info = MediaCodecList.getCodecInfoAt(i);
                if (info != null) {
                    MEDIA_CODE_LIST.add(info);
                }
            } catch (Exception e) {
            }
        }

        // hardware-accelerated codecs first
        Collections.sort(MEDIA_CODE_LIST, (o1, o2) -> {
            boolean hw1 = isHardwareAccelerated(o1);
            boolean hw2 = isHardwareAccelerated(o2);
            // Boolean.compare(hw2, hw1) ranks true before false, so hardware codecs move to the
            // front; Collections.sort is stable, so each group keeps the platform's order.
            return Boolean.compare(hw2, hw1);
        });
    }

    public static ByteBuffer getInputBuffer(MediaCodec mediaCodec, int inIndex) {
        ByteBuffer buffer;
        // From API 21 the buffer is fetched by index; older levels index into the full buffer
        // array.
        if (Build.VERSION.SDK_INT >= 21) {
            buffer = mediaCodec.getInputBuffer(inIndex);
        } else {
            buffer = mediaCodec.getInputBuffers()[inIndex];
        }
        return buffer;
    }

    public static ByteBuffer getOutputBuffer(MediaCodec mediaCodec, int inIndex) {
        ByteBuffer buffer;
        if (Build.VERSION.SDK_INT >= 21) {
            buffer = mediaCodec.getOutputBuffer(inIndex);
        } else {
            buffer = mediaCodec.getOutputBuffers()[inIndex];
        }
        return buffer;
    }

    public static synchronized MediaCodec createCodecByType(String mime, CodecType codecType) {
        if (TextUtils.isEmpty(mime)) {
            return null;
        }
        initMediaCodeList();
        for (MediaCodecInfo mediaCodecInfo : MEDIA_CODE_LIST) {
            // The encoder flag must match the requested type; a codec with no capabilities for the
            // MIME type, or one that fails to create, is skipped and the search continues.
            if (codecType == CodecType.ENCODE && mediaCodecInfo.isEncoder() ||
                    codecType == CodecType.DECODE && !mediaCodecInfo.isEncoder()) {
                MediaCodecInfo.CodecCapabilities caps = getCapabilitiesForType(mediaCodecInfo, mime);
                if (caps != null) {
                    try {
                        return MediaCodec.createByCodecName(mediaCodecInfo.getName());
                    } catch (Exception ignore) {
                    }
                }
            }
        }
        return null;
    }

    public static MediaCodecInfo.CodecCapabilities getCapabilitiesForType(MediaCodecInfo mediaCodecInfo, String mime) {
        try {
            return mediaCodecInfo.getCapabilitiesForType(mime);
        } catch (Exception e) {

        }
        return null;
    }

    public static boolean isHardwareAccelerated(MediaCodecInfo codecInfo) {
        if (Build.VERSION.SDK_INT >= 29) {
            return codecInfo.isHardwareAccelerated();
        } else {
            // Before API 29, every codec not judged software-only counts as hardware-accelerated.
            return !isSoftwareOnly(codecInfo);
        }
    }

    public static boolean isSoftwareOnly(MediaCodecInfo codecInfo) {
        if (Build.VERSION.SDK_INT >= 29) {
            return codecInfo.isSoftwareOnly();
        } else {
            final String codecName = codecInfo.getName().toLowerCase();
            // Names are matched in lower case, so OMX.google.aac.decoder matches the omx.google.
            // prefix and counts as software; any other name without an omx. or c2. prefix also
            // counts as software, except names starting with arc.
            if (codecName.startsWith("arc.")) {
                return false;
            }
            return codecName.startsWith("omx.google.")
                    || codecName.startsWith("omx.ffmpeg.")
                    || (codecName.startsWith("omx.sec.") && codecName.contains(".sw."))
                    || codecName.equals("omx.qcom.video.decoder.hevcswvdec")
                    || codecName.startsWith("c2.android.")
                    || codecName.startsWith("c2.google.")
                    || (!codecName.startsWith("omx.") && !codecName.startsWith("c2."));
        }
    }
}
