/*
 * Exercises the device list screen under Robolectric against a fresh server for each test. It
 * covers opening the list from the dashboard, moving into and out of folders, refreshing by pull
 * and by the action bar, sending commands by tapping row icons, and the snackbars shown when a
 * command is refused or gets no answer. Helpers from DevicesTestSupport read rows as "name |
 * state" text and tap them by name. Changes are made on the server with setDeviceState and then
 * waited for in the list, since loads and commands run in the background.
 */
package com.zennorio.domoPad.indigoDevices;

import static com.zennorio.domoPad.indigoDevices.DevicesTestSupport.*;
import static com.zennorio.domoPad.testsupport.StandInTestSupport.startIndigo;
import static com.zennorio.domoPad.testsupport.StandInTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.homeDashboard.HomeDashboard;
import com.zennorio.domoPad.indigoDevices.activities.IndigoDevicesActivity;
import com.zennorio.domoPad.indigoDevices.fragments.IndigoDeviceListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.indigo.IndigoStandInServer;

/** Jobs 1 and 2: the device list, its folders and refreshes, and the icon tap. */
@RunWith(RobolectricTestRunner.class)
public class IndigoDevicesListTest {
    /**
     * The refusal test replaces this server, so tearDown stops whichever server is current at the
     * end.
     */
    private IndigoStandInServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = startIndigo(null, null);
    }

    @After
    public void tearDown() {
        closeDevices();
        mServer.stop();
    }

    /**
     * Opens the list through the dashboard tile whose item id is 3, then checks the root folder
     * and its automatic refresh.
     */
    @Test
    public void dashboardOpensTheRootFolderThatAutoRefreshes() {
        HomeDashboard dashboard = Robolectric.buildActivity(HomeDashboard.class).setup().get();
        GridView tiles = dashboard.findViewById(R.id.dashboardLayout);
        // The tile is found by item id rather than by position, and performItemClick passes that
        // id on to the click handler.
        for (int i = 0; i < tiles.getAdapter().getCount(); i++) {
            if (tiles.getAdapter().getItemId(i) == 3) tiles.performItemClick(null, i, 3);
        }
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(IndigoDevicesActivity.class.getName(), started.getComponent().getClassName());

        IndigoDevicesActivity activity = openDevices(started);
        // Folders come first, then devices with their state text.
        assertEquals(List.of("Downstairs", "Outside", "Hall Light | State: on",
                "Music Library | State: paused:  Blue in Green by Bill Evans", "Pixel Phone | State: 80%"), rows(activity));
        ImageView icon = row(activity, "Hall Light").findViewById(R.id.indigoItemTypeIcon);
        // getCreatedFromResId gives the drawable's resource id, which shows that a relay in the on
        // state gets the switch-on icon.
        assertEquals(R.drawable.listitem_icon_switch_on, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // Nothing triggers a refresh here, so the row can only update through the list's automatic
        // refresh.
        mServer.setDeviceState("Hall Light", "onOffState", "off");
        waitUntil(() -> rowState(activity, "Hall Light").equals("State: off"), 5000);
    }

    @Test
    public void foldersOpenAndCloseAndMarkDisabledAndFailingDevices() {
        IndigoDevicesActivity activity = openDevices();
        tap(activity, "Downstairs");
        waitUntil(() -> position(activity, "Ceiling Fan") >= 0, 5000);
        assertEquals(List.of("Kitchen", "Basement Outlet | State: off", "Ceiling Fan | State: medium", "Den TiVo | State: 205",
                "Front Door Lock | No status reported", "Living Room Roku | State: ready",
                "Living Room Thermostat | State: 70° / 45%   heat: 68°"), rows(activity));
        ImageView disabled = row(activity, "Basement Outlet").findViewById(R.id.indigoItemTypeIcon);
        // A disabled device's icon is drawn at 0.15 alpha, and tapping the device opens no action
        // popup.
        assertEquals(0.15f, disabled.getAlpha(), 0.001f);
        tap(activity, "Basement Outlet");
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("DeviceActionPopup"));

        TextView header = activity.findViewById(R.id.indigoDevicesListFolderName);
        // Tapping the folder name header goes back up to the root, where Hall Light is listed.
        header.performClick();
        waitUntil(() -> position(activity, "Hall Light") >= 0, 5000);

        tap(activity, "Outside");
        waitUntil(() -> position(activity, "Porch Light") >= 0, 5000);
        TextView failing = row(activity, "Porch Light").findViewById(R.id.indigoItemName);
        // Porch Light's name takes the error colour. Outdoor Temperature, tapped next, also opens
        // no popup.
        assertEquals(activity.getResources().getColor(R.color.listItemErrorState), failing.getCurrentTextColor());
        tap(activity, "Outdoor Temperature");
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("DeviceActionPopup"));
    }

    @Test
    public void pullAndActionBarRefreshReloadTheListInFront() {
        // Automatic refresh is off, so the changes below can only appear through the refresh being
        // tested.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("prefKey_guiOptionsCategory_autoRefreshListFragments", false).apply();
        IndigoDevicesActivity activity = openDevices();
        mServer.setDeviceState("Hall Light", "onOffState", "off");
        ((IndigoDeviceListFragment) activity.getSupportFragmentManager().findFragmentByTag("DevicesListView")).onRefresh();
        waitUntil(() -> rowState(activity, "Hall Light").equals("State: off"), 5000);

        tap(activity, "Downstairs");
        waitUntil(() -> position(activity, "Kitchen") >= 0, 5000);
        tap(activity, "Kitchen");
        waitUntil(() -> position(activity, "Kitchen Dimmer") >= 0, 5000);
        mServer.setDeviceState("Kitchen Dimmer", "brightnessLevel", "20");
        // The action bar refresh must reload the folder now in front, two levels down, not the
        // root.
        shadowOf(activity).clickMenuItem(R.id.actionbar_item_dataScreen_refresh);
        waitUntil(() -> rowState(activity, "Kitchen Dimmer").equals("State: 20"), 5000);
    }

    @Test
    public void tappingAnIconTogglesARelayAndPlaysITunes() {
        IndigoDevicesActivity activity = openDevices();
        // Tapping an on relay's icon switches it off on the server and shows the confirming toast.
        row(activity, "Hall Light").findViewById(R.id.indigoItemTypeIcon).performClick();
        waitUntil(() -> rowState(activity, "Hall Light").equals("State: off"), 5000);
        assertEquals("off", mServer.getDeviceState("Hall Light", "onOffState"));
        assertEquals("Command sent", ShadowToast.getTextOfLatestToast());

        row(activity, "Music Library").findViewById(R.id.indigoItemTypeIcon).performClick();
        // Only the start of the state text is checked, because the playing text continues with the
        // track.
        waitUntil(() -> rowState(activity, "Music Library").startsWith("State: playing"), 5000);
    }

    /**
     * Returns an empty string when no snackbar view exists, so the last wait can detect the
     * dismissal.
     */
    private static String snackbar(IndigoDevicesActivity activity) {
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? "" : text.getText().toString();
    }

    @Test
    public void commandsRefusedOrUnansweredShowTheirSnackbar() throws Exception {
        mServer.stop();
        // The server is restarted with credentials so that a wrong password gets a 401 refusal.
        mServer = startIndigo("admin", "secret");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("prefKey_guiOptionsCategory_autoRefreshListFragments", false).apply();
        IndigoDevicesActivity refused = openDevices();
        // Both screens are opened while the server still answers, so each has rows to tap.
        IndigoDevicesActivity unanswered = openDevices();

        // The password is changed only after loading, so the command is refused but the list load
        // was not.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("prefKey_connectionCategory_password", "wrong").apply();
        row(refused, "Hall Light").findViewById(R.id.indigoItemTypeIcon).performClick();
        waitUntil(() -> snackbar(refused).equals(refused.getString(R.string.indigoAsyncLoader_errorMessages_401Unauthorized)), 5000);

        // With the server stopped, the command gets no answer, which shows the unknown-error text.
        mServer.stop();
        row(unanswered, "Hall Light").findViewById(R.id.indigoItemTypeIcon).performClick();
        waitUntil(() -> snackbar(unanswered).equals(unanswered.getString(R.string.indigoAsyncLoader_errorMessages_unknown)), 5000);
        // The command never reached the server, so Hall Light's state there is still on.
        assertEquals("on", mServer.getDeviceState("Hall Light", "onOffState"));
        // Clearing the error dismisses the snackbar, which snackbar() then reads as empty.
        unanswered.clearDataCommandError();
        waitUntil(() -> snackbar(unanswered).isEmpty(), 5000);
    }
}
