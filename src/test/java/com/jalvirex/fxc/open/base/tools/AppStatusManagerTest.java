/*
 * Checks that AppStatusManager takes its first status from the "FXC.defaultSdkStatus" setting and
 * keeps a per-activity on/off flag. Each case changes the setting and then clears the static
 * singleton, so getInstance builds a new manager that reads the new value.
 */
package com.jalvirex.fxc.open.base.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.thinkive.framework.config.ConfigManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class AppStatusManagerTest {

    @After
    public void tearDown() {
        // Clears the singleton so the next test does not get a manager built from this test's
        // setting.
        AppStatusManager.appStatusManager = null;
    }

    private int firstStatus(String value) {
        Properties system = ReflectionHelpers.getField(ConfigManager.getInstance(), "mSystem");
        system.setProperty("FXC.defaultSdkStatus", value);
        // Without this reset, getInstance would return the manager built earlier and ignore the
        // new value.
        AppStatusManager.appStatusManager = null;
        return AppStatusManager.getInstance().getAppStatus();
    }

    @Test
    public void firstStatusFromSettingsAndPageSwitch() {
        assertEquals(AppStatusManager.STATUS_LOGOUT, firstStatus("2"));
        assertEquals(AppStatusManager.STATUS_FORCE_KILLED, firstStatus("1"));
        // Any value other than "1" or "2", such as "x", gives the normal status.
        assertEquals(AppStatusManager.STATUS_NORMAL, firstStatus("x"));

        // The activities are only created, never started; only their identity matters to the flag.
        Activity a = Robolectric.buildActivity(Activity.class).get();
        Activity b = Robolectric.buildActivity(Activity.class).get();
        AppStatusManager manager = AppStatusManager.getInstance();
        manager.enableAppStatus(a, true);
        assertTrue(manager.isEnableAppStatus(a));
        assertFalse(manager.isEnableAppStatus(b));
        // A null activity reports false rather than throwing.
        assertFalse(manager.isEnableAppStatus(null));
        manager.enableAppStatus(a, false);
        assertFalse(manager.isEnableAppStatus(a));
    }
}
