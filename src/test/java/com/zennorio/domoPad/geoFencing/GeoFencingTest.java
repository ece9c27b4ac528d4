/*
 * Drives the geofencing screen under Robolectric against a real SQLite database and the server
 * from the rule. It checks the listing, the fallback on a device without GPS, adding, validating,
 * editing, disabling and deleting fences, and what a delivered transition does. Rows are written
 * straight to the database with store() before open() builds the activity, and read back with
 * fences() to check what the screen saved. The form helpers reach the fragment tagged
 * "GeoFencingDetails", so they only work after the add menu or a list click has shown it.
 * Permission prompts and the action group picker are answered by helpers that replay what the user
 * would do.
 */
package com.zennorio.domoPad.geoFencing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.location.Geofence;
import com.zennorio.domoPad.R;
import com.zennorio.domoPad.dataAccessLayer.sqlLite.DomoPadSQLOpenHelper;
import com.zennorio.domoPad.geoFencing.activities.GeoFencingActivity;
import com.zennorio.domoPad.geoFencing.dataAccess.GeoFenceRow;
import com.zennorio.domoPad.geoFencing.fragments.GeoFencingDeviceNotSupported;
import com.zennorio.domoPad.geoFencing.dataAccess.GeoFencesTableHelper;
import com.zennorio.domoPad.geoFencing.services.GeofenceReceiveTransitionService;
import com.zennorio.domoPad.indigoActionGroups.activities.IndigoActionGroupsSelectorDialog;
import com.zennorio.domoPad.indigoActionGroups.dataAccess.IndigoActionGroup;
import com.zennorio.domoPad.testsupport.GeofenceTransitions;
import com.zennorio.domoPad.testsupport.IndigoServerRule;
import com.zennorio.domoPad.testsupport.ListRows;
import com.zennorio.domoPad.testsupport.StandInTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import standin.indigo.IndigoStandInServer;

@RunWith(RobolectricTestRunner.class)
public class GeoFencingTest {
    /**
     * JSON for two action groups, used as a fence's enter or exit group. Later assertions check
     * the stored ids, for example 2001 as the enter action's item id after "Good Night" is picked.
     */
    private static final String GOOD_NIGHT = new IndigoActionGroup(2001, "Good Night", false).getJSONRepresentation();
    private static final String LEAVING_HOME = new IndigoActionGroup(2003, "Leaving Home", false).getJSONRepresentation();
    /**
     * The application context shared by the database helpers, the permission grants and the system
     * service lookups.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Gives each test a running server. The transition test reads its port and its houseMode
     * variable, then stops it.
     */
    @Rule
    public final IndigoServerRule indigo = new IndigoServerRule();

    /**
     * Writes a fence row without going through the form, always at 51.5, -0.12 with radius 150,
     * and returns the id from insertRow. An empty string means no group. try-with-resources closes
     * the database before the id is returned.
     */
    private long store(String name, String enterGroup, String exitGroup, boolean enabled) {
        try (SQLiteDatabase db = new DomoPadSQLOpenHelper(context).getWritableDatabase()) {
            return GeoFencesTableHelper.insertRow(db, name, 51.5, -0.12, 150, enterGroup, exitGroup, enabled);
        }
    }

    /**
     * Reads every row again on each call, so waitUntil lambdas that call it see rows written by
     * background work.
     */
    private List<GeoFenceRow> fences() {
        try (SQLiteDatabase db = new DomoPadSQLOpenHelper(context).getReadableDatabase()) {
            return GeoFencesTableHelper.getAllGeoFences(db);
        }
    }

    /**
     * Returns null when the activity never inflated a list; the unsupported-device test relies on
     * this.
     */
    private static ListView listing(GeoFencingActivity activity) {
        return activity.findViewById(R.id.geoFencingListView);
    }

    /**
     * Throws NullPointerException when the details fragment is not shown, so the form helpers need
     * the add menu or a list click first.
     */
    private static View details(GeoFencingActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("GeoFencingDetails").getView();
    }

    private static void type(GeoFencingActivity activity, int field, String text) {
        ((EditText) details(activity).findViewById(field)).setText(text);
    }

    private static String text(GeoFencingActivity activity, int view) {
        return ((TextView) details(activity).findViewById(view)).getText().toString();
    }

    /**
     * Builds, starts and resumes the activity, then lets 100 ms of posted work run so the first
     * load of the listing can finish.
     */
    private GeoFencingActivity open() {
        GeoFencingActivity activity = Robolectric.buildActivity(GeoFencingActivity.class).setup().get();
        StandInTestSupport.runFor(100);
        return activity;
    }

