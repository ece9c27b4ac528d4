/*
 * Drives the schedules list screen against the server from IndigoServerRule with the professional
 * flag set. act taps a schedule row, waits briefly for the IndigoSchedulesActionFrag dialog and
 * clicks one of its buttons; each action is then confirmed twice, first in the server state and
 * then in the reloaded list or a toast. A long press is checked separately: it raises a
 * confirmation dialog, and only the positive button runs the schedule.
 */
package com.zennorio.domoPad.indigoSchedules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.indigoSchedules.activities.IndigoSchedulesListActivity;
import com.zennorio.domoPad.testsupport.IndigoServerRule;
import com.zennorio.domoPad.testsupport.ListRows;
import com.zennorio.domoPad.testsupport.StandInTestSupport;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IndigoSchedulesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    @Rule
    public final IndigoServerRule indigo = new IndigoServerRule();

    @Before
    public void setProfessional() {
        // Professional is set here, in test code only
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("prefKey_appUpgrade_hasProfessional", true).apply();
    }

    /** Taps the schedule and presses a button of its action dialog. */
    private static void act(IndigoSchedulesListActivity activity, ListView list, String schedule, int button) {
        ListRows.click(list, schedule);
        // 100 ms lets the tapped row's dialog fragment show before it is looked up by tag.
        StandInTestSupport.runFor(100);
        View dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("IndigoSchedulesActionFrag")).getView();
        dialog.findViewById(button).performClick();
    }

    @Test
    public void listsTimeSchedulesAndEnablesDisablesAndRunsThem() {
        IndigoSchedulesListActivity activity = Robolectric.buildActivity(IndigoSchedulesListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.indigoSchedulesListView);
        // Waits for the list to load; the returned position is then used to read the row's second
        // text, the next trigger time.
        int morning = ListRows.waitFor(list, "Morning Lights");
        // The next trigger shows in the server's time, whatever the device's zone
        assertTrue(ListRows.texts(list, morning).get(1), ListRows.texts(list, morning).get(1).contains("6:30:00"));
        // A disabled schedule shows "Disabled" among its row texts in place of a time.
        assertTrue(ListRows.texts(list, ListRows.find(list, "Evening Watering")).contains("Disabled"));
        // find returns -1 when no row matches, so this schedule must not appear in the list.
        assertEquals(-1, ListRows.find(list, "Sunset Porch Light"));

        act(activity, list, "Morning Lights", R.id.indigoScheduleDisable);
        // The server must change first; the row turns to "Disabled" only once the list reloads.
        StandInTestSupport.waitUntil(() -> !indigo.server().isScheduleEnabled("Morning Lights"), 10000);
        StandInTestSupport.waitUntil(() -> ListRows.texts(list, ListRows.find(list, "Morning Lights")).contains("Disabled"), 10000);

        act(activity, list, "Evening Watering", R.id.indigoScheduleEnable);
        StandInTestSupport.waitUntil(() -> indigo.server().isScheduleEnabled("Evening Watering"), 10000);
        // Once enabled, the second row text carries the next trigger, 7:00:00, again in server
        // time.
        StandInTestSupport.waitUntil(() -> ListRows.texts(list, ListRows.find(list, "Evening Watering")).get(1).contains("7:00:00"), 10000);

        act(activity, list, "Evening Watering", R.id.indigoScheduleExecute);
        // Running the schedule is seen through its effect: the sprinkler device's activeZone state
        // becomes "1".
        StandInTestSupport.waitUntil(() -> "1".equals(indigo.server().getDeviceState("Garden Sprinklers", "activeZone")), 10000);
        StandInTestSupport.waitUntil(() -> "Schedule run request sent".equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    @Test
    public void longPressAsksAndRunsTheScheduleNow() {
        IndigoSchedulesListActivity activity = Robolectric.buildActivity(IndigoSchedulesListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.indigoSchedulesListView);
        // Forced off first, so an "on" state later can only come from running the schedule.
        indigo.server().setDeviceState("Hall Light", "onOffState", "off");
        ListRows.longClick(list, "Morning Lights");
        // The long press opens an AlertDialog at once, so the latest one is read without waiting.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Run the schedule \"Morning Lights\" now?", org.robolectric.Shadows.shadowOf(confirm).getMessage().toString());
        // Showing the question alone must not run the schedule.
        assertFalse("on".equals(indigo.server().getDeviceState("Hall Light", "onOffState")));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandInTestSupport.waitUntil(() -> "on".equals(indigo.server().getDeviceState("Hall Light", "onOffState")), 10000);
    }
}
