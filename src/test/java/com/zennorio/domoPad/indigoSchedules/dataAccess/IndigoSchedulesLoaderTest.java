/*
 * Parses a four-trigger schedules packet with IndigoSchedulesLoader.getReturnObject, then renders
 * the first kept schedule through IndigoSchedulesItemAdapter with the device zone changed. The
 * device's default zone is saved when the test object is made and restored after the test, since
 * TimeZone.setDefault changes it for the whole JVM.
 */
package com.zennorio.domoPad.indigoSchedules.dataAccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zennorio.domoPad.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class IndigoSchedulesLoaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final TimeZone deviceZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(deviceZone);
    }

    @Test
    public void keepsOnlyTimeDateTriggersAndShowsTheirNextTimeInServerTime() {
        // 2024-06-01 06:30 as the server's wall-clock time: 770538600 s after 2000-01-01
        List<IndigoSchedule> schedules = new IndigoSchedulesLoader(context, 0).getReturnObject(200, "<Packet><Data>"
                + "<TDTrigger><ID>1</ID><Name>Untyped</Name><NextTriggerActual>770538600</NextTriggerActual></TDTrigger>"
                + "<TDTrigger><ID>2</ID><Name>Off</Name><Type>0</Type><Enabled>false</Enabled></TDTrigger>"
                + "<TDTrigger><ID>3</ID><Name>On</Name><Type>0</Type><Enabled>TRUE</Enabled></TDTrigger>"
                + "<TDTrigger><ID>4</ID><Name>Sunset</Name><Type>1</Type></TDTrigger></Data></Packet>").getDataObjects();

        // ID 4 with Type 1 is dropped, while ID 1 with no Type tag is kept; the rest stay in
        // packet order.
        assertEquals(3, schedules.size());
        // No Enabled tag reads as enabled, "false" as disabled, and "TRUE" in capitals as enabled.
        assertTrue(schedules.get(0).getIsEnabled());
        assertFalse(schedules.get(1).getIsEnabled());
        assertTrue(schedules.get(2).getIsEnabled());

        // Moving the device to Los Angeles would shift 6:30 if the adapter used the device zone;
        // the expected text stays 6:30:00.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
        IndigoSchedulesItemAdapter adapter = new IndigoSchedulesItemAdapter(context);
        // Only "Untyped", the one schedule carrying NextTriggerActual, is shown.
        adapter.setItems(new ArrayList<>(schedules.subList(0, 1)));
        TextView nextTime = adapter.getView(0, null, new FrameLayout(context)).findViewById(R.id.indigoItemDetailsDisplay);
        assertTrue(nextTime.getText().toString(), nextTime.getText().toString().contains("6:30:00"));
    }
}
