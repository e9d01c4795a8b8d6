/*
 * Checks that TKOpenPluginConfig keeps its settings after the underlying properties change, builds
 * the error-view folder from the skin name, and falls back to its own loading layout when none is
 * set. The settings are captured before the properties are changed here: isImmersion is first
 * called only after "FXC.isImmersion" becomes "true", yet it still reports false.
 */
package com.jalvirex.fxc.open.base.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.android.thinkive.framework.config.ConfigManager;
import com.android.thinkive.framework.storage.MemoryStorage;
import com.jalvirex.fxc.open.base.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class TKOpenPluginConfigTest {

    @Test
    public void settingsReadOnceSkinAndLoadingView() {
        // shipped: FXC.useH5Complete=false, FXC.isImmersion=false, FXC.permissionDeniedType=4
        assertEquals(4, TKOpenPluginConfig.getPermissionDeniedType());
        assertFalse(TKOpenPluginConfig.isUseH5Complete());
        // ConfigManager holds these settings in the private Properties field mSystem, so the test
        // edits them in place through reflection.
        Properties system = ReflectionHelpers.getField(ConfigManager.getInstance(), "mSystem");
        system.setProperty("FXC.isImmersion", "true");
        system.setProperty("FXC.permissionDeniedType", "2");
        assertFalse(TKOpenPluginConfig.isImmersion());
        assertEquals(4, TKOpenPluginConfig.getPermissionDeniedType());

        // A null skin gives the plain folder, and a skin name is appended with a dash, so "red"
        // gives "errorview-red".
        TKOpenPluginConfig.setSkin(null);
        assertEquals("file:///android_asset/open_sdk/errorview", TKOpenPluginConfig.getErrorViewDir());
        TKOpenPluginConfig.setSkin("red");
        TKOpenPluginConfig.setSkinColor("#ff0000");
        assertEquals("file:///android_asset/open_sdk/errorview-red", TKOpenPluginConfig.getErrorViewDir());
        // The skin colour is read back from MemoryStorage under "open_skin_statusbar_color", not
        // from the config class.
        assertEquals("#ff0000", new MemoryStorage().loadData("open_skin_statusbar_color"));
        // The skin is static state, so it is cleared for later tests.
        TKOpenPluginConfig.setSkin(null);

        assertEquals(R.layout.fxc_kh_load_dialog, TKOpenPluginConfig.getLoadingViewId());
        TKOpenPluginConfig.setCustomLoadingView(R.layout.common_dialog);
        assertEquals(R.layout.common_dialog, TKOpenPluginConfig.getLoadingViewId());
        // Zero takes the custom layout away, and the default layout returns.
        TKOpenPluginConfig.setCustomLoadingView(0);
        assertEquals(R.layout.fxc_kh_load_dialog, TKOpenPluginConfig.getLoadingViewId());
    }
}
