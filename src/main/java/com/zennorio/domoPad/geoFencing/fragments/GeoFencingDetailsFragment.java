/*
 * Edits one geofence row on a details screen. The host passes a GeoFenceRow through setGeoFence,
 * and the fragment shows its fields. saveGeoFenceDetails validates the inputs, writes the row to
 * the local SQLite table, and then registers or removes the fence with Google Location Services.
 * Action groups picked through the host arrive in actionGroupSelected and are held as JSON strings
 * until saved; both these strings and the row survive recreation through the saved-instance
 * bundle. A location permission request records which step asked in mPermissionRequestCode, so the
 * launcher callback registered in onCreate can resume that step. Registration and removal finish
 * asynchronously in onAddGeofencesResult or onRemoveGeofencesByRequestIdsResult, which either
 * close the screen through the host or hide the busy indicator and report the failure.
 */
package com.zennorio.domoPad.geoFencing.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.dataAccessLayer.sqlLite.DomoPadSQLOpenHelper;
import com.zennorio.domoPad.geoFencing.dataAccess.GeoFenceRow;
import com.zennorio.domoPad.geoFencing.dataAccess.GeoFencesTableHelper;
import com.zennorio.domoPad.geoFencing.services.GeofenceReceiveTransitionService;
import com.zennorio.domoPad.guiBase.fragments.DomoPadFragment;
import com.zennorio.domoPad.indigoActionGroups.dataAccess.IndigoActionGroup;
import com.zennorio.domoPad.uiViews.DataLoadingIndicator;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.OnTokenCanceledListener;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.List;

/**
 * The hosting activity must implement GeoFencingDetailsFragmentHost, or onAttach throws. The
 * fragment is also the click listener for the two action-group select buttons wired in
 * onCreateView.
 */
