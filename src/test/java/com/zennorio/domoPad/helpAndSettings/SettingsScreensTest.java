/*
 * Exercises the settings screens under Robolectric. It covers the root screen's server list fed by
 * a discovery broadcast, the demo and manual entries, the links to each sub-screen, the input
 * checks on the connection and user interface screens, the side effects of several preferences,
 * and the advanced-level gate. enter() mimics a preference dialog confirming a value: the change
 * listener decides whether the value is kept, and after a rejection validationMessage() reads the
 * alert that was shown. Assertions read shared preferences directly to see what each step stored.
 * tearDown stops any server that was started and clears the endpoints list returned by a static
 * accessor, so discoveries do not carry into later tests.
 */
package com.zennorio.domoPad.helpAndSettings;

import static com.zennorio.domoPad.testsupport.StandInTestSupport.broadcastDiscovery;
import static com.zennorio.domoPad.testsupport.StandInTestSupport.endpoint;
import static com.zennorio.domoPad.testsupport.StandInTestSupport.idle;
import static com.zennorio.domoPad.testsupport.StandInTestSupport.resetLocalBroadcasts;
import static com.zennorio.domoPad.testsupport.StandInTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.Services.BonjourListener.BonjourListenerResultsReceiver;
import com.zennorio.domoPad.Services.StatusUpdater.StatusUpdaterReceiver;
import com.zennorio.domoPad.helpAndSettings.activities.SettingsActivity;
import com.zennorio.domoPad.helpAndSettings.activities.SettingsSubScreenActivity;
import com.zennorio.domoPad.helpAndSettings.fragments.SettingsFragment;
import com.zennorio.domoPad.helpAndSettings.utilities.NotificationHelper;
import com.zennorio.domoPad.homeDashboard.activities.WelcomeScreenActivity;
import com.zennorio.domoPad.indigoControlPages.activities.IndigoControlPageListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import androidx.fragment.app.FragmentActivity;

import standin.indigo.IndigoStandInServer;

