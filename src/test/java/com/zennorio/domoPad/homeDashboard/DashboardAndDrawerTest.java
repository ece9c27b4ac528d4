/*
 * Robolectric tests that build the home dashboard and drive its tile grid, its navigation drawer,
 * its action-bar help, its what's-new dialog and the launcher start, with a server address already
 * stored in default shared preferences. The helpers work as a chain. openDashboard builds the
 * screen and empties the queue of started activities. tapEach clicks every adapter position and
 * records which activity each click started. names turns the expected classes into the same
 * comma-joined form, so a whole sequence compares in one assertion. Preferences decide what the
 * screens show, so each test writes its own before opening the dashboard.
 */
package com.zennorio.domoPad.homeDashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zennorio.domoPad.ApplicationStartupActivity;
import com.zennorio.domoPad.R;
import com.zennorio.domoPad.geoFencing.activities.GeoFencingActivity;
import com.zennorio.domoPad.helpAndSettings.activities.SettingsActivity;
import com.zennorio.domoPad.helpAndSettings.utilities.NotificationHelper;
import com.zennorio.domoPad.indigoActionGroups.activities.IndigoActionGroupsActivity;
import com.zennorio.domoPad.indigoControlPages.activities.IndigoControlPageListActivity;
import com.zennorio.domoPad.indigoDevices.activities.IndigoDevicesActivity;
import com.zennorio.domoPad.indigoEventLog.activities.IndigoEventLogActivity;
import com.zennorio.domoPad.indigoPlugins.IndigoPluginsListActivity;
import com.zennorio.domoPad.indigoSchedules.activities.IndigoSchedulesListActivity;
import com.zennorio.domoPad.indigoVariables.activities.IndigoVariables;
import com.zennorio.domoPad.notifications.activities.NotificationsListActivity;
import com.zennorio.domoPad.upgradeApp.activities.UpgradeAppActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The dashboard's tiles, the navigation drawer, the help and "what's new" dialogs and the launcher start. */
@RunWith(RobolectricTestRunner.class)
public class DashboardAndDrawerTest {
    /**
     * Robolectric's application context, from which the preferences and system services below are
     * read.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * The default shared preferences, which the app also writes to: the drawer switch and the
     * what's-new dialog change values here that the tests then read back.
     */
    private final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

    /**
     * Runs before each test. It gives the app a server address and marks "1" as the last shown
     * update message, so the what's-new dialog stays closed unless a test lowers that value.
     * commit() writes synchronously, so the values are in place before any activity is built.
     */
    @Before
    public void configureServer() {
        mPrefs.edit().putString("prefKey_connectionCategory_internalIP", "127.0.0.1")
                .putString("pref_help_updateMessage_lastVersionShown", "1").commit();
    }

    /**
     * setup() runs the full lifecycle up to resume and makes the activity visible, so the grid and
     * drawer are filled when it returns.
     */
    private HomeDashboard openDashboard() {
        HomeDashboard dashboard = Robolectric.buildActivity(HomeDashboard.class).setup().get();
        // Drains every activity start queued while the dashboard was set up, so the next
        // getNextStartedActivity call sees only starts caused by the test's own taps.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
        return dashboard;
    }

    /** Taps each row or tile and returns the activity each tap started ("" for none). */
    private static List<String> tapEach(AdapterView<?> view) {
        List<String> started = new ArrayList<>();
        for (int i = 0; i < view.getCount(); i++) {
            // Each row view is built fresh from the adapter, because rows that are off screen have
            // no child view. The item id is passed exactly as the adapter reports it.
            view.performItemClick(view.getAdapter().getView(i, null, view), i, view.getAdapter().getItemId(i));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Keeps only the simple class name, since everything up to the last dot is stripped:
            // ".activities.IndigoDevicesActivity" becomes "IndigoDevicesActivity", which matches
            // the output of names. A tap that started nothing records "".
            started.add(next == null ? "" : next.getComponent().getShortClassName().replaceAll(".*\\.", ""));
        }
        return started;
    }

    private static String names(Class<?>... activities) {
        StringBuilder names = new StringBuilder();
        // A null class gives an empty field, and every name, including the last, is followed by a
        // comma: names(A.class, null) gives "A,,". Callers therefore append one comma after
        // joining the tapped names.
        for (Class<?> activity : activities) names.append(activity == null ? "" : activity.getSimpleName()).append(',');
        return names.toString();
    }

    private static String dialogTitle(Dialog dialog) {
        // Reads the title view of the AppCompat alert layout, so it only works for dialogs built
        // on that layout.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void tilesFollowTheLicenceLevelAndOpenTheirScreens() {
        // With no upgrade stored, the dashboard has eight tiles, and each one opens a screen; the
        // seventh is the upgrade screen.
        List<String> free = tapEach((GridView) openDashboard().findViewById(R.id.dashboardLayout));
        assertEquals(names(IndigoDevicesActivity.class, IndigoActionGroupsActivity.class, IndigoVariables.class,
                IndigoControlPageListActivity.class, GeoFencingActivity.class, IndigoEventLogActivity.class,
                UpgradeAppActivity.class, SettingsActivity.class), String.join(",", free) + ",");

        // Once the professional flag is stored and the dashboard is rebuilt, there are ten tiles.
        // The upgrade tile is gone, and notifications, schedules and plugins come before settings.
        mPrefs.edit().putBoolean("prefKey_appUpgrade_hasProfessional", true).commit();
        List<String> professional = tapEach((GridView) openDashboard().findViewById(R.id.dashboardLayout));
        assertEquals(names(IndigoDevicesActivity.class, IndigoActionGroupsActivity.class, IndigoVariables.class,
                IndigoControlPageListActivity.class, GeoFencingActivity.class, IndigoEventLogActivity.class,
                NotificationsListActivity.class, IndigoSchedulesListActivity.class, IndigoPluginsListActivity.class,
                SettingsActivity.class), String.join(",", professional) + ",");
    }

