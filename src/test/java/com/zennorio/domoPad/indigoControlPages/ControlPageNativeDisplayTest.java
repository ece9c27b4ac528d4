/*
 * Robolectric tests that open a control page the way the page list does, then check its drawn
 * elements, its server and client actions, image fetching and caching, screen dimming, and a
 * device's own control page shown in a popup. openPage builds the activity from an intent that
 * carries the page definition and blocks until the element tagged "0_Caption" appears. element
 * looks views up by tag inside the fragment in the main frame, and title reads that caption. Each
 * test gets a fresh server from StandInServerTest and polls with waitUntil, because page loads,
 * status polls and image fetches finish asynchronously.
 */
package com.zennorio.domoPad.indigoControlPages;

import static com.zennorio.domoPad.testsupport.StandInTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.indigoControlPages.activities.IndigoControlPageDimmedCover;
import com.zennorio.domoPad.indigoControlPages.activities.IndigoControlPageListActivity;
import com.zennorio.domoPad.indigoControlPages.activities.IndigoControlPageNativeDisplayActivity;
import com.zennorio.domoPad.indigoControlPages.dataAccess.IndigoControlPageDefinition;
import com.zennorio.domoPad.indigoControlPages.views.CPImageView;
import com.zennorio.domoPad.indigoControlPages.views.ZoomViewLayout;
import com.zennorio.domoPad.indigoDevices.activities.IndigoDevicesActivity;
import com.zennorio.domoPad.indigoDevices.activities.IndigoDevicesVideoFeedActivity;
import com.zennorio.domoPad.testsupport.ListRows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ControlPageNativeDisplayTest extends StandInServerTest {
    /** Opens the page as the list does and waits until it is drawn. */
    static IndigoControlPageNativeDisplayActivity openPage(long id, String name) {
        // The definition travels under the "CPDEFINITION" extra, and every test here passes false
        // for the boolean argument.
        Intent intent = new Intent().putExtra("CPDEFINITION", new IndigoControlPageDefinition(id, false, name));
        IndigoControlPageNativeDisplayActivity activity = Robolectric.buildActivity(IndigoControlPageNativeDisplayActivity.class, intent).setup().get();
        // Once the caption element exists, the page fragment has a view and its elements have been
        // added, so callers may look up any element. If the page never draws, the test fails after
        // 10000 ms.
        waitUntil(() -> element(activity, "0_Caption") != null, 10000);
        return activity;
    }

    /** The view of element ServerIndex (or "index_Caption") on the page in the main frame. */
    static View element(IndigoControlPageNativeDisplayActivity activity, String tag) {
        // Lookups go through the fragment in the main content frame, not the whole activity, so an
        // element of a popup page in the other frame is not matched. getView is null before the
        // fragment has a view, and the next line turns that into a null result so waitUntil keeps
        // polling.
        View page = activity.getSupportFragmentManager().findFragmentById(R.id.indigoCPNativeDisplayMainContent).getView();
        // The tag is the element's index as a string for its body, or the index plus "_Caption"
        // for its label. For example, "2" is the Hall value and "2_Caption" is its label.
        return page == null ? null : page.findViewById(R.id.indigoCPNativeViewElementHost).findViewWithTag(tag);
    }

    @Test
    public void pageIsDrawnFromItsDefinitionAndFollowsTheServer() {
        IndigoControlPageNativeDisplayActivity activity = openPage(4001, "Main Page");

        // The caption's parent is the ZoomViewLayout that holds every element, and its background
        // colour comes from the page definition.
        ZoomViewLayout host = (ZoomViewLayout) element(activity, "0_Caption").getParent();
        assertEquals(0xFF1E2230, ((ColorDrawable) host.getBackground()).getColor());
        assertEquals("Stand-in Home", ((TextView) element(activity, "0_Caption")).getText().toString());
        TextView hall = (TextView) element(activity, "2");
        assertEquals("on", hall.getText().toString());
        // Element positions are kept in ZoomViewLayout layout params, and the Hall element is
        // expected at x 160.
        assertEquals(160, ((ZoomViewLayout.LayoutParams) hall.getLayoutParams()).x);
        assertEquals("Hall", ((TextView) element(activity, "2_Caption")).getText().toString());
        // Element 1 is an image element, so it is drawn as a CPImageView rather than a TextView.
        assertTrue(element(activity, "1") instanceof CPImageView);

        // a change made at the server shows at the next status poll
        server.setVariableValue("houseMode", "Away");
        // Nothing here asks for a refresh. The page's own periodic status poll must pick up the
        // new value, so the wait allows up to 10 seconds.
        waitUntil(() -> ((TextView) element(activity, "3")).getText().toString().equals("Away"), 10000);

        // a tap on an element with a server action runs it at the server, and the page follows
        element(activity, "1").performClick();
        // Element 1 carries a server action that turns the dimmer off, and this wait proves the
        // server ran it.
        waitUntil(() -> "0".equals(server.getDeviceState("Kitchen Dimmer", "brightnessLevel")), 10000);
        // This second wait proves that the page then requested the element's off-state image, so
        // the display follows the device.
        waitUntil(() -> server.getControlPages().getImageRequests().contains("/images/controls/devices/lightbulb_large+off.png"), 10000);
    }

    /**
     * Returns an empty string instead of null while no caption is drawn, so waitUntil lambdas can
     * call equals during a page switch.
     */
    static String title(IndigoControlPageNativeDisplayActivity activity) {
        View caption = element(activity, "0_Caption");
        return caption == null ? "" : ((TextView) caption).getText().toString();
    }

    @Test
    public void clientActionsDoWhatTheirCodesSay() {
        IndigoControlPageNativeDisplayActivity activity = openPage(4001, "Main Page");
        FragmentManager fragments = activity.getSupportFragmentManager();

        // 1014: the device's dialog, the variable's editor
        element(activity, "2").performClick();
        // The device dialog is found right after the tap. The variable editor is only checked
        // after the main looper has run its pending tasks.
        assertNotNull(fragments.findFragmentByTag("DevicePopupAction"));
        element(activity, "3").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(fragments.findFragmentByTag("VariablePopupEditor"));

        // 1015 in a new window: the page in the popup frame, closed by a touch outside it
        element(activity, "6").performClick();
        // The cover is shown over the main page while a popup page is open, and touches on it
        // close the popup.
        View cover = activity.findViewById(R.id.indigoCPNativeDisplayPopupCover);
        assertEquals(View.VISIBLE, cover.getVisibility());
        // The popup page loads asynchronously into the popup frame. Its element "1" appearing
        // there shows that the page opened in the popup and did not replace the main page.
        waitUntil(() -> fragments.findFragmentById(R.id.indigoCPNativeDisplayPopupContent).getView().findViewWithTag("1") != null, 10000);
        // A synthetic ACTION_DOWN at (1,1) lands on the cover outside the popup, and the next
        // assertion checks that the popup frame was hidden in response.
        cover.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(View.GONE, activity.findViewById(R.id.indigoCPNativeDisplayPopupContent).getVisibility());

        // 1016: rtsp to the video feed, launch:// to the app, other links to Android
        element(activity, "9").performClick();
        // Robolectric records started activities instead of launching them. Each
        // getNextStartedActivity call consumes one entry, so the checks must follow the order of
        // the taps.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(IndigoDevicesVideoFeedActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("rtsp://127.0.0.1:8554/frontdoor", started.getStringExtra("VideoUri"));
        ResolveInfo settingsApp = new ResolveInfo();
        settingsApp.activityInfo = new ActivityInfo();
        settingsApp.activityInfo.packageName = "com.android.settings";
        settingsApp.activityInfo.name = "com.android.settings.Settings";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.android.settings"), settingsApp);
        element(activity, "10").performClick();
        assertEquals("com.android.settings", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        element(activity, "11").performClick();
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.com/"), started.getData());

        // 1019: the page list
        element(activity, "12").performClick();
        assertEquals(IndigoControlPageListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // 1015 goes to a page, 1017 replaces it (no way back to it), 1018 goes back
        element(activity, "5").performClick();
        waitUntil(() -> title(activity).equals("Kitchen"), 10000);
        element(activity, "5_Caption").performClick();
        waitUntil(() -> title(activity).equals("Garden"), 10000);
        element(activity, "4_Caption").performClick();
        waitUntil(() -> title(activity).equals("Stand-in Home"), 10000);
        // After the replacement and the back step, no fragment back-stack entries remain.
        assertEquals(0, fragments.getBackStackEntryCount());
    }

    /**
     * Counts server image requests that start with the given path, so a request with extra text
     * after the path still counts.
     */
    int requestsOf(String path) {
        int count = 0;
        for (String request : server.getControlPages().getImageRequests()) if (request.startsWith(path)) count++;
        return count;
    }

    @Test
    public void imagesComeWithTheServersAuthAreCachedAndRefreshingImagesReload() {
        IndigoControlPageNativeDisplayActivity activity = openPage(4001, "Main Page");
        // Both image elements must have drawables before requests are counted, so their first
        // fetches have finished.
        waitUntil(() -> ((ImageView) element(activity, "1")).getDrawable() != null && ((ImageView) element(activity, "5")).getDrawable() != null, 10000);
        // A count of exactly one shows that the on-state bulb image was fetched once and not
        // again.
        assertEquals(1, requestsOf("/images/controls/devices/lightbulb_large+on.png"));
        // Fetched images are written to the app-private "controlPages" directory, which must hold
        // at least one entry by now.
        assertTrue(activity.getDir("controlPages", Context.MODE_PRIVATE).list().length > 0);
        // The refreshing image element is fetched again while the page sits untouched, so at least
        // two requests for it are expected.
        waitUntil(() -> requestsOf("/refreshingimage") >= 2, 10000);

        // the page opened again takes its images from the cache
        IndigoControlPageNativeDisplayActivity again = openPage(4001, "Main Page");
        waitUntil(() -> ((ImageView) element(again, "5")).getDrawable() != null, 10000);
        // The rooms image count stays at 1, so the second page drew element 5 from the cache.
        assertEquals(1, requestsOf("/images/controls/static/Rooms.png"));
    }

    @Test
    public void pageDimsAfterInactivityAndATouchBringsItBack() {
        // A timeout of 0 makes the inactivity dim start at once. A brightness of 25 comes out as a
        // window brightness of 0.25 below.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("prefKey_guiOptionsCategory_dimScreenOnInactivityTimeOut", 0)
                .putInt("prefKey_guiOptionsCategory_dimScreenOnInactivityBrightness", 25).apply();
        IndigoControlPageNativeDisplayActivity activity = openPage(4001, "Main Page");
        // The dimmed cover is started for a result, so the wait peeks the for-result queue.
        // Peeking leaves the entry there for the get on the next line.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 30000);
        ShadowActivity.IntentForResult dim = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(IndigoControlPageDimmedCover.class.getName(), dim.intent.getComponent().getClassName());
        assertEquals(1000, dim.requestCode);

        // Robolectric does not launch the recorded intent, so the cover is built from it directly.
        IndigoControlPageDimmedCover cover = Robolectric.buildActivity(IndigoControlPageDimmedCover.class, dim.intent).setup().get();
        assertEquals(0.25f, cover.getWindow().getAttributes().screenBrightness, 0.001f);
        cover.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(cover.isFinishing());

        // a page pushed while dimmed (switch type DIMMED) is shown by the page activity
        IndigoControlPageDimmedCover coverAgain = Robolectric.buildActivity(IndigoControlPageDimmedCover.class, dim.intent).setup().get();
        // A page change request is refused for switch type "NEVER" and accepted for "DIMMED".
        assertFalse(coverAgain.onControlPageChangeRequest("NEVER", new IndigoControlPageDefinition(4002, false, "Kitchen")));
        assertTrue(coverAgain.onControlPageChangeRequest("DIMMED", new IndigoControlPageDefinition(4002, false, "Kitchen")));
        // The cover's result code and intent are handed back to the page activity as if the cover
        // had returned, and the page then switches to Kitchen.
        shadowOf(activity).receiveResult(dim.intent, shadowOf(coverAgain).getResultCode(), shadowOf(coverAgain).getResultIntent());
        waitUntil(() -> title(activity).equals("Kitchen"), 10000);
    }

    @Test
    public void deviceWithItsOwnControlPageOpensItInAPopupSizedToThePage() {
        IndigoDevicesActivity activity = Robolectric.buildActivity(IndigoDevicesActivity.class).setup().get();
        ListRows.click(shownDevices(activity), "Outside");
        waitUntil(() -> ListRows.find(shownDevices(activity), "Garage Door") >= 0, 10000);
        ListRows.click(shownDevices(activity), "Garage Door");
        // A device with its own control page opens a DialogFragment tagged "DeviceCPActionPopup"
        // instead of the usual device dialog.
        DialogFragment popup = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DeviceCPActionPopup");
        // The width is recorded before the page loads. Once it changes, the popup has been resized
        // to the page.
        int startWidth = popup.getDialog().getWindow().getAttributes().width;
        waitUntil(() -> popup.getDialog().getWindow().getAttributes().width != startWidth, 10000);
        // The expected width-to-height ratio is 240/160 = 1.5, with a tolerance of 0.02.
        assertEquals(240f / 160f, (float) popup.getDialog().getWindow().getAttributes().width / popup.getDialog().getWindow().getAttributes().height, 0.02f);

        // its server action works from the device screen
        waitUntil(() -> popup.getChildFragmentManager().getFragments().get(0).getView().findViewWithTag("0") != null, 10000);
        popup.getChildFragmentManager().getFragments().get(0).getView().findViewWithTag("0").performClick();
        waitUntil(() -> "on".equals(server.getDeviceState("Garage Door", "onOffState")), 10000);
    }

    static ListView shownDevices(IndigoDevicesActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.indigoListMainContent).getView().findViewById(R.id.indigoDevicesListView);
    }
}
