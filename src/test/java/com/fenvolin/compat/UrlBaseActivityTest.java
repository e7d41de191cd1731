/*
 * Drives UrlBaseActivity through Robolectric's lifecycle: it is created from a VIEW intent
 * carrying a url, then given two new intents. After each step the test checks the params map, the
 * fragment field and the spm extra.
 */
package com.fenvolin.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UrlBaseActivityTest {

    private static Intent open(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /**
     * Job: the page url's query and fragment params (the fragment's win), its fragment, and the
     * spm copied into the intent's extras; a new intent with a url replaces them, one without
     * keeps them.
     */
    @Test
    public void parsesThePageUrlOnCreateAndOnNewIntent() {
        // Worked: the query gives spm and id=7, while flag and x=1=2 must both be dropped. The
        // fragment "tab?id=8&from=share" gives the fragment tab plus id=8, which must override the
        // query's 7.
        ActivityController<UrlBaseActivity> controller = Robolectric.buildActivity(UrlBaseActivity.class,
                open("app://video/manage?spm=a.b.c&id=7&flag&x=1=2#tab?id=8&from=share")).setup();
        UrlBaseActivity page = controller.get();

        assertEquals("a.b.c", page.getParams_2().get("spm"));
        assertEquals("8", page.getParams_2().get("id"));
        assertEquals("share", page.getParams_2().get("from"));
        assertFalse("a pair without one value is dropped", page.getParams_2().containsKey("flag"));
        assertFalse(page.getParams_2().containsKey("x"));
        assertEquals("tab", page.mFragment);
        assertEquals("a.b.c", page.getIntent().getStringExtra("spm"));

        // An intent with no data must leave the parsed params as they were.
        controller.newIntent(new Intent());
        assertEquals("8", page.getParams_2().get("id"));

        // Here id=9 and the missing fragment must replace the old values, while the empty spm must
        // not overwrite the extra.
        controller.newIntent(open("app://video/manage?spm=&id=9"));
        assertEquals("9", page.getParams_2().get("id"));
        assertNull(page.mFragment);
        assertEquals("no spm value in the new url: the extra stays", "a.b.c", page.getIntent().getStringExtra("spm"));
    }
}
