/*
 * Drives the plugins list screen against the server held by IndigoServerRule, with the
 * professional flag set before each test. openActions taps a row and returns the view of the
 * PluginActionFragment dialog, icon reads a row's icon resource, and awaitReload waits for the
 * command toast, advances the main looper and waits for the row icon to change. One test disables,
 * enables and restarts a plugin, checking each step on the server and in the list; the other
 * checks that a system plugin's action buttons are all disabled.
 */
package com.zennorio.domoPad.indigoPlugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.zennorio.domoPad.R;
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
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class IndigoPluginsTest {
    /**
     * Plugin id used to query the server's enabled state; the list itself is addressed by the
     * display name "Timers and Pesters".
     */
    private static final String TIMERS = "com.perceptiveautomation.indigoplugin.timersandpesters";
    private final Context context = RuntimeEnvironment.getApplication();
    @Rule
    public final IndigoServerRule indigo = new IndigoServerRule();

    @Before
    public void setProfessional() {
        // Professional is set here, in test code only
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("prefKey_appUpgrade_hasProfessional", true).apply();
    }

    private static View openActions(IndigoPluginsListActivity activity, ListView list, String plugin) {
        // Cleared so that awaitReload's toast check only matches a toast raised by the action
        // about to be chosen.
        ShadowToast.reset();
        ListRows.click(list, plugin);
        // 100 ms lets the tapped row's dialog fragment appear before it is looked up by tag.
        StandInTestSupport.runFor(100);
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PluginActionFragment")).getView();
    }

    private static int icon(ListView list, String plugin) {
        int position = ListRows.find(list, plugin);
        // Passing null as convertView makes the adapter build a new row, so the icon reflects the
        // adapter's current data rather than a recycled view.
        ImageView icon = list.getAdapter().getView(position, null, list).findViewById(R.id.indigoItemTypeIcon);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /** The command's toast, then the list reload that follows it after a pause. */
    private static void awaitReload(ListView list, String plugin, int iconId) {
        StandInTestSupport.waitUntil(() -> "Plugin command sent".equals(ShadowToast.getTextOfLatestToast()), 10000);
        // The reload follows the toast after a pause; idleFor moves the paused main looper clock
        // 1500 ms so that delayed work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        StandInTestSupport.waitUntil(() -> icon(list, plugin) == iconId, 10000);
    }

    @Test
    public void listsPluginsAndDisablesEnablesAndRestartsThem() {
        IndigoPluginsListActivity activity = Robolectric.buildActivity(IndigoPluginsListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.indigoPluginsListView);
        // waitFor returns the row position once the plugin appears; that row's texts include the
        // version string.
        assertTrue(ListRows.texts(list, ListRows.waitFor(list, "Timers and Pesters")).contains("v1.2.0"));
        // NOAA Weather starts disabled on the server, so its row carries the disabled icon before
        // any action.
        assertEquals(R.drawable.listitem_icon_plugin_disabled, icon(list, "NOAA Weather"));

        openActions(activity, list, "Timers and Pesters").findViewById(R.id.indigoPluginDisable).performClick();
        // The server state is checked first, then the list, since the list only changes after the
        // delayed reload.
        StandInTestSupport.waitUntil(() -> !indigo.server().isPluginEnabled(TIMERS), 10000);
        awaitReload(list, "Timers and Pesters", R.drawable.listitem_icon_plugin_disabled);

        openActions(activity, list, "Timers and Pesters").findViewById(R.id.indigoPluginEnable).performClick();
        StandInTestSupport.waitUntil(() -> indigo.server().isPluginEnabled(TIMERS), 10000);
        awaitReload(list, "Timers and Pesters", R.drawable.listitem_icon_plugin_enabled);

        openActions(activity, list, "Timers and Pesters").findViewById(R.id.indigoPluginRestart).performClick();
        // A restart is seen only through the server's log line; the plugin stays enabled
        // afterwards.
        StandInTestSupport.waitUntil(() -> indigo.server().getLogMessages().contains("Reloading plugin \"Timers and Pesters\""), 10000);
        assertTrue(indigo.server().isPluginEnabled(TIMERS));
    }

    @Test
    public void aSystemPluginOffersNoActions() {
        IndigoPluginsListActivity activity = Robolectric.buildActivity(IndigoPluginsListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.indigoPluginsListView);
        View actions = openActions(activity, list, "Action Collection");
        // Restart, disable and enable are all present in the dialog but disabled for "Action
        // Collection".
        for (int button : new int[]{R.id.indigoPluginRestart, R.id.indigoPluginDisable, R.id.indigoPluginEnable}) {
            assertFalse(actions.findViewById(button).isEnabled());
        }
    }
}
