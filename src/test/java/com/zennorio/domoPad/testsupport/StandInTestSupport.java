package com.zennorio.domoPad.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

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

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met within " + timeoutMs + " ms");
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
}
