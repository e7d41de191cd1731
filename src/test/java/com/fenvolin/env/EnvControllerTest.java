/*
 * Tests EnvController's persisted environment choice under Robolectric. initEnv reads the env key
 * from the private "env" preferences, and setEnv writes a different environment there and kills
 * the process. ShadowProcess records the kill instead, so a test can call initEnv again as a
 * restarted process would. setUp clears recorded kills so wasKilled reflects only the current
 * test.
 */
package com.fenvolin.env;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class EnvControllerTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("env", Context.MODE_PRIVATE);
        ShadowProcess.clearKilledProcesses();
    }

    /**
     * Job: a new environment is stored and the process ends (Robolectric records the kill instead
     * of doing it); the next start reads it back.
     */
    @Test
    public void chosenEnvironmentIsKeptAcrossARestart() {
        EnvController env = EnvController.getInstance();
        env.initEnv(app);
        // With nothing stored and no default given, the environment is OnLine.
        assertEquals(EnvController.Env.OnLine, env.getCurrentEnv());

        env.setEnv(app, EnvController.Env.Daily);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals("Daily", prefs.getString("env", null));
        assertEquals("the running process keeps its env", EnvController.Env.OnLine, env.getCurrentEnv());

        env.initEnv(app);
        assertEquals(EnvController.Env.Daily, env.getCurrentEnv());
    }

    @Test
    public void sameEnvironmentNeitherWritesNorKills() {
        // commit() writes synchronously. The extra key shows that setEnv with the same environment
        // leaves the stored preferences alone.
        prefs.edit().putString("env", "Pre").putString("other", "x").commit();
        EnvController env = EnvController.getInstance();
        // The stored Pre wins over the Daily default.
        env.initEnv(app, EnvController.Env.Daily);
        assertEquals(EnvController.Env.Pre, env.getCurrentEnv());

        env.setEnv(app, EnvController.Env.Pre);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals("x", prefs.getString("other", null));
    }

    /** Nothing stored: the default given; something unknown stored: OnLine, whatever the default. */
    @Test
    public void defaultsAndUnknownValues() {
        EnvController env = EnvController.getInstance();
        env.initEnv(app, EnvController.Env.Pre);
        assertEquals(EnvController.Env.Pre, env.getCurrentEnv());

        // An unknown name falls back to OnLine even though Pre was passed as the default.
        prefs.edit().putString("env", "Staging").commit();
        env.initEnv(app, EnvController.Env.Pre);
        assertEquals(EnvController.Env.OnLine, env.getCurrentEnv());
    }
}
