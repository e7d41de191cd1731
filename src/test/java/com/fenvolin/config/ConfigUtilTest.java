/*
 * Checks under Robolectric that ConfigUtil returns the given default for an absent key, and that
 * values written by save and saveNow read back through both get overloads and through the app's
 * default SharedPreferences.
 */
package com.fenvolin.config;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.preference.PreferenceManager;

import com.fenvolin.Globals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigUtilTest {

    /** Job: values saved (applied or committed) land in the app's default preferences and read back. */
    @Test
    public void savesAndReadsDefaults() {
        Application app = RuntimeEnvironment.getApplication();
        // Initialised before any ConfigUtil call, because the next calls pass no Context.
        Globals.init(app, false);

        assertEquals("none", ConfigUtil.get("city", "none"));
        ConfigUtil.save("city", "Hangzhou");
        ConfigUtil.saveNow("lang", "zh");

        assertEquals("Hangzhou", ConfigUtil.get("city", "none"));
        assertEquals("zh", ConfigUtil.get(app, "lang", "en"));
        assertEquals("Hangzhou", PreferenceManager.getDefaultSharedPreferences(app).getString("city", null));
    }
}
