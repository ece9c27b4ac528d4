/*
 * Drives the variables screens against the server from IndigoServerRule. The front list lives in
 * the fragment inside indigoListMainContent and the editor is the editorDialog fragment. The tests
 * tap folders and variables, save typed or quick-set values, open the details activity from a long
 * press and read its paged history, and check the notices shown when history cannot be loaded.
 * Each save is confirmed on the server, then in the list or by a toast.
 */
package com.zennorio.domoPad.indigoVariables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.indigoVariables.activities.IndigoVariableDetailsActivity;
import com.zennorio.domoPad.indigoVariables.activities.IndigoVariables;
import com.zennorio.domoPad.indigoVariables.dataAccess.IndigoVariable;
import com.zennorio.domoPad.testsupport.IndigoServerRule;
import com.zennorio.domoPad.testsupport.ListRows;
import com.zennorio.domoPad.testsupport.StandInTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IndigoVariablesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    @Rule
    public final IndigoServerRule indigo = new IndigoServerRule();

    /**
     * Looked up again on every call; the tests call it afresh after opening a folder instead of
     * keeping the earlier ListView.
     */
    private static ListView frontList(IndigoVariables activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.indigoListMainContent).getView().findViewById(R.id.indigoVariablesListView);
    }

    /**
     * Cast to DialogFragment to reach the view of the editor dialog found by its tag.
     */
    private static View editor(IndigoVariables activity) {
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("editorDialog")).getView();
    }

    @Test
    public void listsFoldersAndValuesAndSavesATypedOrQuickSetValue() {
        IndigoVariables activity = Robolectric.buildActivity(IndigoVariables.class).setup().get();
        ListView list = frontList(activity);
        int daylight = ListRows.waitFor(list, "isDaylight");
        // The row texts carry the variable's value, here "true".
        assertTrue(ListRows.texts(list, daylight).contains("true"));
        ImageView icon = list.getAdapter().getView(daylight, null, list).findViewById(R.id.indigoItemTypeIcon);
        // A read-only variable shows the read-only icon.
        assertEquals(R.drawable.listitem_icon_variable_readonly, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // A read-only variable opens no editor
        ListRows.click(list, "isDaylight");
        // No editorDialog fragment exists after the tap, so a read-only variable opens no editor.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("editorDialog"));

        ListRows.click(list, "House");
        // Tapping the "House" folder reloads the front list with its contents; houseMode appears
        // only then.
        StandInTestSupport.waitUntil(() -> ListRows.find(frontList(activity), "houseMode") >= 0, 10000);
        ListRows.click(frontList(activity), "houseMode");
        // 100 ms lets the editor dialog appear before its views are read.
        StandInTestSupport.runFor(100);
        ((EditText) editor(activity).findViewById(R.id.variableEditVariableValue)).setText("Guests & <friends>");
        editor(activity).findViewById(R.id.variableEditSave).performClick();
        // The server holds the exact text with & and <, so the value survives being escaped into
        // the command packet.
        StandInTestSupport.waitUntil(() -> "Guests & <friends>".equals(indigo.server().getVariableValue("houseMode")), 10000);
        // The list then reloads and shows the new value as row text.
        ListRows.waitFor(frontList(activity), "Guests & <friends>");

        ListRows.click(frontList(activity), "alarmArmed");
        StandInTestSupport.runFor(100);
        // The quick-set button opens a PopupMenu; Robolectric does not tap menu items, so the
        // listener is called directly with the "true" item.
        editor(activity).findViewById(R.id.variableEditValueQuickSet).performClick();
        PopupMenu quickSet = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(quickSet).getOnMenuItemClickListener().onMenuItemClick(quickSet.getMenu().findItem(R.id.variableQuickSetTrue));
        // Save then sends the quick-set value, "true", to the server.
        editor(activity).findViewById(R.id.variableEditSave).performClick();
        StandInTestSupport.waitUntil(() -> "true".equals(indigo.server().getVariableValue("alarmArmed")), 10000);
    }

    /**
     * Collects the first text of every row, which for the history list is the stored value.
     */
    private static List<String> history(ListView list) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) values.add(ListRows.texts(list, i).get(0));
        return values;
    }

    @Test
    public void longPressOpensDetailsWithTheEditorAndThePagedHistory() {
        // Stored as the string "2", giving history pages of two records.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("prefKey_dataLoadingCategory_historicalRecordCount", "2").apply();
        IndigoVariables activity = Robolectric.buildActivity(IndigoVariables.class).setup().get();
        ListRows.click(frontList(activity), "House");
        StandInTestSupport.waitUntil(() -> ListRows.find(frontList(activity), "houseMode") >= 0, 10000);
        ListRows.longClick(frontList(activity), "houseMode");
        // The long press starts IndigoVariableDetailsActivity; the started intent is taken from
        // the shadow and the activity is built from it, as Robolectric does not launch it itself.
        Intent started = shadowOf(activity).getNextStartedActivity();
        IndigoVariableDetailsActivity details = Robolectric.buildActivity(IndigoVariableDetailsActivity.class, started).setup().get();
        assertEquals("houseMode", ((TextView) details.findViewById(R.id.indigoVariableDetailsVarName)).getText().toString());

        // Pages of two, newest first, until the history runs out
        ListView historyList = details.findViewById(R.id.variableHistoryFragmentListView);
        // With pages of two and three stored values, the list shows Home, Night, Away only after a
        // second page loads.
        StandInTestSupport.waitUntil(() -> history(historyList).equals(List.of("Home", "Night", "Away")), 10000);

        ((EditText) details.findViewById(R.id.variableEditVariableValue)).setText("Party");
        // The details screen has its own editor with the same view ids as the dialog.
        details.findViewById(R.id.variableEditSave).performClick();
        StandInTestSupport.waitUntil(() -> "Party".equals(indigo.server().getVariableValue("houseMode")), 10000);
        // The save is confirmed both on the server and by the saved toast from the string
        // resource.
        StandInTestSupport.waitUntil(() -> details.getString(R.string.indigoVariables_valueEdit_saved).equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    private IndigoVariableDetailsActivity openDetails(IndigoVariable variable) {
        // Opens details for a variable passed straight in as the VARIABLE_PARCABLE extra, without
        // going through the list.
        Intent intent = new Intent(context, IndigoVariableDetailsActivity.class).putExtra(IndigoVariableDetailsActivity.VARIABLE_PARCABLE, variable);
        return Robolectric.buildActivity(IndigoVariableDetailsActivity.class, intent).setup().get();
    }

    @Test
    public void historyShowsWhyItCannotBeShown() {
        // With the sql-logger plugin disabled on the server, history cannot load and the plugin
        // notice turns visible with the sqlLoggerNotFound text.
        indigo.server().setPluginEnabled("com.perceptiveautomation.indigoplugin.sql-logger", false);
        IndigoVariableDetailsActivity details = openDetails(new IndigoVariable(1002, "houseMode", false, "Home", false));
        TextView notice = details.findViewById(R.id.variableHistoryFragmentPluginNotEnabled);
        StandInTestSupport.waitUntil(() -> notice.getVisibility() == View.VISIBLE, 10000);
        assertEquals(details.getString(R.string.indigoVariableHistory_error_sqlLoggerNotFound), notice.getText().toString());

        // The history preference is read when the details screen opens, so the not-enabled notice
        // is visible at once without waiting and the history list is hidden.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("prefKey_dataLoadingCategory_enableHistory", false).apply();
        details = openDetails(new IndigoVariable(1002, "houseMode", false, "Home", false));
        assertEquals(View.VISIBLE, details.findViewById(R.id.variableHistoryFragmentNotEnabled).getVisibility());
        assertEquals(View.INVISIBLE, details.findViewById(R.id.variableHistoryFragmentListView).getVisibility());
    }
}
