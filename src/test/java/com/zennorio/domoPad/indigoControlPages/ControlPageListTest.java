/*
 * Robolectric tests of the control page list: folders listed first, opening folders and pages, the
 * row context menu, the home screen shortcut widget and the launcher opening a default page. The
 * lists load in the background, so each test waits until the adapter holds the expected rows.
 * shownList and names read the fragment currently in front, so they follow navigation into a
 * folder. The display a page opens in depends on the view method preference and on the context
 * menu choice. Tests check it through the intent that is started, which carries the page as the
 * CPDEFINITION parcelable extra.
 */
package com.zennorio.domoPad.indigoControlPages;

import static com.zennorio.domoPad.testsupport.StandInTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zennorio.domoPad.ApplicationStartupActivity;
import com.zennorio.domoPad.R;
import com.zennorio.domoPad.helpAndSettings.utilities.SettingsHelper;
import com.zennorio.domoPad.indigoControlPages.activities.IndigoControlPageListActivity;
import com.zennorio.domoPad.indigoControlPages.activities.IndigoControlPageNativeDisplayActivity;
import com.zennorio.domoPad.indigoControlPages.activities.IndigoControlPageWebDisplayActivity;
import com.zennorio.domoPad.indigoControlPages.dataAccess.IndigoControlPageDefinition;
import com.zennorio.domoPad.indigoControlPages.widgets.ControlPageShortcutWidgetProvider;
import com.zennorio.domoPad.testsupport.ListRows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ControlPageListTest extends StandInServerTest {
    /**
     * The list view inside the fragment in the main container, looked up again on each call so it
     * follows the fragment in front.
     */
    static ListView shownList(IndigoControlPageListActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.indigoListMainContent).getView().findViewById(R.id.indigoCPDefinitionListView);
    }

    /**
     * Page names in adapter order. Every item is cast to a control page definition, and folders
     * are read the same way.
     */
    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((IndigoControlPageDefinition) list.getAdapter().getItem(i)).getControlPageName());
        }
        return names;
    }

    @Test
    public void listShowsFoldersFirstAndOpensFoldersAndPages() {
        IndigoControlPageListActivity activity = Robolectric.buildActivity(IndigoControlPageListActivity.class).setup().get();
        // Three root entries, with the Rooms folder listed before the two pages.
        waitUntil(() -> shownList(activity).getAdapter().getCount() == 3, 10000);
        assertEquals(List.of("Rooms", "Garage Door", "Main Page"), names(shownList(activity)));

        ListRows.click(shownList(activity), "Rooms");
        // Opening Rooms replaces the shown list with its two entries.
        waitUntil(() -> names(shownList(activity)).equals(List.of("Outside", "Kitchen")), 10000);

        ListRows.click(shownList(activity), "Kitchen");
        // Kitchen is a page, so with the default view method the tap starts the native display and
        // passes id 4002 in the extra.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(IndigoControlPageNativeDisplayActivity.class.getName(), started.getComponent().getClassName());
        IndigoControlPageDefinition page = started.getParcelableExtra("CPDEFINITION");
        assertEquals(4002, page.getIndigoItemId());
    }

    /** Picks a context menu entry on the row of the named page. */
    static void contextMenu(IndigoControlPageListActivity activity, String name, int itemId) {
        // Position of the named row, or -1 if it is absent. The menu item goes straight to the
        // fragment with that position in its menu info, so no long press is needed.
        int position = names(shownList(activity)).indexOf(name);
        Fragment list = activity.getSupportFragmentManager().findFragmentById(R.id.indigoListMainContent);
        list.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // Only the position is filled in: the target view is null and the id is 0.
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        });
    }

    @Test
    public void webViewMethodAndContextMenuChooseHowAPageOpens() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // View method "0" makes pages open in the web display and show the web icon.
        prefs.edit().putString("prefKey_controlPagesCategory_viewMethod", "0").apply();
        IndigoControlPageListActivity activity = Robolectric.buildActivity(IndigoControlPageListActivity.class).setup().get();
        waitUntil(() -> shownList(activity).getAdapter().getCount() == 3, 10000);

        // Row 2 is Main Page, the last entry after the folder and Garage Door.
        ImageView icon = shownList(activity).getAdapter().getView(2, null, shownList(activity)).findViewById(R.id.indigoItemTypeIcon);
        assertEquals(R.drawable.listitem_icon_controlpage_web, shadowOf(icon.getDrawable()).getCreatedFromResId());
        ListRows.click(shownList(activity), "Main Page");
        assertEquals(IndigoControlPageWebDisplayActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The native-view entry of the context menu overrides the web preference for this one
        // opening.
        contextMenu(activity, "Main Page", R.id.indigo_controlPagesList_contextMenuItem_NativeView);
        assertEquals(IndigoControlPageNativeDisplayActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Set as default stores the page's id 4004 and its name, then confirms with a toast.
        contextMenu(activity, "Garage Door", R.id.indigo_controlPagesList_contextMenuItem_SetAsDefault);
        assertEquals(4004, prefs.getLong("prefKey_guiOptionsCategory_defaultScreen_controlPageId", 0));
        assertEquals("Garage Door", prefs.getString("prefKey_guiOptionsCategory_defaultScreen_controlPage", ""));
        assertEquals(activity.getString(R.string.indigoControlPages_listing_pageSetAsDefaultConfirmation), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void widgetShortcutIsConfiguredWithAPageAndOpensItByItsType() {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefKey_controlPagesCategory_viewMethod", "0").apply();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        ShadowAppWidgetManager shadowWidgets = shadowOf(widgets);
        // Adds a widget of the shortcut provider with its layout and returns the new widget id.
        int widgetId = shadowWidgets.createWidget(ControlPageShortcutWidgetProvider.class, R.layout.widget_controlpage_shortcut);

        // without a configuration the shortcut opens the page list
        assertEquals(app.getString(R.string.indigoControlPages_listing_activity_title),
                ((TextView) shadowWidgets.getViewFor(widgetId).findViewById(R.id.widgetControlPageShortcutText)).getText().toString());

        // A configure intent for this widget id puts the list in pick mode. Tapping a page
        // finishes the activity with RESULT_OK and returns the same id.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, IndigoControlPageListActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        IndigoControlPageListActivity activity = Robolectric.buildActivity(IndigoControlPageListActivity.class, configure).setup().get();
        waitUntil(() -> shownList(activity).getAdapter().getCount() == 3, 10000);
        ListRows.click(shownList(activity), "Main Page");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        // the home screen rebuilds the widget from the stored configuration: the page's name, opening it as a web page
        new ControlPageShortcutWidgetProvider().onUpdate(app, widgets, new int[]{widgetId});
        assertEquals("Main Page", ((TextView) shadowWidgets.getViewFor(widgetId).findViewById(R.id.widgetControlPageShortcutText)).getText().toString());
        shadowWidgets.getViewFor(widgetId).findViewById(R.id.widgetControlPageShortcutIcon).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(IndigoControlPageWebDisplayActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(4001, ((IndigoControlPageDefinition) opened.getParcelableExtra("CPDEFINITION")).getIndigoItemId());

        // Deleting the widget removes its stored configuration, so the lookup returns null.
        new ControlPageShortcutWidgetProvider().onDeleted(app, new int[]{widgetId});
        assertNull(SettingsHelper.getWidgetConfiguration(app, widgetId));
    }

    @Test
    public void launcherStartOpensTheDefaultControlPage() {
        // Stores control pages as the default screen, with page id 4002 and the name Kitchen, so
        // the launcher start opens that page.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("prefKey_guiOptionsCategory_defaultScreen", "CONTROLPAGE")
                .putLong("prefKey_guiOptionsCategory_defaultScreen_controlPageId", 4002)
                .putString("prefKey_guiOptionsCategory_defaultScreen_controlPage", "Kitchen").apply();
        Robolectric.buildActivity(ApplicationStartupActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(IndigoControlPageNativeDisplayActivity.class.getName(), started.getComponent().getClassName());
        IndigoControlPageDefinition page = started.getParcelableExtra("CPDEFINITION");
        assertEquals(4002, page.getIndigoItemId());
        // The page handed over carries both the stored id and the stored name.
        assertEquals("Kitchen", page.getControlPageName());
    }
}
