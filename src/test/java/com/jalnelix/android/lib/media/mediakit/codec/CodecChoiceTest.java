/*
 * Checks how the project picks codecs from the device's codec list. Hardware encoders go ahead of
 * software ones, decoders are picked only from decoders, and null comes back where nothing
 * matches. An audio encoder's prepare fails when no codec handles its type. The last test covers
 * MediaFormatUtils' rules for defaults, crop height, format completeness, suggested bitrate and
 * color formats. Every test starts from the same four fake codecs that deviceCodecs registers with
 * Robolectric's list.
 */
package com.jalnelix.android.lib.media.mediakit.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import com.jalnelix.android.lib.media.mediakit.codec.frame.CodecType;
import com.jalnelix.android.lib.media.mediakit.codec.util.MediaCodecUtils;
import com.jalnelix.android.lib.media.mediakit.util.MediaFormatUtils;
import com.jalnelix.android.lib.media.mediakit.v2.codec.AudioEncoder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * The device's codec list is Robolectric's ShadowMediaCodecList. The project's lists are filled
 * once per run, so every test here adds the same codecs.
 */
@RunWith(RobolectricTestRunner.class)
public class CodecChoiceTest {
    private static final String AVC = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final String VP8 = MediaFormat.MIMETYPE_VIDEO_VP8;

    /**
     * Builds one fake codec entry with a capability per mime type. Each capability is a 1920x1080
     * video format with surface color input, and the entry is flagged hardware-accelerated or
     * software-only as asked.
     */
    private static MediaCodecInfo codec(String name, boolean encoder, boolean hardware, String... mimes) {
        MediaCodecInfo.CodecCapabilities[] caps = new MediaCodecInfo.CodecCapabilities[mimes.length];
        for (int i = 0; i < mimes.length; i++) {
            MediaFormat format = MediaFormat.createVideoFormat(mimes[i], 1920, 1080);
            caps[i] = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(format)
                    .setIsEncoder(encoder)
                    .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                    .build();
        }
        // Software-only is always the inverse of hardware, so each entry is exactly one of the two
        // kinds the choice rules rank.
        return MediaCodecInfoBuilder.newBuilder()
                .setName(name)
                .setIsEncoder(encoder)
                .setIsHardwareAccelerated(hardware)
                .setIsSoftwareOnly(!hardware)
                .setCapabilities(caps)
                .build();
    }

    /**
     * Runs before each test. The project fills its lists once per run, so every test has to
     * register this identical set for the lists to match what the first fill saw.
     */
    @Before
    public void deviceCodecs() {
        // platform order puts the software codecs first
        ShadowMediaCodecList.addCodec(codec("c2.android.avc.encoder", true, false, AVC));
        ShadowMediaCodecList.addCodec(codec("c2.android.vp8.encoder", true, false, VP8));
        ShadowMediaCodecList.addCodec(codec("c2.android.avc.decoder", false, false, AVC));
        // Registered last but expected first for AVC encoding, which shows that the choice puts
        // hardware above list order.
        ShadowMediaCodecList.addCodec(codec("c2.vendor.avc.encoder", true, true, AVC));
    }

    @Test
    public void encoderChoiceTakesHardwareFirstAndFallsBackToSoftware() {
        // The software AVC encoder is registered earlier, yet the vendor hardware encoder is the
        // one chosen.
        MediaCodec avc = MediaCodecUtils.createCodecByType(AVC, CodecType.ENCODE);
        assertEquals("c2.vendor.avc.encoder", avc.getName());
        // only a software encoder handles VP8
        assertEquals("c2.android.vp8.encoder", MediaCodecUtils.createCodecByType(VP8, CodecType.ENCODE).getName());
        // decoders are looked for among decoders only
        assertEquals("c2.android.avc.decoder", MediaCodecUtils.createCodecByType(AVC, CodecType.DECODE).getName());
        // The only decoder registered is for AVC, so a VP8 decode request gives null instead of
        // throwing.
        assertNull(MediaCodecUtils.createCodecByType(VP8, CodecType.DECODE));
        // An empty mime type matches no registered codec and also gives null.
        assertNull(MediaCodecUtils.createCodecByType("", CodecType.ENCODE));

        // the v2 selector keeps its own lists with the same order (2 = encoder)
        assertEquals("c2.vendor.avc.encoder", com.jalnelix.android.lib.media.mediakit.v2.codec.CodecSelector.createCodec(2, AVC).getName());
        // Type 1 picks from decoders, just as 2 picks from encoders in the line above.
        assertEquals("c2.android.avc.decoder", com.jalnelix.android.lib.media.mediakit.v2.codec.CodecSelector.createCodec(1, AVC).getName());
    }

