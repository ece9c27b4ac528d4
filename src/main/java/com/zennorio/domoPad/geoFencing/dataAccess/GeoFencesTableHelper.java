package com.zennorio.domoPad.geoFencing.dataAccess;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zennorio.domoPad.indigoActionGroups.dataAccess.IndigoActionGroup;
import com.google.android.gms.location.Geofence;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Static SQL helpers for the GeoFences table. Rows are always read back sorted by name, then by
 * id.
 */
public class GeoFencesTableHelper {

    /**
     * Create initial GeoFences table
     */
    public static void createTable(SQLiteDatabase db) {
        // The transition columns hold epoch milliseconds and stay NULL until the first transition.
        // CreatedTS holds text in the form "yyyy-MM-dd HH:mm:ss".
        db.execSQL(
            "CREATE TABLE GeoFences (" +
                "GeoFenceId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "CreatedTS DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL, " +
                "FenceName VARCHAR(200) NOT NULL, " +
                "Latitude DOUBLE NOT NULL," +
                "Longitude DOUBLE NOT NULL, " +
                "FenceRadius FLOAT NOT NULL," +
                "EnterTransitionActionGroup VARCHAR(500), " +
                "ExitTransitionActionGroup VARCHAR(500), " +
                "LastEnterTransition BIGINT, " +
                "LastExitTransition BIGINT," +
                "IsEnabled TINYINT NOT NULL " +
            ")"
        );
    }

