/*
 * Robolectric tests that walk the first-run wizard on WelcomeScreenActivity. The path runs from
 * opening the wizard, through picking a server from the list or typing an address and port,
 * signing in and choosing a role, to the dashboard start. Some tests run a local server on a free
 * port or feed discovery broadcasts into the server list. The helpers press the wizard's buttons
 * and report which fragment fills the main content area. Connecting runs in the background, so
 * tests poll with waitUntil and idle until the expected fragment, dialog or snackbar appears, then
 * check the preferences the wizard saved.
 */
package com.zennorio.domoPad.homeDashboard;

import static com.zennorio.domoPad.testsupport.StandInTestSupport.broadcastDiscovery;
import static com.zennorio.domoPad.testsupport.StandInTestSupport.endpoint;
import static com.zennorio.domoPad.testsupport.StandInTestSupport.idle;
import static com.zennorio.domoPad.testsupport.StandInTestSupport.resetLocalBroadcasts;
import static com.zennorio.domoPad.testsupport.StandInTestSupport.runFor;
import static com.zennorio.domoPad.testsupport.StandInTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.Services.BonjourListener.BonjourListenerResultsReceiver;
import com.zennorio.domoPad.homeDashboard.activities.WelcomeScreenActivity;
import com.zennorio.domoPad.homeDashboard.fragments.SetupWizardRoleSelect;
import com.zennorio.domoPad.homeDashboard.fragments.WelcomeScreenSetupComplete;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

import standin.indigo.IndigoStandInServer;

