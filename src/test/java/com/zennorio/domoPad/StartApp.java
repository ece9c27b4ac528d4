/*
 * Runs the app under Robolectric and plays a list of user steps against it. run() registers the
 * step handlers in mSteps, starts the hosts and plays each step through play(). After each step,
 * settle() repeats the same round until nothing changes: it idles the main looper, runs queued
 * services, jobs and speech-engine callbacks, and finishes sliding drawers. It also turns the
 * activity starts the app made into entries on mStack, the activity stack whose last element is
 * the screen in front, and closes finishing entries. printScreen() then prints that front
 * activity, its dialogs and popups, its menu, new toasts, notifications and speech. The members
 * share mStack, mAnyActivity (read for activity starts), the service maps, mToastsShown and
 * mWidgetId. A StepError stops the run with a message, any other Throwable is printed as a crash,
 * and the hosts in mHosts are closed in every case.
 */
package com.zennorio.domoPad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.JobIntentService;
import androidx.core.view.GravityCompat;
import androidx.customview.widget.ViewDragHelper;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroupAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.Geofence;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.RemoteMessage;
import com.zennorio.domoPad.Services.PushNotifications.GCMNotificationListenerService;
import com.zennorio.domoPad.dataAccessLayer.sqlLite.DomoPadSQLOpenHelper;
import com.zennorio.domoPad.geoFencing.dataAccess.GeoFenceRow;
import com.zennorio.domoPad.geoFencing.dataAccess.GeoFencesTableHelper;
import com.zennorio.domoPad.geoFencing.services.GeofenceReceiveTransitionService;
import com.zennorio.domoPad.indigoControlPages.widgets.ControlPageShortcutWidgetProvider;
import com.zennorio.domoPad.upgradeApp.utilities.IabHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.backend.BackendStandInServer;
import standin.billing.BillingStandIn;
import standin.indigo.IndigoStandInServer;

