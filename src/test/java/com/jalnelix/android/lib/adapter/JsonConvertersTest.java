/*
 * Runs one scenario over the Fastjson, Gson and Jackson converters so that all three behave alike
 * behind JSONConverter. The scenario writes and parses a bean, pretty-prints it, splits a reply
 * into its status and result parts, and parses the result as a list both by TypeToken and by
 * Types.arrayList. Each assertion carries the converter's class name so a failure names the
 * converter.
 */
package com.jalnelix.android.lib.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.jalnelix.android.lib.adaptee.JSONConverter;
import com.jalnelix.android.lib.adaptee.TypeToken;
import com.jalnelix.android.lib.adaptee.Types;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonConvertersTest {

    /**
     * Public fields and a public static class with an implicit no-argument constructor let each
     * library build and fill it.
     */
    public static class Video {
        public String vid;
        public int duration;
    }

    @Test
    public void eachConverterWritesReadsAndSplitsAReply() {
        for (JSONConverter converter : new JSONConverter[]{
                new FastjsonConverter(), new GsonConverter(), new JacksonConverter()}) {
            String name = converter.getClass().getSimpleName();
            Video video = new Video();
            video.vid = "v1";
            video.duration = 12;

            String json = converter.toUglyJSONString(video);
            Video back = converter.parseToObject(Video.class, json);
            assertEquals(name, "v1", back.vid);
            assertEquals(name, 12, back.duration);
            assertTrue(name, converter.toFormatJSONString(video).contains("\n"));

            // The second video has no duration; only its vid is checked, while the first video's
            // duration of 3 is checked through the Types path.
            String reply = "{\"status\":{\"code\":0},\"result\":[{\"vid\":\"a\",\"duration\":3},{\"vid\":\"b\"}]}";
            Pair<Object, Object> split = converter.getString(reply, "status", "result");
            // Spaces are stripped first because the converters may format the status object
            // differently.
            assertTrue(name, split.first.toString().replace(" ", "").contains("\"code\":0"));

            // The anonymous subclass keeps List<Video> as the full generic type, so the elements
            // come back as Video objects.
            List<Video> list = converter.parseToObject(new TypeToken<List<Video>>() {
            }, split.second.toString());
            assertEquals(name, 2, list.size());
            assertEquals(name, "b", list.get(1).vid);

            List<Video> viaTypes = converter.parseToObject(Types.arrayList(Video.class), split.second.toString());
            assertEquals(name, 3, viaTypes.get(0).duration);

            // A null reply gives null instead of throwing.
            assertNull(name, converter.getString(null, "status", "result"));
        }
    }
}
