/*
 * Drives the push messaging service under Robolectric with data messages built the way FCM
 * delivers them. It then checks what each message left behind: stored rows, posted notifications
 * and their channels, started activities, the pending job and the text-to-speech shadow. Each test
 * starts from configured(), which clears static state left by earlier tests, so the result does
 * not depend on run order. The helpers work as a pair: push carries a message in, and rows and
 * tagged read the outcome back, with rows listed newest first and notifications found by tag and
 * row id.
 */
package com.zennorio.domoPad.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.Display;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.zennorio.domoPad.R;
import com.zennorio.domoPad.Services.PushNotifications.GCMNotificationListenerService;
import com.zennorio.domoPad.dataAccessLayer.sqlLite.DomoPadSQLOpenHelper;
import com.zennorio.domoPad.helpAndSettings.utilities.SettingsHelper;
import com.zennorio.domoPad.homeDashboard.HomeDashboard;
import com.zennorio.domoPad.indigoActionGroups.dataAccess.IndigoActionGroup;
import com.zennorio.domoPad.indigoControlPages.activities.IndigoControlPageNativeDisplayActivity;
import com.zennorio.domoPad.indigoControlPages.dataAccess.IndigoControlPageDefinition;
import com.zennorio.domoPad.notifications.dataAccess.PushNotificationRow;
import com.zennorio.domoPad.notifications.dataAccess.PushNotificationTableHelper;
import com.zennorio.domoPad.testsupport.StandInTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import standin.backend.BackendStandInServer;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The manager whose shadow and active notifications the tests read; the inbox notification
     * sits under NOTIFICATION_ID with no tag, while action alerts and control-page offers sit
     * under their own tag and row id.
     */
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void configured() {
        // Runs first so the lifecycle counters read zero and no app screen counts as in front. The
        // alert and control-page tests rely on this to reach the no-screen handling before they
        // build a HomeDashboard.
        StandInTestSupport.forgetEarlierTests();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("prefKey_connectionCategory_internalIP", "127.0.0.1").apply();
    }

    /** Hands the messaging service a data message, as FCM would. */
    static void push(String... keyValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        // Reads the arguments as key, value pairs: push("A","1","B","2") adds A=1 and B=2. With an
        // odd count, keyValues[i + 1] runs past the end on the last key and throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) message.addData(keyValues[i], keyValues[i + 1]);
        // Creates a fresh service for each message and calls onMessageReceived on the test thread,
        // so synchronous handling is done when push returns; anything posted to the main looper
        // needs runFor.
        Robolectric.buildService(GCMNotificationListenerService.class).create().get().onMessageReceived(message.build());
    }

    private ArrayList<PushNotificationRow> rows() {
        // Opens the database on each call and closes it after reading, so every call sees the rows
        // written by all pushes so far.
        android.database.sqlite.SQLiteDatabase db = DomoPadSQLOpenHelper.getReadOnlyDB(context);
        ArrayList<PushNotificationRow> rows = PushNotificationTableHelper.getAllNotifications(db);
        db.close();
        return rows;
    }

    private Notification tagged(String tag, long id) {
        for (android.service.notification.StatusBarNotification posted : notifications.getActiveNotifications()) {
            // Matches both tag and id because one tag holds several notifications, each under its
            // own row id; returns null when none matches.
            if (tag.equals(posted.getTag()) && posted.getId() == id) return posted.getNotification();
        }
        return null;
    }

    @Test
    public void alertPushPostsTheInboxNotificationAndBadgeOrTellsTheScreenInFront() {
        // Set before the first push so the setting is in force while both alerts are handled.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("prefKey_guiOptionsCategory_useNotificationShadeAccess", true).apply();
        push("NotificationType", "Alert", "IndigoAlert", "Front door opened", "Importance", "normal");
        // This second alert is the newest, so it comes first in the table and in the inbox lines,
        // while the title and info text count both messages.
        push("NotificationType", "Alert", "IndigoAlert", "Garage left open", "Importance", "critical");

        assertEquals("Garage left open", rows().get(0).getMessageText());
        assertEquals("critical", rows().get(0).getMessageType());
        Notification inbox = shadowOf(notifications).getNotification(GCMNotificationListenerService.NOTIFICATION_ID);
        assertEquals("2 new Indigo messages", inbox.extras.getString(NotificationCompat.EXTRA_TITLE));
        CharSequence[] lines = inbox.extras.getCharSequenceArray(NotificationCompat.EXTRA_TEXT_LINES);
        assertEquals("Garage left open", lines[0].toString());
        assertEquals("Front door opened", lines[1].toString());
        assertEquals("2", inbox.extras.getString(NotificationCompat.EXTRA_INFO_TEXT));
        // A channel must exist for the id each notification carries, since Android 8 and later
        // drop notifications on unknown channels.
        assertNotNull(notifications.getNotificationChannel(inbox.getChannelId()));
        Notification ongoing = shadowOf(notifications).getNotification(99);
        assertEquals("2", ongoing.extras.getString(NotificationCompat.EXTRA_INFO_TEXT));
        assertNotNull(notifications.getNotificationChannel(ongoing.getChannelId()));

        // Building the dashboard makes an app screen the one in front, which changes how the next
        // alert is handled.
        HomeDashboard dashboard = Robolectric.buildActivity(HomeDashboard.class).setup().get();
        assertEquals("2", ((TextView) dashboard.findViewById(R.id.actionBarAlertItemBadge)).getText().toString());

        // Clears what is posted so the null check below shows that the third alert, with a screen
        // in front, posts no inbox notification.
        notifications.cancelAll();
        push("NotificationType", "Alert", "IndigoAlert", "Back door opened", "Importance", "low");
        assertNull(shadowOf(notifications).getNotification(GCMNotificationListenerService.NOTIFICATION_ID));
        // The badge update reaches the dashboard through the main looper, so runFor gives it time;
        // the badge then counts all three stored alerts.
        StandInTestSupport.runFor(100);
        assertEquals("3", ((TextView) dashboard.findViewById(R.id.actionBarAlertItemBadge)).getText().toString());
    }

    @Test
    public void actionAlertButtonsCarryTheirOwnAlertsGroups() {
        // Buttons come as numbered keys, Action1Name with Action1Group and Action2Name with
        // Action2Group; the first alert carries two buttons and the second carries one.
        push("NotificationType", "ActionAlert", "IndigoAlert", "Motion in the garden", "Importance", "normal",
                "Action1Name", "Lights On", "Action1Group", "201", "Action2Name", "Sound Alarm", "Action2Group", "202");
        push("NotificationType", "ActionAlert", "IndigoAlert", "Water leak", "Importance", "critical",
                "Action1Name", "Close Valve", "Action1Group", "301");

        // The earlier push sits at index 1 because rows come newest first; its row id is also its
        // notification id under the action-alert tag.
        long firstId = rows().get(1).getPushNotificationId();
        Notification first = tagged(GCMNotificationListenerService.DOMOPAD_GCM_EXTRA_DOMOPADMSGTYPE_ACTIONALERT_TAG, firstId);
        Notification second = tagged(GCMNotificationListenerService.DOMOPAD_GCM_EXTRA_DOMOPADMSGTYPE_ACTIONALERT_TAG, rows().get(0).getPushNotificationId());
        assertEquals(2, first.actions.length);
        assertEquals("Sound Alarm", first.actions[1].title.toString());
        assertEquals(1, second.actions.length);
        assertNotNull(notifications.getNotificationChannel(second.getChannelId()));

        // Each button's PendingIntent carries the IndigoActionGroup of its own message, so 201,
        // 202 and 301 stay apart although both notifications share one tag.
        assertEquals(201, actionGroup(first.actions[0]).getIndigoItemId());
        assertEquals(202, actionGroup(first.actions[1]).getIndigoItemId());
        assertEquals(301, actionGroup(second.actions[0]).getIndigoItemId());
        // The button intent also names its source notification as an int, the long row id cast
        // down.
        assertEquals((int) firstId, shadowOf(first.actions[0].actionIntent).getSavedIntent().getIntExtra("SourceNotificationId", 0));
    }

    private static IndigoActionGroup actionGroup(Notification.Action action) {
        // Reads the intent saved behind the button's PendingIntent, where the action group is a
        // parcelable extra.
        return shadowOf(action.actionIntent).getSavedIntent().getParcelableExtra("IndigoActionGroup");
    }

    @Test
    public void controlPageRequestFollowsTheSwitchSetting() {
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // With NEVER the request is dropped: no row is stored and no activity starts.
        prefs.edit().putString("prefKey_controlPagesCategory_indigoControl_switchType", "NEVER").apply();
        push("NotificationType", "CPDisplayRequest", "ControlPageId", "500", "ControlPageName", "Kitchen");
        assertTrue(rows().isEmpty());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // No screen of the app in front: ALWAYS opens the page, the default offers it in a notification
        prefs.edit().putString("prefKey_controlPagesCategory_indigoControl_switchType", "ALWAYS").apply();
        push("NotificationType", "CPDisplayRequest", "ControlPageId", "500", "ControlPageName", "Kitchen");
        // With no screen in front, ALWAYS starts the native display activity from the application,
        // with the page id in the CPDEFINITION extra.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(IndigoControlPageNativeDisplayActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(500, ((IndigoControlPageDefinition) opened.getParcelableExtra("CPDEFINITION")).getIndigoItemId());

        // DIMMED posts one notification per request under the show-control-page tag and its row
        // id; each content intent carries its own page, 500 and 600.
        prefs.edit().putString("prefKey_controlPagesCategory_indigoControl_switchType", "DIMMED").apply();
        push("NotificationType", "CPDisplayRequest", "ControlPageId", "500", "ControlPageName", "Kitchen");
        push("NotificationType", "CPDisplayRequest", "ControlPageId", "600", "ControlPageName", "Cinema");
        // Kitchen was pushed first, so its row is at index 1.
        Notification kitchen = tagged(GCMNotificationListenerService.DOMOPAD_GCM_EXTRA_DOMOPADMSGTYPE_SHOWCP_TAG, rows().get(1).getPushNotificationId());
        Notification cinema = tagged(GCMNotificationListenerService.DOMOPAD_GCM_EXTRA_DOMOPADMSGTYPE_SHOWCP_TAG, rows().get(0).getPushNotificationId());
        assertNotNull(notifications.getNotificationChannel(kitchen.getChannelId()));
        assertEquals(500, ((IndigoControlPageDefinition) shadowOf(kitchen.contentIntent).getSavedIntent().getParcelableExtra("CPDEFINITION")).getIndigoItemId());
        assertEquals(600, ((IndigoControlPageDefinition) shadowOf(cinema.contentIntent).getSavedIntent().getParcelableExtra("CPDEFINITION")).getIndigoItemId());

        // A screen of the app in front opens the page itself
        prefs.edit().putString("prefKey_controlPagesCategory_indigoControl_switchType", "APPOPEN").apply();
        HomeDashboard dashboard = Robolectric.buildActivity(HomeDashboard.class).setup().get();
        // The dashboard is built first so a screen is in front; clearing the application's started
        // activities leaves only what the push starts, which the dashboard's shadow then returns.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        push("NotificationType", "CPDisplayRequest", "ControlPageId", "700", "ControlPageName", "Hall");
        opened = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(700, ((IndigoControlPageDefinition) opened.getParcelableExtra("CPDEFINITION")).getIndigoItemId());
        // Only the two DIMMED requests are in the table at the end; the NEVER, ALWAYS and APPOPEN
        // requests added no row.
        assertEquals(2, rows().size());
    }

    @Test
    public void statusRequestStartsAnUpdateAndAnnouncementsAreSpokenOrStored() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("prefKey_statusUpdater_enabled", true).apply();
        push("NotificationType", "UpdateStatusRequest");
        // Lets any posted step finish before the pending job with id 1218 is looked up.
        StandInTestSupport.runFor(100);
        assertNotNull(((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1218));

        push("NotificationType", "AnnounceText", "MessageText", "Dinner is ready");
        push("NotificationType", "AnnounceText", "MessageText", "Doors are locked");   // before the engine is ready
        StandInTestSupport.runFor(100);
        // The engine lives in a static field of the service, so it is shared by the separate
        // service instance each push builds; reflection reads it.
        TextToSpeech speech = ReflectionHelpers.getStaticField(GCMNotificationListenerService.class, "mTextToSpeechService");
        // Firing onInit with SUCCESS lets the engine speak; both texts then come out in push
        // order, so texts received before init are held and spoken afterwards.
        shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Arrays.asList("Dinner is ready", "Doors are locked"), shadowOf(speech).getSpokenTextList());
        // Spoken announcements store no row.
        assertTrue(rows().isEmpty());

        Display screen = ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE)).getDisplays()[0];
        // With the first display off, an announcement is stored as a critical row and posted under
        // NOTIFICATION_ID with the text as its content.
        shadowOf(screen).setState(Display.STATE_OFF);
        push("NotificationType", "AnnounceText", "MessageText", "Smoke in the kitchen");
        assertEquals("critical", rows().get(0).getMessageType());
        Notification posted = shadowOf(notifications).getNotification(GCMNotificationListenerService.NOTIFICATION_ID);
        assertEquals("Smoke in the kitchen", posted.extras.getString(NotificationCompat.EXTRA_TEXT));
    }

    @Test
    public void newTokenIsStoredAndRegisteredWithTheBackend() throws Exception {
        BackendStandInServer backend = StandInTestSupport.startBackend();
        try {
            // Calls onNewToken directly on a freshly created service, after startBackend has
            // pointed the backend root setting at the local server.
            Robolectric.buildService(GCMNotificationListenerService.class).create().get().onNewToken("token-1");

            String pairingId = SettingsHelper.getDomoPadPairingId(context);
            // The backend keys registrations by the pairing id from SettingsHelper; the record
            // holds the token, Build.MODEL and an app version beginning with v.
            Map<String, String> record = backend.getRegistration(pairingId);
            assertEquals("token-1", record.get("gcmRegistrationId"));
            assertEquals(Build.MODEL, record.get("deviceModel"));
            assertTrue(record.get("appVersion").startsWith("v"));
            assertEquals("token-1", PreferenceManager.getDefaultSharedPreferences(context).getString("prefKey_gcmRegistrationId", ""));
        } finally {
            // Stopped in finally so the server is shut down even when an assertion fails.
            backend.stop();
        }
    }
}
