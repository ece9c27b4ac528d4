package com.zennorio.domoPad.geoFencing.activities;

import com.zennorio.domoPad.geoFencing.dataAccess.GeoFenceRow;
import com.zennorio.domoPad.geoFencing.fragments.GeoFencingDetailsFragment;
import com.zennorio.domoPad.geoFencing.fragments.GeoFencingListingFragment;
import com.zennorio.domoPad.guiBase.activities.NavDrawerActivity;

// SHELL: to be written in full (issue 8)
public class GeoFencingActivity extends NavDrawerActivity implements GeoFencingListingFragment.GeoFencingListingListener, GeoFencingDetailsFragment.GeoFencingDetailsFragmentHost {
    @Override
    public void onGeoFenceDetailsRequested(GeoFenceRow requestedGeoFence) { }

    @Override
    public void requestDetailsClose(boolean refreshList) { }

    @Override
    public void requestActivitySelection(int id) { }
}
