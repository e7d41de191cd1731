package com.jalnelix.android.lib.media.resample;

/**
 * Interleaved PCM sample formats; Resample.init takes them by ordinal. U8 is unsigned with 128 as
 * silence, S16 and S32 are signed little-endian.
 */
public enum AVSampleFormat {
    AV_SAMPLE_FMT_U8,
    AV_SAMPLE_FMT_S16,
    AV_SAMPLE_FMT_S32
}
