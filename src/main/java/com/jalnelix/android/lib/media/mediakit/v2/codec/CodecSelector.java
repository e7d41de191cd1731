/*
 * Finds a MediaCodec for a mime type. A static initializer reads the platform codec list once,
 * splits it into encoder and decoder lists, and sorts each with hardware-accelerated codecs first.
 * createCodec walks the list for the requested direction and creates the first codec that supports
 * the type. isHardwareAccelerated and isSoftwareCodec use platform flags from API 29 and a
 * name-based rule before that.
 */
package com.jalnelix.android.lib.media.mediakit.v2.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CodecSelector {

    private static final List<MediaCodecInfo> decoderInfos = new ArrayList<>();
    private static final List<MediaCodecInfo> encoderInfos = new ArrayList<>();

    static {
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = null;
            try {
                // A codec whose info cannot be read is skipped rather than failing class loading.
                codecInfo = MediaCodecList.getCodecInfoAt(i);
            } catch (Exception ignored) {
            }
            if (codecInfo == null) {
                continue;
            }
            if (codecInfo.isEncoder()) {
                encoderInfos.add(codecInfo);
            } else {
                decoderInfos.add(codecInfo);
            }
        }
        // Collections.sort is stable, so within the hardware group and within the software group
        // the platform list order is kept.
        Collections.sort(decoderInfos, (o1, o2) -> {
            return compareHardwareFirst(o1, o2);
        });

        Collections.sort(encoderInfos, (o1, o2) -> {
            return compareEncoderHardwareFirst(o1, o2);
        });
    }

    private static int compareHardwareFirst(MediaCodecInfo o1, MediaCodecInfo o2) {
        boolean codec1Hardware = isHardwareAccelerated(o1);
        boolean codec2Hardware = isHardwareAccelerated(o2);
        // The arguments are reversed so that true sorts before false, putting hardware codecs
        // first.
        return Boolean.compare(codec2Hardware, codec1Hardware);
    }

    private static int compareEncoderHardwareFirst(MediaCodecInfo o1, MediaCodecInfo o2) {
        boolean codec1Hardware = isHardwareAccelerated(o1);
        boolean codec2Hardware = isHardwareAccelerated(o2);
        return Boolean.compare(codec2Hardware, codec1Hardware);
    }


    /**
     * direction 2 searches encoders and any other value searches decoders. Returns null for an
     * empty mime type, or when no codec supports the type or can be created.
     */
    public static MediaCodec createCodec(int direction, String mimeType) {
        if (TextUtils.isEmpty(mimeType)) {
            return null;
        }
        List<MediaCodecInfo> codecInfos = null;
        // 2 = encoder
        if (direction == 2) {
            codecInfos = CodecSelector.encoderInfos;
        } else {
            codecInfos = CodecSelector.decoderInfos;
        }
        if(codecInfos==null){
            return null;
        }
        // getCapabilitiesForType throws for unsupported types, and creation can fail; either case
        // moves on to the next codec. The result is therefore the highest-ranked codec that both
        // supports the type and can be created.
        for (MediaCodecInfo codeInfo : codecInfos) {
            try {
                MediaCodecInfo.CodecCapabilities capabilities = codeInfo.getCapabilitiesForType(mimeType);
                if (capabilities == null) {
                    continue;
                }
                return MediaCodec.createByCodecName(codeInfo.getName());
            } catch (Exception ignored) {
                continue;
            }
        }
        return null;
    }


    /**
     * From API 29 the platform flag is used; earlier, any codec not classified as software by its
     * name counts as hardware.
     */
    public static boolean isHardwareAccelerated(MediaCodecInfo codecInfo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return codecInfo.isHardwareAccelerated();
        } else {
            return !isSoftwareCodec(codecInfo);
        }
    }

    public static boolean isSoftwareCodec(MediaCodecInfo codecInfo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return codecInfo.isSoftwareOnly();
        } else {
            // Before API 29 the lowercased name decides. Names starting with arc. are hardware,
            // and a fixed set of prefixes plus one exact name are software. Any other name is
            // hardware only if it starts with omx. or c2.
            String name = codecInfo.getName().toLowerCase();
            if (name.startsWith("arc.")) {
                return false;
            } else if (name.startsWith("omx.google.")
                    || name.startsWith("omx.ffmpeg.")) {
                return true;
            } else if (name.startsWith("omx.sec.") && name.contains(".sw.")
                    || name.equals("omx.qcom.video.decoder.hevcswvdec")) {
                return true;
            } else if (name.startsWith("c2.android.")
                    || name.startsWith("c2.google.")) {
                return true;
            } else {
                return !name.startsWith("omx.") && !name.startsWith("c2.");
            }
        }
    }


}
