/*
 * Displays the recorded history of one device state. onCreate fills a header with the device's
 * icon, name and type, lists the device's top-level state names sorted in a spinner, and tells the
 * history fragment which state and device to show. Spinner selections update mSelectedStateToView
 * and forward real changes to the fragment. The device and the chosen state survive recreation
 * through saved state.
 */
package com.zennorio.domoPad.indigoDevices.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.guiBase.activities.IndigoDroidActivity;
import com.zennorio.domoPad.indigoDevices.dataAccess.IndigoDevice;
import com.zennorio.domoPad.indigoDevices.fragments.IndigoDeviceHistoryFragment;

import java.util.ArrayList;
import java.util.Arrays;

public class IndigoDeviceHistoryActivity extends IndigoDroidActivity implements AdapterView.OnItemSelectedListener
{
    private IndigoDevice mIndigoDevice;
    /**
     * Holds the state name currently shown; null until it is restored from saved state or set by
     * the first spinner callback.
     */
    private String mSelectedStateToView;

    public static final String DEVICE_PARCABLE = "DeviceInstance";
    public static final String SELECTEDSTATE_KEY = "SelectedViewState";
    public static final String LOGCAT_TAG = "DP.DeviceHistoryAct";

    public IndigoDeviceHistoryActivity()
    {
        mOptionsMenuId = R.menu.home_dashboard;
        mSetupActionBarBackNavigation = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_indigo_devices_history);

        // Reset on every create, so a fresh start with no saved state falls through to the first
        // state in the list.
        mSelectedStateToView = null;
        if (savedInstanceState == null) {
            mIndigoDevice = getIntent().getParcelableExtra(DEVICE_PARCABLE);
        } else {
            mIndigoDevice = savedInstanceState.getParcelable(DEVICE_PARCABLE);
            mSelectedStateToView = savedInstanceState.getString(SELECTEDSTATE_KEY);
        }

        // Unlike the details and map activities, this one stays open with a placeholder header;
        // the type text, the spinner and the fragment are left as the layout defines them.
        if(mIndigoDevice == null) {
            Log.e(LOGCAT_TAG, "No device found for loading into device history");
            ((ImageView) findViewById(R.id.indigoDeviceHistoryTypeIcon)).
                    setImageResource(R.drawable.listitem_icon_unknowndevice);
            ((TextView) findViewById(R.id.indigoDeviceHistoryDeviceName)).setText(R.string.standardText_invalid);
        } else {
            ((ImageView) findViewById(R.id.indigoDeviceHistoryTypeIcon)).
                    setImageResource(mIndigoDevice.getListItemIcon());
            ((TextView) findViewById(R.id.indigoDeviceHistoryDeviceName)).
                    setText(mIndigoDevice.getDeviceName());
            ((TextView) findViewById(R.id.indigoDeviceHistoryDeviceType)).
                    setText(mIndigoDevice.getDeviceTypeName());

            // Sorting comes before filtering, so for example the keys "onOffState", "location.lat"
            // and "brightness" become the list ["brightness", "onOffState"]; dotted names are
            // dropped.
            String[] keys = mIndigoDevice.getDeviceStates().keySet().
                    toArray(new String[mIndigoDevice.getDeviceStates().size()]);
            Arrays.sort(keys);
            //  only use 1st level key names
            ArrayList<String> al = new ArrayList<>();
            for(int i=0; i<keys.length; i++) {
                if(!keys[i].contains(".")) {
                    al.add(keys[i]);
                }
            }
            ArrayAdapter<String> scAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, al);
            scAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            Spinner s = (Spinner)findViewById(R.id.indigoDeviceHistoryStateSelector);
            s.setOnItemSelectedListener(this);
            s.setAdapter(scAdapter);
            // A restored name is matched case-insensitively, and if several entries match, the
            // last one wins; if none match, the spinner keeps its default position while the
            // fragment still receives the restored name.
            if(mSelectedStateToView == null) {
                s.setSelection(0);
            } else {
                for(int i=0; i<al.size(); i++) {
                    if(al.get(i).equalsIgnoreCase(mSelectedStateToView)) {
                        s.setSelection(i);
                    }
                }
            }
            IndigoDeviceHistoryFragment df = (IndigoDeviceHistoryFragment)getSupportFragmentManager().
                    findFragmentById(R.id.indigoDeviceHistoryStatesFragment);
            // This guard keeps al.get(0) from running on an empty list; a restored name takes
            // priority, and if neither exists only the device is passed on.
            if(mSelectedStateToView != null || !al.isEmpty()) {
                df.setDeviceStateToDisplay(mSelectedStateToView == null ? al.get(0) : mSelectedStateToView);
            }
            df.setIndigoDevice(mIndigoDevice);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelable(DEVICE_PARCABLE, mIndigoDevice);
        // The value may be null when no state was ever selected; the key is then restored as null
        // in onCreate.
        outState.putString(SELECTEDSTATE_KEY, mSelectedStateToView);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // On the first callback after a fresh start, the field is null, so it is only recorded,
        // since onCreate already gave the fragment al.get(0). A later pick of a different name
        // (compared case-insensitively) is forwarded to the fragment, and re-picking the same name
        // does nothing.
        String newSelection = (String)parent.getItemAtPosition(position);
        if(mSelectedStateToView == null) {
            mSelectedStateToView = newSelection;
        } else if(!mSelectedStateToView.equalsIgnoreCase(newSelection)) {
            mSelectedStateToView = newSelection;
            IndigoDeviceHistoryFragment df = (IndigoDeviceHistoryFragment)getSupportFragmentManager().
            findFragmentById(R.id.indigoDeviceHistoryStatesFragment);
            df.setDeviceStateToDisplay(mSelectedStateToView);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        //  not used
    }
}
