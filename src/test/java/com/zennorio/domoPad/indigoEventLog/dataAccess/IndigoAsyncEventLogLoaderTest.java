/*
 * Feeds hand-built event log packets straight into IndigoAsyncEventLogLoader.getReturnObject with
 * status 200, with no server involved. parse wraps log entries in a Response packet whose
 * TimeCount is the server's current time, and entry builds single entries. The tests check
 * ordering, time conversion, the error flag and source type, and the error response for a bad
 * Type.
 */
package com.zennorio.domoPad.indigoEventLog.dataAccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IndigoAsyncEventLogLoaderTest {

    /**
     * The packet's TimeCount 757000000 is the server's "now"; each entry's TimeCount is measured
     * against it, so an entry at 756999990 is ten seconds old.
     */
    private static IndigoResponse<IndigoEventLogEntry> parse(String entries) {
        return new IndigoAsyncEventLogLoader(RuntimeEnvironment.getApplication()).getReturnObject(200,
                "<Packet><Type>Response</Type><Data><TimeCount>757000000</TimeCount><NewerLogEntries>" + entries + "</NewerLogEntries></Data></Packet>");
    }

    /**
     * The id serves both as ChangeCount and as the message suffix, e.g. id 7 gives message "m7";
     * TimeMillisecs is always 0 and TypeStr always Insteon.
     */
    private static String entry(long id, long timeCount, String color, String type) {
        return "<LogEntry><ChangeCount>" + id + "</ChangeCount><Message>m" + id + "</Message><MessageColor>" + color + "</MessageColor><TimeCount>"
                + timeCount + "</TimeCount><TimeMillisecs>0</TimeMillisecs><Type>" + type + "</Type><TypeStr>Insteon</TypeStr></LogEntry>";
    }

    @Test
    public void entriesAreTimedByTheServerClockSortedNewestFirstAndColouredRed() {
        long before = System.currentTimeMillis();
        // Entries go in oldest first: id 7 sixty seconds before server now with red colour and
        // Type 1, id 9 ten seconds before with black and Type 0.
        List<IndigoEventLogEntry> entries = parse(entry(7, 756999940, "FF 00 00", "1") + entry(9, 756999990, "00 00 00", "0")).getDataObjects();

        assertEquals(9, entries.get(0).getIndigoItemId());
        assertEquals(7, entries.get(1).getIndigoItemId());
        // Ten seconds before the server's "now" is ten seconds before the device's
        long age = before - entries.get(0).getEntryDateTime().getTime();
        // The entry time is the device clock at parse minus 10000 ms, and before is read earlier,
        // so age comes out near 10000 minus the parse duration; the 8000 to 12000 window absorbs
        // that drift.
        assertTrue(String.valueOf(age), age > 8000 && age < 12000);
        assertTrue(entries.get(1).isError());
        assertFalse(entries.get(0).isError());
        assertEquals("Insteon", entries.get(0).getSourceType());
    }

    @Test
    public void aNonNumericTypeGivesTheUnknownError() {
        // Type "warning" cannot be read as a number, and the whole packet fails: no data list and
        // the unknown error resource.
        IndigoResponse<IndigoEventLogEntry> response = parse(entry(7, 756999940, "00 00 00", "warning"));
        assertNull(response.getDataObjects());
        assertEquals(R.string.indigoAsyncLoader_errorMessages_unknown, response.getErrorMessageResourceId());
    }
}
