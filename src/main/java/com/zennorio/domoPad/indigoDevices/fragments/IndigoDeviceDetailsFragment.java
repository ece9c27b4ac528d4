/*
 * Hosts a device's details screen, where three text selectors switch a nested
 * IndigoDeviceStatesListFragment between details, states and properties. onCreateView wires the
 * selectors to onClick, and both paths end in selectDataView, which restyles the selectors,
 * records the choice in mCurrentDataView and forwards it to the child fragment. The choice is
 * saved in onSaveInstanceState and read back on the next onCreateView, so the chosen panel
 * survives recreation. setIndigoDevice fills the header from a device and hands the device to the
 * same child fragment.
 */
package com.zennorio.domoPad.indigoDevices.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.guiBase.fragments.DomoPadFragment;
import com.zennorio.domoPad.indigoDevices.dataAccess.IndigoDevice;

public class IndigoDeviceDetailsFragment extends DomoPadFragment implements View.OnClickListener {
    /**
     * Holds the panel currently shown; it is written only by selectDataView and is what
     * onSaveInstanceState persists.
     */
    IndigoDeviceStatesListFragment.DisplayData mCurrentDataView;

    private static final String ANALYTICS_NAME = "Devices~Details";
    /**
     * Sets the analytics screen name inherited from DomoPadFragment.
     */
    public IndigoDeviceDetailsFragment() { mGoogleAnalyticsScreenName = ANALYTICS_NAME; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_indigo_devices_details, container, false);

        // Set up the detail view selector links
        TextView clickLink = (TextView)view.findViewById(R.id.indigoDevices_detailsControl_detailsViewSelector);
        clickLink.setOnClickListener(this);
        clickLink = (TextView)view.findViewById(R.id.indigoDevices_detailsControl_statesViewSelector);
        clickLink.setOnClickListener(this);
        clickLink = (TextView)view.findViewById(R.id.indigoDevices_detailsControl_propertiesViewSelector);
        clickLink.setOnClickListener(this);

        // Restore the previously selected panel, if there is one
        if (savedInstanceState == null)
            mCurrentDataView = IndigoDeviceStatesListFragment.DisplayData.DeviceDetails;
        else
            mCurrentDataView = (IndigoDeviceStatesListFragment.DisplayData)savedInstanceState.getSerializable("mCurrentDataView");
        // Uses the freshly inflated view because getView() still returns null until onCreateView
        // returns.
        selectDataView(view, mCurrentDataView);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outstate){
        super.onSaveInstanceState(outstate);
        // The key must match the one read in onCreateView, or the restored value comes back null.
        outstate.putSerializable("mCurrentDataView", mCurrentDataView);
    }

    /**
     * Execute tasks to display the requested data view
     * @param in_detailView The view containing the device details layout
     * @param in_newView The new view that is being requested
     */
    private void selectDataView(View in_detailView, IndigoDeviceStatesListFragment.DisplayData in_newView) {
        // Update the bold face styling and text colors
        TextView view = (TextView)in_detailView.findViewById(R.id.indigoDevices_detailsControl_detailsViewSelector);
        // Each selector is tested against in_newView, so exactly one is highlighted; for
        // DeviceStates, the states link becomes bold with indigoListItemName while details and
        // properties turn normal with indigoListItemName_Disabled.
        view.setTypeface(null,in_newView == IndigoDeviceStatesListFragment.DisplayData.DeviceDetails ? Typeface.BOLD : Typeface.NORMAL);
        view.setTextColor(getResources().getColor(in_newView == IndigoDeviceStatesListFragment.DisplayData.DeviceDetails ? R.color.indigoListItemName : R.color.indigoListItemName_Disabled));
        view = (TextView)in_detailView.findViewById(R.id.indigoDevices_detailsControl_statesViewSelector);
        view.setTypeface(null,in_newView == IndigoDeviceStatesListFragment.DisplayData.DeviceStates ? Typeface.BOLD : Typeface.NORMAL);
        view.setTextColor(getResources().getColor(in_newView == IndigoDeviceStatesListFragment.DisplayData.DeviceStates ? R.color.indigoListItemName : R.color.indigoListItemName_Disabled));
        view = (TextView)in_detailView.findViewById(R.id.indigoDevices_detailsControl_propertiesViewSelector);
        view.setTypeface(null,in_newView == IndigoDeviceStatesListFragment.DisplayData.DeviceProperties ? Typeface.BOLD : Typeface.NORMAL);
        view.setTextColor(getResources().getColor(in_newView == IndigoDeviceStatesListFragment.DisplayData.DeviceProperties ? R.color.indigoListItemName : R.color.indigoListItemName_Disabled));

        // Recorded before forwarding, so a later save keeps the choice even when no child fragment
        // exists.
        mCurrentDataView = in_newView;

        IndigoDeviceStatesListFragment statesFragment = (IndigoDeviceStatesListFragment)getChildFragmentManager()
                .findFragmentById(R.id.indigoDeviceDetailsStatesFragment);
        // If the child fragment is not in the child manager yet, only the selector styling and the
        // stored choice change.
        if (statesFragment != null)
            statesFragment.setDataDisplay(in_newView);
    }

    /**
     * Any id other than the details or states selector falls through to DeviceProperties.
     */
    @Override
    public void onClick(View in_view) {
        // Switch to the data view matching the clicked selector
        if (in_view.getId() == R.id.indigoDevices_detailsControl_detailsViewSelector)
            selectDataView(getView(), IndigoDeviceStatesListFragment.DisplayData.DeviceDetails);
        else if (in_view.getId() == R.id.indigoDevices_detailsControl_statesViewSelector)
            selectDataView(getView(), IndigoDeviceStatesListFragment.DisplayData.DeviceStates);
        else
            selectDataView(getView(), IndigoDeviceStatesListFragment.DisplayData.DeviceProperties);
    }

    /**
     * Must be called after onCreateView has returned, since every lookup goes through getView().
     */
    public void setIndigoDevice(IndigoDevice in_indigoDevice) {
        // Set the item icon
        ((ImageView)getView().findViewById(R.id.indigoDeviceDetailsTypeIcon)).setImageResource(in_indigoDevice.getListItemIcon());
        // Set the device text labels
        ((TextView)getView().findViewById(R.id.indigoDeviceDetailsDeviceName)).setText(in_indigoDevice.getDeviceName());
        ((TextView)getView().findViewById(R.id.indigoDeviceDetailsDeviceType)).setText(in_indigoDevice.getDeviceTypeName());

        // Pass the device data to the status fragment
        IndigoDeviceStatesListFragment childFragment = (IndigoDeviceStatesListFragment)
                getChildFragmentManager().findFragmentById(R.id.indigoDeviceDetailsStatesFragment);
        // The child fragment receives the device without a null check here, unlike in
        // selectDataView.
        childFragment.setIndigoDevice(in_indigoDevice);
    }
}
