/*
 * Handles broadcasts that start, stop and run the periodic status report, plus the system
 * low-battery and battery-okay broadcasts. A repeating alarm delivers UPDATESTATUS_INTENT back to
 * this receiver, which enqueues one StatusUpdaterJobService job per delivery. Both helpers build
 * the alarm's PendingIntent the same way, for that action with request code 0 and FLAG_MUTABLE, so
 * a lookup or cancel matches the scheduled one. A stored low-battery flag blocks scheduling until
 * a battery-okay broadcast clears it.
 */
package com.zennorio.domoPad.Services.StatusUpdater;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.api.client.repackaged.com.google.common.base.Strings;

public class StatusUpdaterReceiver extends BroadcastReceiver {

    public static String
        TAG = "DP.StatusUpdateReceiver",
        BEGINPERIODICUPDATES_INTENT = "com.zennorio.domoPad.ENABLE_STATUS_UPDATES",
        CANCELPERIODICUPDATES_INTENT = "com.zennorio.domoPad.DISABLE_STATUS_UPDATES",
        UPDATESTATUS_INTENT = "com.zennorio.domoPad.UPDATE_STATUS";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without an action are ignored, and actions are compared without regard to
        // case.
        if (!Strings.isNullOrEmpty(intent.getAction())) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            boolean statusUpdaterEnabled = prefs.getBoolean("prefKey_statusUpdater_enabled", false);

            if (intent.getAction().equalsIgnoreCase(StatusUpdaterReceiver.CANCELPERIODICUPDATES_INTENT)) {
                Log.d(StatusUpdaterReceiver.TAG, "Cancel periodic updates intent received");
                stopPeriodicUpdates(context);

            } else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BATTERY_LOW)) {
                Log.i(StatusUpdaterReceiver.TAG, "Low battery intent received");

                SharedPreferences.Editor edit = prefs.edit();
                // commit writes synchronously, and restartPeriodicUpdates reads this same prefs
                // instance, so a begin request that arrives while the flag is set schedules
                // nothing.
                edit.putBoolean("prefKey_statusUpdater_disabledLowBattery", true);
                edit.commit();

                if (statusUpdaterEnabled)
                    stopPeriodicUpdates(context);

            } else if (intent.getAction().equalsIgnoreCase(StatusUpdaterReceiver.BEGINPERIODICUPDATES_INTENT)) {
                Log.d(StatusUpdaterReceiver.TAG, "Begin periodic updates intent received");

                if (statusUpdaterEnabled)
                    restartPeriodicUpdates(context, prefs);
                else
                    Log.d(StatusUpdaterReceiver.TAG, "Periodic updater not started due to being disabled in settings");

            } else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BATTERY_OKAY)) {
                Log.i(StatusUpdaterReceiver.TAG, "Battery okay intent received");

                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("prefKey_statusUpdater_disabledLowBattery", false);
                // Clearing the flag first lets restartPeriodicUpdates schedule the alarm, unless
                // one is already scheduled.
                edit.commit();

                if (statusUpdaterEnabled)
                    restartPeriodicUpdates(context, prefs);

            } else if (intent.getAction().equalsIgnoreCase(StatusUpdaterReceiver.UPDATESTATUS_INTENT)) {
                Log.d(StatusUpdaterReceiver.TAG, "Received update status request; starting status updater service...");

                // The work intent is empty; onHandleWork reads nothing from it.
                StatusUpdaterJobService.enqueueWork(context, new Intent());


            }
        }
    }

    protected void stopPeriodicUpdates(Context context) {
        AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent cancelIntent = new Intent(context, StatusUpdaterReceiver.class);

        cancelIntent.setAction(StatusUpdaterReceiver.UPDATESTATUS_INTENT);
        // The flags are part of a PendingIntent's identity: the same as the scheduled alarm's
        PendingIntent cancelPendingIntent =
                PendingIntent.getBroadcast(
                        context,
                        0,
                        cancelIntent,
                        PendingIntent.FLAG_MUTABLE);
        // Cancelling the PendingIntent itself, and not only the alarm, makes the FLAG_NO_CREATE
        // lookup in restartPeriodicUpdates return null, so a later restart can schedule again.
        manager.cancel(cancelPendingIntent);
        cancelPendingIntent.cancel();

    }

    protected void restartPeriodicUpdates(Context context, SharedPreferences prefs) {
        Intent updateStatusIntent = new Intent(context, StatusUpdaterReceiver.class);
        updateStatusIntent.setAction(StatusUpdaterReceiver.UPDATESTATUS_INTENT);
        // FLAG_NO_CREATE only looks up a matching PendingIntent and returns null when none exists;
        // a non-null result means updates are already scheduled, and the method then does nothing.
        PendingIntent pendingUpdateIntent = PendingIntent.getBroadcast(context, 0, updateStatusIntent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        boolean intentFound = pendingUpdateIntent != null;

        boolean disabledLowBatt = prefs.getBoolean("prefKey_statusUpdater_disabledLowBattery", false);

        //If the intent was not found, it's not already scheduled... so start it
        if (!intentFound) {
            if(!disabledLowBatt) {
                // Interval in milliseconds, 900000 (15 minutes) when unset. The first alarm is due
                // at once and wakes the device; the system may shift inexact alarms to batch them.
                long interval = prefs.getLong("prefKey_statusUpdater_interval", 900000);
                AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                //Schedule the same intent that was looked up
                pendingUpdateIntent = PendingIntent.getBroadcast(context, 0, updateStatusIntent, PendingIntent.FLAG_MUTABLE);

                //Schedule an inexact repeating alarm
                manager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), interval, pendingUpdateIntent);

                Log.d(StatusUpdaterReceiver.TAG, "Updater successfully scheduled via AlarmManager");
            }
        }
    }

}
