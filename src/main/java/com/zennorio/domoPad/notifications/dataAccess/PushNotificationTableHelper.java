/*
 * Reads and writes the PushNotifications table through static methods, each taking an open
 * SQLiteDatabase from the caller. Rows are inserted with a local timestamp and flags for kind,
 * seen and read, and the update methods set those flags in bulk or by id. Every read goes through
 * getNotifications, which orders by descending id and maps each cursor row into a
 * PushNotificationRow. AUTOINCREMENT ids only grow, so descending id is also newest first, and
 * getNewNotifications can fetch everything after the last id a caller has shown.
 */
package com.zennorio.domoPad.notifications.dataAccess;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Static SQL helpers for the PushNotifications table. Rows are read back newest first.
 */
public class PushNotificationTableHelper {

    /**
     * Create the PushNotifications table
     */
    public static void createTable(SQLiteDatabase db) {
        // The flag columns hold 0 or 1, and getNotifications turns any nonzero value into true.
        db.execSQL(
            "CREATE TABLE PushNotifications (" +
                "PushNotificationId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "CreatedTS DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL, " +
                "MessageType VARCHAR(20) NOT NULL, " +
                "MessageText TEXT NOT NULL, " +
                "NotificationKind TINYINT NOT NULL, " +
                "IsSeen TINYINT NOT NULL, " +
                "IsRead TINYINT NOT NULL" +
            ")"
        );
    }

    /**
     * Inserts a notification. Returns the ID of the new row if successful, -1 on failure
     * @param notificationKind 0 for a plain message, 1 for an alert posted on its own
     */
    public static long insertRow(SQLiteDatabase db, String messageType, String messageText, int notificationKind, int isSeen, int isRead) {
        ContentValues insertValues = new ContentValues();
        // This method always writes CreatedTS itself, formatted in the device's default time zone,
        // so the column default does not apply to its rows.
        insertValues.put("CreatedTS", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        // Nulls become empty strings because both text columns are NOT NULL; inserting null would
        // make the insert fail and return -1.
        insertValues.put("MessageType", messageType == null ? "" : messageType);
        insertValues.put("MessageText", messageText == null ? "" : messageText);
        insertValues.put("NotificationKind", notificationKind);
        insertValues.put("IsSeen", isSeen);
        insertValues.put("IsRead", isRead);
        return db.insert("PushNotifications", null, insertValues);
    }

    public static long getUnreadNotificationCount(SQLiteDatabase db) {
        return DatabaseUtils.queryNumEntries(db, "PushNotifications", "IsRead = 0");
    }

    /**
     * The plain messages not yet seen in the notification shade, newest first
     */
    public static ArrayList<PushNotificationRow> getActiveMessageNotifications(SQLiteDatabase db) {
        return getNotifications(db, "NotificationKind = 0 AND IsSeen = 0", null);
    }

    public static ArrayList<PushNotificationRow> getAllNotifications(SQLiteDatabase db) {
        return getNotifications(db, null, null);
    }

    /**
     * The notifications stored after the one with the given id, newest first
     */
    public static ArrayList<PushNotificationRow> getNewNotifications(SQLiteDatabase db, Long lastNotificationId) {
        // A null id counts as 0, and AUTOINCREMENT ids start at 1, so null returns every row.
        return getNotifications(db, "PushNotificationId > ?", new String[] { String.valueOf(lastNotificationId == null ? 0 : lastNotificationId) });
    }

    public static void markAllMessageNotificationsAsSeen(SQLiteDatabase db) {
        ContentValues updateValues = new ContentValues();
        updateValues.put("IsSeen", 1);
        // Covers kind 0 rows only; kind 1 rows keep their IsSeen value until marked one at a time
        // by id.
        db.update("PushNotifications", updateValues, "NotificationKind = 0", null);
    }

    public static void markNotificationAsSeen(SQLiteDatabase db, int notificationId) {
        ContentValues updateValues = new ContentValues();
        updateValues.put("IsSeen", 1);
        db.update("PushNotifications", updateValues, "PushNotificationId = ?", new String[] { String.valueOf(notificationId) });
    }

    public static void markAllNotificationsAsRead(SQLiteDatabase db) {
        ContentValues updateValues = new ContentValues();
        updateValues.put("IsRead", 1);
        db.update("PushNotifications", updateValues, null, null);
    }

    public static void deleteRows(SQLiteDatabase db, Long[] pushNotificationIds) {
        // An empty array sends no statement at all; the array itself must not be null.
        if (pushNotificationIds.length == 0) return;
        String[] args = new String[pushNotificationIds.length];
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            args[i] = String.valueOf(pushNotificationIds[i]);
            // Builds one placeholder per id; for example, three ids give "PushNotificationId IN
            // (?,?,?)", bound to their string values.
            placeholders.append(i == 0 ? "?" : ",?");
        }
        db.delete("PushNotifications", "PushNotificationId IN (" + placeholders + ")", args);
    }

    public static void deleteAllRows(SQLiteDatabase db) {
        db.delete("PushNotifications", null, null);
    }

    protected static ArrayList<PushNotificationRow> getNotifications(SQLiteDatabase db, String whereClause, String[] whereArgs) {
        // datetime() rewrites the stored text into SQLite's "YYYY-MM-DD HH:MM:SS" form, which the
        // parser below expects; the cursor indexes used afterwards follow this column order.
        Cursor cursor = db.query("PushNotifications",
                new String[] { "PushNotificationId", "datetime(CreatedTS)", "MessageType", "MessageText", "NotificationKind", "IsSeen", "IsRead" },
                whereClause, whereArgs, null, null, "PushNotificationId desc");
        ArrayList<PushNotificationRow> rows = new ArrayList<PushNotificationRow>();
        SimpleDateFormat sqlLiteDateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        while (cursor.moveToNext()) {
            Date createdDate;
            try {
                createdDate = sqlLiteDateParser.parse(cursor.getString(1));
            }
            catch (Exception dateParseException) {
                // A value that will not parse leaves the row with a null date instead of dropping
                // the row.
                createdDate = null;
            }
            rows.add(new PushNotificationRow(cursor.getLong(0), createdDate, cursor.getString(2), cursor.getString(3),
                    cursor.getInt(4), cursor.getInt(5) != 0, cursor.getInt(6) != 0));
        }
        cursor.close();
        return rows;
    }
}
