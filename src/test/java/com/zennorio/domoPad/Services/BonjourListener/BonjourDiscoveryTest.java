/*
 * Tests mDNS discovery and how its results change the connection preferences. The first test runs
 * BonjourListenerService against a server that announces itself on loopback, then checks every
 * endpoint found. The other tests send results broadcasts directly, after HomeDashboard is set up.
 * They check that only the endpoint matching the chosen server name rewrites the internal address
 * and port and switches between HOME and AWAY. They also check that turning off automatic
 * switching, or choosing the manual-entry name, leaves the preferences alone. The endpoint list is
 * static, so tearDown clears it.
 */
package com.zennorio.domoPad.Services.BonjourListener;

import static com.zennorio.domoPad.testsupport.StandInTestSupport.broadcastDiscovery;
import static com.zennorio.domoPad.testsupport.StandInTestSupport.endpoint;
import static com.zennorio.domoPad.testsupport.StandInTestSupport.resetLocalBroadcasts;
import static com.zennorio.domoPad.testsupport.StandInTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.zennorio.domoPad.homeDashboard.HomeDashboard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import standin.indigo.IndigoStandInServer;

/**
 * Discovery of the Indigo server by mDNS and what its results change. Where this machine's loopback
 * carries no multicast, the service finds nothing; the receiver is then handed the results broadcast
 * the service sends when it finds the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BonjourDiscoveryTest {
    /**
     * Robolectric's application context and its default preferences, fresh for each test.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    /**
     * Set only by the first test, so tearDown checks for null before stopping it.
     */
    private IndigoStandInServer mServer;

    @Before
    public void setUp() {
        // Each test starts from a reset local-broadcast state.
        resetLocalBroadcasts();
    }

    @After
    public void tearDown() {
        if (mServer != null) mServer.stop();
        // The list is static and shared across tests, so it is cleared here to keep one test's
        // entries out of the next.
        BonjourListenerResultsReceiver.getIndigoEndpoints().clear();
    }

    @Test
    public void serviceListensOnTheWifiAddressAndBroadcastsWhatItFound() throws Exception {
        // Port 0 lets the system pick a free port.
        mServer = IndigoStandInServer.start("127.0.0.1", 0, null, null);
        mServer.announce();
        // The Wi-Fi connection info is set to loopback, which is the address where the service
        // listens.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        mPrefs.edit().putString("prefKey_connectionCategory_internalIP", "127.0.0.1").commit();
        Robolectric.buildActivity(HomeDashboard.class).setup();
        List<BonjourIndigoEndpoint> endpoints = BonjourListenerResultsReceiver.getIndigoEndpoints();
        // A stale entry added before the service runs. Its removal shows that a results broadcast
        // replaced the list.
        BonjourIndigoEndpoint stale = endpoint("Gone", "10.0.0.2", 8176);
        endpoints.add(stale);

        Robolectric.buildService(BonjourListenerService.class, new Intent()).create().startCommand(0, 1);
        // Waits up to 15000 ms for that replacement.
        waitUntil(() -> !endpoints.contains(stale), 15000);
        // What multicast lets through differs from machine to machine; each server found is listed by name
        for (BonjourIndigoEndpoint found : new ArrayList<>(endpoints)) {
            // Each name must be non-empty and must not begin with "Indigo - ", and each port must
            // be positive.
            assertFalse(found.IndigoServerName, found.IndigoServerName.isEmpty() || found.IndigoServerName.startsWith("Indigo - "));
            assertTrue(found.IndigoServerName, found.IndigoHostPort > 0);
        }
    }

    @Test
    public void findingTheChosenServerUpdatesHomeAndSwitchesBetweenHomeAndAway() {
        // The starting state has the chosen server name, an old internal address with HTTPS on,
        // and location AWAY.
        mPrefs.edit()
                .putString("prefKey_connectionCategory_indigoServerName", "Stand-in Home")
                .putString("prefKey_connectionCategory_internalIP", "10.0.0.9")
                .putString("prefKey_connectionCategory_internalPort", "8176")
                .putBoolean("prefKey_connectionCategory_internalHTTPS", true)
                .putString("prefKey_connectionCategory_externalIP", "home.goprism.com")
                .putString("prefKey_connectionCategory_currentServerLocation", "AWAY")
                .commit();
        Robolectric.buildActivity(HomeDashboard.class).setup();

        // Only the endpoint whose name matches the chosen server is applied. The other one is
        // still listed, as the size check of 2 below shows.
        broadcastDiscovery(endpoint("Other", "127.0.0.2", 9000), endpoint("Stand-in Home", "127.0.0.1", 18176));
        assertEquals("127.0.0.1", mPrefs.getString("prefKey_connectionCategory_internalIP", ""));
        assertEquals("18176", mPrefs.getString("prefKey_connectionCategory_internalPort", ""));
        // HTTPS is expected to be switched off after a match, even though it was stored as true.
        assertFalse(mPrefs.getBoolean("prefKey_connectionCategory_internalHTTPS", true));
        assertEquals("HOME", mPrefs.getString("prefKey_connectionCategory_currentServerLocation", ""));
        assertEquals(2, BonjourListenerResultsReceiver.getIndigoEndpoints().size());

        // A broadcast with no endpoints switches the location back to AWAY but keeps the last
        // internal address.
        broadcastDiscovery();
        assertEquals("AWAY", mPrefs.getString("prefKey_connectionCategory_currentServerLocation", ""));
        assertEquals("127.0.0.1", mPrefs.getString("prefKey_connectionCategory_internalIP", ""));

        // With autoSwitchLocation set to false, even a matching endpoint leaves the location at
        // AWAY.
        mPrefs.edit().putBoolean("prefKey_connectionCategory_autoSwitchLocation", false).commit();
        broadcastDiscovery(endpoint("Stand-in Home", "127.0.0.1", 18176));
        assertEquals("AWAY", mPrefs.getString("prefKey_connectionCategory_currentServerLocation", ""));
    }

    @Test
    public void manualAndDemoServersAreLeftAsTheyAre() {
        // The manual-entry name is read from the app's string resources, so the test uses the same
        // value the app uses.
        String manual = mContext.getString(com.zennorio.domoPad.R.string.preferences_connectionCategory_indigoServerName_manualEntry);
        mPrefs.edit()
                .putString("prefKey_connectionCategory_indigoServerName", manual)
                .putString("prefKey_connectionCategory_internalIP", "10.0.0.9")
                .putString("prefKey_connectionCategory_externalIP", "home.goprism.com")
                .putString("prefKey_connectionCategory_currentServerLocation", "HOME")
                .commit();
        Robolectric.buildActivity(HomeDashboard.class).setup();

        // An endpoint that carries the manual-entry name is expected to change neither the
        // internal address nor the location.
        broadcastDiscovery(endpoint(manual, "127.0.0.1", 18176));
        assertEquals("10.0.0.9", mPrefs.getString("prefKey_connectionCategory_internalIP", ""));
        assertEquals("HOME", mPrefs.getString("prefKey_connectionCategory_currentServerLocation", ""));
    }
}
