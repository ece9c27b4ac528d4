/*
 * Robolectric tests for the action group list screen and for the notification buttons that run a
 * group, all against the server that the IndigoServerRule rule provides. Tests find rows by name
 * through ListRows and tap them. Each run is sent in the background, so they then poll the
 * server's device states and variables until the group's effect shows. frontList reads whichever
 * fragment is in front, so after a folder opens it returns the folder's rows, not the root list
 * behind it.
 */
package com.zennorio.domoPad.indigoActionGroups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.helpAndSettings.utilities.NotificationHelper;
import com.zennorio.domoPad.indigoActionGroups.activities.IndigoActionGroupsActivity;
import com.zennorio.domoPad.indigoActionGroups.dataAccess.IndigoActionGroup;
import com.zennorio.domoPad.indigoActionGroups.widgets.IndigoActionGroupWidgetExecutor;
import com.zennorio.domoPad.testsupport.IndigoServerRule;
import com.zennorio.domoPad.testsupport.ListRows;
import com.zennorio.domoPad.testsupport.StandInTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class IndigoActionGroupsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Wraps each test; indigo.server() gives the server whose states the tests read and which one
     * test stops.
     */
    @Rule
    public final IndigoServerRule indigo = new IndigoServerRule();

    /**
     * The list view of the fragment now in the main container. It is looked up again on every
     * call, because opening a folder changes which fragment is there.
     */
    private static ListView frontList(IndigoActionGroupsActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.indigoListMainContent).getView().findViewById(R.id.indigoActionGroupsListView);
    }

    @Test
    public void browsesIntoAFolderRefreshesItAndRunsAGroupOnceConfirmed() {
        IndigoActionGroupsActivity activity = Robolectric.buildActivity(IndigoActionGroupsActivity.class).setup().get();
        // Waits for the root list to load before a folder is opened.
        ListRows.waitFor(frontList(activity), "Good Night");
        ListRows.click(frontList(activity), "Scenes");
        StandInTestSupport.waitUntil(() -> ListRows.find(frontList(activity), "Movie Time") >= 0, 10000);
        // A root-level group is gone from the front list once the folder is showing.
        assertEquals(-1, ListRows.find(frontList(activity), "Good Night"));

        // The refresh reloads the folder in front, not the root list behind it
        shadowOf(activity).clickMenuItem(R.id.actionbar_item_dataScreen_refresh);
        SwipeRefreshLayout frontSpinner = activity.getSupportFragmentManager().findFragmentById(R.id.indigoListMainContent)
                .getView().findViewById(R.id.swipeRefreshContainer);
        // The spinner is taken from the front fragment. It must be spinning right after the menu
        // tap and stop once the folder has reloaded.
        assertTrue(frontSpinner.isRefreshing());
        StandInTestSupport.waitUntil(() -> !frontSpinner.isRefreshing(), 10000);

        ListRows.click(frontList(activity), "Movie Time");
        // Confirmation is on unless the preference turns it off, so the tap shows a dialog that
        // names the group in quotes.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Run the action group \"Movie Time\"?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the group sets Kitchen Dimmer to 20, and a toast then reports that it was sent.
        StandInTestSupport.waitUntil(() -> "20".equals(indigo.server().getDeviceState("Kitchen Dimmer", "brightnessLevel")), 10000);
        StandInTestSupport.waitUntil(() -> "Action group sent".equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    @Test
    public void withConfirmationOffATapRunsTheGroupAtOnce() {
        // With the confirm preference off, no dialog appears and the tap starts the run.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("prefKey_guiOptionsCategory_confirmActionGroupExec", false).apply();
        IndigoActionGroupsActivity activity = Robolectric.buildActivity(IndigoActionGroupsActivity.class).setup().get();
        ListRows.click(frontList(activity), "Good Night");
        assertNull(ShadowDialog.getLatestDialog());
        StandInTestSupport.waitUntil(() -> "Night".equals(indigo.server().getVariableValue("houseMode")), 10000);
        assertEquals("off", indigo.server().getDeviceState("Hall Light", "onOffState"));
    }

    @Test
    public void groupsRunUnderALocaleThatWritesItsOwnDigits() {
        Locale given = Locale.getDefault();
        // Egyptian Arabic writes numbers with Arabic-Indic digits, so a value formatted through
        // the default locale would come out in those digits. The run still has to change
        // houseMode.
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("prefKey_guiOptionsCategory_confirmActionGroupExec", false).apply();
            IndigoActionGroupsActivity activity = Robolectric.buildActivity(IndigoActionGroupsActivity.class).setup().get();
            ListRows.click(frontList(activity), "Good Night");
            StandInTestSupport.waitUntil(() -> "Night".equals(indigo.server().getVariableValue("houseMode")), 10000);
        } finally {
            // Restored in finally, so later tests run under the locale they started with.
            Locale.setDefault(given);
        }
    }

    @Test
    public void aListStillLoadingWhenTheScreenStopsFillsOnceItIsBack() {
        ActivityController<IndigoActionGroupsActivity> screen;
        // The stand-in answers one request at a time, so holding it keeps the first load waiting
        synchronized (indigo.server()) {
            screen = Robolectric.buildActivity(IndigoActionGroupsActivity.class).setup();
            // Lets 1000 ms of background time pass, so the request is in flight before the
            // lifecycle round trip.
            StandInTestSupport.runFor(1000);
            screen.pause().stop().restart().start().resume();
        }
        // Once the monitor is released, the pending load must still fill the resumed screen.
        ListRows.waitFor(frontList(screen.get()), "Good Night");
    }

    @Test
    public void aGroupKeepsAQuotedNameInItsStoredForm() {
        // The escaped quotes in the name must survive the JSON form and come back unchanged.
        String stored = new IndigoActionGroup(2001, "Say \"Good Night\"", false).getJSONRepresentation();
        assertEquals("Say \"Good Night\"", IndigoActionGroup.fromJSONRepresentation(stored).getActionGroupName());
    }

    /** Posts an actionable alert and presses its first button, as the notification shade does. */
    private ShadowNotificationManager pressAlertButton() {
        // Posts notification 7 at high importance, with Leaving Home as the first button and Good
        // Night as the second.
        NotificationHelper.postDeviceActionableNotification(context, 7, "Front door opened", new IndigoActionGroup(2003, "Leaving Home", false),
                new IndigoActionGroup(2001, "Good Night", false), NotificationHelper.DOMOPAD_GCM_EXTRA_IMPORANCELEVEL_HIGH);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // Looked up by the tag and the id 7 used when it was posted.
        Notification alert = notifications.getNotification("HousePadActionAlert", 7);
        assertEquals("Leaving Home", alert.actions[0].title);
        // The button's pending intent is unwrapped to its saved intent, and that intent is
        // delivered straight to the executor service.
        Intent button = shadowOf(alert.actions[0].actionIntent).getSavedIntent();
        Robolectric.buildIntentService(IndigoActionGroupWidgetExecutor.class, button).create().startCommand(0, 1);
        return notifications;
    }

    @Test
    public void anAlertButtonRunsItsGroupAndClearsTheAlert() {
        ShadowNotificationManager notifications = pressAlertButton();
        // The alert is removed once the group has been handled. After that, the lock and houseMode
        // show the effect of the Leaving Home group.
        StandInTestSupport.waitUntil(() -> notifications.getNotification("HousePadActionAlert", 7) == null, 10000);
        assertEquals("on", indigo.server().getDeviceState("Front Door Lock", "onOffState"));
        assertEquals("Away", indigo.server().getVariableValue("houseMode"));
    }

    @Test
    public void anAlertButtonThatCannotReachTheServerPostsTheErrorNotification() {
        // Stopping the server first makes the run unable to reach it.
        indigo.server().stop();
        ShadowNotificationManager notifications = pressAlertButton();
        StandInTestSupport.waitUntil(() -> notifications.getNotification("HousePadActionAlert", 7) == null, 10000);
        // Finds the error notification by its title among all posted notifications; its text must
        // not be empty.
        Notification error = notifications.getAllNotifications().stream()
                .filter(n -> "Action group failed".equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().orElse(null);
        assertTrue(error != null);
        assertFalse(error.extras.getString(Notification.EXTRA_TEXT).isEmpty());
    }
}
