package com.zennorio.domoPad.homeDashboard;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.geoFencing.activities.GeoFencingActivity;
import com.zennorio.domoPad.guiBase.fragments.DomoPadFragment;
import com.zennorio.domoPad.helpAndSettings.activities.SettingsActivity;
import com.zennorio.domoPad.homeDashboard.dataAccess.DashboardItem;
import com.zennorio.domoPad.homeDashboard.dataAccess.DashboardItemAdapter;
import com.zennorio.domoPad.indigoActionGroups.activities.IndigoActionGroupsActivity;
import com.zennorio.domoPad.indigoControlPages.activities.IndigoControlPageListActivity;
import com.zennorio.domoPad.indigoDevices.activities.IndigoDevicesActivity;
import com.zennorio.domoPad.indigoEventLog.activities.IndigoEventLogActivity;
import com.zennorio.domoPad.indigoPlugins.IndigoPluginsListActivity;
import com.zennorio.domoPad.indigoSchedules.activities.IndigoSchedulesListActivity;
import com.zennorio.domoPad.indigoVariables.activities.IndigoVariables;
import com.zennorio.domoPad.upgradeApp.activities.UpgradeAppActivity;

/**
 * Fragment showing the dashboard tiles in a grid.
 */
public class HomeDashboardFragment extends DomoPadFragment implements
        AdapterView.OnItemClickListener {

    /**
     * A public no-argument constructor is required so the framework can re-create the fragment
     * after a configuration change or process death.
     */
    public HomeDashboardFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_homedashboard, container, false);
        GridView miGridView = (GridView) rootView.findViewById(R.id.dashboardLayout);

        // Assign an adapter that provides the dashboard tiles to display
        DashboardItemAdapter dbItems = new DashboardItemAdapter(getActivity(), DashboardItemAdapter.ViewFormat.DASHBOARD);
        // The adapter's DASHBOARD format supplies the tiles; taps are handled by onItemClick on
        // this fragment.
        miGridView.setAdapter(dbItems);
        miGridView.setOnItemClickListener(this);
        return rootView;
    }

    /*
     *      Responds to dashboard item selections and launches the associated activity
     * @param parent The adapter view that contains the selected item
     * @param view The view that was selected
     * @param position The index of the selected item
     * @param id The row id of the selected item
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast assumes the adapter returns DashboardItem objects for every position.
        DashboardItem selectedItem = (DashboardItem) parent.getAdapter().getItem(position);
        Intent openChildIntent;
        // The tile's icon identifier chooses the activity to open. Identifiers 6 and 7, and any
        // other unlisted value, reach the default branch.
        switch (selectedItem.getIconIdentifier()) {
            case 1:
                openChildIntent = new Intent(getActivity(), IndigoActionGroupsActivity.class);
                break;
            case 2:
                openChildIntent = new Intent(getActivity(), IndigoControlPageListActivity.class);
                break;
            case 3:
                openChildIntent = new Intent(getActivity(), IndigoDevicesActivity.class);
                break;
            case 4:
                openChildIntent = new Intent(getActivity(), UpgradeAppActivity.class);
                break;
            case 5:
                openChildIntent = new Intent(getActivity(), GeoFencingActivity.class);
                break;
            case 8:
                openChildIntent = new Intent(getActivity(), IndigoPluginsListActivity.class);
                break;
            case 9:
                openChildIntent = new Intent(getActivity(), IndigoEventLogActivity.class);
                break;
            case 10:
                openChildIntent = new Intent(getActivity(), SettingsActivity.class);
                break;
            case 11:
                openChildIntent = new Intent(getActivity(), IndigoVariables.class);
                break;
            case 12:
                openChildIntent = new Intent(getActivity(), IndigoSchedulesListActivity.class);
                break;
            default:
                // Unknown tiles do nothing rather than starting an activity.
                return;
        }
        startActivity(openChildIntent);
    }

}
