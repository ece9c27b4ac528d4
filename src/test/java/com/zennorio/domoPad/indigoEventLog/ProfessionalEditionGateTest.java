/*
 * Checks that, without the professional flag, the schedules, plugins and event log screens each
 * show their upgrade screen instead of data. For every activity the test builds it through
 * Robolectric, reads the drawable of the section icon and the options menu, and expects the
 * screen's own upgrade image and no refresh action.
 */
package com.zennorio.domoPad.indigoEventLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.guiBase.activities.IndigoDroidActivity;
import com.zennorio.domoPad.indigoEventLog.activities.IndigoEventLogActivity;
import com.zennorio.domoPad.indigoPlugins.IndigoPluginsListActivity;
import com.zennorio.domoPad.indigoSchedules.activities.IndigoSchedulesListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProfessionalEditionGateTest {

    @Test
    public void belowProfessionalSchedulesPluginsAndTheLogShowTheUpgradeScreen() {
        // Only a server address and a last-shown update version are stored before the activities
        // start; the professional flag that the other screen tests set is left unset here.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("prefKey_connectionCategory_internalIP", "127.0.0.1")
                .putString("pref_help_updateMessage_lastVersionShown", "1").apply();
        // Each activity class maps to the drawable resource its upgrade screen should show; Map.of
        // gives no fixed iteration order, so each entry is checked on its own.
        Map<Class<? extends IndigoDroidActivity>, Integer> screens = Map.of(
                IndigoSchedulesListActivity.class, R.drawable.upgrade_required_schedules,
                IndigoPluginsListActivity.class, R.drawable.upgrade_required_plugins,
                IndigoEventLogActivity.class, R.drawable.upgrade_required_serverlog);
        for (Map.Entry<Class<? extends IndigoDroidActivity>, Integer> screen : screens.entrySet()) {
            // setup() runs the activity through create, start and resume, so the section icon and
            // options menu exist when they are read.
            IndigoDroidActivity activity = Robolectric.buildActivity(screen.getKey()).setup().get();
            ImageView icon = activity.findViewById(R.id.sectionIcon);
            // The assertion message is the activity class name, so a failure shows which screen
            // had the wrong image; getCreatedFromResId gives the resource id the drawable was
            // loaded from.
            assertEquals(screen.getKey().getName(), (int) screen.getValue(), shadowOf(icon.getDrawable()).getCreatedFromResId());
            // findItem returns null when the menu has no refresh item, so the upgrade screen
            // offers no refresh.
            assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.actionbar_item_dataScreen_refresh));
        }
    }
}
