package com.zennorio.domoPad.Services.PushNotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.zennorio.domoPad.dataAccessLayer.sqlLite.DomoPadSQLOpenHelper;
import com.zennorio.domoPad.notifications.dataAccess.PushNotificationTableHelper;

/**
 * A {@link BroadcastReceiver} implementation used to receive an intent when a push notification is dismissed from the status bar.
 *
 * Used to update the unread flag on the locally stored push notification reader.
 */
public class PushNotificationDismissedReceiver extends BroadcastReceiver {

    /**
     * Handles the dismissed message intent.
     * @param context The Context in which the receiver is running.
     * @param intent The Intent being received.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        //Open the local SQL lite notification dataStore
        DomoPadSQLOpenHelper dbHelper = new DomoPadSQLOpenHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // A missing extra defaults to GCMNotificationListenerService.NOTIFICATION_ID. Dismissing
        // that id marks every message notification as seen, while any other id marks only its own
        // row.
        int notificationId = intent.getIntExtra(GCMNotificationListenerService.DOMOPAD_GCM_EXTRA_DISMISS_MSGID, GCMNotificationListenerService.NOTIFICATION_ID);

        //If the intent passed in the default notification, mark all as read
        if (notificationId == GCMNotificationListenerService.NOTIFICATION_ID) {
            PushNotificationTableHelper.markAllMessageNotificationsAsSeen(db);
        }
        //Otherwise, mark the specific notification as read
        else {
            PushNotificationTableHelper.markNotificationAsSeen(db, notificationId);
        }

        //Close the helper, which also closes the database it opened
        dbHelper.close();
    }
}