/** The first-run wizard, from the welcome screen to the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class SetupWizardTest {
    /**
     * The server started by a test, or null when the test uses none; tearDown stops it when it is
     * set.
     */
    private IndigoStandInServer mServer;
    private final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        resetLocalBroadcasts();
    }

    @After
    public void tearDown() {
        if (mServer != null) mServer.stop();
        // The discovered endpoints sit in a list reached through a static call, so they are
        // cleared here, or they would show up in the next test's server list.
        BonjourListenerResultsReceiver.getIndigoEndpoints().clear();
    }

    private WelcomeScreenActivity openWizard() {
        // Opens the welcome screen and presses the setup wizard button. idle(0) runs the queued
        // fragment change, so the connection step is in place when this returns.
        WelcomeScreenActivity activity = Robolectric.buildActivity(WelcomeScreenActivity.class).setup().get();
        activity.findViewById(R.id.welcomeButtonSetupWizard).performClick();
        idle(0);
        return activity;
    }

    /**
     * Clicks the first row whose item equals the text of the given string resource, passing the
     * position as the id too. If no row matches, the test fails with that text.
     */
    private static void pickServer(WelcomeScreenActivity activity, int stringId) {
        ListView servers = activity.findViewById(R.id.serverSelectionList);
        String entry = activity.getString(stringId);
        for (int i = 0; i < servers.getCount(); i++) {
            if (entry.equals(servers.getItemAtPosition(i))) {
                servers.performItemClick(servers.getAdapter().getView(i, null, servers), i, i);
                return;
            }
        }
        throw new AssertionError("no server entry " + entry);
    }

    private static void enterAddressAndGoNext(WelcomeScreenActivity activity, int port) {
        // Selects the manual-entry row, fills in the address fields and presses next. The
        // connection attempt that next starts is not awaited here.
        pickServer(activity, R.string.preferences_connectionCategory_indigoServerName_manualEntry);
        ((EditText) activity.findViewById(R.id.setupWizardManualIPEntry)).setText("127.0.0.1");
        ((EditText) activity.findViewById(R.id.setupWizardManualPortEntry)).setText(String.valueOf(port));
        activity.findViewById(R.id.setupWizardNext).performClick();
    }

    private static boolean showing(WelcomeScreenActivity activity, Class<?> step) {
        // True when the fragment now in the main content container is of the given class. It is
        // false when the container is empty, since isInstance(null) is false.
        return step.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.welcomeMainContent));
    }

    /**
     * Picks a role, presses next and checks that the completion step is showing. Pressing get
     * started then queues the next activity.
     */
    private static void chooseRoleAndGetStarted(WelcomeScreenActivity activity, int roleViewId) {
        activity.findViewById(roleViewId).performClick();
        activity.findViewById(R.id.setupWizardNext).performClick();
        idle(0);
        assertTrue(showing(activity, WelcomeScreenSetupComplete.class));
        activity.findViewById(R.id.welcomeButtonGetStarted).performClick();
    }

    /**
     * Full class name of the next started activity, or null when none is queued. Each call takes
     * one entry off the queue.
     */
    private static String startedActivity() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void manualEntrySignsInWithTheCredentialsDialogAndOpensTheDashboard() throws Exception {
        // Port 0 lets the system choose a free port, which getPort reads back. The user and
        // password given here are the ones typed into the dialog below.
        mServer = IndigoStandInServer.start("127.0.0.1", 0, "owner", "s3cret");
        WelcomeScreenActivity activity = openWizard();

        enterAddressAndGoNext(activity, mServer.getPort());
        // A one-element array lets the lambda hand the found fragment out to the test.
        DialogFragment[] credentials = new DialogFragment[1];
        // Polls for up to 10000 ms, idling 50 ms each round, until a dialog fragment has been
        // added under the CredentialsFragment tag.
        waitUntil(() -> {
            idle(50);
            credentials[0] = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CredentialsFragment");
            return credentials[0] != null;
        }, 10000);
        AlertDialog dialog = (AlertDialog) credentials[0].getDialog();
        ((EditText) dialog.findViewById(R.id.username)).setText("owner");
        ((EditText) dialog.findViewById(R.id.password)).setText("s3cret");
        // Confirming with matching details lets the wizard finish connecting and move on to the
        // role step.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitUntil(() -> {
            idle(50);
            return showing(activity, SetupWizardRoleSelect.class);
        }, 10000);
        // The wizard stored the typed address, the port, both credentials and a HOME location.
        assertEquals("127.0.0.1", mPrefs.getString("prefKey_connectionCategory_internalIP", ""));
        assertEquals(String.valueOf(mServer.getPort()), mPrefs.getString("prefKey_connectionCategory_internalPort", ""));
        assertEquals("owner", mPrefs.getString("prefKey_connectionCategory_username", ""));
        assertEquals("s3cret", mPrefs.getString("prefKey_connectionCategory_password", ""));
        assertEquals("HOME", mPrefs.getString("prefKey_connectionCategory_currentServerLocation", ""));
        // The external address must be stored as an empty string, not left absent: with the null
        // default, a missing key would fail this check.
        assertEquals("", mPrefs.getString("prefKey_connectionCategory_externalIP", null));

        chooseRoleAndGetStarted(activity, R.id.setupWizardRoleConsole);
        // Choosing the console role stores control pages as the default screen.
        assertEquals("CONTROLPAGE", mPrefs.getString("prefKey_guiOptionsCategory_defaultScreen", ""));
        assertEquals(HomeDashboard.class.getName(), startedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aDiscoveredServerIsListedAndItsReflectorBecomesTheAwayAddress() throws Exception {
        mServer = IndigoStandInServer.start("127.0.0.1", 0, null, null);
        // The reflector is given with its https scheme. The away address stored below is the bare
        // host, and the external https flag is set.
        mServer.setPrismReflectorName("https://home.goprism.com");
        WelcomeScreenActivity activity = openWizard();
        // Feeds one discovery result into the open server list.
        broadcastDiscovery(endpoint(mServer.getServerName(), "127.0.0.1", mServer.getPort()));

        ListView servers = activity.findViewById(R.id.serverSelectionList);
        // Three rows, with the discovered server at position 0, which the next line clicks.
        assertEquals(3, servers.getCount());
        servers.performItemClick(servers.getAdapter().getView(0, null, servers), 0, 0);
        activity.findViewById(R.id.setupWizardNext).performClick();
        waitUntil(() -> {
            idle(50);
            return showing(activity, SetupWizardRoleSelect.class);
        }, 10000);
        assertEquals(mServer.getServerName(), mPrefs.getString("prefKey_connectionCategory_indigoServerName", ""));
        assertEquals(String.valueOf(mServer.getPort()), mPrefs.getString("prefKey_connectionCategory_internalPort", ""));
        assertEquals("home.goprism.com", mPrefs.getString("prefKey_connectionCategory_externalIP", ""));
        assertTrue(mPrefs.getBoolean("prefKey_connectionCategory_externalHTTPS", false));
    }

    @Test
    public void theStoredServerStaysCheckedBehindANamelessDiscoveredOne() {
        mPrefs.edit().putString("prefKey_connectionCategory_indigoServerName", "Home").apply();
        WelcomeScreenActivity activity = openWizard();
        // The nameless endpoint arrives first. The check proves that the row checked is the one
        // matching the stored name "Home", not the first row.
        broadcastDiscovery(endpoint("", "127.0.0.1", 8176), endpoint("Home", "127.0.0.1", 8176));

        ListView servers = activity.findViewById(R.id.serverSelectionList);
        assertEquals("Home", servers.getItemAtPosition(servers.getCheckedItemPosition()));
    }

    @Test
    public void aWrongPortShowsTheWizardErrorAndStays() throws Exception {
        int closedPort;
        // Opens a socket on a free port and closes it at once, which leaves a port number with
        // nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        WelcomeScreenActivity activity = openWizard();

        enterAddressAndGoNext(activity, closedPort);
        String expected = activity.getString(R.string.preferences_connectionCategory_serverLoader_failedToLoad);
        // Waits for the snackbar that carries the load-failure text.
        waitUntil(() -> {
            TextView message = activity.findViewById(com.google.android.material.R.id.snackbar_text);
            return message != null && expected.equals(message.getText().toString());
        }, 10000);
        // Gives background work and the main thread another 300 ms each, so a late step change
        // would be seen before the checks.
        runFor(300);
        idle(300);
        assertFalse(showing(activity, SetupWizardRoleSelect.class));
        // Nothing was saved, because the address key is still empty.
        assertEquals("", mPrefs.getString("prefKey_connectionCategory_internalIP", ""));
    }

    @Test
    public void aLetterInThePortIsRefusedBeforeAnyRequest() {
        WelcomeScreenActivity activity = openWizard();
        pickServer(activity, R.string.preferences_connectionCategory_indigoServerName_manualEntry);
        ((EditText) activity.findViewById(R.id.setupWizardManualIPEntry)).setText("127.0.0.1");
        ((EditText) activity.findViewById(R.id.setupWizardManualPortEntry)).setText("81a");
        activity.findViewById(R.id.setupWizardNext).performClick();
        idle(0);

        TextView message = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.preferences_wizard_connectionStep_invalidPort), message.getText().toString());
        assertNull(activity.getSupportLoaderManager().getLoader(1));
    }

    @Test
    public void demoEntryOfTheConnectionStepLeadsToTheDemoWelcome() {
        WelcomeScreenActivity activity = openWizard();
        // The demo entry needs no typed address, so after one idle, next goes straight to the role
        // step.
        pickServer(activity, R.string.preferences_connectionCategory_indigoServerName_demoServerEntry);
        activity.findViewById(R.id.setupWizardNext).performClick();
        idle(0);
        assertTrue(showing(activity, SetupWizardRoleSelect.class));

        chooseRoleAndGetStarted(activity, R.id.setupWizardRoleTablet);
        // After the tablet role, the demo address is stored with internal HTTPS, and shade access
        // is off.
        assertEquals("demo.indigodomo.net", mPrefs.getString("prefKey_connectionCategory_internalIP", ""));
        assertTrue(mPrefs.getBoolean("prefKey_connectionCategory_internalHTTPS", false));
        assertFalse(mPrefs.getBoolean("prefKey_guiOptionsCategory_useNotificationShadeAccess", true));
        assertEquals(HomeDashboard.class.getName(), startedActivity());
    }

    @Test
    public void demoServerButtonSkipsToTheDemoWelcome() {
        // Built without opening the wizard. The demo button on the welcome screen skips straight
        // to the completion step with the demo message, and status updates are turned off.
        WelcomeScreenActivity activity = Robolectric.buildActivity(WelcomeScreenActivity.class).setup().get();
        activity.findViewById(R.id.welcomeButtonDemoServer).performClick();
        idle(0);

        assertTrue(showing(activity, WelcomeScreenSetupComplete.class));
        TextView body = activity.findViewById(R.id.welcomeMessageBody);
        assertEquals(activity.getString(R.string.preferences_wizard_confirmation_demoservermsg), body.getText().toString());
        assertEquals("demo.indigodomo.net", mPrefs.getString("prefKey_connectionCategory_internalIP", ""));
        assertFalse(mPrefs.getBoolean("prefKey_statusUpdater_enabled", true));
        activity.findViewById(R.id.welcomeButtonGetStarted).performClick();
        assertEquals(HomeDashboard.class.getName(), startedActivity());
    }
}
