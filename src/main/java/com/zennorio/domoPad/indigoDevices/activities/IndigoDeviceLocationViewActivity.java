/*
 * Shows where a device is on a Google map. onCreate shows the device name and its last
 * location-fix time, then asks for the map asynchronously. onMapReady places a marker, titled with
 * the device name, at the latitude and longitude read from the device states, then centres and
 * zooms the camera on it. The device comes from the intent extra or from saved state, and the
 * activity closes if there is none.
 */
package com.zennorio.domoPad.indigoDevices.activities;

import android.os.Bundle;
import android.text.TextUtils;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.guiBase.activities.IndigoDroidActivity;
import com.zennorio.domoPad.indigoDevices.dataAccess.IndigoDevice;
import com.zennorio.domoPad.uiViews.RobotoTextView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class IndigoDeviceLocationViewActivity extends IndigoDroidActivity implements OnMapReadyCallback
{
    /**
     * Restored under the key "mIndigoDevice" after recreation; the DEVICE_PARCABLE key is used
     * only for the launching intent.
     */
    private IndigoDevice mIndigoDevice;

    public static final String DEVICE_PARCABLE = "DeviceInstance";
    public IndigoDeviceLocationViewActivity() {
        mSetupActionBarBackNavigation = true;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_indigo_devices_viewlocation);

        if (savedInstanceState == null) {
            mIndigoDevice = (IndigoDevice)getIntent().getParcelableExtra(DEVICE_PARCABLE);
        } else {
            mIndigoDevice = savedInstanceState.getParcelable("mIndigoDevice");
        }
        if(mIndigoDevice == null) {
            finish();
            return;
        }
        RobotoTextView rtv = (RobotoTextView)findViewById(R.id.deviceNameDisplay);
        rtv.setText(mIndigoDevice.getDeviceName());
        rtv = (RobotoTextView)findViewById(R.id.deviceLastUpdated);
        // The text is the prefix string, a colon and the locationFixTime state formatted with %s;
        // when that key is absent, the localized "never" text is used instead.
        String lastUpd = String.format("%s: %s", getString(R.string.indigoDevices_list_lastUpdated_prefix),
                mIndigoDevice.getDeviceStates().containsKey("locationFixTime") ?
                        mIndigoDevice.getDeviceStates().get("locationFixTime") :
                        getString(R.string.indigoDevices_detailsList_lastUpdated_never));
        rtv.setText(lastUpd);

        //  request the map data
        MapFragment mf = (MapFragment)getFragmentManager().findFragmentById(R.id.mapDisplay);
        // The framework fragment manager is used here rather than the support one, because
        // MapFragment is a platform fragment; the map arrives later in onMapReady.
        mf.getMapAsync(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelable("mIndigoDevice", mIndigoDevice);
    }

    //  --------------------------------
    //  OnMapReadyCallback methods
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Both coordinate states must be present and non-empty; otherwise the map keeps its
        // default view with no marker.
        if(mIndigoDevice != null) {
            String longitude = mIndigoDevice.getDeviceStates().containsKey("longitude") ?
                    (String)mIndigoDevice.getDeviceStates().get("longitude") : "";
            String latitude = mIndigoDevice.getDeviceStates().containsKey("latitude") ?
                    (String)mIndigoDevice.getDeviceStates().get("latitude") : "";
            if(!TextUtils.isEmpty(longitude) && !TextUtils.isEmpty(latitude)) {
                try {
                    // A value that does not parse, such as "abc", throws here and lands in the
                    // catch, leaving the map unmarked. LatLng takes latitude first, even though
                    // longitude is parsed first.
                    double mapLng = Double.parseDouble(longitude);
                    double mapLat = Double.parseDouble(latitude);

                    LatLng mapLoc = new LatLng(mapLat, mapLng);
                    googleMap.addMarker(new MarkerOptions().position(mapLoc).
                            title(mIndigoDevice.getDeviceName()));
                    CameraUpdate newLoc = CameraUpdateFactory.newLatLng(mapLoc);
                    // The camera jumps to the marker at once, then animates to zoom level 15.
                    CameraUpdate zoom = CameraUpdateFactory.zoomTo(15);
                    googleMap.moveCamera(newLoc);
                    googleMap.animateCamera(zoom);
                } catch (Exception e) {
                    //  ignore errors
                }
            }
        }
    }
}
