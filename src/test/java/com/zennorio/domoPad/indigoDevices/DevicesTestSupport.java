package com.zennorio.domoPad.indigoDevices;

import static com.zennorio.domoPad.testsupport.StandInTestSupport.waitUntil;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.indigoDevices.activities.IndigoDevicesActivity;
import com.zennorio.domoPad.indigoDevices.dataAccess.IndigoDevice;
import com.zennorio.domoPad.testsupport.ListRows;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Finds and taps rows of the device list the way a user reads and touches them. */
final class DevicesTestSupport {
    private DevicesTestSupport() { }

    private static final List<ActivityController<?>> sOpened = new ArrayList<>();

    /** Opens the device list (from the given intent, if any) and waits for the root folder to load. */
    static IndigoDevicesActivity openDevices(Intent... intent) {
        ActivityController<IndigoDevicesActivity> controller = intent.length == 0
                ? Robolectric.buildActivity(IndigoDevicesActivity.class) : Robolectric.buildActivity(IndigoDevicesActivity.class, intent[0]);
        sOpened.add(controller.setup());
        IndigoDevicesActivity activity = controller.get();
        waitUntil(() -> list(activity).getAdapter().getCount() > 1, 5000);
        return activity;
    }

    /** Ends the lists opened by the test, so their auto-refresh stops with it. */
    static void closeDevices() {
        for (ActivityController<?> controller : sOpened) controller.pause().stop().destroy();
        sOpened.clear();
    }

    /** The list in front (a folder replaces the list behind it). */
    static ListView list(Activity activity) {
        return activity.findViewById(R.id.indigoDevicesListView);
    }

    static int position(Activity activity, String name) {
        return ListRows.find(list(activity), name);
    }

    static IndigoDevice device(Activity activity, String name) {
        return (IndigoDevice) list(activity).getAdapter().getItem(position(activity, name));
    }

    static View row(Activity activity, String name) {
        ListView list = list(activity);
        return list.getAdapter().getView(position(activity, name), null, list);
    }

    /** Each row as shown: a folder's name, or a device's name and its state line. */
    static List<String> rows(Activity activity) {
        ListView list = list(activity);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView state = row.findViewById(R.id.indigoItemDetailsDisplay);
            rows.add(state == null ? ((TextView) row.findViewById(R.id.folderName)).getText().toString()
                    : ((TextView) row.findViewById(R.id.indigoItemName)).getText() + " | " + state.getText());
        }
        return rows;
    }

    static String rowState(Activity activity, String name) {
        return ((TextView) row(activity, name).findViewById(R.id.indigoItemDetailsDisplay)).getText().toString();
    }

    static void tap(Activity activity, String name) {
        ListRows.click(list(activity), name);
    }
}
