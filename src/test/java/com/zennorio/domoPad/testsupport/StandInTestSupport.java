package com.zennorio.domoPad.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zennorio.domoPad.Services.BonjourListener.BonjourIndigoEndpoint;
import com.zennorio.domoPad.Services.BonjourListener.BonjourListenerService;
import androidx.core.app.JobIntentService;

import com.zennorio.domoPad.ApplicationLifecycleHandler;
import com.zennorio.domoPad.guiBase.activities.NavDrawerActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import standin.backend.BackendStandInServer;
import standin.indigo.IndigoStandInServer;

/**
 * Shared by the tests: starts the Indigo stand-in on a free loopback port, points the app's HOME
 * connection at it, and lets the main looper run until loaders and commands (on background
 * threads) have delivered.
 */
public final class StandInTestSupport {
    private StandInTestSupport() { }

    public static IndigoStandInServer startIndigo(String user, String password) throws java.io.IOException {
        IndigoStandInServer server = IndigoStandInServer.start("127.0.0.1", 0, user, password);
        pointAppAt(server.getPort(), user, password);
        return server;
    }

    public static void pointAppAt(int port, String user, String password) {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("prefKey_connectionCategory_internalIP", "127.0.0.1")
                .putString("prefKey_connectionCategory_internalPort", String.valueOf(port))
                .putBoolean("prefKey_connectionCategory_internalHTTPS", false)
                .putString("prefKey_connectionCategory_currentServerLocation", "HOME")
                .putString("prefKey_connectionCategory_username", user == null ? "" : user)
                .putString("prefKey_connectionCategory_password", password == null ? "" : password)
                .apply();
    }

    /** Starts the backend stand-in on a free loopback port and points the app's backend root setting at it. */
    public static BackendStandInServer startBackend() throws java.io.IOException {
        BackendStandInServer server = BackendStandInServer.start("127.0.0.1", 0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("prefKey_backend_rootUrl", server.getRootUrl()).apply();
        return server;
    }

    /**
     * Forgets what earlier tests left in static fields of the app and its libraries: the screens
     * counted as started (so no app screen is in front), the job queues bound to an earlier test's
     * scheduler, and the time of the last inventory query.
     */
    public static void forgetEarlierTests() {
        for (String counter : new String[] { "mResumedCount", "mPausedCount", "mStartedCount", "mStoppedCount" }) {
            ReflectionHelpers.setStaticField(ApplicationLifecycleHandler.class, counter, 0);
        }
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(JobIntentService.class, "sClassWorkEnqueuer")).clear();
        ReflectionHelpers.setStaticField(NavDrawerActivity.class, "mIabInvLastRequested", null);
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void waitUntil(BooleanSupplier condition, long timeoutMs) {
        // A busy machine slows the stand-in and the loaders' threads: never give up in under 30 s
        long waitMs = Math.max(timeoutMs, 30000);
        long end = System.currentTimeMillis() + waitMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met within " + waitMs + " ms");
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }

    /** Runs the main looper for the given time, letting background work and posted tasks finish. */
    public static void runFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper with its clock moved on by the given time, so delayed steps run. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Drops the LocalBroadcastManager of an earlier test: it is a static singleton that keeps that
     * test's application and receivers, and hands receivers that application as their context.
     */
    public static void resetLocalBroadcasts() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    public static BonjourIndigoEndpoint endpoint(String name, String host, int port) {
        BonjourIndigoEndpoint endpoint = new BonjourIndigoEndpoint();
        endpoint.IndigoServerName = name;
        endpoint.IndigoHostAddress = host;
        endpoint.IndigoHostPort = port;
        return endpoint;
    }

    /** Sends the results broadcast that BonjourListenerService sends once it has found these servers, and delivers it. */
    public static void broadcastDiscovery(BonjourIndigoEndpoint... found) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(
                new Intent(BonjourListenerService.INDIGO_SERVERS_BROADCAST)
                        .putParcelableArrayListExtra(BonjourListenerService.INDIGO_SERVERS_BROADCAST_ARRAYKEY,
                                new ArrayList<>(Arrays.asList(found))));
        shadowOf(Looper.getMainLooper()).idle();
    }
}

