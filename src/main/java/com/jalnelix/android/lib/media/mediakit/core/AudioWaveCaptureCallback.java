/*
 * Callback that receives captured audio waveform bytes, or an exception reporting an error.
 */
package com.jalnelix.android.lib.media.mediakit.core;

public interface AudioWaveCaptureCallback {
    /**
     * <pre>
     *     音频波形数据
     * </pre>
     */
    void onWaveFormCapture(byte[] waveForm);

    void onError(Exception e);
}