/** Settings: the server picker on the root screen, and the sub-screens' checks, side effects and gate. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * Application context used to open screens and look up strings and system services.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Default shared preferences, which the assertions read to see what each screen stored.
     */
    private final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    /**
     * Set only by the discovery test; null in the other tests.
     */
    private IndigoStandInServer mServer;

    @Before
    public void setUp() {
        // Clears local broadcast state before each test.
        resetLocalBroadcasts();
    }

    @After
    public void tearDown() {
        // Only the discovery test starts a server, so the null check skips the others.
        if (mServer != null) mServer.stop();
        BonjourListenerResultsReceiver.getIndigoEndpoints().clear();
    }

    /**
     * Root and sub-screen activities both hold their preferences fragment under the tag
     * "SettingsFragment".
     */
    private static SettingsFragment fragmentOf(FragmentActivity activity) {
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("SettingsFragment");
    }

    /**
     * The sub-screen shows the preferences XML passed in the "PreferencesResId" extra.
     */
    private SettingsSubScreenActivity openSubScreen(int preferencesId) {
        Intent intent = new Intent(mContext, SettingsSubScreenActivity.class).putExtra("PreferencesResId", preferencesId);
        return Robolectric.buildActivity(SettingsSubScreenActivity.class, intent).setup().get();
    }

    /** What the preference's own dialog does when the user confirms a value. */
    private static boolean enter(Preference preference, String value) {
        // A false from the listener means the value was rejected and nothing is stored. Only a
        // ListPreference gets its value set, so for other types the helper only reports whether
        // the value was accepted.
        if (!preference.callChangeListener(value)) return false;
        if (preference instanceof ListPreference) ((ListPreference) preference).setValue(value);
        return true;
    }

    private static String validationMessage() {
        // The latest alert, or null if none was shown. The reset clears it, so the next call does
        // not see the same dialog again; for example, after an accepted host the call must return
        // null.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = dialog == null ? null : shadowOf(dialog).getMessage().toString();
        ShadowAlertDialog.reset();
        return message;
    }

    private Intent nextStarted() {
        // Removes and returns the next started activity, so each call consumes one start.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void pickingADiscoveredServerLooksItUpAndAsksForCredentials() throws Exception {
        // The server requires the username owner and password s3cret.
        mServer = IndigoStandInServer.start("127.0.0.1", 0, "owner", "s3cret");
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The endpoint is announced as if it had been discovered on the network.
        broadcastDiscovery(endpoint(mServer.getServerName(), "127.0.0.1", mServer.getPort()));

        ListPreference server = fragmentOf(activity).findPreference("prefKey_connectionCategory_indigoServerName");
        // The discovered server is listed before the demo and manual entries.
        assertEquals(Arrays.asList(mServer.getServerName(),
                        activity.getString(R.string.preferences_connectionCategory_indigoServerName_demoServerEntry),
                        activity.getString(R.string.preferences_connectionCategory_indigoServerName_manualEntry)),
                Arrays.asList(server.getEntryValues()));
        // Choosing the server starts a lookup that ends by showing the credentials dialog.
        assertTrue(enter(server, mServer.getServerName()));

        // A one-element array lets the lambda pass the fragment it finds out to the test.
        DialogFragment[] credentials = new DialogFragment[1];
        waitUntil(() -> {
            // Each poll runs 50 ms of posted work so the lookup can finish and show the dialog.
            idle(50);
            credentials[0] = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CredentialsFragment");
            return credentials[0] != null;
        }, 10000);
        // The lookup stored the server's port as the internal port before any credentials were
        // entered.
        assertEquals(String.valueOf(mServer.getPort()), mPrefs.getString("prefKey_connectionCategory_internalPort", ""));
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) credentials[0].getDialog();
        ((EditText) dialog.findViewById(R.id.username)).setText("owner");
        ((EditText) dialog.findViewById(R.id.password)).setText("s3cret");
        // Confirming the dialog makes the app connect with these credentials.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        String success = activity.getString(R.string.preferences_connectionCategory_serverLoader_success);
        waitUntil(() -> success.equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals("owner", mPrefs.getString("prefKey_connectionCategory_username", ""));
        assertEquals("127.0.0.1", mPrefs.getString("prefKey_connectionCategory_internalIP", ""));
        // The local server uses plain HTTP, so the HTTPS flag is stored as false.
        assertFalse(mPrefs.getBoolean("prefKey_connectionCategory_internalHTTPS", true));
    }

    @Test
    public void manualSetupOpensSettingsWithDemoAndManualEntriesAndScreenLinks() {
        // The welcome screen's manual setup button starts the settings activity.
        Robolectric.buildActivity(WelcomeScreenActivity.class).setup().get().findViewById(R.id.welcomeButtonManualSetup).performClick();
        Intent manualSetup = nextStarted();
        assertEquals(SettingsActivity.class.getName(), manualSetup.getComponent().getClassName());
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, manualSetup).setup().get();
        SettingsFragment fragment = fragmentOf(activity);
        ListPreference server = fragment.findPreference("prefKey_connectionCategory_indigoServerName");

        // The demo entry fills in the host and turns on HTTPS.
        assertTrue(enter(server, activity.getString(R.string.preferences_connectionCategory_indigoServerName_demoServerEntry)));
        assertEquals("demo.indigodomo.net", mPrefs.getString("prefKey_connectionCategory_internalIP", ""));
        assertTrue(mPrefs.getBoolean("prefKey_connectionCategory_internalHTTPS", false));

        assertTrue(enter(server, activity.getString(R.string.preferences_connectionCategory_indigoServerName_manualEntry)));
        // The manual entry opens the connection sub-screen.
        assertEquals(R.xml.preferences_connection, nextStarted().getIntExtra("PreferencesResId", 0));

        // Links and screens are paired by index, so the two arrays must keep the same length and
        // order.
        String[] links = {"advancedConn", "guiOptions", "controlPageOptions", "notificationsScreen", "deviceUpdatesScreen", "errorCrash"};
        int[] screens = {R.xml.preferences_connection, R.xml.preferences_userinterface, R.xml.preferences_controlpages,
                R.xml.preferences_notifications, R.xml.preferences_statusupdates, R.xml.preferences_crashreporting};
        for (int i = 0; i < links.length; i++) {
            fragment.findPreference("prefKey_screenLink_" + links[i]).performClick();
            Intent subScreen = nextStarted();
            assertEquals(screens[i], subScreen.getIntExtra("PreferencesResId", 0));
            SettingsSubScreenActivity opened = Robolectric.buildActivity(SettingsSubScreenActivity.class, subScreen).setup().get();
            // More than one preference shows that the screen's XML was loaded.
            assertTrue(links[i], fragmentOf(opened).getPreferenceScreen().getPreferenceCount() > 1);
        }
    }

    @Test
    public void connectionScreenChecksHostAndPort() {
        SettingsFragment fragment = fragmentOf(openSubScreen(R.xml.preferences_connection));
        Preference host = fragment.findPreference("prefKey_connectionCategory_internalIP");
        Preference port = fragment.findPreference("prefKey_connectionCategory_externalPort");
        String hostError = mContext.getString(R.string.preferences_connectionCategory_ipHost_validationError);
        String portError = mContext.getString(R.string.preferences_connectionCategory_externalPort_validationError);

        // A host containing a space is rejected.
        assertFalse(enter(host, "my server"));
        assertEquals(hostError, validationMessage());
        // A scheme and hyphens are accepted, and no alert appears.
        assertTrue(enter(host, "https://indigo.home-net.lan"));
        assertNull(validationMessage());

        // A value above 65535, one with a letter, and "00" are each rejected.
        for (String bad : new String[] {"65536", "80a", "00"}) {
            assertFalse(bad, enter(port, bad));
            assertEquals(portError, validationMessage());
        }
        // An empty port is accepted, and so are 0 and both ends of the range.
        for (String good : new String[] {"", "0", "1", "65535"}) {
            assertTrue(good, enter(port, good));
        }
    }

    @Test
    public void userInterfaceScreenChecksTheRecordCounts() {
        SettingsFragment fragment = fragmentOf(openSubScreen(R.xml.preferences_userinterface));
        Preference history = fragment.findPreference("prefKey_dataLoadingCategory_historicalRecordCount");
        Preference log = fragment.findPreference("prefKey_dataLoadingCategory_indigoLogRecordCount");
        String historyError = mContext.getString(R.string.preferences_dataLoadingCategory_historyCount_validationError);
        String logError = mContext.getString(R.string.preferences_dataLoadingCategory_indigoLog_recordCount_validationError);

        // 51 is one past the accepted limit of 50; non-digits are also rejected.
        assertFalse(enter(history, "51"));
        assertEquals(historyError, validationMessage());
        assertFalse(enter(history, "ten"));
        assertEquals(historyError, validationMessage());
        assertTrue(enter(history, "50"));
        // A log count of 0 is rejected, while 100 is accepted.
        assertFalse(enter(log, "0"));
        assertEquals(logError, validationMessage());
        assertTrue(enter(log, "100"));
    }

    @Test
    public void changesTakeTheirSideEffects() {
        // The advanced flag makes the screen's preferences usable, and the hint key gives the
        // reset something to remove. commit() writes them before the screen opens.
        mPrefs.edit().putBoolean("prefKey_appUpgrade_hasAdvanced", true).putBoolean("pref_uiHints_devices_click_shown", true).commit();
        SettingsSubScreenActivity screen = openSubScreen(R.xml.preferences_userinterface);
        SettingsFragment fragment = fragmentOf(screen);
        NotificationManager notifications = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        CheckBoxPreference shade = fragment.findPreference("prefKey_guiOptionsCategory_useNotificationShadeAccess");
        // Starting unchecked means the first click checks the box and posts the perpetual
        // notification, and the second click unchecks it and cancels it.
        shade.setChecked(false);
        shade.performClick();
        assertNotNull(shadowOf(notifications).getNotification(NotificationHelper.NOTIFICATION_ID_PERPETUAL));
        shade.performClick();
        assertNull(shadowOf(notifications).getNotification(NotificationHelper.NOTIFICATION_ID_PERPETUAL));

        // Enabling the launcher option turns on the launcher activity component.
        fragment.findPreference("prefKey_guiOptionsCategory_enableAsLauncher").performClick();
        ComponentName launcher = new ComponentName(mContext, mContext.getPackageName() + ".ApplicationHomeLauncherActivity");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, mContext.getPackageManager().getComponentEnabledSetting(launcher));

        // Resetting UI hints removes the stored hint keys.
        fragment.findPreference("prefKey_resetUIHints").performClick();
        assertFalse(mPrefs.contains("pref_uiHints_devices_click_shown"));

        // Choosing control pages as the default screen opens their list.
        fragment.findPreference("prefKey_guiOptionsCategory_defaultScreen_controlPage").performClick();
        assertEquals(IndigoControlPageListActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Enabling status updates sends an explicit broadcast to the updater receiver.
        fragmentOf(openSubScreen(R.xml.preferences_statusupdates)).findPreference("prefKey_statusUpdater_enabled").performClick();
        java.util.List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the most recent broadcast is checked.
        Intent broadcast = broadcasts.get(broadcasts.size() - 1);
        assertEquals(StatusUpdaterReceiver.BEGINPERIODICUPDATES_INTENT, broadcast.getAction());
        assertEquals(StatusUpdaterReceiver.class.getName(), broadcast.getComponent().getClassName());
    }

    @Test
    public void screensPastConnectionNeedTheAdvancedLevel() {
        // Each test starts with empty preferences, so the advanced flag is absent; the label shows
        // and the launcher option is disabled.
        SettingsSubScreenActivity userInterface = openSubScreen(R.xml.preferences_userinterface);
        assertTrue(userInterface.findViewById(R.id.advancedVersionRequiredLabel).isShown());
        assertFalse(fragmentOf(userInterface).findPreference("prefKey_guiOptionsCategory_enableAsLauncher").isEnabled());

        // The connection screen is not gated: no label is shown and its host field stays enabled.
        SettingsSubScreenActivity connection = openSubScreen(R.xml.preferences_connection);
        assertFalse(connection.findViewById(R.id.advancedVersionRequiredLabel).isShown());
        assertTrue(fragmentOf(connection).findPreference("prefKey_connectionCategory_internalIP").isEnabled());
    }
}
