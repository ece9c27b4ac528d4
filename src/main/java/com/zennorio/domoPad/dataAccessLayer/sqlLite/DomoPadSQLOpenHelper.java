/*
 * Opens the app's SQLite database and creates or upgrades its push notification and GeoFences
 * tables through their table helpers.
 */
package com.zennorio.domoPad.dataAccessLayer.sqlLite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zennorio.domoPad.geoFencing.dataAccess.GeoFencesTableHelper;
import com.zennorio.domoPad.notifications.dataAccess.PushNotificationTableHelper;

/**
 * The app's SQLite database: the push notifications and the geofences. Version 3 added the
 * GeoFences table and version 4 its transition columns.
 */
public class DomoPadSQLOpenHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "DomoPad.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing database the next
     * time it is opened.
     */
    private static final int DATABASE_VERSION = 4;

    public DomoPadSQLOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Each call builds a new helper and returns the database it opens.
     */
    public static SQLiteDatabase getReadOnlyDB(Context context) {
        return new DomoPadSQLOpenHelper(context).getReadableDatabase();
    }

    public static SQLiteDatabase getWritableDB(Context context) {
        return new DomoPadSQLOpenHelper(context).getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        PushNotificationTableHelper.createTable(db);
        GeoFencesTableHelper.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the GeoFences table has upgrade steps. It receives both numbers, for example 2 and
        // 4 for a database created before that table existed.
        GeoFencesTableHelper.upgradeTable(db, oldVersion, newVersion);
    }
}
