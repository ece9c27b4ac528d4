package com.zennorio.domoPad.indigoControlPages;

import static com.zennorio.domoPad.testsupport.StandInTestSupport.startIndigo;
import static com.zennorio.domoPad.testsupport.StandInTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.indigoControlPages.activities.IndigoControlPageListActivity;
import com.zennorio.domoPad.indigoControlPages.activities.IndigoControlPageNativeDisplayActivity;
import com.zennorio.domoPad.indigoControlPages.activities.IndigoControlPageWebDisplayActivity;
import com.zennorio.domoPad.indigoControlPages.dataAccess.IndigoControlPageDefinition;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.indigo.IndigoStandInServer;

@RunWith(RobolectricTestRunner.class)
public class ControlPageListTest {
    private IndigoStandInServer server;

    @Before
    public void startServer() throws Exception {
        server = startIndigo("admin", "secret");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static ListView shownList(IndigoControlPageListActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.indigoListMainContent).getView().findViewById(R.id.indigoCPDefinitionListView);
    }

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((IndigoControlPageDefinition) list.getAdapter().getItem(i)).getControlPageName());
        }
        return names;
    }

    static void tap(ListView list, String name) {
        int position = names(list).indexOf(name);
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
    }

    @Test
    public void listShowsFoldersFirstAndOpensFoldersAndPages() {
        IndigoControlPageListActivity activity = Robolectric.buildActivity(IndigoControlPageListActivity.class).setup().get();
        waitUntil(() -> shownList(activity).getAdapter().getCount() == 3, 10000);
        assertEquals(List.of("Rooms", "Garage Door", "Main Page"), names(shownList(activity)));

        tap(shownList(activity), "Rooms");
        waitUntil(() -> names(shownList(activity)).equals(List.of("Outside", "Kitchen")), 10000);

        tap(shownList(activity), "Kitchen");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(IndigoControlPageNativeDisplayActivity.class.getName(), started.getComponent().getClassName());
        IndigoControlPageDefinition page = started.getParcelableExtra("CPDEFINITION");
        assertEquals(4002, page.getIndigoItemId());
    }

    /** Picks a context menu entry on the row of the named page. */
    static void contextMenu(IndigoControlPageListActivity activity, String name, int itemId) {
        int position = names(shownList(activity)).indexOf(name);
        Fragment list = activity.getSupportFragmentManager().findFragmentById(R.id.indigoListMainContent);
        list.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        });
    }

    @Test
    public void webViewMethodAndContextMenuChooseHowAPageOpens() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("prefKey_controlPagesCategory_viewMethod", "0").apply();
        IndigoControlPageListActivity activity = Robolectric.buildActivity(IndigoControlPageListActivity.class).setup().get();
        waitUntil(() -> shownList(activity).getAdapter().getCount() == 3, 10000);

        ImageView icon = shownList(activity).getAdapter().getView(2, null, shownList(activity)).findViewById(R.id.indigoItemTypeIcon);
        assertEquals(R.drawable.listitem_icon_controlpage_web, shadowOf(icon.getDrawable()).getCreatedFromResId());
        tap(shownList(activity), "Main Page");
        assertEquals(IndigoControlPageWebDisplayActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        contextMenu(activity, "Main Page", R.id.indigo_controlPagesList_contextMenuItem_NativeView);
        assertEquals(IndigoControlPageNativeDisplayActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        contextMenu(activity, "Garage Door", R.id.indigo_controlPagesList_contextMenuItem_SetAsDefault);
        assertEquals(4004, prefs.getLong("prefKey_guiOptionsCategory_defaultScreen_controlPageId", 0));
        assertEquals("Garage Door", prefs.getString("prefKey_guiOptionsCategory_defaultScreen_controlPage", ""));
        assertEquals(activity.getString(R.string.indigoControlPages_listing_pageSetAsDefaultConfirmation), ShadowToast.getTextOfLatestToast());
    }
}
