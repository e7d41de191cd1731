/*
 * Checks MediaKit's setup. init with an activity stores the application context, reports
 * debuggability from the app's flags, and loads the codec list from Robolectric's
 * ShadowMediaCodecList into CodecSelector with hardware codecs first. A second init with null then
 * shows that the stored context and the loaded list stay as they were.
 */
package com.jalnelix.android.lib.media.mediakit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import org.robolectric.RuntimeEnvironment;
import com.jalnelix.android.lib.media.mediakit.codec.CodecSelector;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class MediaKitTest {

    /**
     * Builds a fake 1280x720 AVC codec entry; the hardware argument sets the two flags opposite to
     * each other.
     */
    private static MediaCodecInfo codec(String name, boolean hardware) {
        return MediaCodecInfoBuilder.newBuilder()
                .setName(name)
                .setIsHardwareAccelerated(hardware)
                .setIsSoftwareOnly(!hardware)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720))
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build();
    }

    @Test
    public void initKeepsTheAppContextAndListsCodecsHardwareFirst() throws Exception {
        // The codecs are added software, hardware, software, so the expected order shows the
        // hardware one moved to the front while the two software ones keep their order.
        ShadowMediaCodecList.addCodec(codec("c2.android.avc.decoder", false));
        ShadowMediaCodecList.addCodec(codec("c2.vendor.avc.decoder", true));
        ShadowMediaCodecList.addCodec(codec("c2.android.hevc.decoder", false));
        // An activity is passed rather than the application, so the assertion below shows that
        // init keeps the application context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        MediaKit.getInstance().init(activity);

        Application app = RuntimeEnvironment.getApplication();
        assertSame(app, MediaKit.getAppContext());
        // The expected value is computed from the app's flags rather than fixed, so the check
        // holds for either setting.
        assertEquals((app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0, MediaKit.isDebuggable());
        // the list MediaKit loads (CodecSelector keeps it private): hardware first, platform order kept
        Field field = CodecSelector.class.getDeclaredField("codecs");
        field.setAccessible(true);
        List<String> names = new ArrayList<>();
        // get(null) reads the field as a static.
        for (Object info : (List<?>) field.get(null)) {
            names.add(((MediaCodecInfo) info).getName());
        }
        assertEquals(List.of("c2.vendor.avc.decoder", "c2.android.avc.decoder", "c2.android.hevc.decoder"), names);

        // a later init with null keeps the context, and the list is not read twice
        ShadowMediaCodecList.addCodec(codec("c2.vendor.hevc.decoder", true));
        MediaKit.getInstance().init(null);
        assertSame(app, MediaKit.getAppContext());
        // The count is still three, because the hardware HEVC codec added after the first init is
        // never loaded.
        assertEquals(3, ((List<?>) field.get(null)).size());
    }
}
