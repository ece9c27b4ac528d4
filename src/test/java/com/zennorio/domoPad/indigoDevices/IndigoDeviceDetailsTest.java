/*
 * Drives the device details, history, map and video feed screens under Robolectric against a
 * server that setUp starts fresh for each test and tearDown stops. The device list is opened
 * before each test, so tests can look up devices in it and tap its rows. A test follows the intent
 * a screen starts, builds the target activity from that intent, and then checks what it shows or
 * what it asked the server for. Loading and commands run off the test thread, so results are
 * polled with waitUntil, each within a 5000 ms limit.
 */
package com.zennorio.domoPad.indigoDevices;

import static com.zennorio.domoPad.indigoDevices.DevicesTestSupport.*;
import static com.zennorio.domoPad.testsupport.StandInTestSupport.startIndigo;
import static com.zennorio.domoPad.testsupport.StandInTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zennorio.domoPad.R;
import com.zennorio.domoPad.indigoDevices.activities.IndigoDeviceDetailsActivity;
import com.zennorio.domoPad.indigoDevices.activities.IndigoDeviceHistoryActivity;
import com.zennorio.domoPad.indigoDevices.activities.IndigoDeviceLocationViewActivity;
import com.zennorio.domoPad.indigoDevices.activities.IndigoDevicesActivity;
import com.zennorio.domoPad.indigoDevices.activities.IndigoDevicesVideoFeedActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import standin.indigo.IndigoStandInServer;

/** Jobs 4 to 7: details, history, map and video feed of a device. */
@RunWith(RobolectricTestRunner.class)
public class IndigoDeviceDetailsTest {
    /**
     * A new server is made for each test, so state changes made on it by one test do not carry
     * into the next.
     */
    private IndigoStandInServer mServer;
    private IndigoDevicesActivity mDevices;

    @Before
    public void setUp() throws Exception {
        // Both credential arguments are null here, unlike the list tests' refusal case, which
        // passes a user and a password.
        mServer = startIndigo(null, null);
        mDevices = openDevices();
    }

    @After
    public void tearDown() {
        closeDevices();
        mServer.stop();
    }