    @Test
    public void drawerRowsOpenTheirScreensAndItsSwitchChangesTheLocation() {
        // Starts at HOME, so one press of the header switch has to give AWAY.
        mPrefs.edit().putString("prefKey_connectionCategory_currentServerLocation", "HOME").commit();
        HomeDashboard dashboard = openDashboard();
        ListView drawer = dashboard.findViewById(R.id.navigationDrawerList);
        // Child 0 of the drawer is its header, which holds the version label and the location
        // switch.
        View header = drawer.getChildAt(0);
        // No professional flag is stored here, so the label is the free level title and the
        // version suffix joined by one space.
        assertEquals(mContext.getString(R.string.upgradeApp_levels_free_title) + " " + mContext.getString(R.string.navigationDrawer_appVersion_versionSuffix),
                ((TextView) header.findViewById(R.id.appVersionDisplay)).getText().toString());
        header.findViewById(R.id.currentModeSwitch).performClick();
        assertEquals("AWAY", mPrefs.getString("prefKey_connectionCategory_currentServerLocation", ""));
        // Idling the main looper lets the drawer redraw. The icon is then read from the current
        // child 0, not from the header reference taken before the press.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.navigationdrawer_location_away,
                shadowOf(((android.widget.ImageButton) drawer.getChildAt(0).findViewById(R.id.currentModeSwitch)).getDrawable()).getCreatedFromResId());

        // Clears the dialogs recorded so far, so the latest dialog after the taps is the one from
        // the drawer rows.
        ShadowDialog.reset();
        // The drawer has sixteen positions. A null marks a position whose tap starts no activity:
        // the header comes first and help comes last. The dashboard row starts HomeDashboard
        // itself.
        assertEquals(names(null, HomeDashboard.class, IndigoDevicesActivity.class, IndigoActionGroupsActivity.class,
                IndigoVariables.class, IndigoControlPageListActivity.class, null, GeoFencingActivity.class,
                NotificationsListActivity.class, IndigoEventLogActivity.class, IndigoSchedulesListActivity.class,
                IndigoPluginsListActivity.class, null, UpgradeAppActivity.class, SettingsActivity.class, null),
                String.join(",", tapEach(drawer)) + ",");
        // The last row, help and feedback, shows the help dialog
        assertEquals(mContext.getString(R.string.help_popupDialog_title), dialogTitle(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void helpFromTheActionBarOffersTheForum() {
        HomeDashboard dashboard = openDashboard();
        // Picks the help entry through the shadow, without opening the overflow menu.
        shadowOf(dashboard).clickMenuItem(R.id.actionBar_item_help);
        AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mContext.getString(R.string.help_popupDialog_title), dialogTitle(help));

        // The positive button starts a view intent and finishes the dashboard. The looper is idled
        // first so that posted work has run before the checks.
        help.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent forum = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, forum.getAction());
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void whatsNewShowsOncePerVersion() {
        // A stored version below "1" makes the dashboard show the what's-new dialog when it opens.
        mPrefs.edit().putString("pref_help_updateMessage_lastVersionShown", "0").commit();
        openDashboard();
        AlertDialog whatsNew = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mContext.getString(R.string.homeDashboard_upgradeMessage_Title), dialogTitle(whatsNew));
        // Dismissing with the negative button still records "1" as the last shown version, which
        // is why the second open shows no dialog.
        whatsNew.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", mPrefs.getString("pref_help_updateMessage_lastVersionShown", ""));

        // Without this reset, getLatestDialog would still return the first dialog, and the null
        // check could not pass.
        ShadowDialog.reset();
        openDashboard();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void launcherStartPostsTheOngoingNotificationAndShortcuts() {
        // Turns on shade access, so the launcher start posts the perpetual notification checked
        // below.
        mPrefs.edit().putBoolean("prefKey_guiOptionsCategory_useNotificationShadeAccess", true).commit();
        // Starts the app the way the launcher does, with the main action and the launcher
        // category.
        Robolectric.buildActivity(ApplicationStartupActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();

        NotificationManager notifications = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(NotificationHelper.NOTIFICATION_ID_PERPETUAL));
        List<String> shortcuts = new ArrayList<>();
        for (ShortcutInfo shortcut : mContext.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            shortcuts.add(shortcut.getId());
        }
        // Sorting in natural order makes the check independent of the order in which the shortcuts
        // were added. Exactly these three ids are expected.
        shortcuts.sort(null);
        assertEquals(Arrays.asList("DPSC_ActionGroups", "DPSC_ControlPages", "DPSC_Devices"), shortcuts);
    }
}