    @Test
    public void alignmentComesFromTheCodecOrDefaultsTo16() {
        MediaCodec avc = MediaCodecUtils.createCodecByType(AVC, CodecType.ENCODE);
        // The expected value is read from the codec's own video capabilities, so the assertion
        // holds whatever alignment Robolectric's builder reports.
        int width = com.jalnelix.android.lib.media.mediakit.util.MediaCodecUtils.getVideoWidthAlignment(avc, AVC);
        assertEquals(avc.getCodecInfo().getCapabilitiesForType(AVC).getVideoCapabilities().getWidthAlignment(), width);
        // a type the codec does not handle, or no codec, falls back to 16
        assertEquals(16, com.jalnelix.android.lib.media.mediakit.util.MediaCodecUtils.getVideoWidthAlignment(avc, VP8));
        // A null codec also falls back to 16, here through the height variant.
        assertEquals(16, com.jalnelix.android.lib.media.mediakit.util.MediaCodecUtils.getVideoHeightAlignment(null, AVC));
    }

    @Test
    public void syncCodecFailsWithoutACodecForTheType() {
        // no encoder on the device handles Opus
        AudioEncoder opus = new AudioEncoder();
        // Opus at 48 kHz stereo; all four registered codecs are video codecs, so none can serve
        // it.
        opus.setInputFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, 48000, 2));
        try {
            opus.prepare();
            // Reached only if prepare returns normally instead of throwing.
            fail();
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("can not create media codec"));
        }
    }

    @Test
    public void formatRules() {
        // With no crop keys set, the crop height is simply this coded height of 1088.
        MediaFormat format = MediaFormat.createVideoFormat(AVC, 1920, 1088);
        // Bit rate is stored as 0 so that the default path is taken for a key that is present but
        // zero; frame rate covers the missing-key case.
        format.setInteger(MediaFormat.KEY_BIT_RATE, 0);
        // zero, negative and missing values all give the default
        assertEquals(30, MediaFormatUtils.getInteger(format, MediaFormat.KEY_FRAME_RATE, 30));
        assertEquals(4000, MediaFormatUtils.getInteger(format, MediaFormat.KEY_BIT_RATE, 4000));
        // crop bounds are inclusive and win over the coded height
        assertEquals(1088, MediaFormatUtils.getCropHeight(format));
        format.setInteger(MediaFormat.KEY_CROP_TOP, 0);
        format.setInteger(MediaFormat.KEY_CROP_BOTTOM, 1079);
        // Inclusive bounds give 1079 - 0 + 1 = 1080 rows, which replaces the coded 1088.
        assertEquals(1080, MediaFormatUtils.getCropHeight(format));
        // an encoder format needs a frame rate, a decoder format does not
        assertTrue(MediaFormatUtils.isCompleteVideoDecodeFormat(format));
        assertFalse(MediaFormatUtils.isCompleteVideoEncodeFormat(format));
        // existing values are kept
        assertFalse(MediaFormatUtils.setIntIfMissing(format, MediaFormat.KEY_WIDTH, 720));
        assertEquals(1920, MediaFormatUtils.getWidth(format));
        // the suggested bitrate is capped at 3 Mbit/s
        assertEquals(1935360, MediaFormatUtils.getSuggestBitrate(1280, 720, 20));
        assertEquals(3000000, MediaFormatUtils.getSuggestBitrate(3840, 2160, 60));
        // Semi-planar YUV counts as a recognised buffer color format, while the surface format
        // does not.
        assertTrue(MediaFormatUtils.isRecognizedColorFormat(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar));
        assertFalse(MediaFormatUtils.isRecognizedColorFormat(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface));
    }
}