/**
 * Starts the app the way a phone's launcher does, with Robolectric as its Android host, and plays
 * the steps given in -Dsteps (separated by ";"), printing the screen in front after each one.
 * Not part of the test run (pom.xml excludes it); the README's "Start the app" tells how to run it.
 *
 * The host's part and no more: the stand-in servers, the activity stack (every started activity is
 * created, paused, stopped, resumed and destroyed in turn, results go back to their callers), the store's
 * billing service and purchase screen, the started services, enqueued jobs and the speech engine, taps,
 * typing, menus and Back as the user does them, time passing, and the events a device delivers.
 * A step kind is a name before ":" with a handler in {@link #mSteps}; host events plug in there.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /** A step kind: gets the text after "name:". */
    private interface Step {
        /**
         * Receives everything after the first ":" untrimmed; each handler trims what it needs, so
         * push values keep their spaces while wait trims its number.
         */
        void play(String argument) throws Exception;
    }

    /**
     * An activity on the stack, with the caller that waits for its result (requestCode >= 0). As on a phone, an
     * activity started below another one started at the same time is created only when it comes to the front.
     */
    private static final class Shown {
        /**
         * The activity class resolved from the manifest, with activity-alias targets already
         * followed.
         */
        final Class<? extends Activity> type;
        final Intent intent;
        final Shown caller;
        final int requestCode;
        /**
         * Null until the entry first comes to the front; created entries keep their controller
         * until close() destroys it.
         */
        ActivityController<? extends Activity> controller;
        /**
         * resumed and stopped record the lifecycle calls this class has made, so pause and stop
         * are never sent twice to the same activity.
         */
        boolean resumed;
        boolean stopped;
        /**
         * Copied from the manifest's FLAG_NO_HISTORY in show(); bringUp() finishes such an
         * activity once another one covers it.
         */
        boolean noHistory;

        Shown(Class<? extends Activity> type, Intent intent, Shown caller, int requestCode) {
            this.type = type;
            this.intent = intent;
            this.caller = caller;
            this.requestCode = requestCode;
        }

        /**
         * Null for an entry that has not been created yet, which every caller checks or avoids by
         * only asking the created front entry.
         */
        Activity activity() {
            return controller == null ? null : controller.get();
        }
    }

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Keys are lowercase because play() lowercases the name before the lookup.
     */
    private final Map<String, Step> mSteps = new LinkedHashMap<>();
    /**
     * Bottom of the stack first; front() is the last element.
     */
    private final List<Shown> mStack = new ArrayList<>();
    /**
     * Closed in insertion order in run()'s finally block.
     */
    private final List<AutoCloseable> mHosts = new ArrayList<>();
    /**
     * One live service instance per class; runSystemWork() removes and destroys an entry when the
     * service stops itself at its latest start.
     */
    private final Map<Class<? extends Service>, ServiceController<? extends Service>> mServices = new HashMap<>();
    /**
     * The last start id handed out per class; never reset, so ids keep rising across instances of
     * the same class (1, 2, 3, ...).
     */
    private final Map<Class<? extends Service>, Integer> mLastStartIds = new HashMap<>();
    /**
     * The speech engine already told onInit, so a later round does not initialise the same engine
     * again.
     */
    private TextToSpeech mSpeech;
    private ShadowActivity mAnyActivity;
    /**
     * How many of the application's shown toasts have been printed, so printScreen() prints only
     * newer ones.
     */
    private int mToastsShown;
    /**
     * The widget made by widget:add; INVALID_APPWIDGET_ID means no widget is on the home screen.
     */
    private int mWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Test
    public void run() throws Exception {
        // "back", "@id=value" and plain texts to tap are handled in play() before this map is
        // consulted, so they need no entry here.
        mSteps.put("long", this::longPress);
        mSteps.put("menu", this::chooseMenuItem);
        mSteps.put("wait", ms -> waitFor(Long.parseLong(ms.trim())));
        mSteps.put("push", this::push);
        mSteps.put("geofence", this::geofence);
        mSteps.put("permission", this::answerPermissionRequest);
        mSteps.put("widget", this::widget);
        // The argument is ignored, so any "touch:..." step touches the screen's middle.
        mSteps.put("touch", where -> touchScreen());
        // the phone plays any sound the app asks for
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

        String failure = null;
        boolean crashed = false;
        try {
            startHosts();
            warmUpImageDecoding();
            List<String> steps = new ArrayList<>();
            // The empty first step stands for the launcher intent and is always played before the
            // -Dsteps list.
            steps.add("");
            // Steps are trimmed and empty ones dropped: "Settings; back;;" gives "Settings" and
            // "back" after the launcher step.
            for (String step : System.getProperty("steps", "").split(";")) {
                if (!step.trim().isEmpty()) steps.add(step.trim());
            }
            for (String step : steps) {
                out("");
                out("> " + (step.isEmpty() ? "launcher intent" : step));
                try {
                    if (step.isEmpty()) {
                        // The launcher start has no caller and requestCode -1, so nothing receives
                        // a result when this activity ends.
                        show(mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()), null, -1, true);
                    } else {
                        play(step);
                    }
                    // Each step is followed by a settle, so the printed screen shows what the step
                    // set off, including activities it started.
                    settle();
                } catch (StepError ex) {
                    // A StepError ends the steps but is not a crash, so -Dshot is still saved
                    // after it.
                    failure = "step \"" + step + "\": " + ex.getMessage();
                    break;
                } catch (Throwable ex) {
                    // Any other Throwable is the app crashing; crashed suppresses the screenshot,
                    // whose screen may be half built.
                    failure = "the app crashed " + (step.isEmpty() ? "on start" : "in step \"" + step + "\"") + ": " + ex;
                    printCrash(ex);
                    crashed = true;
                    break;
                }
                // Reached only after a step that succeeded; a failed step breaks out before
                // printing.
                printScreen();
            }
            String shot = System.getProperty("shot", "");
            if (!crashed && !shot.isEmpty()) saveShot(shot);
        } finally {
            // Runs even when a step crashed, so the servers started in startHosts() are stopped.
            for (AutoCloseable host : mHosts) host.close();
        }
        if (failure != null) {
            out("FAILED: " + failure);
            AssertionError error = new AssertionError(failure);
            // The empty stack trace keeps the report to the message, which already names the step.
            error.setStackTrace(new StackTraceElement[0]);
            throw error;
        }
    }

    /** A step that cannot be played on the screen in front. */
    private static final class StepError extends RuntimeException {
        StepError(String message) {
            super(message);
        }
    }

    private static void printCrash(Throwable crash) {
        // Follows the cause chain until it ends or a throwable names itself as its own cause,
        // printing at most 12 frames of each.
        for (Throwable ex = crash; ex != null; ex = ex.getCause() == ex ? null : ex.getCause()) {
            out((ex == crash ? "CRASH: " : "caused by: ") + ex);
            StackTraceElement[] frames = ex.getStackTrace();
            for (int i = 0; i < Math.min(frames.length, 12); i++) out("    at " + frames[i]);
        }
    }

    //region hosts

    /**
     * Decodes one image file on the main thread before the app runs: Robolectric's native graphics can abort the
     * JVM ("Class not found: java/nio/FloatBuffer") when its first decode happens on several worker threads at
     * once, as control page images are decoded.
     */
    private static void warmUpImageDecoding() throws Exception {
        File image = File.createTempFile("warmup", ".png");
        try (OutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The 1x1 PNG written just above is what this first decode reads.
        BitmapFactory.decodeFile(image.getPath());
        image.delete();
    }

    /**
     * Starts the stand-ins the app talks to (each is stopped at the end), binds the store's billing service to its
     * Intent, and gives the device what it has from the start: a Wi-Fi address on this machine (for Bonjour
     * discovery) and the sticky battery state.
     */
    private void startHosts() throws Exception {
        InetSocketAddress indigo = address("indigo", "127.0.0.1:8176");
        if (indigo != null) {
            // The user and password are null when -Dindigo.user and -Dindigo.password are not set.
            IndigoStandInServer server = IndigoStandInServer.start(indigo.getHostString(), indigo.getPort(),
                    System.getProperty("indigo.user"), System.getProperty("indigo.password"));
            // Registered before announce(), so the server is still stopped in run()'s finally if
            // announcing fails.
            mHosts.add(server::stop);
            server.announce();
            // The port is asked of the server rather than taken from the requested address.
            out("Indigo stand-in at " + indigo.getHostString() + ":" + server.getPort() + " (\"" + server.getServerName() + "\")");
        }
        InetSocketAddress backend = address("backend", "127.0.0.1:0");
        if (backend != null) {
            BackendStandInServer server = BackendStandInServer.start(backend.getHostString(), backend.getPort());
            mHosts.add(server::stop);
            // The backend's root URL goes into prefKey_backend_rootUrl, so the app sends its
            // backend calls to this server.
            PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("prefKey_backend_rootUrl", server.getRootUrl()).apply();
            out("backend stand-in at " + server.getRootUrl());
        }
        // A bindService for the billing action and package binds to a BillingStandIn instance
        // instead of the store's service.
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(IabHelper.BILLING_SERVICE_ACTION).setPackage(IabHelper.BILLING_SERVICE_PACKAGE),
                new ComponentName(IabHelper.BILLING_SERVICE_PACKAGE, BillingStandIn.class.getName()), new BillingStandIn(mApp));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) mApp.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // Sticky, so a battery read at any later time gets charging at 64 of 100.
        mApp.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 64).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /** -Dname=host:port (the default when not given), or null for "none". */
    private static InetSocketAddress address(String name, String fallback) {
        // "none" in any case turns the host off; otherwise the value is split at its last colon.
        String value = System.getProperty(name, fallback);
        if (value.equalsIgnoreCase("none")) return null;
        int colon = value.lastIndexOf(':');
        return InetSocketAddress.createUnresolved(colon < 0 ? "127.0.0.1" : value.substring(0, colon), Integer.parseInt(value.substring(colon + 1)));
    }

    /** push:Key=value,... hands GCMNotificationListenerService a message with that data, on a worker thread as Firebase does. */
    private void push(String data) throws Exception {
        Map<String, String> values = new HashMap<>();
        // Pairs split on "," and each at its first "=", with keys trimmed and values not:
        // "Title=Hi, Body=a=b" gives Title "Hi" and Body "a=b". A pair without "=" makes substring
        // throw, which run() reports as a crash.
        for (String pair : data.split(",")) {
            int eq = pair.indexOf('=');
            values.put(pair.substring(0, eq).trim(), pair.substring(eq + 1));
        }
        // The message names the sender from the gcm_defaultSenderId string with
        // "@fcm.googleapis.com" after it.
        RemoteMessage message = new RemoteMessage.Builder(mApp.getString(R.string.gcm_defaultSenderId) + "@fcm.googleapis.com")
                .setData(values).build();
        // A new service instance for each push, destroyed once onMessageReceived returns on the
        // worker.
        ServiceController<GCMNotificationListenerService> service = Robolectric.buildService(GCMNotificationListenerService.class).create();
        runOnWorker(() -> service.get().onMessageReceived(message));
        service.destroy();
    }

    /**
     * geofence:enter:Fence name (or exit, dwell) hands GeofenceReceiveTransitionService the intent Play services sends
     * for that stored fence: the transition and the triggering fence and location as GeofencingEvent.fromIntent reads them.
     */
    private void geofence(String argument) {
        int colon = argument.indexOf(':');
        String transition = argument.substring(0, colon).trim();
        String name = argument.substring(colon + 1).trim();
        // Only "enter" and "exit" are recognised, in any case; every other word is treated as
        // dwell.
        int type = transition.equalsIgnoreCase("enter") ? Geofence.GEOFENCE_TRANSITION_ENTER
                : transition.equalsIgnoreCase("exit") ? Geofence.GEOFENCE_TRANSITION_EXIT : Geofence.GEOFENCE_TRANSITION_DWELL;
        GeoFenceRow fence = null;
        SQLiteDatabase db = DomoPadSQLOpenHelper.getReadOnlyDB(mApp);
        // Names match ignoring case, and the loop does not stop, so with duplicate names the last
        // row wins.
        for (GeoFenceRow row : GeoFencesTableHelper.getAllGeoFences(db)) {
            if (row.getFenceName().equalsIgnoreCase(name)) fence = row;
        }
        // Closed before the missing-fence check, so the StepError never leaves the database open.
        db.close();
        if (fence == null) throw new StepError("no stored geofence named \"" + name + "\"");

        // The request id is the stored fence's id and the region is its circle; the declared
        // transition types are enter and exit whatever transition is being played.
        Parcelable geofence = (Parcelable) new Geofence.Builder()
                .setRequestId(String.valueOf(fence.getGeoFenceId()))
                .setCircularRegion(fence.getLatitude(), fence.getLongitude(), fence.getRadius())
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();
        Parcel parcel = Parcel.obtain();
        // The geofence list extra carries each fence as the marshalled bytes of its parcel, so the
        // built fence is written into a Parcel and marshalled.
        geofence.writeToParcel(parcel, 0);
        ArrayList<byte[]> fences = new ArrayList<>();
        fences.add(parcel.marshall());
        parcel.recycle();
        // The triggering location is the fence's centre, always inside its circle.
        Location location = new Location("fused");
        location.setLatitude(fence.getLatitude());
        location.setLongitude(fence.getLongitude());

        Intent intent = new Intent(mApp, GeofenceReceiveTransitionService.class)
                .putExtra("com.google.android.location.intent.extra.transition", type)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", location);
        // Delivered as the service's first start (start id 1); the service is not destroyed
        // afterwards.
        Robolectric.buildIntentService(GeofenceReceiveTransitionService.class, intent).create().startCommand(0, 1);
    }

    /**
     * widget:add puts the control page shortcut widget on the home screen: its configure activity (android:configure
     * of the provider info) comes up with the new widget's id, as a launcher starts it; a widget left unconfigured
     * stays. widget:tap taps the shortcut last added; widget:remove deletes it from the home screen. Each prints
     * the shortcut's label first.
     */
    private void widget(String action) throws Exception {
        AppWidgetManager widgets = AppWidgetManager.getInstance(mApp);
        if (action.trim().equalsIgnoreCase("add")) {
            // Only "add" makes a widget; tap and remove work on the id it stored.
            mWidgetId = shadowOf(widgets).createWidget(ControlPageShortcutWidgetProvider.class, R.layout.widget_controlpage_shortcut);
        } else if (mWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            throw new StepError("no widget on the home screen (widget:add puts one there)");
        }
        View shortcut = shadowOf(widgets).getViewFor(mWidgetId);
        // Printed before the action, so tap and remove show the label of the widget they act on.
        out("  widget " + mWidgetId + ": \"" + ((TextView) shortcut.findViewById(R.id.widgetControlPageShortcutText)).getText() + "\"");
        switch (action.trim().toLowerCase()) {
            case "add": {
                XmlResourceParser info = mApp.getResources().getXml(R.xml.controlpage_shortcut_widget_info);
                // Skips to the first start tag, the provider info's root element, whose
                // android:configure attribute names the configure activity.
                while (info.next() != XmlResourceParser.START_TAG) { }
                String configure = info.getAttributeValue("http://schemas.android.com/apk/res/android", "configure");
                if (configure != null) {
                    // Shown over the front entry with requestCode -1, so no result is delivered
                    // back when the configure screen ends.
                    show(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClassName(mApp, configure)
                            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetId), front(), -1, true);
                }
                break;
            }
            case "tap": {
                shortcut.findViewById(R.id.widgetControlPageShortcutIcon).performClick();
                // peek leaves the started intent queued for settle() to follow; an empty queue
                // means the icon's click started nothing.
                if (shadowOf(mApp).peekNextStartedActivity() == null) throw new StepError("the widget opens nothing");
                break;
            }
            case "remove":
                // The provider gets the deletion broadcast directly; the id is then cleared, so
                // later tap or remove steps need a new add.
                new ControlPageShortcutWidgetProvider().onReceive(mApp, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetId));
                mWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
                break;
            default:
                throw new StepError("widget:add, widget:tap or widget:remove");
        }
    }

    /** permission:allow (or deny) answers the app's last request for permissions, as the system's dialog does. */
    private void answerPermissionRequest(String answer) {
        Activity activity = front().activity();
        // Answers the front activity's last request; any answer other than "allow" counts as a
        // denial.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) throw new StepError("the app asked for no permission");
        boolean allow = answer.trim().equalsIgnoreCase("allow");
        // Granting happens before the callback, so a permission check made inside
        // onRequestPermissionsResult already sees it.
        if (allow) shadowOf(mApp).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        // Every requested permission gets the same result: all granted or all denied.
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private static void runOnWorker(Runnable work) throws InterruptedException {
        // A one-element array lets the worker's lambda hand its Throwable back to this thread.
        Throwable[] failure = new Throwable[1];
        Thread worker = new Thread(() -> {
            try {
                work.run();
            } catch (Throwable ex) {
                failure[0] = ex;
            }
        }, "StartApp-worker");
        worker.start();
        // The main looper keeps running every 20 ms while the worker lives, so work that posts to
        // the main thread and waits for it does not hang.
        while (worker.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            worker.join(20);
        }
        // A failure on the worker is rethrown here wrapped, so it reaches run() as a crash of the
        // current step.
        if (failure[0] != null) throw new RuntimeException(failure[0]);
    }

    /**
     * The system's part in what the app asked for; true if anything ran. Started services: one instance a class
     * gets each start in onStartCommand (an IntentService works on its own thread) and is destroyed once it stops
     * itself at its latest start. An enqueued JobIntentService job (the status update, 1218) runs onHandleWork on a
     * background thread. A new TextToSpeech engine reports onInit(SUCCESS).
     */
    @SuppressWarnings("unchecked")
    private boolean runSystemWork() throws Exception {
        boolean ran = false;
        Intent started;
        while ((started = shadowOf(mApp).getNextStartedService()) != null) {
            // Only intents naming a component in the app's package are started; others are taken
            // off the queue and dropped.
            if (started.getComponent() == null || !started.getComponent().getPackageName().equals(mApp.getPackageName())) continue;
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
            // A running instance is reused, so a second start reaches the same service's
            // onStartCommand, as on a phone.
            ServiceController<? extends Service> service = mServices.computeIfAbsent(type, t -> Robolectric.buildService(t).create());
            // Start ids count up per class: the first start gets 1, the next 2.
            int startId = mLastStartIds.merge(type, 1, Integer::sum);
            service.withIntent(started).startCommand(0, startId);
            ran = true;
        }
        for (Class<? extends Service> type : new ArrayList<>(mServices.keySet())) {
            // Destroyed only when the service's last stopSelf id equals its latest start id: after
            // starts 1 and 2, stopSelf(1) keeps it and stopSelf(2) ends it. The key set is copied
            // because the loop removes entries.
            if (shadowOf(mServices.get(type).get()).getStopSelfId() == mLastStartIds.get(type)) mServices.remove(type).destroy();
        }
        JobScheduler jobs = (JobScheduler) mApp.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Pending jobs are copied because cancel() changes the scheduler's list; jobs not backed
        // by a JobIntentService stay pending.
        for (JobInfo job : new ArrayList<>(jobs.getAllPendingJobs())) {
            Class<?> type = Class.forName(job.getService().getClassName());
            if (!JobIntentService.class.isAssignableFrom(type)) continue;
            // Cancelled before it runs, so each enqueued job runs once.
            jobs.cancel(job.getId());
            ServiceController<? extends Service> service = Robolectric.buildService((Class<? extends Service>) type).create();
            // onHandleWork is protected, so it is called through reflection, with an empty Intent,
            // on a worker thread while the main looper keeps running.
            runOnWorker(() -> ReflectionHelpers.callInstanceMethod(service.get(), "onHandleWork", ReflectionHelpers.ClassParameter.from(Intent.class, new Intent())));
            service.destroy();
            ran = true;
        }
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Compared by identity, so onInit reaches each new engine once.
        if (speech != null && speech != mSpeech) {
            mSpeech = speech;
            shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            ran = true;
        }
        return ran;
    }

    //endregion

    //region activity stack

    private Shown front() {
        // Null when the stack is empty, that is when the app has closed.
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
    }

    /** Puts the activity an intent names on the stack, as the system would; with bringUp it also comes to the front. */
    @SuppressWarnings("unchecked")
    private void show(Intent intent, Shown caller, int requestCode, boolean bringUp) throws Exception {
        // A purchase started with a caller pushes no activity: the caller gets its result at once,
        // and the store screen is only printed.
        if (BillingStandIn.PURCHASE_ACTION.equals(intent.getAction()) && caller != null) {
            out("  (the store's purchase screen for " + intent.getStringExtra("sku") + " closes without a payment)");
            shadowOf(caller.activity()).receiveResult(intent, BillingStandIn.PURCHASE_RESULT_CODE, BillingStandIn.purchaseResult());
            return;
        }
        ResolveInfo resolved = mApp.getPackageManager().resolveActivity(intent, 0);
        ActivityInfo info = resolved == null ? null : resolved.activityInfo;
        // A permission request is printed and not pushed; the permission step answers it later.
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            out("  (asks for " + String.join(", ", intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
                    + ": answer with permission:allow or permission:deny)");
            return;
        }
        // An intent that resolves to nothing or to another package only prints where the app went;
        // nothing is pushed.
        if (info == null || !info.packageName.equals(mApp.getPackageName())) {
            out("  (left the app: " + intent + ")");
            return;
        }
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
                info.targetActivity != null ? info.targetActivity : info.name);
        Shown below = front();
        boolean singleTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        // Single-top reuse applies only when the front entry is the same class and resumed: it
        // gets onNewIntent between a pause and a resume, and this start's caller and requestCode
        // are dropped.
        if (below != null && singleTop && below.type == type && below.resumed) {
            below.controller.pause().newIntent(intent).resume();
            return;
        }
        mStack.add(new Shown(type, intent, caller, requestCode));
        // Only the last start of a round is brought up; earlier ones stay on the stack uncreated
        // until they come to the front.
        front().noHistory = (info.flags & ActivityInfo.FLAG_NO_HISTORY) != 0;
        if (bringUp) bringUp(below);
    }

    /**
     * Creates and resumes the activity on top (or restarts it), pausing and then stopping the one that was in front,
     * which ends there if its manifest says noHistory.
     */
    private void bringUp(Shown below) {
        Shown top = front();
        // The old front is paused before the new one is created or resumed, and stopped only
        // after, the order Android uses.
        if (below != null && below.resumed) {
            below.controller.pause();
            below.resumed = false;
        }
        if (top.controller == null) {
            // setup() takes the new activity through create, start and resume in one go;
            // mAnyActivity follows the newest activity for settle()'s start lookup.
            top.controller = Robolectric.buildActivity(top.type, top.intent).setup();
            mAnyActivity = shadowOf(top.activity());
        } else {
            // An entry created earlier has been stopped under another activity, so it restarts and
            // resumes instead of being created again.
            top.controller.restart().resume();
            top.stopped = false;
        }
        top.resumed = true;
        if (below != null && below.controller != null && !below.stopped) {
            below.controller.stop();
            // State is saved only for an activity that is not finishing, as the system skips it
            // for one that is ending.
            if (!below.activity().isFinishing()) below.controller.saveInstanceState(new Bundle());
            below.stopped = true;
            // android:noHistory: an activity the user has left ends
            if (below.noHistory) below.activity().finish();
        }
    }

    /** Runs what is due on the main looper and follows started and finished activities until nothing changes. */
    private void settle() throws Exception {
        boolean changed = true;
        while (changed) {
            shadowOf(Looper.getMainLooper()).idle();
            // A plain | rather than ||, so the drawers are settled even in rounds where system
            // work already ran.
            changed = runSystemWork() | settleDrawers();
            List<ShadowActivity.IntentForResult> started = new ArrayList<>();
            ShadowActivity.IntentForResult next;
            while (mAnyActivity != null && (next = mAnyActivity.getNextStartedActivityForResult()) != null) {
                // Each start is inserted at the head, so started ends up in the reverse of the
                // order the shadow hands them out; only its last entry is brought up.
                started.add(0, next);
            }
            // Emptied so an older start cannot satisfy widget:tap's peek later.
            while (shadowOf(mApp).getNextStartedActivity() != null) {
                // the same starts, listed a second time
            }
            // The front before this round's starts is the caller of every one of them.
            Shown caller = front();
            for (int i = 0; i < started.size(); i++) {
                show(started.get(i).intent, caller, started.get(i).requestCode, i == started.size() - 1);
                changed = true;
            }
            // Covers a round whose last start pushed nothing (it left the app, or was a permission
            // request, a purchase or a single-top reuse), which leaves an earlier, uncreated entry
            // on top.
            if (front() != null && front().controller == null) bringUp(caller);
            // Walked top down, so removing an entry does not shift the ones still to be checked.
            for (int i = mStack.size() - 1; i >= 0; i--) {
                Shown shown = mStack.get(i);
                if (shown.activity() != null && shown.activity().isFinishing()) {
                    close(shown);
                    changed = true;
                }
            }
        }
    }

    /**
     * A drawer slides open or shut by an animation that drawing drives, which nothing does here: one on its way
     * ends where the phone's frames would take it, and the drawer's own callbacks follow; true if one moved.
     */
    private boolean settleDrawers() {
        boolean moved = false;
        Activity activity = front() == null ? null : front().activity();
        // Only the front activity's window is searched; dialogs and popups hold no drawer layouts
        // here.
        for (View view : activity == null ? new ArrayList<View>() : descendants(activity.getWindow().getDecorView())) {
            if (!(view instanceof DrawerLayout)) continue;
            for (String side : new String[] {"mLeftDragger", "mRightDragger"}) {
                // The draggers are private fields of DrawerLayout, so they are read through
                // reflection, one for each side.
                ViewDragHelper dragger = ReflectionHelpers.getField(view, side);
                if (dragger.getViewDragState() == ViewDragHelper.STATE_SETTLING) {
                    // abort() ends the scroll at its final position and sets the state to idle, so
                    // the drawer's own callbacks follow as if the animation had finished.
                    dragger.abort();
                    moved = true;
                }
            }
        }
        return moved;
    }

    /** Takes a finishing activity off the stack; the one below it gets its result and comes back to the front. */
    private void close(Shown shown) {
        boolean wasFront = shown == front();
        // Removed first, so front() inside bringUp() is already the entry below.
        mStack.remove(shown);
        if (shown.resumed) shown.controller.pause();
        shown.resumed = false;
        // A result goes back only to a caller that asked for one, still exists and is still on the
        // stack; it arrives before the caller resumes below, as on a phone.
        if (shown.requestCode >= 0 && shown.caller != null && shown.caller.activity() != null && mStack.contains(shown.caller)) {
            ShadowActivity result = shadowOf(shown.activity());
            shadowOf(shown.caller.activity()).receiveResult(shown.intent, result.getResultCode(), result.getResultIntent());
        }
        // Passing the closing entry as "below" lets bringUp() stop it; it saves no state because
        // the activity is finishing, and resumed is already false, so it is not paused twice.
        if (wasFront && front() != null) bringUp(shown);
        // Skipped when bringUp() has just stopped it.
        if (!shown.stopped) shown.controller.stop();
        shown.controller.destroy();
    }

    //endregion

    //region steps

    private void play(String step) throws Exception {
        // "back" matches in any case; it is checked first, so no text reading "back" can be
        // tapped.
        if (step.equalsIgnoreCase("back")) {
            pressBack();
            return;
        }
        // "@id=value" needs both; the value keeps everything after the first "=", spaces included.
        if (step.startsWith("@") && step.contains("=")) {
            type(step.substring(1, step.indexOf('=')).trim(), step.substring(step.indexOf('=') + 1));
            return;
        }
        int colon = step.indexOf(':');
        // colon > 0, so a step starting with ":" is tapped as text, and so is one whose prefix
        // names no step kind ("Time: 10" is tapped as is).
        Step kind = colon > 0 ? mSteps.get(step.substring(0, colon).trim().toLowerCase()) : null;
        if (kind != null) {
            kind.play(step.substring(colon + 1));
        } else {
            tap(step, false);
        }
    }

    /** Taps (or long-presses) the view showing the text: dialogs and popups first, then the front activity. */
    private void tap(String text, boolean longPress) throws Exception {
        View view = findShowing(text, windows(true));
        if (view == null) throw new StepError("nothing on screen shows \"" + text + "\"");
        View target = view;
        // Climbs from the found view to the first ancestor that takes the tap; a row of an adapter
        // view that does not take it itself is chosen through the list instead.
        while (target != null) {
            if (target.getParent() instanceof AdapterView && !(longPress ? target.isLongClickable() : target.isClickable())) {
                AdapterView<?> list = (AdapterView<?>) target.getParent();
                int position = list.getPositionForView(target);
                if (longPress) {
                    target.performLongClick();
                } else {
                    // An item click needs the row's position and id, both read from the list that
                    // holds the row.
                    list.performItemClick(target, position, list.getItemIdAtPosition(position));
                }
                return;
            }
            if (longPress ? target.isLongClickable() : target.isClickable()) break;
            target = target.getParent() instanceof View ? (View) target.getParent() : null;
        }
        // When no ancestor takes the tap, the found view itself gets the click.
        if (target == null) target = view;
        // A disabled target is printed and not clicked, so the step still succeeds.
        if (!target.isEnabled()) {
            out("  (\"" + text + "\" is disabled: nothing happens)");
            return;
        }
        if (longPress) {
            target.performLongClick();
        } else {
            target.performClick();
        }
    }

    private void longPress(String text) throws Exception {
        // Trimmed here because play() passes the text after "long:" untrimmed.
        tap(text.trim(), true);
    }

    /** touch:screen touches the middle of the screen in front, for a screen with no text to tap (the dimmed cover). */
    private void touchScreen() {
        Activity activity = front().activity();
        View screen = activity.getWindow().getDecorView();
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            // A down and then an up at the screen's middle, both with time 0; a window not yet
            // laid out has size 0 and is touched at 0,0.
            activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, screen.getWidth() / 2f, screen.getHeight() / 2f, 0));
        }
    }

    /** @id=value: types the value into the field with that resource id name. */
    private void type(String idName, String value) {
        int id = mApp.getResources().getIdentifier(idName, "id", mApp.getPackageName());
        // Ids from the app's resources come first; an id name unknown there is looked up among the
        // framework's ids.
        if (id == 0) id = mApp.getResources().getIdentifier(idName, "id", "android");
        // An unknown id searches no windows and ends in the StepError below.
        for (View window : id == 0 ? new ArrayList<View>() : windows(true)) {
            View field = window.findViewById(id);
            if (field instanceof TextView && field.isShown()) {
                field.requestFocus();
                ((TextView) field).setText(value);
                return;
            }
        }
        throw new StepError("no field @" + idName + " on screen");
    }

    /** menu:Title chooses that item: of a showing popup or context menu, or else of the front activity's options menu. */
    private void chooseMenuItem(String title) throws Exception {
        List<View> windows = windows(true);
        // The last of the topmost-first windows is the activity's own, so only dialogs and popups
        // are searched here; a hit is then tapped through the usual search.
        View item = findShowing(title.trim(), windows.subList(0, windows.size() - 1));
        if (item != null) {
            tap(title.trim(), false);
            return;
        }
        Menu menu = optionsMenu();
        MenuItem found = menu == null ? null : findItem(menu, title.trim());
        if (found == null) throw new StepError("no menu item \"" + title.trim() + "\"");
        // Items are matched ignoring case, submenus included, and chosen by id as a menu key press
        // would.
        menu.performIdentifierAction(found.getItemId(), 0);
    }

    private Menu optionsMenu() {
        Shown shown = front();
        if (shown == null) return null;
        for (View view : descendants(shown.activity().getWindow().getDecorView())) {
            // A toolbar holding items is preferred over the shadow's options menu.
            if (view instanceof Toolbar && ((Toolbar) view).getMenu().size() > 0) return ((Toolbar) view).getMenu();
        }
        return shadowOf(shown.activity()).getOptionsMenu();
    }

    private static MenuItem findItem(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Depth first: an item is checked before its submenu, and the first match wins.
            if (item.getTitle() != null && item.getTitle().toString().equalsIgnoreCase(title)) return item;
            MenuItem sub = item.hasSubMenu() ? findItem(item.getSubMenu(), title) : null;
            if (sub != null) return sub;
        }
        return null;
    }

    /** Back: the key goes to the window on top (a dialog or popup, else the front activity; an open drawer there first). */
    private void pressBack() {
        List<View> windows = windows(true);
        // The first window is the topmost: a dialog or popup if one is showing, else the activity.
        if (windows.isEmpty()) throw new StepError("no activity in front");
        View drawers = null;
        for (View view : descendants(windows.get(0))) {
            // The loop keeps the last drawer layout in pre-order, so an open drawer nested inside
            // another one gets the key.
            if (hasOpenDrawer(view)) drawers = view;
        }
        for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
            if (drawers != null) {
                // Sent to the drawer layout directly, so its own Back handling closes the drawer
                // instead of the activity seeing the key.
                new KeyEvent(action, KeyEvent.KEYCODE_BACK).dispatch(drawers, drawers.getKeyDispatcherState(), drawers);
            } else {
                windows.get(0).dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
            }
        }
    }

    /** wait:ms lets that much time pass: the main looper runs with real sleeps while the clock moves on with them. */
    private void waitFor(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        long last = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            // Moves the main looper's clock by the real time since the last round, so posted
            // delays come due in step with the wall clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            settle();
            // Checked after the settle, so the last round runs at or past the end; wait:0 still
            // idles and settles once.
            if (now >= end) return;
            // Sleeps at most 20 ms, so the looper runs about every 20 ms during the wait.
            Thread.sleep(Math.min(20, end - now));
        }
    }

    //endregion

    //region screen

    /** The windows in front, topmost first: dialogs and popups of the front activity, then its own window. */
    private List<View> windows(boolean topFirst) {
        List<View> result = new ArrayList<>();
        Shown shown = front();
        if (shown == null) return result;
        Activity activity = shown.activity();
        View decor = activity.getWindow().getDecorView();
        boolean above = false;
        // Window roots come in the order they were added; those after the activity's decor view
        // are above it.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root == decor) {
                above = true;
                result.add(root);
            } else if (above && root.isShown() && (ownerOf(root.getContext()) == activity || ownerOf(root.getContext()) == null)) {
                result.add(root);
            }
        }
        // A decor view not yet among the window roots is still listed, below every other window.
        if (!result.contains(decor)) result.add(0, decor);
        if (topFirst) Collections.reverse(result);
        return result;
    }

    private static Activity ownerOf(Context context) {
        // Unwraps ContextWrapper layers until an Activity appears; a base that is neither gives
        // null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** The first view in the windows (in order) showing the text or described by it; lists are scrolled to find rows. */
    private View findShowing(String text, List<View> windows) {
        for (View window : windows) {
            View view = findIn(window, text);
            if (view != null) return view;
            for (View list : descendants(window)) {
                if (!list.isShown()) continue;
                int count = rowCount(list);
                // Only AbsListView and RecyclerView are scrolled; other adapter views, such as
                // spinners, are searched only as shown.
                for (int position = 0; position < count && (list instanceof AbsListView || list instanceof RecyclerView); position++) {
                    if (list instanceof AbsListView) ((AbsListView) list).setSelection(position);
                    else ((RecyclerView) list).scrollToPosition(position);
                    // Idling after each scroll lets the list bind the rows now in view before the
                    // next search; a list stays where its match was found.
                    shadowOf(Looper.getMainLooper()).idle();
                    view = findIn(window, text);
                    if (view != null) return view;
                }
            }
        }
        return null;
    }

    private static int rowCount(View view) {
        if (view instanceof AdapterView) return ((AdapterView<?>) view).getCount();
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null) return ((RecyclerView) view).getAdapter().getItemCount();
        return 0;
    }

    /** The view showing the text exactly, else ignoring case, else the first whose text contains it. */
    private static View findIn(View window, String text) {
        // Slot 0 is unused: an exact match returns at once, slot 1 keeps the first
        // case-insensitive match and slot 2 the first containing one. For "save", "Save" beats
        // "Save all".
        View[] matches = new View[3];
        for (View view : descendants(window)) {
            if (!view.isShown()) continue;
            // Both the text and the content description are tried, so an icon described as
            // "Delete" can be found by "Delete".
            for (CharSequence shown : new CharSequence[] {view instanceof TextView ? ((TextView) view).getText() : null, view.getContentDescription()}) {
                String shows = shown == null ? "" : shown.toString().trim();
                if (shows.equals(text)) return view;
                if (matches[1] == null && shows.equalsIgnoreCase(text)) matches[1] = view;
                if (matches[2] == null && shows.toLowerCase().contains(text.toLowerCase())) matches[2] = view;
            }
        }
        return matches[1] != null ? matches[1] : matches[2];
    }

    private static List<View> descendants(View root) {
        List<View> views = new ArrayList<>();
        views.add(root);
        // Children are inserted right after their parent, which gives pre-order: root R with
        // children A, B and A's child A1 yields R, A, A1, B.
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) views.get(i);
                int at = i + 1;
                for (int c = 0; c < group.getChildCount(); c++) {
                    // Children hidden by an open drawer are never added, so their whole subtrees
                    // are skipped.
                    if (!coveredByDrawer(group, group.getChildAt(c))) views.add(at++, group.getChildAt(c));
                }
            }
        }
        return views;
    }

    /** As on a phone, an open drawer covers the rest of its drawer layout. */
    private static boolean coveredByDrawer(ViewGroup group, View child) {
        // The content child of a drawer layout has no gravity, while its drawers have START or
        // END; the cast is reached only when group is a DrawerLayout.
        return hasOpenDrawer(group) && ((DrawerLayout.LayoutParams) child.getLayoutParams()).gravity == Gravity.NO_GRAVITY;
    }

    private static boolean hasOpenDrawer(View view) {
        return view instanceof DrawerLayout
                && (((DrawerLayout) view).isDrawerOpen(GravityCompat.START) || ((DrawerLayout) view).isDrawerOpen(GravityCompat.END));
    }

    private void printScreen() {
        Shown shown = front();
        if (shown == null) {
            out("screen: none, the app has closed");
        } else {
            StringBuilder stack = new StringBuilder();
            for (Shown s : mStack) {
                // Uncreated entries are shown in parentheses, bottom of the stack first.
                stack.append(stack.length() == 0 ? "" : " > ").append(s.controller == null ? "(" + s.type.getSimpleName() + ")" : s.type.getSimpleName());
            }
            out("screen: " + shown.activity().getClass().getSimpleName() + " \"" + shown.activity().getTitle() + "\"   [stack: " + stack + "]");
            // Bottom window first here, the order a user sees from back to front.
            for (View window : windows(false)) {
                if (window != shown.activity().getWindow().getDecorView()) {
                    out(isDialog(window) ? "  dialog:" : "  popup:");
                }
                printViews(window, window == shown.activity().getWindow().getDecorView() ? "  " : "    ");
            }
            Menu menu = optionsMenu();
            if (menu != null && menu.size() > 0) {
                StringBuilder items = new StringBuilder();
                for (int i = 0; i < menu.size(); i++) {
                    // Only visible items are printed, separated by " | ".
                    if (menu.getItem(i).isVisible()) items.append(items.length() == 0 ? "" : " | ").append(menu.getItem(i).getTitle());
                }
                out("  menu: " + items);
            }
        }
        List<Toast> toasts = shadowOf(mApp).getShownToasts();
        for (int i = mToastsShown; i < toasts.size(); i++) {
            ShadowToast toast = shadowOf(toasts.get(i));
            // The toast's text is read from the shadow's private field through reflection.
            Object text = ReflectionHelpers.getField(toast, "text");
            out("  toast: " + text);
        }
        mToastsShown = toasts.size();
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Active notifications are printed after every step, not only new ones.
        for (StatusBarNotification posted : shadowOf(manager).getActiveNotifications()) {
            Notification notification = posted.getNotification();
            StringBuilder line = new StringBuilder("  notification " + (posted.getTag() == null ? "" : posted.getTag() + "/") + posted.getId() + ": "
                    + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " - " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (notification.actions != null) {
                for (Notification.Action action : notification.actions) line.append(" [").append(action.title).append("]");
            }
            out(line.toString());
        }
        if (mSpeech != null && shadowOf(mSpeech).getLastSpokenText() != null) {
            out("  spoken: " + shadowOf(mSpeech).getLastSpokenText());
            // Cleared after printing, so each spoken text is printed once.
            shadowOf(mSpeech).clearLastSpokenText();
        }
    }

    private static boolean isDialog(View window) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // A window is a dialog when it is the decor view of a shown dialog; other extra
            // windows print as popups.
            if (dialog.getWindow() != null && dialog.getWindow().getDecorView() == window) return true;
        }
        return false;
    }

    /** Prints the visible texts in layout order: fields with their id, buttons in brackets, checkboxes with their state. */
    private void printViews(View root, String indent) {
        List<View> inSnackbar = new ArrayList<>();
        List<View> lists = new ArrayList<>();
        for (View view : descendants(root)) {
            // Views inside a snackbar were already printed on its line and are skipped.
            if (!view.isShown() || inSnackbar.contains(view)) continue;
            String line = null;
            // The checks run in order because the types overlap: EditText before TextView,
            // Checkable before Button, Button before TextView.
            if (view instanceof Snackbar.SnackbarLayout) {
                line = "snackbar:";
                for (View part : descendants(view)) {
                    inSnackbar.add(part);
                    if (part instanceof TextView && part.isShown() && ((TextView) part).length() > 0) {
                        line += part instanceof Button ? " [" + ((TextView) part).getText() + "]" : " " + ((TextView) part).getText();
                    }
                }
            } else if (view instanceof EditText) {
                line = "@" + idName(view) + ": \"" + ((EditText) view).getText() + "\""
                        + (((EditText) view).getText().length() == 0 && ((EditText) view).getHint() != null ? " (" + ((EditText) view).getHint() + ")" : "")
                        + (((EditText) view).getError() != null ? " error: " + ((EditText) view).getError() : "");
            } else if (view instanceof Checkable) {
                line = ((((Checkable) view).isChecked() ? "[x] " : "[ ] ") + (view instanceof TextView ? ((TextView) view).getText() : "")).trim();
            } else if (view instanceof Button) {
                line = "[" + ((Button) view).getText() + "]" + (view.isEnabled() ? "" : " (disabled)");
            } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                line = ((TextView) view).getText().toString().trim().replace("\n", " / ");
            } else if (view instanceof ImageView && view.isClickable() && view.getContentDescription() != null) {
                line = "[" + view.getContentDescription() + "]";
            } else if (view instanceof WebView) {
                line = "web: " + webText((WebView) view);
            } else if (view instanceof ProgressBar && ((ProgressBar) view).isIndeterminate()) {
                line = "(busy)";
            }
            AbsListView list = line == null ? null : listOf(view);
            // A row of a choice-mode list is marked when its position is checked.
            if (list != null && list.getChoiceMode() != AbsListView.CHOICE_MODE_NONE && list.isItemChecked(list.getPositionForView(view))) {
                line += " (chosen)";
            }
            if (line != null) out(indent + line);
            int rows = rowCount(view);
            // rowCount() is above zero only for adapter views and recycler views, both ViewGroups,
            // so the cast holds; a list with more rows than children has rows out of view.
            if (rows > 0 && rows > ((ViewGroup) view).getChildCount()) {
                lists.add(view);
            }
        }
        for (View list : lists) {
            out(indent + "(list of " + rowCount(list) + " rows, " + ((ViewGroup) list).getChildCount() + " in view)");
            RecyclerView.Adapter<?> adapter = list instanceof RecyclerView ? ((RecyclerView) list).getAdapter() : null;
            // Titles of rows out of view are known only for preference lists, whose adapter hands
            // out the Preference at each position.
            if (!(adapter instanceof PreferenceGroupAdapter)) continue;
            List<Integer> inView = new ArrayList<>();
            // Adapter positions of the rows in view, so only the others are printed below.
            for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) inView.add(((RecyclerView) list).getChildAdapterPosition(((ViewGroup) list).getChildAt(i)));
            for (int position = 0; position < adapter.getItemCount(); position++) {
                Preference preference = ((PreferenceGroupAdapter) adapter).getItem(position);
                if (!inView.contains(position)) {
                    out(indent + "  out of view: " + preference.getTitle() + (preference.getSummary() == null ? "" : " / " + preference.getSummary()));
                }
            }
        }
    }

    private static AbsListView listOf(View view) {
        // Climbs the parents to the nearest AbsListView above the view, or null.
        for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof AbsListView) return (AbsListView) row.getParent();
        }
        return null;
    }

    private static String webText(WebView web) {
        // Data from loadDataWithBaseURL first, then loadData, then the last loaded URL.
        String html = shadowOf(web).getLastLoadDataWithBaseURL() != null ? shadowOf(web).getLastLoadDataWithBaseURL().data
                : shadowOf(web).getLastLoadData() != null ? shadowOf(web).getLastLoadData().data : shadowOf(web).getLastLoadedUrl();
        if (html == null) return "(empty)";
        // Script and style blocks go first, then every tag, then runs of whitespace: "<p>Hi
        // <b>there</b></p>" gives "Hi there". The text is cut at 300 characters with "..." after
        // it.
        String text = html.replaceAll("(?s)<(script|style).*?</\\1>", " ").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
        return text.length() > 300 ? text.substring(0, 300) + "..." : text;
    }

    private String idName(View view) {
        // "?" when the view has no id.
        return view.getId() == View.NO_ID ? "?" : mApp.getResources().getResourceEntryName(view.getId());
    }

    /** -Dshot=file.png: draws the front activity's window and the dialogs (centred, over a dim) and popups above it. */
    private void saveShot(String file) throws Exception {
        List<View> windows = windows(false);
        if (windows.isEmpty()) {
            out("no screen to save in " + file);
            return;
        }
        // The activity's window sets the picture's size; dialogs and popups are drawn over it in
        // the order windows(false) lists them.
        View base = windows.get(0);
        Bitmap bitmap = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        base.draw(canvas);
        for (View window : windows.subList(1, windows.size())) {
            if (window.getWidth() > base.getWidth() || window.getHeight() > base.getHeight()) {
                // Robolectric may size a wrap-content window beyond the screen; a phone keeps it within
                window.measure(View.MeasureSpec.makeMeasureSpec(base.getWidth(), View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(base.getHeight(), View.MeasureSpec.AT_MOST));
                window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
            }
            // Each dialog dims everything drawn before it, popups included.
            if (isDialog(window)) canvas.drawColor(Color.argb(0x99, 0, 0, 0));
            canvas.save();
            // Every window above the base is centred: a 300x200 dialog on a 1080x1920 base is
            // drawn at 390, 860.
            canvas.translate((base.getWidth() - window.getWidth()) / 2f, (base.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        try (OutputStream png = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        out("saved " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    //endregion

    private static void out(String line) {
        System.out.println(line);
    }
}
