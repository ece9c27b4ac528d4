package com.zennorio.domoPad.homeDashboard;

import android.content.Context;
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
import com.zennorio.domoPad.notifications.activities.NotificationsListActivity;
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
        Intent openChildIntent = createOpenItemIntent(getActivity(), selectedItem.getIconIdentifier());
        // Unknown tiles do nothing rather than starting an activity.
        if (openChildIntent != null) {
            startActivity(openChildIntent);
        }
    }

    /**
     * The intent that opens the screen of a dashboard tile or navigation drawer row, or null when
     * the identifier has no screen of its own (help and feedback, header, dividers).
     */
    public static Intent createOpenItemIntent(Context context, int iconIdentifier) {
        Intent openChildIntent;
        // The tile's icon identifier chooses the activity to open.
        switch (iconIdentifier) {
            case 1:
                openChildIntent = new Intent(context, IndigoActionGroupsActivity.class);
                break;
            case 2:
                openChildIntent = new Intent(context, IndigoControlPageListActivity.class);
                break;
            case 3:
                openChildIntent = new Intent(context, IndigoDevicesActivity.class);
                break;
            case 4:
                openChildIntent = new Intent(context, UpgradeAppActivity.class);
                break;
            case 5:
                openChildIntent = new Intent(context, GeoFencingActivity.class);
                break;
            case 7:
                openChildIntent = new Intent(context, NotificationsListActivity.class);
                break;
            case 8:
                openChildIntent = new Intent(context, IndigoPluginsListActivity.class);
                break;
            case 9:
                openChildIntent = new Intent(context, IndigoEventLogActivity.class);
                break;
            case 10:
                openChildIntent = new Intent(context, SettingsActivity.class);
                break;
            case 11:
                openChildIntent = new Intent(context, IndigoVariables.class);
                break;
            case 12:
                openChildIntent = new Intent(context, IndigoSchedulesListActivity.class);
                break;
            case DashboardItem.NAVIGATIONDRAWER_HOME:
                openChildIntent = new Intent(context, HomeDashboard.class);
                break;
            default:
                return null;
        }
        return openChildIntent;
    }

}
