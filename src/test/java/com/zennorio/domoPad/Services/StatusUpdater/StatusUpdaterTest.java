/*
 * Checks the periodic status updater under Robolectric by driving it the way the app does and
 * reading back what happened. Setup gives each test a local Indigo server and a sticky battery
 * broadcast. Each test then drives the settings screen, StatusUpdaterReceiver broadcasts or
 * StatusUpdaterJobService directly. Results are read from the AlarmManager shadow's scheduled
 * alarms, the pending JobScheduler job, the server's device states and the preferences. setUp
 * clears what earlier tests left behind before it starts the server, and tearDown stops that
 * server after every test.
 */
package com.zennorio.domoPad.Services.StatusUpdater;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.preference.PreferenceManager;

import androidx.preference.CheckBoxPreference;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.DomoPadPluginAsyncCommand;
import com.zennorio.domoPad.helpAndSettings.activities.SettingsSubScreenActivity;
import com.zennorio.domoPad.helpAndSettings.fragments.SettingsFragment;
import com.zennorio.domoPad.helpAndSettings.utilities.SettingsHelper;
import com.zennorio.domoPad.testsupport.StandInTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import standin.indigo.IndigoStandInServer;

@RunWith(RobolectricTestRunner.class)
public class StatusUpdaterTest {
    /**
     * The Robolectric application; alarms() and the job lookups fetch their system services from
     * it on each call, so they always see the current state.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private IndigoStandInServer indigo;

    @Before
    public void setUp() throws Exception {
        StandInTestSupport.forgetEarlierTests();
        indigo = StandInTestSupport.startIndigo(null, null);
        // Sticky, so anything that later reads the battery state gets this intent; level 42 of
        // scale 100 and CHARGING are where the asserted batteryLevel "42" and batteryStatus
        // "Charging" come from.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    @After
    public void tearDown() {
        indigo.stop();
    }

    /**
     * Re-read on every call, so each assertion sees the alarms scheduled at that moment rather
     * than a list captured earlier.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void settingsScheduleTheAlarmWhoseTickSendsTheStatusAndDisablingCancels() throws Exception {
        // Written before buildActivity, so the value is already in the preferences when the
        // settings screen is created.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("prefKey_appUpgrade_hasAdvanced", true).apply();
        // setup() takes the activity through create, start and resume, so the preference fragment
        // exists before findPreference is called.
        SettingsSubScreenActivity settings = Robolectric.buildActivity(SettingsSubScreenActivity.class,
                new Intent(context, SettingsSubScreenActivity.class).putExtra("PreferencesResId", R.xml.preferences_statusupdates)).setup().get();
        SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager().getFragments().get(0);
        CheckBoxPreference enabled = fragment.findPreference("prefKey_statusUpdater_enabled");
        // The click checks the box; runFor(100) lets the posted scheduling work run before the
        // assertion expects exactly one alarm.
        enabled.performClick();
        StandInTestSupport.runFor(100);
        assertEquals(1, alarms().getScheduledAlarms().size());

        String pairingId = SettingsHelper.createNewDomoPadPairingId(context);
        // Registered before the alarm fires; the states asserted below are read from the server's
        // "Pixel Phone" device.
        new DomoPadPluginAsyncCommand(context, null).executeSynchronously("registerAndroidDevice", "deviceId", "111", "pairingId", pairingId);

        // Sending the alarm's PendingIntent by hand plays the alarm going off; the assertion that
        // follows expects it to leave job JOB_ID pending rather than to send anything itself.
        alarms().getScheduledAlarms().get(0).operation.send();
        StandInTestSupport.runFor(100);
        JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull(jobs.getPendingJob(StatusUpdaterJobService.JOB_ID));
        // The pending job is not run by the scheduler here, so onHandleWork is called directly
        // with an empty Intent on the test thread.
        Robolectric.buildService(StatusUpdaterJobService.class).create().get().onHandleWork(new Intent());
        assertEquals("42", indigo.getDeviceState("Pixel Phone", "batteryLevel"));
        assertEquals("Charging", indigo.getDeviceState("Pixel Phone", "batteryStatus"));

        // A second click unchecks the box, which must cancel the one alarm scheduled above.
        enabled.performClick();
        StandInTestSupport.runFor(100);
        assertEquals(0, alarms().getScheduledAlarms().size());
    }

    @Test
    public void aSecondEnableKeepsTheScheduledAlarm() {
        // Enabled straight in the preferences, without the settings screen, so only the receiver's
        // broadcast handling is exercised.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("prefKey_statusUpdater_enabled", true).apply();
        Intent enable = new Intent(context, StatusUpdaterReceiver.class).setAction(StatusUpdaterReceiver.BEGINPERIODICUPDATES_INTENT);
        context.sendBroadcast(enable);
        StandInTestSupport.runFor(50);
        long firstTrigger = alarms().getScheduledAlarms().get(0).triggerAtTime;

        // Moving the clock one minute means an alarm scheduled again would get a later trigger
        // time; an equal trigger shows the first alarm was kept.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        context.sendBroadcast(enable);
        StandInTestSupport.runFor(50);
        assertEquals(firstTrigger, alarms().getScheduledAlarms().get(0).triggerAtTime);
    }

    @Test
    public void lowBatteryStopsTheAlarmAndBatteryOkaySchedulesItAgain() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("prefKey_statusUpdater_enabled", true).apply();
        context.sendBroadcast(new Intent(context, StatusUpdaterReceiver.class).setAction(StatusUpdaterReceiver.BEGINPERIODICUPDATES_INTENT));
        StandInTestSupport.runFor(50);
        assertEquals(1, alarms().getScheduledAlarms().size());

        // Sent to the receiver explicitly, like the BEGINPERIODICUPDATES intent, so its handler
        // runs without a manifest filter for the action.
        context.sendBroadcast(new Intent(context, StatusUpdaterReceiver.class).setAction(Intent.ACTION_BATTERY_LOW));
        StandInTestSupport.runFor(50);
        assertEquals(0, alarms().getScheduledAlarms().size());

        context.sendBroadcast(new Intent(context, StatusUpdaterReceiver.class).setAction(Intent.ACTION_BATTERY_OKAY));
        StandInTestSupport.runFor(50);
        assertEquals(1, alarms().getScheduledAlarms().size());
    }

    @Test
    public void aFailedSendSwitchesLocationAndRetriesAndNoFixSendsNoLocation() {
        String pairingId = SettingsHelper.createNewDomoPadPairingId(context);
        new DomoPadPluginAsyncCommand(context, null).executeSynchronously("registerAndroidDevice", "deviceId", "111", "pairingId", pairingId);
        // An empty internal address and an external address pointing at the server's port; a send
        // to the internal location cannot reach the server, so only a switch to the external one
        // can deliver the update asserted below.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("prefKey_connectionCategory_externalIP", "127.0.0.1")
                .putString("prefKey_connectionCategory_externalPort", String.valueOf(indigo.getPort()))
                .putString("prefKey_connectionCategory_internalIP", "")
                .putBoolean("prefKey_statusUpdater_sendLocation", true).apply();

        StatusUpdaterJobService job = Robolectric.buildService(StatusUpdaterJobService.class).create().get();
        // onHandleWork runs on its own thread and the test waits up to 10000 ms for it to end, so
        // a blocking send and retry do not stall the test thread.
        Thread worker = new Thread(() -> job.onHandleWork(new Intent()));
        worker.start();
        StandInTestSupport.waitUntil(() -> !worker.isAlive(), 10000);

        // LOCATION_AWAY as the current server location shows the job moved to the external address
        // after the failed send.
        assertEquals(SettingsHelper.LOCATION_AWAY, PreferenceManager.getDefaultSharedPreferences(context).getString("prefKey_connectionCategory_currentServerLocation", ""));
        assertEquals("42", indigo.getDeviceState("Pixel Phone", "batteryLevel"));
        // An empty latitude shows that no location was sent, because no location fix exists here.
        assertEquals("", indigo.getDeviceState("Pixel Phone", "latitude"));
    }
}