public class GeoFencingDetailsFragment extends DomoPadFragment implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String TAG = "GeoFencingDetailsFrag";
    private static final String ANALYTICS_NAME = "Geofencing~Details";
    public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    /**
     * These are the values for mPermissionRequestCode. The permission callback in onCreate maps
     * each one to the step it resumes.
     */
    private static final int POPULATE_CURRENT_LOCATION = 0;
    private static final int ENABLE_GEOFENCE = 1;
    private static final int DISABLE_GEOFENCE = 2;
    private static final int SAVE_GEOFENCE = 4;

    /**
     * These ids are passed to the host through requestActivitySelection and are expected back in
     * actionGroupSelected, so the picked group lands in the enter slot or the exit slot.
     */
    private static final int ACTION_SELECT_RESULT_ENTER = 1;
    private static final int ACTION_SELECT_RESULT_EXIT = 2;

    /**
     * Set in onAttach from the hosting activity. It is used to close the screen and to ask for an
     * action group selection.
     */
    GeoFencingDetailsFragmentHost mActivityInterface;
    /**
     * Built the first time populateLongLatTextView runs and reused afterwards.
     */
    DecimalFormat mLatLongFormat;
    /**
     * The row being edited. A row with an id of zero or less has not been inserted yet. That test
     * decides insert versus update, whether the location is prefilled, and whether delete touches
     * the database.
     */
    private GeoFenceRow mGeoFenceRow;
    /**
     * Holds the JSON text of an action group chosen in this session but not yet saved. Empty or
     * null means the row keeps its current group; the same rule applies to the exit field below.
     */
    private String mNewEnterActionGroup ;
    private String mNewExitActionGroup;
    /**
     * Registered once in onCreate, before the fragment starts, which the activity result API
     * requires.
     */
    ActivityResultLauncher<String[]> mLocationPermissionRequest;
    /**
     * Only the most recent request is remembered, so a newer permission request overwrites the
     * code of an older one still pending.
     */
    private int mPermissionRequestCode;
    /**
     * The application context is kept so onAddGeofencesResult can open the database even when
     * getActivity() returns null by the time the asynchronous result arrives.
     */
    private Context mAppContext;

    /**
     * requestDetailsClose takes whether the list should reload; it is true after any database
     * change made here. requestActivitySelection receives ACTION_SELECT_RESULT_ENTER or
     * ACTION_SELECT_RESULT_EXIT.
     */
    public interface GeoFencingDetailsFragmentHost {
        void requestDetailsClose(boolean refreshList);
        void requestActivitySelection(int id);
    }

    public GeoFencingDetailsFragment() {
        mGoogleAnalyticsScreenName = ANALYTICS_NAME;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The callback receives a map from each requested permission to whether it was granted.
        // Only the permissions in that request appear as keys, which is why each key is checked
        // before its value is read and unboxed.
        mLocationPermissionRequest = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
            boolean fineLocationGranted = false;
            boolean coarseLocationGranted = false;
            boolean backgroundLocationGranted = false;

            // Inspect the permission results to verify we can do what they request.

            if(result.containsKey(Manifest.permission.ACCESS_FINE_LOCATION))
                fineLocationGranted = result.get(Manifest.permission.ACCESS_FINE_LOCATION);

            if(result.containsKey(Manifest.permission.ACCESS_COARSE_LOCATION))
                coarseLocationGranted = result.get(Manifest.permission.ACCESS_COARSE_LOCATION);

            if(result.containsKey(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
                backgroundLocationGranted = result.get(Manifest.permission.ACCESS_BACKGROUND_LOCATION);

            // Fine access, or background access asked for on its own, is needed to resume here.
            // Each resumed method checks its own permission again and may ask again.
            if(fineLocationGranted || backgroundLocationGranted) {
                // Resume the action that triggered the permission request

                if(mPermissionRequestCode == POPULATE_CURRENT_LOCATION)
                    populateWithCurrentLocation(false);
                else if(mPermissionRequestCode == SAVE_GEOFENCE) {

                    try {
                        // Exceptions from parsing or from the database are logged here, because
                        // this callback has no caller to rethrow them to.
                        saveGeoFenceDetails();
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to save Geofence details:" + e.toString());
                    }
                }
                else if(mPermissionRequestCode == ENABLE_GEOFENCE)
                    submitGeofenceToLocationServices();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragmentView = inflater.inflate(R.layout.fragment_geofencing_details, container, false);

        // After recreation, the row and any unsaved action-group choices come back from the
        // bundle. The edit fields are not refilled, because EditText views restore their own text.
        // The action labels are plain TextViews, which do not keep text across recreation by
        // default, so they are rebuilt here.
        if(savedInstanceState != null) {
            mGeoFenceRow = savedInstanceState.getParcelable("mGeoFenceRow");

            mNewEnterActionGroup = savedInstanceState.getString("mNewEnterActionGroup");

            // A pending choice takes precedence over the row's stored group, so a pick made before
            // a rotation is still shown.
            if(!TextUtils.isEmpty(mNewEnterActionGroup)) {
                IndigoActionGroup enterAction = IndigoActionGroup.fromJSONRepresentation(mNewEnterActionGroup);
                TextView tv = (TextView) fragmentView.findViewById(R.id.geofencingDetails_EnterAction);
                tv.setText(enterAction.getActionGroupName());
            }
            else if(mGeoFenceRow.getEnterTransitionAction() != null) {
                TextView tv = (TextView) fragmentView.findViewById(R.id.geofencingDetails_EnterAction);
                tv.setText(mGeoFenceRow.getEnterTransitionAction().getActionGroupName());
            }

            mNewExitActionGroup = savedInstanceState.getString("mNewExitActionGroup");
            if(!TextUtils.isEmpty(mNewExitActionGroup)) {
                IndigoActionGroup exitAction = IndigoActionGroup.fromJSONRepresentation(mNewExitActionGroup);
                TextView tv = (TextView) fragmentView.findViewById(R.id.geofencingDetails_ExitAction);
                tv.setText(exitAction.getActionGroupName());
            }
            else if(mGeoFenceRow.getExitTransitionActionGroup() != null) {
                TextView tv = (TextView) fragmentView.findViewById(R.id.geofencingDetails_ExitAction);
                tv.setText(mGeoFenceRow.getExitTransitionActionGroup().getActionGroupName());
            }

        }
        else {
            // On first creation, the row is present only if setGeoFence ran before the view
            // existed. setGeoFence itself fills only views that already exist, so this branch
            // covers the earlier case.
            if (mGeoFenceRow != null)
                populateGUIElements(fragmentView, mGeoFenceRow);
        }

        //Assign the action select click listeners
        fragmentView.findViewById(R.id.geoFencingDetails_SelectEnterGroup).setOnClickListener(this);
        fragmentView.findViewById(R.id.geoFencingDetails_SelectExitGroup).setOnClickListener(this);

        return fragmentView;
    }

    @Override
    public void onAttach(Activity parentActivity) {
        super.onAttach(parentActivity);
        mAppContext = parentActivity.getApplicationContext();

        // The cast is attempted only while no host is set, so a later attach keeps the first host.
        if (mActivityInterface == null) {
            try {
                // Instantiate the GeoFencingDetailsFragmentHost so we can send events to the host
                mActivityInterface = (GeoFencingDetailsFragmentHost) parentActivity;
            } catch (ClassCastException e) {
                // The hosting activity does not implement the interface
                throw new ClassCastException(parentActivity.toString()
                        + " must implement GeoFencingDetailsFragmentHost");
            }
        }
    }

    @Override
    public void onStart()
    {
        // getView() is non-null here because onStart runs after onCreateView has returned the
        // layout.
        super.onStart();

        // Pre-populate the GUI with our current location if were adding a new item
        if(mGeoFenceRow != null
        && mGeoFenceRow.getGeoFenceId() <= 0
        && TextUtils.isEmpty(((EditText)getView().findViewById(R.id.geofencingDetails_Latitude)).getText())
        && TextUtils.isEmpty(((EditText)getView().findViewById(R.id.geofencingDetails_Longitude)).getText())) {
            // This runs only when both coordinate fields are empty, so a position typed in or
            // restored before a restart is not overwritten.
            populateWithCurrentLocation(true);
        }

        // Set the default state for the enabled checkbox
        if(mGeoFenceRow != null && mGeoFenceRow.getGeoFenceId() <= 0)
        {
            ((CheckBox)getView().findViewById(R.id.geofencingDetails_Enabled)).setChecked(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the row and the pending action-group JSON are saved. The field text is left to the
        // views' own saved state.
        super.onSaveInstanceState(outState);

        outState.putString("mNewEnterActionGroup", mNewEnterActionGroup);
        outState.putString("mNewExitActionGroup", mNewExitActionGroup);
        outState.putParcelable("mGeoFenceRow", mGeoFenceRow);
    }

    /**
     * This may be called before or after the view exists. A null argument becomes a blank row, so
     * deleteGeofence and the save path can rely on mGeoFenceRow once this has run. For a new row
     * nothing is drawn here; onStart prefills the location instead.
     */
    public void setGeoFence(GeoFenceRow geoFenceRow) {
        mGeoFenceRow = geoFenceRow;

        // Create a empty row if we don't have one
        if(mGeoFenceRow == null)
            mGeoFenceRow = new GeoFenceRow();

        if(mGeoFenceRow.getGeoFenceId() > 0) {

            View fragmentView = getView();

            // Populate the GUI elements with the data if this is not a new geo fence and we have a valid view
            if (fragmentView != null)
                populateGUIElements(fragmentView, geoFenceRow);
        }
    }

    /**
     * For a stored row, the database delete happens first. An enabled fence must then also be
     * removed from Location Services, and the screen closes only when
     * onRemoveGeofencesByRequestIdsResult reports success.
     */
    public void deleteGeofence() {

        // Don't bother deleting the db item if this is a new record as it has not be inserted yet
        if(mGeoFenceRow.getGeoFenceId() <= 0)
            mActivityInterface.requestDetailsClose(false);

        else {
            // Remove the row from the local DB
            DomoPadSQLOpenHelper sqlOpenHelper = new DomoPadSQLOpenHelper(getActivity());
            SQLiteDatabase domoPadSQLDB = sqlOpenHelper.getReadableDatabase();
            // deleteRows takes an array of ids, so the single id is wrapped in one here.
            Long[] geoFenceIds = {mGeoFenceRow.getGeoFenceId()};
            GeoFencesTableHelper.deleteRows(domoPadSQLDB, geoFenceIds);
            domoPadSQLDB.close();

            // Only remove if if the geofence is enabled
            if(mGeoFenceRow.getIsEnabled() == false)
                mActivityInterface.requestDetailsClose(true);
            else {
                // The busy indicator stays up until the removal callback hides it or closes the
                // screen.
                DataLoadingIndicator loadingIndicator = getView().findViewById(R.id.geofencingDetails_BusyIndicator);
                loadingIndicator.show();

                unregisterGeofenceFromLocationServices();
            }
        }
    }

    /**
     * The pattern comes from a string resource, so it can differ per translation. A DecimalFormat
     * built this way uses the default locale's symbols, the same ones DecimalFormat.getInstance()
     * uses when checkInputFields and saveGeoFenceDetails parse the text back.
     */
    private void populateLongLatTextView(EditText txtView, double value)
    {
        if(mLatLongFormat == null) {
            //Choose a number format that fits the user's geographic location.
            String localizedPattern = getString(R.string.geoFencing_latitudeLongitude_format);
            mLatLongFormat = new DecimalFormat(localizedPattern);
            mLatLongFormat.applyLocalizedPattern(mLatLongFormat.toLocalizedPattern());
        }

        txtView.setText(mLatLongFormat.format(value));
    }

    private void populateRadiusView(EditText txtView, float value)
    {
        // The pattern #0 rounds to a whole number with at least one digit; for example, 150.6 is
        // shown as 151.
        DecimalFormat decimalFormat = new DecimalFormat("#0");
        txtView.setText(decimalFormat.format(value));
    }

    /**
     * Every field is checked even after one fails, so all errors appear at once. Each field's
     * error is either set or cleared, and the result is false if any check failed. Numbers are
     * parsed with the same default-locale format that saveGeoFenceDetails uses, so text that
     * passes here parses the same way there.
     */
    private boolean checkInputFields()
    {
        boolean result = true;
        View fragmentView = getView();
        EditText nameField = (EditText) fragmentView.findViewById(R.id.geofencingDetails_NameEdit);
        CheckBox enabledField = (CheckBox) fragmentView.findViewById(R.id.geofencingDetails_Enabled);
        EditText latitudeEdit = fragmentView.findViewById(R.id.geofencingDetails_Latitude);
        EditText longitudeEdit = fragmentView.findViewById(R.id.geofencingDetails_Longitude);
        EditText radiusEdit = fragmentView.findViewById(R.id.geofencingDetails_Radius);

        // Validate that we have a name
        if(TextUtils.isEmpty(nameField.getText())) {
            nameField.setError(getString(R.string.geoFencing_details_infoSection_name_missingMsg));
            result =  false;
        }
        else
            nameField.setError(null);

        if(TextUtils.isEmpty(latitudeEdit.getText())) {
            latitudeEdit.setError(getString(R.string.geoFencing_details_geographicSection_latitude_missingMsg));
            result =  false;
        }
        else {

            NumberFormat format = DecimalFormat.getInstance();
            // MAX_VALUE stays in place if parse throws, so unparseable text fails the range test
            // below instead of passing. NumberFormat.parse reads a leading number, so text such as
            // 45x gives 45 and passes, while text with no leading digits throws.
            double newValue = Double.MAX_VALUE;

            try {
                newValue = format.parse(latitudeEdit.getText().toString()).doubleValue();
            } catch (Exception ex) {
            }

            // Values from -90 to 90 inclusive are accepted. For example, 91 and unparseable text
            // both get the invalid message.
            if(newValue > 90.0 || newValue < -90.0) {
                latitudeEdit.setError(getString(R.string.geoFencing_details_geographicSection_latitude_invalidMsg));
                result = false;
            }

            else
                latitudeEdit.setError(null);
        }

        if(TextUtils.isEmpty(longitudeEdit.getText())) {
            longitudeEdit.setError(getString(R.string.geoFencing_details_goegraphicSection_longitude_missingMsg));
            result =  false;
        }
        else {

            NumberFormat format = DecimalFormat.getInstance();
            double newValue = Double.MAX_VALUE;

            try {
                newValue = format.parse(longitudeEdit.getText().toString()).doubleValue();
            } catch (Exception ex) {
            }

            // Longitude is accepted from -180 to 180 inclusive, with the same fallback to
            // MAX_VALUE when parsing fails.
            if(newValue > 180.0 || newValue < -180.0) {
                longitudeEdit.setError(getString(R.string.geoFencing_details_geographicSection_longitude_invalidMsg));
                result = false;
            }

            else
                longitudeEdit.setError(null);
        }

        if(TextUtils.isEmpty(radiusEdit.getText())) {
            radiusEdit.setError(getString(R.string.geoFencing_details_geographicSection_radius_missingMsg));
            result = false;
        }
        else {

            NumberFormat format = DecimalFormat.getInstance();
            float newValue = Float.MAX_VALUE;

            try {
                newValue = format.parse(radiusEdit.getText().toString()).floatValue();
            } catch (Exception ex) {
            }

            // Radius is accepted from 1 to 33000 inclusive. For example, 0.5 and 40000 both fail,
            // and so does unparseable text through the Float.MAX_VALUE fallback.
            if(newValue > 33000.0F || newValue < 1.0F) {
                radiusEdit.setError(getString(R.string.geoFencing_details_geographicSection_radius_invalidMsg));
                result = false;
            }
            else
                radiusEdit.setError(null);
        }

        return result;
    }

    /**
     * The steps run in order: validate, check permissions, copy the fields into the row, write the
     * row, then register, unregister or close. The permission check comes before any change, so a
     * pending prompt leaves the row and database untouched. Once permission is granted, the
     * launcher callback runs this method again from the start. It is declared to throw because of
     * the parse calls below.
     */
    public void saveGeoFenceDetails() throws Exception {

        // Validate the geofence details are ok.
        if(checkInputFields() == false)
            return;

        View fragmentView = getView();
        // The enabled state from before this edit decides whether a fence that is now unchecked
        // must be removed from Location Services.
        boolean origIsEnabled = mGeoFenceRow.getIsEnabled();
        boolean currentIsEnabled = ((CheckBox) fragmentView.findViewById(R.id.geofencingDetails_Enabled)).isChecked();

        // Request the BACKGROUND LOCATION permission as it will be required to start an service in the background
        if(doesAppHavePermissions(getActivity(), true) == false && currentIsEnabled) {
            // The SAVE_GEOFENCE code makes the permission callback call this method again. A fence
            // saved as disabled never triggers this prompt.
            requestLocationPermissions(SAVE_GEOFENCE, true);
            return;
        }
        //Choose a number format that fits the user's geographic location.
        NumberFormat format = DecimalFormat.getInstance();

        // Update the row with the updated details
        EditText editText = (EditText) fragmentView.findViewById(R.id.geofencingDetails_NameEdit);
        mGeoFenceRow.setFenceName(editText.getText().toString());

        editText = (EditText) fragmentView.findViewById(R.id.geofencingDetails_Latitude);
        // These parse calls use the same default-locale format that validation used, so the values
        // match what was range-checked.
        mGeoFenceRow.setLatitude(format.parse(editText.getText().toString()).doubleValue());

        editText = (EditText) fragmentView.findViewById(R.id.geofencingDetails_Longitude);
        mGeoFenceRow.setLongitude(format.parse(editText.getText().toString()).doubleValue());

        editText = (EditText) fragmentView.findViewById(R.id.geofencingDetails_Radius);
        mGeoFenceRow.setRadius(format.parse(editText.getText().toString()).floatValue());

        CheckBox checkBox = (CheckBox) fragmentView.findViewById(R.id.geofencingDetails_Enabled);
        mGeoFenceRow.setIsEnabled(checkBox.isChecked());

        // The row's action groups are replaced only when a new one was picked; otherwise the
        // stored group is kept.
        if(!TextUtils.isEmpty(mNewEnterActionGroup)) {
            mGeoFenceRow.setEnterTransactionAction(IndigoActionGroup.fromJSONRepresentation(mNewEnterActionGroup));
        }

        if(!TextUtils.isEmpty(mNewExitActionGroup)) {
            mGeoFenceRow.setExitTransactionAction(IndigoActionGroup.fromJSONRepresentation(mNewExitActionGroup));

        }
        // Save the row locally
        DomoPadSQLOpenHelper sqlOpenHelper = new DomoPadSQLOpenHelper(getActivity());
        SQLiteDatabase domoPadSQLDB = sqlOpenHelper.getReadableDatabase();

        // A non-positive id marks a row that is not yet in the table, so it is inserted; otherwise
        // the existing row is updated.
        if(mGeoFenceRow.getGeoFenceId() <= 0)
            GeoFencesTableHelper.insertRow(domoPadSQLDB, mGeoFenceRow);
        else
            GeoFencesTableHelper.updateRow(domoPadSQLDB, mGeoFenceRow);

        domoPadSQLDB.close();

        // Register the geofence with the locationServices.
        if(mGeoFenceRow.getIsEnabled() == true) {
            // The indicator is hidden only by the failure branch of onAddGeofencesResult. On
            // success the screen is closed instead.
            DataLoadingIndicator loadingIndicator = getView().findViewById(R.id.geofencingDetails_BusyIndicator);
            loadingIndicator.show();

            submitGeofenceToLocationServices();
        }
        else if(origIsEnabled == true && mGeoFenceRow.getIsEnabled() == false) {
            // Only a fence that was enabled before this edit and is now unchecked is removed. A
            // fence that stays disabled falls through to an immediate close.
            DataLoadingIndicator loadingIndicator = getView().findViewById(R.id.geofencingDetails_BusyIndicator);
            loadingIndicator.show();

            unregisterGeofenceFromLocationServices();
        }
        else {
            // There is nothing to tell Location Services here, so the list is refreshed and the
            // screen closed right away.
            mActivityInterface.requestDetailsClose(true);
        }
    }

    private void showActionGroupSelect(int resultId)
    {
        mActivityInterface.requestActivitySelection(resultId);
    }

    /**
     * The fields are filled from mGeoFenceRow. A latitude or longitude of 0.0, and a radius of
     * zero or less, count as unset. Those fields stay empty, which lets onStart prefill a new
     * fence.
     */
    private void populateGUIElements(View fragmentView, GeoFenceRow geoFenceRow)
    {
        ((EditText) fragmentView.findViewById(R.id.geofencingDetails_NameEdit)).setText(mGeoFenceRow.getFenceName());
        ((CheckBox) fragmentView.findViewById(R.id.geofencingDetails_Enabled)).setChecked(mGeoFenceRow.getIsEnabled());

        if(mGeoFenceRow.getLatitude() != 0.0) {
            populateLongLatTextView((EditText) fragmentView.findViewById(R.id.geofencingDetails_Latitude), mGeoFenceRow.getLatitude());
        }

        if(mGeoFenceRow.getLongitude() != 0.0) {
            populateLongLatTextView((EditText) fragmentView.findViewById(R.id.geofencingDetails_Longitude), mGeoFenceRow.getLongitude());
        }

        if(mGeoFenceRow.getRadius() > 0.0) {
            EditText radiusView = fragmentView.findViewById(R.id.geofencingDetails_Radius);
            populateRadiusView(radiusView, mGeoFenceRow.getRadius());
        }

        if(mGeoFenceRow.getEnterTransitionAction() != null) {
            TextView tv = (TextView) fragmentView.findViewById(R.id.geofencingDetails_EnterAction);
            tv.setText(mGeoFenceRow.getEnterTransitionAction().getActionGroupName());
        }

        if(mGeoFenceRow.getExitTransitionActionGroup() != null) {
            TextView tv = (TextView) fragmentView.findViewById(R.id.geofencingDetails_ExitAction);
            tv.setText(mGeoFenceRow.getExitTransitionActionGroup().getActionGroupName());
        }
    }

    @Override
    public void onClick(View clickedView) {
        if(clickedView.getId() == R.id.geoFencingDetails_SelectEnterGroup){
            showActionGroupSelect(ACTION_SELECT_RESULT_ENTER);
        }
        else if(clickedView.getId() == R.id.geoFencingDetails_SelectExitGroup){
            showActionGroupSelect(ACTION_SELECT_RESULT_EXIT);
        }
    }

    /**
     * The host calls this with the id it got from requestActivitySelection. The choice is stored
     * as JSON and is not applied to the row until saveGeoFenceDetails runs. Any other id is
     * ignored.
     */
    public void actionGroupSelected(IndigoActionGroup actionGroup, int groupSelectResult)
    {
        if(groupSelectResult == ACTION_SELECT_RESULT_ENTER) {
            mNewEnterActionGroup = actionGroup.getJSONRepresentation();
            TextView tv = (TextView) getView().findViewById(R.id.geofencingDetails_EnterAction);
            tv.setText(actionGroup.getActionGroupName());
        }
        else if (groupSelectResult == ACTION_SELECT_RESULT_EXIT) {
            mNewExitActionGroup = actionGroup.getJSONRepresentation();
            TextView tv = (TextView) getView().findViewById(R.id.geofencingDetails_ExitAction);
            tv.setText(actionGroup.getActionGroupName());
        }
    }

    /**
     * Populate the geofence latitude and longitude with the current location
     */
    @SuppressWarnings({"MissingPermission"})
    private void populateWithCurrentLocation(boolean onUIThread) {

        // This returns without action if the fragment is detached. Without fine location it
        // requests permission and returns, and the permission callback calls this method again
        // once permission is granted.
        Activity contextActivity = getActivity();

        if(contextActivity == null)
            return;

        if(doesAppHavePermissions(contextActivity, false) == false) {
            requestLocationPermissions(POPULATE_CURRENT_LOCATION, false);
            return;
        }

        // Get a reference to the Google Fused location Provider
        FusedLocationProviderClient flpClient = LocationServices.getFusedLocationProviderClient(requireContext());

        // This requests a single high-accuracy fix. The supplied token's isCancellationRequested
        // returns false, so the request ends only in success or failure. Both listeners are scoped
        // to the activity, so they are dropped if that activity stops first.
        flpClient.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, new CancellationToken() {
            @Override
            public boolean isCancellationRequested() {
                return false;
            }

            @NonNull
            @Override
            public CancellationToken onCanceledRequested(@NonNull OnTokenCanceledListener listener) {
                return null;
            }
        }).addOnSuccessListener((Activity) requireContext(), location -> {
               // A null location means no fix was available. The fields are then left unchanged
               // and no message is shown.
               if(location == null)
                   return;
               // Update the edit boxes
               populateLongLatTextView((EditText)getView().findViewById(R.id.geofencingDetails_Latitude), location.getLatitude());
               populateLongLatTextView((EditText)getView().findViewById(R.id.geofencingDetails_Longitude), location.getLongitude());
            }).addOnFailureListener((Activity) requireContext(), e -> {

            // Show an Error that we could not get the current location
               Toast.makeText(getActivity(),getString(R.string.geoFencing_details_currentLocation_error), Toast.LENGTH_SHORT).show();
            });
    }

    @SuppressWarnings({"MissingPermission"})
    private void submitGeofenceToLocationServices() {
        // Registration checks background location on Android Q and later, and fine location before
        // that, through doesAppHavePermissions. Without it, permission is requested with
        // ENABLE_GEOFENCE and the callback calls this method again.
        Activity contextActivity = getActivity();

        if(contextActivity == null)
            return;

        if(doesAppHavePermissions(contextActivity, true) == false) {
            requestLocationPermissions(ENABLE_GEOFENCE, true);
            return;
        }

        // With request code 0 and FLAG_UPDATE_CURRENT, every fence shares this one PendingIntent
        // and delivers its transitions to the same service. FLAG_MUTABLE (as BootCompleteReceiver
        // uses) lets Location Services add the transition details when the intent fires.
        Intent intent = new Intent(contextActivity, GeofenceReceiveTransitionService.class);

        PendingIntent receivePendingIntent = PendingIntent.getService(contextActivity,0,intent,PendingIntent.FLAG_UPDATE_CURRENT |  PendingIntent.FLAG_MUTABLE);

        Geofence geofence = null;
        GeofencingRequest request = null;

        try {
            // convertToGeofenceObject builds the fence from the row. Any exception it throws is
            // reported below as a failed registration.
            geofence = this.mGeoFenceRow.convertToGeofenceObject();
            // No initial trigger when the geofence is added
            request = new GeofencingRequest.Builder().setInitialTrigger(0).addGeofence(geofence).build();
            // The result arrives asynchronously. Both outcomes go to onAddGeofencesResult with
            // error code 0, which is not GEOFENCE_NOT_AVAILABLE, so a failure shows the general
            // error message.
            LocationServices.getGeofencingClient(getActivity()).addGeofences(request, receivePendingIntent)
              .addOnFailureListener(new OnFailureListener() {
                  @Override
                  public void onFailure(@NonNull Exception e) {
                      onAddGeofencesResult(false, 0);
                  }
              })
              .addOnSuccessListener(new OnSuccessListener<Void>() {
                  @Override
                  public void onSuccess(Void unused) {
                      onAddGeofencesResult(true, 0);
                  }
              });
        } catch (SecurityException securityException) {

            // Catch exception generated if the app does not use ACCESS_FINE_LOCATION permission.
            onAddGeofencesResult(false, 0);
        } catch (Exception e) {
            // Any other exception is reported the same way, so the indicator is hidden and the
            // saved row is marked disabled.
            onAddGeofencesResult(false, 0);
        }
    }

    /**
     * The code is remembered before launching so the result callback knows what to resume.
     * Background location is a separate permission only from Q (API 29) on, so there it is asked
     * for alone once fine access is held.
     * Fine and coarse are both requested so the user may grant approximate access only.
     */
    private void requestLocationPermissions(int callingMethod, boolean requestBackgroundLocationAccess) {
        mPermissionRequestCode = callingMethod;
        String[] requestedPermissions;

        // For example, on Android Q with fine access already held, saving an enabled fence asks
        // only for background access. Without fine access it asks for fine and coarse first; the
        // resumed save then finds background access missing and asks for it in a second prompt.
        if(requestBackgroundLocationAccess && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && doesAppHavePermissions(getActivity(), false)) {
            requestedPermissions = new String[1];
            requestedPermissions[0] = Manifest.permission.ACCESS_BACKGROUND_LOCATION;
        }
        else {
            requestedPermissions = new String[2];
            requestedPermissions[0] = Manifest.permission.ACCESS_FINE_LOCATION;
            requestedPermissions[1] = Manifest.permission.ACCESS_COARSE_LOCATION;
        }


        mLocationPermissionRequest.launch(requestedPermissions);
    }

    /**
     * On Android Q and later, the background check replaces the fine check rather than adding to
     * it. Before Q there is no separate background permission, so fine access is what is checked.
     * Coarse access alone never counts as granted here.
     */
    private boolean doesAppHavePermissions(Activity contextActivity, boolean requestBackgroundLocationAccess) {
        String permissionToCheck;

        if(requestBackgroundLocationAccess && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissionToCheck = Manifest.permission.ACCESS_BACKGROUND_LOCATION;
        }
        else
            permissionToCheck = Manifest.permission.ACCESS_FINE_LOCATION;

        if(ContextCompat.checkSelfPermission(contextActivity, permissionToCheck) == PackageManager.PERMISSION_GRANTED)
            return true;
        else
            return false;
    }

    /**
     * Callback called when geofences are added.  Updates the UI.
     */
    protected void onAddGeofencesResult(boolean success, int errorCode) {

        // The failure branch below runs after the row was already written as enabled. It writes
        // the row again as disabled so the table matches Location Services.
        if(success) {
            // Show a toast saying geofencing was added
            Toast.makeText(getActivity(), getString(R.string.geoFencing_details_enableFenceSuccess_message), Toast.LENGTH_SHORT).show();

            // Close out the details page
            mActivityInterface.requestDetailsClose(true);

        }
        else {
            // Hide the loading indicator
            View fragmentView = getView();
            // The view can be gone if the result arrives after the fragment's view was destroyed,
            // hence the null check.
            if(fragmentView != null) {
                DataLoadingIndicator loadingIndicator = fragmentView.findViewById(R.id.geofencingDetails_BusyIndicator);
                loadingIndicator.hide();
            }

            mGeoFenceRow.setIsEnabled(false);

            // Update the is enabled flag on the saved geofence to be disabled
            DomoPadSQLOpenHelper sqlOpenHelper = new DomoPadSQLOpenHelper(mAppContext);
            // mAppContext is used because getActivity() may be null by now.
            SQLiteDatabase domoPadSQLDB = sqlOpenHelper.getReadableDatabase();
            GeoFencesTableHelper.updateRow(domoPadSQLDB, mGeoFenceRow);
            domoPadSQLDB.close();

            // GEOFENCE_NOT_AVAILABLE gets its own message and a long toast. Every other code gets
            // the general message and a short toast.
            int messageId = R.string.geoFencing_details_enableFenceError_message;

            // If there was an error due to the service not being available, show a simpler message
            if(errorCode == GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE)
                messageId = R.string.geoFencing_details_enableFenceError_notAvail_message;

            // Show a toast saying that the geofence creation failed
            if(getActivity() != null)
                Toast.makeText(getActivity(),getString(messageId), errorCode == GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On failure, the row is set back to enabled in memory only. This method does not write the
     * database, and the screen stays open so the user can retry.
     */
    public void onRemoveGeofencesByRequestIdsResult(boolean success) {

        // If the geofence was removed
        if(success) {
            // Show a toast saying that the geofences were disabled
            Toast.makeText(getActivity(), getString(R.string.geoFencing_details_disableFenceSuccess_message), Toast.LENGTH_SHORT).show();

            // Close out the details page
            mActivityInterface.requestDetailsClose(true);
        }
        else {
            // Hide the loading indicator
            DataLoadingIndicator loadingIndicator = (DataLoadingIndicator) getView().findViewById(R.id.geofencingDetails_BusyIndicator);
            loadingIndicator.hide();

            mGeoFenceRow.setIsEnabled(true);

            // Show a toast saying that the removal of the geofence failed
            Toast.makeText(getActivity(), getString(R.string.geoFencing_details_disableFenceError_message), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Removes the fence by its request id, the row id as decimal text (see
     * GeoFenceRow.convertToGeofenceObject).
     */
    private void unregisterGeofenceFromLocationServices()
    {
        // Only this one fence is removed. Other fences sharing the same PendingIntent stay
        // registered.
        List<String> requestIds = Collections.singletonList(String.format("%d", mGeoFenceRow.getGeoFenceId()));

        // Both outcomes go to onRemoveGeofencesByRequestIdsResult, which either closes the screen
        // or restores the enabled flag and hides the indicator.
        LocationServices.getGeofencingClient(getActivity()).removeGeofences(requestIds)
                .addOnSuccessListener(unused -> onRemoveGeofencesByRequestIdsResult(true))
                .addOnFailureListener(e -> onRemoveGeofencesByRequestIdsResult(false));
    }
}
