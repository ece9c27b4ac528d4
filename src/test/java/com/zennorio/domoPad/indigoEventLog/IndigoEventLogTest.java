/*
 * Checks the event log screen under Robolectric against a server supplied by IndigoServerRule.
 * Entries load newest first in pages of three, older pages are fetched while the end of the list
 * is in view, and a refresh adds only newer entries. A server reporting an old version gets a
 * notice instead of the log. setProfessional sets the preferences before each test.
 */
package com.zennorio.domoPad.indigoEventLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.indigoEventLog.activities.IndigoEventLogActivity;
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

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.indigo.IndigoStandInServer;

@RunWith(RobolectricTestRunner.class)
public class IndigoEventLogTest {
    private final Context context = RuntimeEnvironment.getApplication();
    @Rule
    public final IndigoServerRule indigo = new IndigoServerRule();

    /**
     * The page size is three, so the five log entries need two pages.
     */
    @Before
    public void setProfessional() {
        // Professional is set here, in test code only
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("prefKey_appUpgrade_hasProfessional", true)
                .putString("prefKey_dataLoadingCategory_indigoLogRecordCount", "3").apply();
    }

    private static List<String> messages(ListView list) {
        List<String> messages = new ArrayList<>();
        // Index 2 of a row's texts is the message. Index 0 is only checked for being non-blank,
        // and index 1 holds the type, for example Error.
        for (int i = 0; i < list.getAdapter().getCount(); i++) messages.add(ListRows.texts(list, i).get(2));
        return messages;
    }

    private static TextView messageView(ListView list, int position) {
        // A row built with no recycled view, so any position can be read.
        return (TextView) ((ViewGroup) list.getAdapter().getView(position, null, list)).findViewById(R.id.indigoEventLogItemMessage);
    }

    @Test
    public void showsNewestFirstPagesBackOnScrollAndRefreshFetchesOnlyNewerEntries() throws Exception {
        IndigoStandInServer server = indigo.server();
        IndigoEventLogActivity activity = Robolectric.buildActivity(IndigoEventLogActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.indigoEventLogFragmentListView);

        // Three newest entries, then (the whole list being in view) the two older ones
        List<String> log = List.of("\"Kitchen Dimmer\" set to 100", "Morning Lights", "\"Porch Light\" send failed (no acknowledgment)",
                "\"Hall Light\" on", "Indigo server started");
        // The limit here is ten seconds because two page loads are needed.
        StandInTestSupport.waitUntil(() -> messages(list).equals(log), 10000);
        List<String> porchRow = ListRows.texts(list, 2);
        assertFalse(porchRow.get(0).trim().isEmpty());
        assertEquals("Error", porchRow.get(1));
        // The error entry is shown in red, and the entry above it in gray.
        assertEquals(Color.RED, messageView(list, 2).getCurrentTextColor());
        assertEquals(Color.GRAY, messageView(list, 1).getCurrentTextColor());

        // Let the last page-back request (answered with no older entries) finish before refreshing
        StandInTestSupport.runFor(1500);
        // Changing the variable adds one new log entry at the top.
        server.setVariableValue("houseMode", "Night");
        shadowOf(activity).clickMenuItem(R.id.actionbar_item_dataScreen_refresh);
        List<String> refreshed = new ArrayList<>(log);
        refreshed.add(0, "\"houseMode\" set to \"Night\"");
        StandInTestSupport.waitUntil(() -> messages(list).equals(refreshed), 10000);
        // Checking again after a further half second confirms the refresh did not add duplicates
        // or older entries later on.
        StandInTestSupport.runFor(500);
        assertEquals(refreshed, messages(list));
    }

    @Test
    public void anIndigoTooOldForTheLogShowsItsMessage() throws Exception {
        String home;
        try (InputStream data = IndigoStandInServer.class.getResourceAsStream("home.xml")) {
            // Only the reported version changes, to 5.1.2, which is below the 6.1 the notice asks
            // for.
            home = new String(data.readAllBytes(), StandardCharsets.UTF_8).replace("serverVersion=\"7.4.1\"", "serverVersion=\"5.1.2\"");
        }
        // Port 0 lets the system pick a free port, which is read back through getPort.
        IndigoStandInServer oldServer = IndigoStandInServer.start("127.0.0.1", 0, null, null, new ByteArrayInputStream(home.getBytes(StandardCharsets.UTF_8)));
        try {
            // The app is pointed at that port with no credentials.
            StandInTestSupport.pointAppAt(oldServer.getPort(), null, null);
            IndigoEventLogActivity activity = Robolectric.buildActivity(IndigoEventLogActivity.class).setup().get();

            View content = activity.findViewById(R.id.contentCoordinatorLayout);
            StandInTestSupport.waitUntil(() -> shows(content, "This feature needs Indigo 6.1 or later."), 10000);
        } finally {
            // Stopped in finally, so a failed wait does not leave the server running.
            oldServer.stop();
        }
    }

    /**
     * A depth-first search of the view tree for a TextView showing exactly the given text.
     * Searching the whole content layout means the test does not depend on which view holds the
     * message.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }
}