    @Test
    public void listsStoredFencesWithTheirLastTriggerOrTheEmptyMessage() {
        GeoFencingActivity empty = open();
        // With nothing stored, the list's only row is the empty message.
        ListRows.waitFor(listing(empty), "No geofences have been set up.");

        store("Office", "", "", false);
        store("Home", GOOD_NIGHT, "", true);
        // The enter transition makes the app record a trigger time for Home. The wait polls the
        // first row returned, which the assertions below take to be Home, ahead of Office.
        GeofenceTransitions.deliver(context, "Home", Geofence.GEOFENCE_TRANSITION_ENTER);
        StandInTestSupport.waitUntil(() -> fences().get(0).getLastEnterTransition() != null, 10000);
        // A new activity is opened so the listing loads after the time was recorded.
        ListView list = listing(open());
        List<String> homeRow = ListRows.texts(list, ListRows.waitFor(list, "Home"));
        // The second text of a row holds the last trigger. Home's must show a time, while Office
        // at row 1 still reads Never.
        assertFalse(homeRow.get(1), homeRow.get(1).contains("Never"));
        assertTrue(ListRows.texts(list, 1).toString(), ListRows.texts(list, 1).get(1).contains("Never"));
    }

    @Test
    public void withoutAGpsProviderTheDeviceIsNotSupported() {
        // Removing the GPS provider is what makes the screen treat the device as unsupported.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeProvider(LocationManager.GPS_PROVIDER);
        GeoFencingActivity activity = open();
        // No list is inflated, the main content holds the not-supported fragment, and the add item
        // is hidden.
        assertNull(listing(activity));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.geoFencingMainContent) instanceof GeoFencingDeviceNotSupported);
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.geoFencing_menu_add).isVisible());
    }

    /** Answers the last permission request as the user would: granted or denied. */
    private void answerPermissionRequest(Activity activity, boolean grant) {
        // The request the activity made most recently. If it made none, this is null and the next
        // lines fail.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // On a grant, the permissions are granted to the app before the callback runs, so checks
        // made inside the callback see them.
        if (grant) shadowOf(context).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        // Every requested permission gets the same answer.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // Lets work started by the callback, such as a follow-up request or a save, run.
        StandInTestSupport.runFor(100);
    }

    /** Picks a group through the picker started for the details page, as the user would. */
    private void pickGroup(GeoFencingActivity activity, int selectView, String... path) {
        // The select view must start the picker for a result; the assertion checks that the picker
        // class was started.
        details(activity).findViewById(selectView).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(IndigoActionGroupsSelectorDialog.class.getName(), request.intent.getComponent().getClassName());
        // The picker is built from the same intent, so it receives the extras the details page
        // sent.
        IndigoActionGroupsSelectorDialog picker = Robolectric.buildActivity(IndigoActionGroupsSelectorDialog.class, request.intent).setup().get();
        // Each step clicks one row by its text. A folder name such as "Scenes" opens that folder,
        // and the last step picks the group. The 100 ms pause before each click lets the list
        // load.
        for (String step : path) {
            StandInTestSupport.runFor(100);
            ListRows.click(picker.getSupportFragmentManager().findFragmentById(R.id.indigoActionGroupsSelectorContent).getView()
                    .findViewById(R.id.indigoActionGroupsListView), step);
        }
        // Picking a group must finish the picker, or no result exists to hand back.
        assertTrue(picker.isFinishing());
        // Delivers the picker's result code and intent to the activity, as if the picker had
        // returned.
        shadowOf(activity).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void addsAFenceWithPickedGroupsAndAfterPermissionTakesTheFailedRegistrationPath() {
        GeoFencingActivity activity = open();
        // With GPS present, the add item is visible.
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.geoFencing_menu_add).isVisible());
        shadowOf(activity).clickMenuItem(R.id.geoFencing_menu_add);
        StandInTestSupport.runFor(100);
        // A new fence starts enabled, which is why saving it later asks for location.
        assertTrue(((CheckBox) details(activity).findViewById(R.id.geofencingDetails_Enabled)).isChecked());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.geoFencing_menu_save).isVisible());
        // The form asked for the location to fill in the current position; no answer yet
        answerPermissionRequest(activity, false);

        type(activity, R.id.geofencingDetails_NameEdit, "Home");
        type(activity, R.id.geofencingDetails_Latitude, "51.5033");
        type(activity, R.id.geofencingDetails_Longitude, "-0.1196");
        type(activity, R.id.geofencingDetails_Radius, "120");
        // "Good Night" is picked at the top level; "Leaving Home" is reached through the "Scenes"
        // folder.
        pickGroup(activity, R.id.geoFencingDetails_SelectEnterGroup, "Good Night");
        pickGroup(activity, R.id.geoFencingDetails_SelectExitGroup, "Scenes", "Leaving Home");
        assertEquals("Good Night", text(activity, R.id.geofencingDetails_EnterAction));
        assertEquals("Leaving Home", text(activity, R.id.geofencingDetails_ExitAction));

        // An enabled fence needs location first, then background location asked for on its own
        shadowOf(activity).clickMenuItem(R.id.geoFencing_menu_save);
        // Nothing is stored while the location prompt is still open.
        assertTrue(fences().isEmpty());
        // After location is granted, the activity asks for background location alone, as the next
        // assertion checks.
        answerPermissionRequest(activity, true);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_BACKGROUND_LOCATION), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        answerPermissionRequest(activity, true);

        // Play services is not on this device, so registering fails: the row is kept, disabled
        StandInTestSupport.waitUntil(() -> "Could not enable the geofence.".equals(ShadowToast.getTextOfLatestToast()), 10000);
        // The row is saved even though registration failed.
        GeoFenceRow stored = fences().get(0);
        assertEquals("Home", stored.getFenceName());
        assertEquals(51.5033, stored.getLatitude(), 1e-9);
        assertEquals(120, stored.getRadius(), 1e-6);
        assertEquals(2001, stored.getEnterTransitionAction().getIndigoItemId());
        assertEquals("Leaving Home", stored.getExitTransitionActionGroup().getActionGroupName());
        // A failed registration leaves the stored fence disabled.
        assertFalse(stored.getIsEnabled());
        // The intent handed to Play services is mutable, so it can carry the event back
        PendingIntent handed = PendingIntent.getService(context, 0, new Intent(context, GeofenceReceiveTransitionService.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        // FLAG_NO_CREATE returns only an intent that already exists, so this lookup also proves
        // the screen created one, and the mask checks that it was made mutable.
        assertTrue((shadowOf(handed).getFlags() & PendingIntent.FLAG_MUTABLE) != 0);
    }

    /**
     * The error text that validation set on a field, or null if the field passed.
     */
    private static CharSequence error(GeoFencingActivity activity, int field) {
        return ((EditText) details(activity).findViewById(field)).getError();
    }

    @Test
    public void theFormChecksEachFieldAndADisabledFenceIsStoredWithoutRegistering() {
        // With location granted beforehand, saving does not stop at a permission prompt.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        GeoFencingActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.geoFencing_menu_add);
        StandInTestSupport.runFor(100);
        ((CheckBox) details(activity).findViewById(R.id.geofencingDetails_Enabled)).setChecked(false);
        // Each value is just outside its range: latitude above 90, longitude below -180, radius 0.
        // The name is left empty, so all four fields must report an error.
        type(activity, R.id.geofencingDetails_Latitude, "90.5");
        type(activity, R.id.geofencingDetails_Longitude, "-180.01");
        type(activity, R.id.geofencingDetails_Radius, "0");
        shadowOf(activity).clickMenuItem(R.id.geoFencing_menu_save);
        assertNotNull(error(activity, R.id.geofencingDetails_NameEdit));
        assertNotNull(error(activity, R.id.geofencingDetails_Latitude));
        assertNotNull(error(activity, R.id.geofencingDetails_Longitude));
        assertNotNull(error(activity, R.id.geofencingDetails_Radius));
        // 33001 is one past the largest radius allowed, and "north" is not a number.
        type(activity, R.id.geofencingDetails_Radius, "33001");
        type(activity, R.id.geofencingDetails_Latitude, "north");
        shadowOf(activity).clickMenuItem(R.id.geoFencing_menu_save);
        assertNotNull(error(activity, R.id.geofencingDetails_Radius));
        assertNotNull(error(activity, R.id.geofencingDetails_Latitude));
        // No failed save writes a row.
        assertTrue(fences().isEmpty());

        // The boundary values -90, 180 and 33000 are accepted, so every range includes its limits.
        type(activity, R.id.geofencingDetails_NameEdit, "Cottage");
        type(activity, R.id.geofencingDetails_Latitude, "-90");
        type(activity, R.id.geofencingDetails_Longitude, "180");
        type(activity, R.id.geofencingDetails_Radius, "33000");
        shadowOf(activity).clickMenuItem(R.id.geoFencing_menu_save);
        // The row is read right after the click with no wait, so a disabled fence is saved before
        // the click returns.
        GeoFenceRow stored = fences().get(0);
        assertEquals("Cottage", stored.getFenceName());
        assertFalse(stored.getIsEnabled());
        // No enter group was picked, so the stored enter action is null.
        assertNull(stored.getEnterTransitionAction());
        // Straight back to the refreshed listing, with nothing asked of Play services
        ListRows.waitFor(listing(activity), "Cottage");
        // The details fragment is removed once the listing is shown again.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("GeoFencingDetails"));
    }

    @Test
    public void opensAFenceChangesAndDisablesItAndDeletesAnother() {
        // With both location permissions granted, editing an enabled fence does not prompt.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        store("Home", GOOD_NIGHT, LEAVING_HOME, true);
        store("Office", "", "", false);
        GeoFencingActivity activity = open();
        ListRows.click(listing(activity), "Home");
        StandInTestSupport.runFor(100);
        assertEquals("Home", text(activity, R.id.geofencingDetails_NameEdit));
        assertEquals("Good Night", text(activity, R.id.geofencingDetails_EnterAction));
        // Only the first four characters are compared, so the number of decimal places shown does
        // not matter.
        assertEquals("51.5", text(activity, R.id.geofencingDetails_Latitude).substring(0, 4));

        type(activity, R.id.geofencingDetails_NameEdit, "House");
        ((CheckBox) details(activity).findViewById(R.id.geofencingDetails_Enabled)).setChecked(false);
        // Saving with Enabled unchecked makes the screen remove the fence from the location
        // service, which fails here.
        shadowOf(activity).clickMenuItem(R.id.geoFencing_menu_save);
        // The fence is taken off Play services by its id; here that fails and the page says so
        StandInTestSupport.waitUntil(() -> "Could not disable the geofence.".equals(ShadowToast.getTextOfLatestToast()), 10000);
        // After the failure the busy indicator is hidden again.
        assertEquals(View.GONE, details(activity).findViewById(R.id.geofencingDetails_BusyIndicator).getVisibility());
        // The rename and the disabled flag are kept even though the removal failed.
        GeoFenceRow changed = fences().get(0);
        assertEquals("House", changed.getFenceName());
        assertFalse(changed.getIsEnabled());
        // The exit group set in store() is not changed by the edit.
        assertEquals("Leaving Home", changed.getExitTransitionActionGroup().getActionGroupName());

        // Back returns to the listing, so Office can be clicked.
        activity.onBackPressed();
        StandInTestSupport.runFor(100);
        ListRows.click(listing(activity), "Office");
        StandInTestSupport.runFor(100);
        shadowOf(activity).clickMenuItem(R.id.geoFencing_menu_delete);
        // Deletion runs in the background, so the test waits for one row to remain.
        StandInTestSupport.waitUntil(() -> fences().size() == 1, 10000);
        ListView list = listing(activity);
        // The listing reloads too: Office is gone and the renamed House is still there.
        StandInTestSupport.waitUntil(() -> ListRows.find(list, "Office") < 0 && ListRows.find(list, "House") >= 0, 10000);
    }

    @Test
    public void anEnterRecordsTheTimeAndRunsTheGroupThroughTheAwayAddress() throws Exception {
        // Home points nowhere; away is the stand-in
        IndigoStandInServer stopped = IndigoStandInServer.start("127.0.0.1", 0, null, null);
        int deadPort = stopped.getPort();
        stopped.stop();
        StandInTestSupport.pointAppAt(deadPort, null, null);
        // The external address and port point at the rule's server; apply() stores them for the
        // app to read.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("prefKey_connectionCategory_externalIP", "127.0.0.1")
                .putString("prefKey_connectionCategory_externalPort", String.valueOf(indigo.server().getPort())).apply();
        store("Home", GOOD_NIGHT, LEAVING_HOME, true);

        GeofenceTransitions.deliver(context, "Home", Geofence.GEOFENCE_TRANSITION_ENTER);
        // The Good Night group running shows as the server's houseMode variable becoming "Night".
        StandInTestSupport.waitUntil(() -> "Night".equals(indigo.server().getVariableValue("houseMode")), 10000);
        StandInTestSupport.waitUntil(() -> fences().get(0).getLastEnterTransition() != null, 10000);
        // An enter transition leaves the exit time unset.
        assertNull(fences().get(0).getLastExitTransition());
        // After the enter, the app records its current server location as HOME.
        StandInTestSupport.runFor(200);
        assertEquals("HOME", PreferenceManager.getDefaultSharedPreferences(context).getString("prefKey_connectionCategory_currentServerLocation", ""));

        // With the server gone the exit's group fails and the user is told
        indigo.server().stop();
        // This exit arrives after the server has stopped, so running its group fails.
        GeofenceTransitions.deliver(context, "Home", Geofence.GEOFENCE_TRANSITION_EXIT);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // Polls every posted notification until one has the failure title.
        StandInTestSupport.waitUntil(() -> notifications.getAllNotifications().stream()
                .anyMatch(n -> "Geofence action failed".equals(n.extras.getString(Notification.EXTRA_TITLE))), 10000);
        // The exit time is recorded even though the group failed.
        assertNotNull(fences().get(0).getLastExitTransition());
    }
}
