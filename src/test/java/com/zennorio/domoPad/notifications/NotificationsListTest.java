/*
 * Checks the notifications list screen and the push notification table behind it. Alerts are
 * pushed through PushNotificationsTest.push as alternating keys and values. rows opens a read-only
 * database, reads every stored notification and closes it, so each call sees the table as it is
 * now. One test covers newest-first order, read and seen flags, a live insert, deletion by swipe
 * and the clear-all menu; the other sends the delete intents of posted system notifications and
 * checks which rows become seen.
 */
package com.zennorio.domoPad.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.dataAccessLayer.sqlLite.DomoPadSQLOpenHelper;
import com.zennorio.domoPad.notifications.activities.NotificationsListActivity;
import com.zennorio.domoPad.notifications.dataAccess.PushNotificationRow;
import com.zennorio.domoPad.notifications.dataAccess.PushNotificationTableHelper;
import com.zennorio.domoPad.testsupport.StandInTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class NotificationsListTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void configured() {
        StandInTestSupport.forgetEarlierTests();
        // Stores a server address before each test so the app starts with a connection set.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("prefKey_connectionCategory_internalIP", "127.0.0.1").apply();
    }

    private ArrayList<PushNotificationRow> rows() {
        SQLiteDatabase db = DomoPadSQLOpenHelper.getReadOnlyDB(context);
        ArrayList<PushNotificationRow> rows = PushNotificationTableHelper.getAllNotifications(db);
        // Closed here since each call opens its own handle; the returned list stays usable after
        // the close.
        db.close();
        return rows;
    }

    /**
     * Reads the message from the adapter's item rather than from the row views.
     */
    private static String textAt(ListView list, int position) {
        return ((PushNotificationRow) list.getAdapter().getItem(position)).getMessageText();
    }

    /**
     * Simulates a horizontal drag across a row: down 5 px inside its left edge, moves to 60 px and
     * to 5 px short of the list's right edge, then up at that last point.
     */
    private static void swipeAway(ListView list, int position) {
        View row = list.getChildAt(position);
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        // y sits at the row's vertical middle so every event stays on the same row.
        float y = at[1] + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        float[] xs = { at[0] + 5, at[0] + 60, at[0] + list.getWidth() - 5 };
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            // Events share one down time and are 10 ms apart, so the moves end at 20 ms and the up
            // follows at 40 ms.
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, action, xs[i], y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, xs[2], y, 0));
    }

    @Test
    public void listShowsAlertsNewestFirstMarksThemReadAndDeletesBySwipeAndClearAll() {
        PushNotificationsTest.push("NotificationType", "Alert", "IndigoAlert", "Front door opened", "Importance", "normal");
        PushNotificationsTest.push("NotificationType", "ActionAlert", "IndigoAlert", "Motion in the garden", "Importance", "normal",
                "Action1Name", "Lights On", "Action1Group", "201");
        PushNotificationsTest.push("NotificationType", "Alert", "IndigoAlert", "Garage left open", "Importance", "critical");

        NotificationsListActivity activity = Robolectric.buildActivity(NotificationsListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.notificationsListView);
        // An item id above 0 means the list has loaded a stored row.
        StandInTestSupport.waitUntil(() -> list.getAdapter().getItemId(0) > 0, 5000);
        // Three pushes give newest first: the critical garage alert at 0 and the first alert at 2.
        assertEquals("Garage left open", textAt(list, 0));
        assertEquals("Front door opened", textAt(list, 2));
        // Opening the list marks every stored row read, and the first row returned is marked seen
        // as well.
        for (PushNotificationRow row : rows()) assertTrue(row.getIsRead());
        assertTrue(rows().get(0).getIsSeen());

        PushNotificationsTest.push("NotificationType", "Alert", "IndigoAlert", "Back door opened", "Importance", "low");
        // A push while the list is open adds the row at the top without reopening the screen.
        StandInTestSupport.waitUntil(() -> list.getAdapter().getCount() == 4, 5000);
        assertEquals("Back door opened", textAt(list, 0));

        // After the insert, position 1 holds "Garage left open"; the swipe deletes it from the
        // table, taking the count from 4 to 3.
        swipeAway(list, 1);
        StandInTestSupport.waitUntil(() -> rows().size() == 3, 5000);
        assertFalse(rows().stream().anyMatch(row -> row.getMessageText().equals("Garage left open")));

        // Clear all empties the table before the menu call returns, and the empty adapter gives -1
        // as the id at position 0.
        shadowOf(activity).clickMenuItem(R.id.notifications_menu_clearAll);
        assertTrue(rows().isEmpty());
        assertEquals(-1, list.getAdapter().getItemId(0));
    }

    @Test
    public void dismissingASystemNotificationMarksItsRowsSeen() throws Exception {
        PushNotificationsTest.push("NotificationType", "Alert", "IndigoAlert", "Front door opened", "Importance", "normal");
        PushNotificationsTest.push("NotificationType", "ActionAlert", "IndigoAlert", "Motion in the garden", "Importance", "normal",
                "Action1Name", "Lights On", "Action1Group", "201");
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification standard = null, actionable = null;
        for (StatusBarNotification posted : notifications.getActiveNotifications()) {
            // The standard alert is the untagged notification with id 1; the actionable one has
            // the tag HousePadActionAlert.
            if (posted.getTag() == null && posted.getId() == 1) standard = posted.getNotification();
            if ("HousePadActionAlert".equals(posted.getTag())) actionable = posted.getNotification();
        }

        // Sending the delete intent stands for the user dismissing the notification; here it marks
        // only the first row seen.
        actionable.deleteIntent.send();
        StandInTestSupport.runFor(100);
        assertTrue(rows().get(0).getIsSeen());
        assertFalse(rows().get(1).getIsSeen());

        // Dismissing the standard notification then marks the second row seen too.
        standard.deleteIntent.send();
        StandInTestSupport.runFor(100);
        assertTrue(rows().get(1).getIsSeen());
    }
}