    /**
     * Robolectric's shadow application hands out started intents one at a time, so each call
     * returns the next start. Calls must follow the order in which the screens were started.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The rows of a name/value list as "name=value". */
    private static List<String> pairs(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing a null convertView makes the adapter build a fresh row for every position,
            // so rows outside the laid-out area are read too.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.indigoDeviceStateItemStateName)).getText() + "="
                    + ((TextView) row.findViewById(R.id.indigoDeviceStateItemStateValue)).getText());
        }
        return rows;
    }

    /**
     * Follows one row's details button to the details screen, then checks the three views of its
     * list and the three action bar entries.
     */
    @Test
    public void detailsButtonOpensTabsAndTheMenuEntries() {
        ListView list = list(mDevices);
        // getChildAt takes an index among the laid-out children, so the adapter position is offset
        // by the first visible position. For example, position 4 with first visible 0 is child 4.
        list.getChildAt(position(mDevices, "Pixel Phone") - list.getFirstVisiblePosition()).findViewById(R.id.detailsButton).performClick();
        Intent details = nextStarted();
        assertEquals(IndigoDeviceDetailsActivity.class.getName(), details.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(IndigoDeviceDetailsActivity.class, details).setup().get();
        assertEquals("Pixel Phone", ((TextView) activity.findViewById(R.id.indigoDeviceDetailsDeviceName)).getText().toString());
        ListView values = activity.findViewById(R.id.deviceStatesViewFragmentListView);
        // The opening view uses readable state names, so only one row is checked. The states view
        // then lists raw state keys with their values in the order asserted below.
        assertTrue(pairs(values).contains("Battery Level=80"));
        activity.findViewById(R.id.indigoDevices_detailsControl_statesViewSelector).performClick();
        assertEquals(List.of("batteryLevel=80", "batteryStatus=Discharging", "deviceModel=Pixel 3", "latitude=51.5033",
                "locationFixTime=2024-06-01 12:00:00", "longitude=-0.1196"), pairs(values));
        activity.findViewById(R.id.indigoDevices_detailsControl_propertiesViewSelector).performClick();
        // The properties view has a single row, whose value is empty.
        assertEquals(List.of("deviceRegistrationId="), pairs(values));

        shadowOf(activity).clickMenuItem(R.id.actionBar_item_viewDeviceHistory);
        assertEquals(IndigoDeviceHistoryActivity.class.getName(), nextStarted().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.actionBar_item_showOnMap);
        assertEquals(IndigoDeviceLocationViewActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The update request shows up on the server as a status request naming the device,
        // followed by the confirming toast. Both are waited for because the command runs in the
        // background.
        shadowOf(activity).clickMenuItem(R.id.actionBar_item_requestDeviceUpdate);
        waitUntil(() -> mServer.getStatusRequests().contains("Pixel Phone"), 5000);
        waitUntil(() -> "Command sent".equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    /**
     * Builds the history screen directly from the device parcel held by the open list, skipping
     * the menu path covered above.
     */
    private Activity openHistory(String device) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IndigoDeviceHistoryActivity.class)
                .putExtra(IndigoDeviceHistoryActivity.DEVICE_PARCABLE, device(mDevices, device));
        return Robolectric.buildActivity(IndigoDeviceHistoryActivity.class, intent).setup().get();
    }

    /**
     * Reads only the value column of each history row, building every row through the adapter in
     * the same way as pairs.
     */
    private static List<String> values(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.indigoDeviceHistoryItemStateValue)).getText().toString());
        }
        return rows;
    }

    @Test
    public void historyPagesTheChosenState() {
        // The page size is two records, so the three values expected below need a second page.
        PreferenceManager.getDefaultSharedPreferences(mDevices).edit().putString("prefKey_dataLoadingCategory_historicalRecordCount", "2").apply();
        // Kitchen Dimmer sits two folders down, and each folder loads in the background, so every
        // tap is followed by a wait.
        tap(mDevices, "Downstairs");
        waitUntil(() -> position(mDevices, "Kitchen") >= 0, 5000);
        tap(mDevices, "Kitchen");
        waitUntil(() -> position(mDevices, "Kitchen Dimmer") >= 0, 5000);
        Activity history = openHistory("Kitchen Dimmer");

        Spinner states = history.findViewById(R.id.indigoDeviceHistoryStateSelector);
        // The selector offers two states with brightnessLevel first. Selecting index 1 below
        // switches the list to the other state's history.
        assertEquals(2, states.getAdapter().getCount());
        assertEquals("brightnessLevel", states.getAdapter().getItem(0));
        ListView rows = history.findViewById(R.id.deviceHistoryFragmentListView);
        // two rows a page; the list asks for the next page as its end comes into view
        waitUntil(() -> values(rows).equals(List.of("55", "100", "0")), 5000);
        states.setSelection(1);
        waitUntil(() -> values(rows).equals(List.of("true", "true", "false")), 5000);
    }

    /**
     * History can be switched off in settings, or the server can lack either of two plugins. Each
     * of these cases shows its own message.
     */
    @Test
    public void historySwitchedOffOrWithoutPluginOrLoggerSaysSo() {
        PreferenceManager.getDefaultSharedPreferences(mDevices).edit().putBoolean("prefKey_dataLoadingCategory_enableHistory", false).apply();
        // This case is asserted at once, with no wait, unlike the plugin cases that depend on a
        // server reply.
        assertEquals(View.VISIBLE, openHistory("Hall Light").findViewById(R.id.deviceHistoryFragmentNotEnabled).getVisibility());
        // History is switched back on so the two plugin cases below get as far as the server.
        PreferenceManager.getDefaultSharedPreferences(mDevices).edit().putBoolean("prefKey_dataLoadingCategory_enableHistory", true).apply();

        mServer.setPluginEnabled("com.perceptiveautomation.indigoplugin.sql-logger", false);
        TextView noLogger = openHistory("Hall Light").findViewById(R.id.deviceHistoryFragmentPluginNotEnabled);
        waitUntil(() -> noLogger.getVisibility() == View.VISIBLE, 5000);
        assertEquals(mDevices.getString(R.string.indigoDevices_history_error_sqlLoggerNotFound), noLogger.getText().toString());

        // The logger plugin is still disabled at this point, so this checks that the missing
        // client plugin message wins over the logger one.
        mServer.setPluginEnabled("com.zennorio.domoPadMobileClient", false);
        TextView noPlugin = openHistory("Hall Light").findViewById(R.id.deviceHistoryFragmentPluginNotEnabled);
        waitUntil(() -> noPlugin.getVisibility() == View.VISIBLE, 5000);
        assertEquals(mDevices.getString(R.string.indigoDevices_history_error_noPluginFound), noPlugin.getText().toString());
    }

    @Test
    public void mapMarksTheDevicesLocation() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IndigoDeviceLocationViewActivity.class)
                .putExtra(IndigoDeviceLocationViewActivity.DEVICE_PARCABLE, device(mDevices, "Pixel Phone"));
        IndigoDeviceLocationViewActivity activity = Robolectric.buildActivity(IndigoDeviceLocationViewActivity.class, intent).setup().get();
        assertEquals("Pixel Phone", ((TextView) activity.findViewById(R.id.deviceNameDisplay)).getText().toString());

        // Play services draws no map here: the activity is handed a map whose delegate records the marker it is asked for
        List<MarkerOptions> markers = new ArrayList<>();
        // Every call on the proxy returns null. Only addMarker calls are recorded, each with the
        // options it was given.
        IGoogleMapDelegate delegate = (IGoogleMapDelegate) Proxy.newProxyInstance(IGoogleMapDelegate.class.getClassLoader(),
                new Class<?>[]{IGoogleMapDelegate.class}, (proxy, method, args) -> {
                    if (method.getName().equals("addMarker")) markers.add((MarkerOptions) args[0]);
                    return null;
                });
        // Called directly, in place of the callback that Play services would make.
        activity.onMapReady(new GoogleMap(delegate));
        assertEquals(1, markers.size());
        // These are the latitude and longitude states shown for the same device on the details
        // screen, matched to within 1e-9.
        assertEquals(51.5033, markers.get(0).getPosition().latitude, 1e-9);
        assertEquals(-0.1196, markers.get(0).getPosition().longitude, 1e-9);
        assertEquals("Pixel Phone", markers.get(0).getTitle());
    }

    @Test
    public void videoFeedsPlayTheDevicesAddressOrTheUriAcrossRecreation() {
        tap(mDevices, "Outside");
        waitUntil(() -> position(mDevices, "Front Door Camera") >= 0, 5000);
        // Tapping a camera row starts the feed activity, and the next started intent is checked to
        // be that activity.
        tap(mDevices, "Front Door Camera");
        Intent feed = nextStarted();
        assertEquals(IndigoDevicesVideoFeedActivity.class.getName(), feed.getComponent().getClassName());
        ActivityController<IndigoDevicesVideoFeedActivity> controller = Robolectric.buildActivity(IndigoDevicesVideoFeedActivity.class, feed).setup();
        // The expected address is read from the device's VideoFeedUrl property on the server
        // rather than written into the test.
        assertEquals(mServer.getDeviceProperty("Front Door Camera", "VideoFeedUrl"), feedUri(controller.get()));
        // recreate destroys and rebuilds the activity as a configuration change would. The same
        // address must still be playing afterwards.
        assertEquals(mServer.getDeviceProperty("Front Door Camera", "VideoFeedUrl"), feedUri(controller.recreate().get()));

        // A URI extra given without any device is played exactly as given.
        Intent uri = new Intent(RuntimeEnvironment.getApplication(), IndigoDevicesVideoFeedActivity.class)
                .putExtra(IndigoDevicesVideoFeedActivity.VIDEOURI_EXTRA, "rtsp://camera.local/stream");
        controller = Robolectric.buildActivity(IndigoDevicesVideoFeedActivity.class, uri).setup();
        assertEquals("rtsp://camera.local/stream", feedUri(controller.get()));
        assertEquals("rtsp://camera.local/stream", feedUri(controller.recreate().get()));
    }

    /**
     * Returns the URI that Robolectric's VideoView shadow recorded when the activity set its
     * video.
     */
    private static String feedUri(Activity activity) {
        VideoView video = activity.findViewById(R.id.deviceActionVideoFeedView);
        return shadowOf(video).getVideoURIString();
    }
}
