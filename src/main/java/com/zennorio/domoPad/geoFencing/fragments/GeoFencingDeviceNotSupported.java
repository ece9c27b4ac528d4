package com.zennorio.domoPad.geoFencing.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.guiBase.fragments.DomoPadFragment;

/**
 * Shown when the device does not support geofencing.
 */
public class GeoFencingDeviceNotSupported extends DomoPadFragment {

    /**
     * The framework recreates fragments by reflection, so a public no-argument constructor is
     * required.
     */
    public GeoFencingDeviceNotSupported() {
    }

    /**
     * This is a static layout with no state to save or restore.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_geofencing_devicenotsupported, container, false);
    }

}
