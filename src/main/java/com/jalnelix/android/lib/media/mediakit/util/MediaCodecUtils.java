/*
 * Answers questions about a MediaCodec's hardware backing and capabilities. On Android Q and
 * later, the hardware and software checks ask MediaCodecInfo directly. On older releases,
 * isHardwareAccelerated is the negation of a codec-name heuristic in isSoftwareOnly. The
 * capability getters chain through getCodecCapabilities and return null when the codec is null,
 * the type is unsupported or the release predates Lollipop. In those cases the alignment getters
 * fall back to 16.
 */
package com.jalnelix.android.lib.media.mediakit.util;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.os.Build;

public class MediaCodecUtils {

    public static boolean isHardwareAccelerated(MediaCodec codec) {
        if (codec == null) {
            return false;
        }
        // The MediaCodecInfo overloads assume a non-null info; only these codec-level entry points
        // guard against null, answering false for both checks.
        return isHardwareAccelerated(codec.getCodecInfo());
    }

    public static boolean isSoftwareOnly(MediaCodec codec) {
        if (codec == null) {
            return false;
        }
        return isSoftwareOnly(codec.getCodecInfo());
    }

    public static boolean isHardwareAccelerated(MediaCodecInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return info.isHardwareAccelerated();
        } else {
            return !isSoftwareOnly(info);
        }
    }

    public static boolean isSoftwareOnly(MediaCodecInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return info.isSoftwareOnly();
        } else {
            // Guess from the codec name on older systems
            String name = info.getName().toLowerCase();
            if (name.startsWith("arc.")) {
                return false;
            }
            return name.startsWith("omx.google.")
                    || name.startsWith("omx.ffmpeg.")
                    || (name.startsWith("omx.sec.") && name.contains(".sw."))
                    || name.equals("omx.qcom.video.decoder.hevcswvdec")
                    || name.startsWith("c2.android.")
                    || name.startsWith("c2.google.")
                    || (!name.startsWith("omx.") && !name.startsWith("c2."));
        }
    }

    public static MediaCodecInfo.CodecCapabilities getCodecCapabilities(MediaCodec codec, String mimeType) {
        if (codec == null) {
            return null;
        }
        MediaCodecInfo codecInfo = codec.getCodecInfo();
        if (codecInfo != null) {
            // getCapabilitiesForType throws when the codec does not support mimeType; any
            // exception here becomes null.
            try {
                return codecInfo.getCapabilitiesForType(mimeType);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    public static MediaCodecInfo.VideoCapabilities getVideoCapabilities(MediaCodec codec, String mimeType) {
        MediaCodecInfo.CodecCapabilities codecCapabilities = getCodecCapabilities(codec, mimeType);
        // getVideoCapabilities returns null for a codec that is not a video codec, so callers must
        // handle null here too.
        if (codecCapabilities != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return codecCapabilities.getVideoCapabilities();
        } else {
            return null;
        }
    }

    public static int getVideoWidthAlignment(MediaCodec codec, String mimeType) {
        MediaCodecInfo.VideoCapabilities videoCapabilities = getVideoCapabilities(codec, mimeType);
        if (videoCapabilities != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return videoCapabilities.getWidthAlignment();
        } else {
            // 16 is returned whenever the capabilities cannot be read, including for a null codec
            // or an unsupported type.
            return 16;
        }
    }

    public static int getVideoHeightAlignment(MediaCodec codec, String mimeType) {
        MediaCodecInfo.VideoCapabilities videoCapabilities = getVideoCapabilities(codec, mimeType);
        if (videoCapabilities != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return videoCapabilities.getHeightAlignment();
        } else {
            return 16;
        }
    }

    public static MediaCodecInfo.AudioCapabilities getAudioCapabilities(MediaCodec codec, String mimeType) {
        MediaCodecInfo.CodecCapabilities codecCapabilities = getCodecCapabilities(codec, mimeType);
        if (codecCapabilities != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return codecCapabilities.getAudioCapabilities();
        } else {
            return null;
        }
    }

    public static MediaCodecInfo.EncoderCapabilities getEncodeCapabilities(MediaCodec codec, String mimeType) {
        MediaCodecInfo.CodecCapabilities codecCapabilities = getCodecCapabilities(codec, mimeType);
        if (codecCapabilities != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return codecCapabilities.getEncoderCapabilities();
        } else {
            return null;
        }
    }
}
