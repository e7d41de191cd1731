/*
 * Collects each MediaCodecInfo the device reports into one static list, sorted with hardware
 * codecs before software ones. loadCodecs is synchronized and skips the scan once the list holds
 * anything; the hardware and software checks use platform flags from Android Q on and a name rule
 * before it.
 */
package com.jalnelix.android.lib.media.mediakit.codec;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;

public class CodecSelector {

    private static final ArrayList<MediaCodecInfo> codecs = new ArrayList<>();

    public static synchronized void loadCodecs() {
        if (codecs.size() > 0) {
            return;
        }

        int numCodecs = 0;
        try {
            // If the count fails, numCodecs stays 0, the list stays empty and a later call scans
            // again.
            numCodecs = MediaCodecList.getCodecCount();
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (int i = 0; i < numCodecs; i++) {
            try {
                MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
                if (info != null) {
                    codecs.add(info);
                }
            } catch (Exception e) {

            }
        }

        // Collections.sort is stable, so codecs keep the platform's order within the hardware and
        // software groups.
        Collections.sort(codecs, (c1, c2) -> CodecSelector.compareCodecs(c1, c2));
    }

    private static int compareCodecs(MediaCodecInfo codec1, MediaCodecInfo codec2) {
        // 硬编优先
        boolean hardwareCodec1 = isHardwareCodec(codec1);
        boolean hardwareCodec2 = isHardwareCodec(codec2);
        // Arguments are swapped so true sorts first: software codec1 against hardware codec2 gives
        // a positive result, putting codec2 ahead.
        return Boolean.compare(hardwareCodec2, hardwareCodec1);
    }

    public static boolean isHardwareCodec(MediaCodecInfo m) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return m.isHardwareAccelerated();
        } else {
            return !isSoftwareCodec(m);
        }
    }

    public static boolean isSoftwareCodec(MediaCodecInfo m) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return m.isSoftwareOnly();
        } else {
            // Lower-cased so "OMX.google.h264.decoder" matches "omx.google."; names with neither
            // an omx. nor a c2. prefix count as software, while "arc." names count as hardware.
            String name = m.getName().toLowerCase();
            if (name.startsWith("arc."))
                return false;

            return name.startsWith("omx.google.") || name.startsWith("omx.ffmpeg.")
                    || (name.startsWith("omx.sec.") && name.contains(".sw."))
                    || name.equals("omx.qcom.video.decoder.hevcswvdec")
                    || name.startsWith("c2.android.") || name.startsWith("c2.google.")
                    || (!name.startsWith("omx.") && !name.startsWith("c2."));
        }
    }
}
