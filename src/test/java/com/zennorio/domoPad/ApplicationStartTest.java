/*
 * Launch tests under Robolectric. Each one starts ApplicationStartupActivity with a launcher
 * intent, then reads back, in order, every activity it asked to start. A fresh install is checked
 * to go to HomeDashboard only, which then finishes and opens WelcomeScreenActivity. An install
 * with a saved internal IP is checked to reach the dashboard. The startup activity is also checked
 * to be declared without history.
 */
package com.zennorio.domoPad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;
import android.widget.GridView;

import com.zennorio.domoPad.homeDashboard.HomeDashboard;
import com.zennorio.domoPad.homeDashboard.activities.WelcomeScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest {

    /** Starts the app as the launcher does and returns the activities it starts in turn. */
    private List<String> launch() {
        // ACTION_MAIN with CATEGORY_LAUNCHER is the intent the launcher sends.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs the activity through create, start and resume, so any start requests made
        // in those callbacks are recorded.
        Robolectric.buildActivity(ApplicationStartupActivity.class, launcher).setup();
        List<String> started = new ArrayList<>();
        Intent next;
        // getNextStartedActivity removes each recorded intent as it returns it, so the loop drains
        // the queue in order and stops at null.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            started.add(next.getComponent().getClassName());
        }
        return started;
    }

    @Test
    public void freshInstallStartsOnTheWelcomeScreen() {
        // only the preferred screen is started, and it is the one that sends a fresh install on
        assertEquals(List.of(HomeDashboard.class.getName()), launch());
        // The dashboard finishes itself right after setup, and the intent it recorded is read on
        // the next line.
        assertTrue(Robolectric.buildActivity(HomeDashboard.class).setup().get().isFinishing());
        assertEquals(WelcomeScreenActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void configuredInstallStartsOnTheDashboardWithItsTiles() throws Exception {
        // Storing an internal IP is all that separates this case from the fresh install.
        // Robolectric starts each test with empty preferences.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("prefKey_connectionCategory_internalIP", "127.0.0.1").apply();
        List<String> started = launch();
        assertEquals(List.of(HomeDashboard.class.getName()), started);
        // it stays off the back stack, so Back from the dashboard leaves the app
        ActivityInfo startup = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(
                new ComponentName(RuntimeEnvironment.getApplication(), ApplicationStartupActivity.class), 0);
        // FLAG_NO_HISTORY comes from the manifest entry and is read through the package manager,
        // not from a running activity.
        assertTrue((startup.flags & ActivityInfo.FLAG_NO_HISTORY) != 0);

        HomeDashboard dashboard = Robolectric.buildActivity(HomeDashboard.class).setup().get();
        GridView tiles = dashboard.findViewById(R.id.dashboardLayout);
        // The adapter behind the dashboardLayout grid is expected to hold eight entries.
        assertEquals(8, tiles.getAdapter().getCount());
    }
}
