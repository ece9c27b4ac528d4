package com.zennorio.domoPad.geoFencing.activities;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.geoFencing.dataAccess.GeoFenceRow;
import com.zennorio.domoPad.geoFencing.fragments.GeoFencingDetailsFragment;
import com.zennorio.domoPad.geoFencing.fragments.GeoFencingDeviceNotSupported;
import com.zennorio.domoPad.geoFencing.fragments.GeoFencingListingFragment;
import com.zennorio.domoPad.guiBase.activities.NavDrawerActivity;
import com.zennorio.domoPad.indigoActionGroups.activities.IndigoActionGroupsSelectorDialog;
import com.zennorio.domoPad.indigoActionGroups.dataAccess.IndigoActionGroup;

/**
 * Hosts the geofence listing and, over it on the back stack, the details of one fence. The menu
 * adds a fence on the listing, and saves or deletes it on the details page. A device without a GPS
 * location provider gets the not-supported page instead.
 */
public class GeoFencingActivity extends NavDrawerActivity implements GeoFencingListingFragment.GeoFencingListingListener, GeoFencingDetailsFragment.GeoFencingDetailsFragmentHost {
    private static final String TAG = "GeoFencingActivity";
    private static final String LISTING_FRAGMENT_TAG = "GeoFencingListing";
    private static final String DETAILS_FRAGMENT_TAG = "GeoFencingDetails";

    public GeoFencingActivity() {
        mOptionsMenuId = R.menu.geofencing;
        mStartFragmentTags.add(LISTING_FRAGMENT_TAG);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geofencing);

        if (savedInstanceState == null) {
            // Fences are monitored by the GPS provider, as BootCompleteReceiver checks too
            LocationManager locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Fragment mainFragment = locManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)
                    ? new GeoFencingListingFragment() : new GeoFencingDeviceNotSupported();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.geoFencingMainContent, mainFragment, LISTING_FRAGMENT_TAG)
                    .commit();
        }

        // The menu follows the page in front
        getSupportFragmentManager().addOnBackStackChangedListener(this::invalidateOptionsMenu);
    }

    private GeoFencingDetailsFragment getDetailsFragment() {
        return (GeoFencingDetailsFragment) getSupportFragmentManager().findFragmentByTag(DETAILS_FRAGMENT_TAG);
    }

    /**
     * Add is offered on the listing, save and delete on the details page, nothing on the
     * not-supported page.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean showsDetails = getDetailsFragment() != null;
        boolean showsListing = !showsDetails && getSupportFragmentManager().findFragmentByTag(LISTING_FRAGMENT_TAG) instanceof GeoFencingListingFragment;
        menu.findItem(R.id.geoFencing_menu_add).setVisible(showsListing);
        menu.findItem(R.id.geoFencing_menu_save).setVisible(showsDetails);
        menu.findItem(R.id.geoFencing_menu_delete).setVisible(showsDetails);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.geoFencing_menu_add) {
            onGeoFenceDetailsRequested(null);
            return true;
        }
        else if (itemId == R.id.geoFencing_menu_save) {
            try {
                getDetailsFragment().saveGeoFenceDetails();
            } catch (Exception e) {
                Log.e(TAG, "Failed to save Geofence details:" + e.toString());
            }
            return true;
        }
        else if (itemId == R.id.geoFencing_menu_delete) {
            getDetailsFragment().deleteGeofence();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A null fence opens the details page for a new one.
     */
    @Override
    public void onGeoFenceDetailsRequested(GeoFenceRow requestedGeoFence) {
        GeoFencingDetailsFragment detailsFragment = new GeoFencingDetailsFragment();
        detailsFragment.setGeoFence(requestedGeoFence);

        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.geoFencingMainContent, detailsFragment, DETAILS_FRAGMENT_TAG)
                .addToBackStack(DETAILS_FRAGMENT_TAG)
                .commit();
    }

    @Override
    public void requestDetailsClose(boolean refreshList) {
        // Back to the listing at once, so its view is there to refresh
        getSupportFragmentManager().popBackStackImmediate();

        if (refreshList) {
            ((GeoFencingListingFragment) getSupportFragmentManager().findFragmentByTag(LISTING_FRAGMENT_TAG)).refreshGeofenceList();
        }
    }

    /**
     * The id (1 enter, 2 exit) is the request code, and comes back to the details page with the
     * picked group.
     */
    @Override
    public void requestActivitySelection(int id) {
        startActivityForResult(new Intent(this, IndigoActionGroupsSelectorDialog.class), id);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        GeoFencingDetailsFragment detailsFragment = getDetailsFragment();
        if (resultCode == RESULT_OK && data != null && detailsFragment != null) {
            detailsFragment.actionGroupSelected(
                    IndigoActionGroup.fromJSONRepresentation(data.getStringExtra(IndigoActionGroupsSelectorDialog.ACTIONGROUP_SELECTED)),
                    requestCode);
        }
    }
}
