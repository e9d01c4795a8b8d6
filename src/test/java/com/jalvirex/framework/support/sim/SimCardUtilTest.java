/*
 * Robolectric tests of SimCardUtil reading the SIM serial and subscriber id through the shadow
 * TelephonyManager, caching them and comparing the combined id with a later run. newRun clears
 * SimCardUtil's held TelephonyManager and the AppCacheUtils memory cache to act like a fresh
 * process, while whatever SimCardUtil stored outside memory survives. setUp signs the privacy
 * agreement flag, grants READ_PHONE_STATE and sets serial S1 and subscriber I1. The last test then
 * removes each of these preconditions in turn.
 */
package com.jalvirex.framework.support.sim;

import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.android.thinkive.framework.util.PreferencesUtil;
import com.jalvirex.framework.support.util.AppCacheUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SimCardUtilTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Setters on this shadow change what SimCardUtil reads the next time it queries the service.
     */
    private final ShadowTelephonyManager sim = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));

    @Before
    public void setUp() {
        newRun();
        PreferencesUtil.putBoolean(app, "isSignPrivacyAgreement", true);
        shadowOf(app).grantPermissions(READ_PHONE_STATE);
        sim.setSimSerialNumber("S1");
        sim.setSubscriberId("I1");
    }

    /** A new process: the in-memory caches and the held TelephonyManager are gone. */
    private void newRun() {
        ReflectionHelpers.setStaticField(SimCardUtil.class, "telephonyManager", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(AppCacheUtils.class, "sMemoryCache")).clear();
    }

    private String check() {
        final List<String> states = new ArrayList<>();
        SimCardUtil.checkSimCardChanged(new SimCardUtil.OnChangedListener() {
            public void onChanged(String state) {
                states.add(state);
            }
        });
        // Assumes checkSimCardChanged calls the listener before it returns. Otherwise states is
        // empty and get(0) throws.
        return states.get(0);
    }

    @Test
    public void simIdIsCachedAndComparedAcrossRuns() {
        SimCardUtil.init();
        assertEquals("S1", SimCardUtil.getSimSerialNumber());
        assertEquals("I1", SimCardUtil.getSimSubscriberId());
        // The current id is a JSON object built from the serial and the subscriber id.
        assertEquals("{\"simSerialNumber\":\"S1\",\"subscriberId\":\"I1\"}", SimCardUtil.getCurrentSimCardId());
        assertEquals(SimCardUtil.NEW_SIM_CARD, check()); // nothing stored before the first run
        sim.setSimSerialNumber("S2");
        // Within a run the first value read stays cached, even after the shadow changes.
        assertEquals("S1", SimCardUtil.getSimSerialNumber()); // cached for the run
        sim.setSimSerialNumber("S1");
        newRun();
        SimCardUtil.init();
        // After a simulated restart with the same S1 the stored id matches, so the SIM counts as
        // the original one.
        assertEquals(SimCardUtil.ORIGINAL_SIM_CARD, check());
        newRun();
        sim.setSimSerialNumber("S2");
        SimCardUtil.init();
        assertEquals(SimCardUtil.NEW_SIM_CARD, check());
    }

    @Test
    public void phoneNumberSavedForTheCurrentSim() {
        // The phone number is stored per SIM, keyed by "simPhoneNum_" plus the current id, so
        // another SIM finds no entry.
        PreferencesUtil.putString(app, "simPhoneNum_" + SimCardUtil.getCurrentSimCardId(), "13800000000");
        assertEquals("13800000000", SimCardUtil.getSimPhoneNumber());
        assertTrue(SimCardUtil.checkPhoneNumIsInSimCard("13800000000"));
        assertFalse(SimCardUtil.checkPhoneNumIsInSimCard("13900000000"));
        newRun();
        sim.setSimSerialNumber("S2");
        assertEquals("", SimCardUtil.getSimPhoneNumber());
    }

    @Test
    public void noSimNoAgreementNoPermission() {
        sim.setSimSerialNumber(null);
        sim.setSubscriberId(null);
        assertEquals(SimCardUtil.NO_SIM_CARD, check());
        assertEquals("", SimCardUtil.getSimPhoneNumber());
        assertFalse(SimCardUtil.checkPhoneNumIsInSimCard(""));
        // With no serial and no subscriber: the state is NO_SIM_CARD, the phone number is empty,
        // no number matches, and updateAppSimCardId returns null.
        assertNull(SimCardUtil.updateAppSimCardId());

        newRun();
        sim.setSimSerialNumber("S1");
        PreferencesUtil.putBoolean(app, "isSignPrivacyAgreement", false);
        // Without the agreement nothing is read, the id is empty and the state is NO_SIM_CARD.
        assertNull(SimCardUtil.getSimSerialNumber());
        assertEquals("", SimCardUtil.getCurrentSimCardId());
        assertEquals(SimCardUtil.NO_SIM_CARD, check());
        PreferencesUtil.putBoolean(app, "isSignPrivacyAgreement", true);
        // The earlier null was not cached: once the agreement is signed, the serial is read in the
        // same run.
        assertEquals("S1", SimCardUtil.getSimSerialNumber()); // read once signed

        newRun();
        shadowOf(app).denyPermissions(READ_PHONE_STATE);
        assertNull(SimCardUtil.getSimSubscriberId());
        // Without READ_PHONE_STATE the subscriber id is null and the state is NO_SIM_CARD.
        assertEquals(SimCardUtil.NO_SIM_CARD, check());
    }
}