    /**
     * Handle all table structure upgrades
     */
    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Databases older than version 3 get the table created fresh. CREATE TABLE would fail if
        // the table already existed.
        if (oldVersion < 3) {
            createTable(db);
        }
        else if (oldVersion == 3) {
            // Rebuild the table with the transition timestamp columns, keeping the existing fence data
            Log.i("DP.SQLiteDB", "Upgrading GeoFences table from Version 3...");

            // The rename must come first so that createTable can reuse the name. Ids are copied
            // explicitly, so geofence request ids stay valid. The transition columns are not
            // listed, so copied rows start with NULL there.
            db.execSQL("ALTER TABLE GeoFences RENAME TO tmpOldGeoFences");
            createTable(db);
            db.execSQL(
                "INSERT INTO GeoFences " +
                "(GeoFenceId, CreatedTS, FenceName, Latitude, " +
                "Longitude, FenceRadius, EnterTransitionActionGroup, " +
                "ExitTransitionActionGroup, IsEnabled) " +
                "SELECT GeoFenceId, CreatedTS, FenceName, Latitude, " +
                "Longitude, FenceRadius, EnterTransitionActionGroup, " +
                "ExitTransitionActionGroup, IsEnabled " +
                "FROM tmpOldGeoFences"
            );
            // The old table is dropped only after the copy has run.
            db.execSQL("DROP TABLE tmpOldGeoFences");

            Log.i("DP.SQLiteDB", "Upgrade GeoFences table from Version 3 completed");
        }
    }

    /**
     * Helper function for inserting a new row via a GeoFenceRow object
     * Returns the ID of the new row if successful, -1 on failure
     */
    public static long insertRow(SQLiteDatabase db, GeoFenceRow geoFence) {
        // A missing action group is stored as an empty string rather than NULL.
        IndigoActionGroup enterTransitionAction = geoFence.getEnterTransitionAction();
        IndigoActionGroup exitTransitionAction = geoFence.getExitTransitionActionGroup();

        // Writes the new id, or -1 on failure, back into the passed object. A later updateRow then
        // targets the inserted row.
        geoFence.mGeoFenceId = insertRow(
            db,
            geoFence.getFenceName(),
            geoFence.getLatitude(),
            geoFence.getLongitude(),
            geoFence.getRadius(),
            (enterTransitionAction == null) ? "" : enterTransitionAction.getJSONRepresentation(),
            (exitTransitionAction == null) ? "" : exitTransitionAction.getJSONRepresentation(),
            geoFence.getIsEnabled());

        return geoFence.mGeoFenceId;
    }

    /**
     * Full control function for inserting a new row into the SQLite DB table
     * Returns the ID of the new row if successful, -1 on failure
     */
    public static long insertRow(
            SQLiteDatabase db,
            String fenceName,
            double latitude,
            double longitude,
            float radius,
            String enterTransitionActionGroup,
            String exitTransitionActionGroup,
            boolean isEnabled) {

        // CreatedTS is set explicitly, overriding the column default. It is formatted in the
        // device's default time zone.
        SimpleDateFormat sqlLiteDateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ContentValues insertValues = new ContentValues();
        insertValues.put("CreatedTS", sqlLiteDateParser.format(new Date()));
        insertValues.put("FenceName", fenceName);
        insertValues.put("Latitude", latitude);
        insertValues.put("Longitude", longitude);
        insertValues.put("FenceRadius", radius);
        insertValues.put("EnterTransitionActionGroup", enterTransitionActionGroup);
        insertValues.put("ExitTransitionActionGroup", exitTransitionActionGroup);
        insertValues.put("IsEnabled", isEnabled ? 1 : 0);

        // SQLiteDatabase.insert returns -1 when the insert fails.
        return db.insert("GeoFences", null, insertValues);
    }

    /**
     * Helper function for updating an existing row via a GeoFenceRow object
     */
    public static void updateRow(SQLiteDatabase db, GeoFenceRow geoFence) {
        // CreatedTS and the transition columns are left unchanged. Only updateTransitionTS writes
        // the transition times.
        ContentValues updateValues = new ContentValues();
        IndigoActionGroup enterTransitionAction = geoFence.getEnterTransitionAction();
        IndigoActionGroup exitTransitionAction = geoFence.getExitTransitionActionGroup();

        updateValues.put("FenceName", geoFence.getFenceName());
        updateValues.put("Latitude", geoFence.getLatitude());
        updateValues.put("Longitude", geoFence.getLongitude());
        updateValues.put("FenceRadius", geoFence.getRadius());
        updateValues.put("EnterTransitionActionGroup", (enterTransitionAction == null) ? "" : enterTransitionAction.getJSONRepresentation());
        updateValues.put("ExitTransitionActionGroup", (exitTransitionAction == null) ? "" : exitTransitionAction.getJSONRepresentation());
        updateValues.put("IsEnabled", geoFence.getIsEnabled() ? 1 : 0);

        // The id is formatted into the SQL as a number. An unsaved row with id -1 matches nothing.
        final String whereClause = String.format(Locale.US, "GeoFenceId = %d", geoFence.getGeoFenceId());

        db.update("GeoFences", updateValues, whereClause, null);
    }

    /**
     * Helper function for deleting an array of rows, by ID
     */
    public static void deleteRows(SQLiteDatabase db, Long[] deleteGeoFenceRowIds) {
        StringBuilder deleteStatementBuilder = new StringBuilder("DELETE FROM GeoFences WHERE GeoFenceId IN (");

        // Include all the ID's of the GeoFences we want to remove from the DB
        for (int i = 0; i < deleteGeoFenceRowIds.length; i++) {
            if (i > 0) {
                deleteStatementBuilder.append(",");
            }
            // Ids are appended as plain numbers, for example {3, 7} gives "IN (3,7)".
            deleteStatementBuilder.append(deleteGeoFenceRowIds[i].longValue());
        }
        deleteStatementBuilder.append(")");

        db.execSQL(deleteStatementBuilder.toString());
    }

    /**
     * Helper function for retrieving the array of all GeoFence objects stored in the application DB
     */
    public static ArrayList<GeoFenceRow> getAllGeoFences(SQLiteDatabase db) {
        // An empty string means no WHERE clause is added.
        return getGeoFencesWithWhereClause(db, "");
    }

    /**
     * Helper function for retrieving an array of GeoFence objects by their ID.
     *
     * @param geoFenceIds ArrayList<Long>
     */
    public static ArrayList<GeoFenceRow> getGeoFenceRowsById(SQLiteDatabase db, ArrayList<Long> geoFenceIds) {
        StringBuilder whereClauseBuilder = new StringBuilder("GeoFenceId IN (");

        // Include all the ID's of the GeoFences we want to fetch from the DB
        for (int i = 0; i < geoFenceIds.size(); i++) {
            if (i > 0) {
                whereClauseBuilder.append(",");
            }
            // For example, ids [3, 7] produce "GeoFenceId IN (3,7)".
            whereClauseBuilder.append(geoFenceIds.get(i));
        }
        whereClauseBuilder.append(")");

        return getGeoFencesWithWhereClause(db, whereClauseBuilder.toString());
    }

    /**
     * Helper function for updating the "LastTransitionType" timestamp for the GeoFence
     *
     * @param geoFenceId long
     */
    public static void updateTransitionTS(SQLiteDatabase db, long geoFenceId, int transitionType) {
        SimpleDateFormat sqlLiteDateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ContentValues updateValues = new ContentValues();

        // Since this will be stored as an INT field in the DB, we store the
        // time as milliseconds since the epoch...
        switch(transitionType) {
            // Only enter and exit transitions are recorded. Any other type returns without
            // touching the database.
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                // Stored as epoch milliseconds to fit the BIGINT column.
                updateValues.put("LastEnterTransition", new Long(System.currentTimeMillis()));
                break;

            case Geofence.GEOFENCE_TRANSITION_EXIT:
                updateValues.put("LastExitTransition", new Long(System.currentTimeMillis()));
                break;

            default:
                return;
        }

        final String whereClause = String.format(Locale.US, "GeoFenceId = %d", geoFenceId);
        db.update("GeoFences", updateValues, whereClause, null);
    }

    /**
     * Handle getting all the GeoFence objects based on the specified WHERE clause
     */
    protected static ArrayList<GeoFenceRow> getGeoFencesWithWhereClause(SQLiteDatabase db, String whereClause) {
        // Build the baseline SQL statement for retrieving the GeoFence objects
        StringBuilder geoFencesSQLStatement = new StringBuilder(
            "SELECT " +
            "GeoFenceId, datetime(CreatedTS, 'localtime'), FenceName, " +
            "Latitude, Longitude, FenceRadius, " +
            "EnterTransitionActionGroup, ExitTransitionActionGroup, " +
            "LastEnterTransition, LastExitTransition, IsEnabled " +
            "FROM GeoFences"
        );

        // If there is a WHERE clause parameter, insert it into our SQL statement
        if (whereClause != "") {
            // The clause is inserted into the SQL verbatim.
            geoFencesSQLStatement.append(String.format(" WHERE %s", whereClause));
        }

        // Sort results
        geoFencesSQLStatement.append(" ORDER BY FenceName asc, GeoFenceId asc");

        // The adapter relies on this ORDER BY, since its sortItemCollection does nothing.
        Cursor geoFencesCursor = db.rawQuery(geoFencesSQLStatement.toString(), null);
        ArrayList<GeoFenceRow> geoFenceRows = new ArrayList<GeoFenceRow>();
        // Parses column 1, the datetime(CreatedTS, 'localtime') output. A parse failure leaves
        // createdDate null instead of aborting the whole load.
        SimpleDateFormat sqlLiteDateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        while (geoFencesCursor.moveToNext()) {
            Date createdDate = null;
            try {
                createdDate = sqlLiteDateParser.parse(geoFencesCursor.getString(1));
            }
            catch (Exception dateParseException) {
                createdDate = null;
            }

            // Parsing the Last Enter transition time stamp from a long value stored in the SQLite db
            Date lastEnterTransitionTS = null;
            try {
                // A NULL column, meaning no transition yet, reads as 0 here. The > 0 check then
                // leaves the date null.
                Long lastEnterTransitionMS = geoFencesCursor.getLong(8);
                if (lastEnterTransitionMS != null && lastEnterTransitionMS > 0) {
                    lastEnterTransitionTS = new Date(geoFencesCursor.getLong(8));
                }
            }
            catch (Exception dateParseException) {
                lastEnterTransitionTS = null;
            }

            // Parsing the Last Exit transition time stamp from a long value stored in the SQLite db
            Date lastExitTransitionTS = null;
            try {
                Long lastExitTransitionMS = geoFencesCursor.getLong(9);
                if (lastExitTransitionMS != null && lastExitTransitionMS > 0) {
                    lastExitTransitionTS = new Date(geoFencesCursor.getLong(9));
                }
            }
            catch (Exception dateParseException) {
                lastExitTransitionTS = null;
            }

            // Column indexes must follow the SELECT list order. IsEnabled counts as true only when
            // it equals 1.
            GeoFenceRow currRow = new GeoFenceRow(
                geoFencesCursor.getLong(0),
                createdDate,
                geoFencesCursor.getString(2),
                geoFencesCursor.getDouble(3),
                geoFencesCursor.getDouble(4),
                geoFencesCursor.getFloat(5),
                geoFencesCursor.getString(6),
                geoFencesCursor.getString(7),
                lastEnterTransitionTS,
                lastExitTransitionTS,
                (geoFencesCursor.getInt(10) == 1) ? true : false);

            geoFenceRows.add(currRow);
        }

        geoFencesCursor.close();
        return geoFenceRows;
    }
}
