/*
 * Initialises ThorManager before each test, then checks ConverHelper's conversions: a JSON object
 * into an Item, a JSON array into a list of Items, an Item back to JSON, and how a plain string
 * and broken JSON are handled.
 */
package com.qualator.configcenter.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalnelix.android.lib.protocol.thor.ThorConfiguration;
import com.jalnelix.android.lib.protocol.thor.ThorManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConverHelperTest {

    /**
     * Public fields with no setters: the assertions show the converter fills and reads these
     * fields directly.
     */
    public static class Item {
        public String name;
        public int count;
    }

    @Before
    public void initThor() {
        // the first init in the process wins; any one gives thor's default JSON converter
        ThorManager.getInstance().init(RuntimeEnvironment.getApplication(), ThorConfiguration.newBuilder()
                .appKey("k").appSecret("s").encryptKey("00112233445566778899aabbccddeeff").build());
    }

    @Test
    public void convertsThroughThorsJsonConverter() {
        Item item = ConverHelper.convertToObject("{\"name\":\"a\",\"count\":2}", Item.class);
        assertEquals("a", item.name);
        assertEquals(2, item.count);

        List<Item> items = ConverHelper.convertToArray("[{\"name\":\"b\"},{\"name\":\"c\"}]", Item.class);
        assertEquals("c", items.get(1).name);
        assertTrue(items.get(0) instanceof Item);

        // Keys come out in name order (count before name), not in declaration order.
        assertEquals("{\"count\":2,\"name\":\"a\"}", ConverHelper.objectToJson(item));
        // A String argument comes back unchanged, not quoted as a JSON string.
        assertEquals("not json", ConverHelper.objectToJson("not json"));
        // Malformed JSON yields null rather than an exception.
        assertNull(ConverHelper.convertToObject("{broken", Item.class));
    }
}
