/*
 * Supplies the fixed menu entries to either the home dashboard grid or the navigation drawer list,
 * depending on the ViewFormat passed to the constructor. The constructor builds the whole
 * DashboardItem list once, and the count, item and id methods read from that list. getView sends
 * each position to the builder for the chosen format. In drawer mode, each entry's icon identifier
 * picks one of three row layouts: header, divider or ordinary item. The header row also reads
 * shared preferences to show the app level and the location mode, and its location button calls
 * notifyDataSetChanged so that the header is built again.
 */
package com.zennorio.domoPad.homeDashboard.dataAccess;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.helpAndSettings.utilities.SettingsHelper;

import java.util.ArrayList;
import java.util.List;

public class DashboardItemAdapter extends BaseAdapter {

    /**
     * Values returned by getItemViewType. In drawer mode the used values are 0, 1 and 2, and they
     * must stay below getViewTypeCount. HEADER shares 0 with DASHBOARD_ITEM because the two
     * formats never occur in the same adapter.
     */
    private static final int ITEMVIEWTYPE_DASHBOARD_ITEM = 0;
    private static final int ITEMVIEWTYPE_NAVDRAWER_ITEM = 1;
    private static final int ITEMVIEWTYPE_NAVDRAWER_SEPARATOR = 2;
    private static final int ITEMVIEWTYPE_NAVDRAWER_HEADER = 0;

    private Context mContext;
    private ViewFormat mViewFormat;
    /**
     * Filled only in the constructor and never changed afterwards, so positions and counts stay
     * stable for the adapter's lifetime.
     */
    List<DashboardItem> mDashboardItemList;

    /**
     * The format is fixed here. Every later method branches on mViewFormat, so the list contents
     * and the layouts always agree.
     */
    public DashboardItemAdapter(Context context, ViewFormat viewFormat) {
        mContext = context;
        mViewFormat = viewFormat;

        // Create a list of available options to be used.
        mDashboardItemList = new ArrayList<>();

        // The order of the add calls below is the on-screen order. A Professional-level check
        // gives 10 dashboard cells (six common, notifications, schedules, plugins, settings);
        // otherwise there are 8, with donate in place of those three.
        if (viewFormat == ViewFormat.DASHBOARD) {
            mDashboardItemList.add(new DashboardItem(mContext, DashboardItem.DASHBOARDICON_DEVICES, R.drawable.dashboard_icon_devices, mContext.getString(R.string.homeDashboard_iconDefinitions_devices)));
            mDashboardItemList.add(new DashboardItem(mContext, DashboardItem.DASHBOARDICON_ACTIONS, R.drawable.dashboard_icon_actions, mContext.getString(R.string.homeDashboard_iconDefinitions_actions)));

            // VARIABLES
            mDashboardItemList.add(new DashboardItem(mContext, DashboardItem.DASHBOARDICON_VARIABLES, R.drawable.dashboard_icon_variables, mContext.getString(R.string.homeDashboard_iconDefinitions_variables)));

            // CONTROL PAGES
            mDashboardItemList.add(new DashboardItem(mContext, DashboardItem.DASHBOARDICON_CONTROLPAGES, R.drawable.dashboard_icon_controlpages, mContext.getString(R.string.homeDashboard_iconDefinitions_controlPages)));

            // GEOFENCE
            mDashboardItemList.add(new DashboardItem(mContext, DashboardItem.DASHBOARDICON_GEOFENCING, R.drawable.dashboard_icon_geofence, mContext.getString(R.string.homeDashboard_iconDefinitions_geoFencing)));

            // SERVER LOG
            mDashboardItemList.add(new DashboardItem(mContext, DashboardItem.DASHBOARDICON_SERVERLOG, R.drawable.dashboard_icon_serverlog, mContext.getString(R.string.homeDashbaord_iconDefinitions_serverLog)));

            // This overload takes the Context, while the drawer header passes SharedPreferences to
            // another overload.
            if (SettingsHelper.checkAppVersionLevel(context, SettingsHelper.AppVersionLevel.Professional)) {
                // NOTIFICATIONS
                mDashboardItemList.add(new DashboardItem(mContext, DashboardItem.DASHBOARDICON_NOTIFICATIONS, R.drawable.dashboard_icon_notifications, mContext.getString(R.string.homeDashboard_iconDefinitions_notifications)));

                // SCHEDULES
                mDashboardItemList.add(new DashboardItem(mContext, DashboardItem.DASHBOARDICON_SCHEDULES, R.drawable.dashboard_icon_schedules, mContext.getString(R.string.homeDashboard_iconDefinitions_schedules)));

                // PLUGIN APPS
                mDashboardItemList.add(new DashboardItem(mContext, DashboardItem.DASHBOARDICON_PLUGINS, R.drawable.dashboard_icon_plugins, mContext.getString(R.string.homeDashboard_iconDefinitions_indigoPlugins)));
            } else {
                // DONATE ICON
                mDashboardItemList.add(new DashboardItem(mContext, DashboardItem.DASHBOARDICON_DONATE, R.drawable.dashboard_icon_donate, mContext.getString(R.string.homeDashboard_iconDefinitions_donate)));
            }

            // SETTINGS
            mDashboardItemList.add(new DashboardItem(mContext, DashboardItem.DASHBOARDICON_SETTINGS, R.drawable.dashboard_icon_settings, mContext.getString(R.string.homeDashboard_iconDefinitions_settings)));

        } else {
            // NAV DRAWER
            mDashboardItemList.add(new DashboardItem(mContext, DashboardItem.NAVIGATIONDRAWER_HEADER, 0, null));
            // The drawer list always has 16 entries: the header at position 0, two dividers at
            // positions 6 and 12, and 13 ordinary rows. It does not depend on the app level.
            mDashboardItemList.add(new DashboardItem(mContext, DashboardItem.NAVIGATIONDRAWER_HOME, R.drawable.navigationdrawer_icon_home, mContext.getString(R.string.homeDashboard_iconDefinitions_home)));
            mDashboardItemList.add(new DashboardItem(mContext, DashboardItem.DASHBOARDICON_DEVICES, R.drawable.navigationdrawer_icon_devices, mContext.getString(R.string.homeDashboard_iconDefinitions_devices)));
            mDashboardItemList.add(new DashboardItem(mContext, DashboardItem.DASHBOARDICON_ACTIONS, R.drawable.navigationdrawer_icon_actions, mContext.getString(R.string.homeDashboard_iconDefinitions_actions)));

            // VARIABLES
            mDashboardItemList.add(new DashboardItem(mContext, DashboardItem.DASHBOARDICON_VARIABLES, R.drawable.navigationdrawer_icon_variables, mContext.getString(R.string.homeDashboard_iconDefinitions_variables)));

            // CONTROL PAGES
            mDashboardItemList.add(new DashboardItem(mContext, DashboardItem.DASHBOARDICON_CONTROLPAGES, R.drawable.navigationdrawer_icon_controlpages, mContext.getString(R.string.homeDashboard_iconDefinitions_controlPages)));
            // A divider needs no icon or caption. Its identifier alone makes getItemViewType
            // choose the divider layout.
            mDashboardItemList.add(new DashboardItem(mContext, DashboardItem.NAVIGATIONDRAWER_DIVIDER, 0, null));

            // GEOFENCE
            mDashboardItemList.add(new DashboardItem(mContext, DashboardItem.DASHBOARDICON_GEOFENCING, R.drawable.navigationdrawer_icon_geofence, mContext.getString(R.string.homeDashboard_iconDefinitions_geoFencing)));

            // NOTIFICATIONS
            mDashboardItemList.add(new DashboardItem(mContext, DashboardItem.DASHBOARDICON_NOTIFICATIONS, R.drawable.navigationdrawer_icon_notifications, mContext.getString(R.string.homeDashboard_iconDefinitions_notifications)));

            // SERVER LOG
            mDashboardItemList.add(new DashboardItem(mContext, DashboardItem.DASHBOARDICON_SERVERLOG, R.drawable.navigationdrawer_icon_serverlog, mContext.getString(R.string.homeDashbaord_iconDefinitions_serverLog)));

            // SCHEDULES
            mDashboardItemList.add(new DashboardItem(mContext, DashboardItem.DASHBOARDICON_SCHEDULES, R.drawable.navigationdrawer_icon_schedules, mContext.getString(R.string.homeDashboard_iconDefinitions_schedules)));

            // PLUGIN APPS
            mDashboardItemList.add(new DashboardItem(mContext, DashboardItem.DASHBOARDICON_PLUGINS, R.drawable.navigationdrawer_icon_indigoplugins, mContext.getString(R.string.homeDashboard_iconDefinitions_indigoPlugins)));

            mDashboardItemList.add(new DashboardItem(mContext, DashboardItem.NAVIGATIONDRAWER_DIVIDER, 0, null));
            // DONATE
            mDashboardItemList.add(new DashboardItem(mContext, DashboardItem.DASHBOARDICON_DONATE, R.drawable.navigationdrawer_icon_donate, mContext.getString(R.string.homeDashboard_iconDefinitions_donate)));

            // SETTINGS
            mDashboardItemList.add(new DashboardItem(mContext, DashboardItem.DASHBOARDICON_SETTINGS, R.drawable.navigationdrawer_icon_settings, mContext.getString(R.string.homeDashboard_iconDefinitions_settings)));

            // HELP AND FEEDBACK
            mDashboardItemList.add(new DashboardItem(mContext, DashboardItem.DASHBOARDICON_HELPANDFEEDBACK, R.drawable.navigationdrawer_icon_help, mContext.getString(R.string.homeDashboard_iconDefinitions_helpFeedback)));

        }
    }

    @Override
    public int getCount() {
        return mDashboardItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return mDashboardItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the entry's identifier, not its position. In drawer mode both dividers report
        // 99, so ids repeat there.
        return mDashboardItemList.get(position).getIconIdentifier();
    }

    @Override
    public int getViewTypeCount() {
        // The dashboard uses one layout for every cell, so any recycled view fits. The drawer uses
        // three layouts, so the list recycles views per type.
        if (mViewFormat == ViewFormat.DASHBOARD) return 1;
        else return 3;
    }

    @Override
    public int getItemViewType(int position) {
        if (mViewFormat == ViewFormat.DASHBOARD) return ITEMVIEWTYPE_DASHBOARD_ITEM;

        DashboardItem dashItem = (DashboardItem)getItem(position);
        // Identifiers 99 and 98 select the divider and header layouts. Every other identifier,
        // including home (97), is an ordinary clickable row.
        switch (dashItem.getIconIdentifier()) {
            case DashboardItem.NAVIGATIONDRAWER_DIVIDER:
                return ITEMVIEWTYPE_NAVDRAWER_SEPARATOR;
            case DashboardItem.NAVIGATIONDRAWER_HEADER:
                return ITEMVIEWTYPE_NAVDRAWER_HEADER;
            default:
                return ITEMVIEWTYPE_NAVDRAWER_ITEM;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (mViewFormat == ViewFormat.DASHBOARD) {
            return getViewForDashboard(position, convertView, parent);
        } else {
            return getViewForNavigationDrawer(position, convertView, parent);
        }
    }

    public View getViewForDashboard(int position, View convertView, ViewGroup parent) {
        // Perform a standard grid element inflation.
        LinearLayout view;
        // The cast assumes that the root of fragment_homedashboard_item is a LinearLayout.
        // Recycled views come from this same method, so they share that root.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = (LinearLayout)inflater.inflate(R.layout.fragment_homedashboard_item, null, false);
        } else {
            view = (LinearLayout)convertView;
        }

        // Populate the grid.
        DashboardItem item = mDashboardItemList.get(position);

        ImageView dashboardIcon = (ImageView)view.findViewById(R.id.dashboardIconView);

        // Because the icon and caption are set on every call, a recycled cell never keeps the
        // previous entry's content.
        dashboardIcon.setImageDrawable(item.getIcon());

        TextView caption = (TextView)view.findViewById(R.id.dashboardCaption);
        caption.setText(item.getCaption());

        return view;
    }

    public View getViewForNavigationDrawer(int position, View convertView, ViewGroup parent) {
        // Perform a standard list inflatation.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The layout is inflated only when convertView is null. A non-null convertView comes
            // from the list's per-type recycler, so it already has the layout for this position's
            // type.
            switch (getItemViewType(position)) {
                case ITEMVIEWTYPE_NAVDRAWER_ITEM:
                    // Load the template for menu items.
                    convertView = inflater.inflate(R.layout.listitem_navigationdrawer_item, null, false);
                    break;

                case ITEMVIEWTYPE_NAVDRAWER_SEPARATOR:
                    // Load the template for the divider/separator.
                    convertView = inflater.inflate(R.layout.listitem_navigationdrawer_divider, null, false);
                    break;

                case ITEMVIEWTYPE_NAVDRAWER_HEADER:
                    // Load the template for the Navigation Drawer header.
                    convertView = inflater.inflate(R.layout.listitem_navigationdrawer_header, null, false);
                    break;
            }
        }

        // Populate the list item.
        if (getItemViewType(position) == ITEMVIEWTYPE_NAVDRAWER_ITEM) {
            // Only ordinary rows get an icon and a caption. This keeps getIcon away from the
            // header and divider entries, whose icon id is 0.
            DashboardItem item = mDashboardItemList.get(position);

            ImageView navigationDrawerItemIconView = (ImageView)convertView.findViewById(R.id.navigationDrawerItemIcon);
            navigationDrawerItemIconView.setImageDrawable(item.getIcon());

            TextView navigationDrawerItemCaption = (TextView)convertView.findViewById(R.id.navigationDrawerItemCaption);
            navigationDrawerItemCaption.setText(item.getCaption());
        } else if (getItemViewType(position) == ITEMVIEWTYPE_NAVDRAWER_HEADER) {
            // Set the logo.
            ImageView navigationDrawerHeaderImage = (ImageView)convertView.findViewById(R.id.navigationDrawerHeaderImage);
            // The logo is set on every bind, and the name/version text is filled only while it is
            // empty.
            navigationDrawerHeaderImage.setImageResource(R.drawable.navigationdrawer_headerimage_default);

            // Retrieve the application name and version number.
            try {
                TextView navigationDrawerNameVersion = (TextView)convertView.findViewById(R.id.navigationDrawerNameVersion);
                // A recycled header view keeps its text, so the package lookup runs only the first
                // time a header view is bound.
                if (TextUtils.isEmpty(navigationDrawerNameVersion.getText())) {
                    PackageInfo packageInfo;
                    packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                    // The result is the app name, two spaces, then "v" and the versionName. If the
                    // lookup throws, the catch leaves the field empty, and the next bind tries
                    // again.
                    navigationDrawerNameVersion.setText(String.format("%s  v%s", mContext.getString(R.string.app_name), packageInfo.versionName));
                }

            } catch (PackageManager.NameNotFoundException e) { }

            // Retrieve and display the app level that is enabled.
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
            TextView appVersionDisplay = (TextView)convertView.findViewById(R.id.appVersionDisplay);
            int appLevelNameID;
            // The levels are checked from Ultimate downward, and the first match picks the title.
            // When none match, the free-level title is used.
            if (SettingsHelper.checkAppVersionLevel(settings, SettingsHelper.AppVersionLevel.Ultimate))
                appLevelNameID = R.string.upgradeApp_levels_ultimate_title;
            else if (SettingsHelper.checkAppVersionLevel(settings, SettingsHelper.AppVersionLevel.Professional))
                appLevelNameID = R.string.upgradeApp_levels_professional_title;
            else if (SettingsHelper.checkAppVersionLevel(settings, SettingsHelper.AppVersionLevel.Advanced))
                appLevelNameID = R.string.upgradeApp_levels_advanced_title;
            else
                appLevelNameID = R.string.upgradeApp_levels_free_title;
            String appLevelName = mContext.getString(appLevelNameID);
            // The level title and the version suffix string are joined with a single space.
            appVersionDisplay.setText(String.format("%s %s", appLevelName, mContext.getString(R.string.navigationDrawer_appVersion_versionSuffix)));

            // Retrieve and display the current location mode.
            String currentLocationMode = settings.getString("prefKey_connectionCategory_currentServerLocation", "AWAY");

            // The stored location defaults to "AWAY" when it is unset. The away icon is shown only
            // for AWAY in any letter case, and any other stored value shows the home icon.
            ImageButton currentModeSwitchButton = (ImageButton)convertView.findViewById(R.id.currentModeSwitch);
            currentModeSwitchButton.setImageResource(currentLocationMode.equalsIgnoreCase("AWAY") ?
                R.drawable.navigationdrawer_location_away: R.drawable.navigationdrawer_location_home);

            // A new listener is set on every header bind and replaces the one from the previous
            // bind.
            currentModeSwitchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SettingsHelper.setCurrentLocation(mContext, "");
                    // Rebinds the header, so the switch shows the new location
                    notifyDataSetChanged();
                }
            });



        }

        // A divider row only needs its inflated layout, so it is returned without binding any
        // data.
        return convertView;
    }


    /**
     * Chosen once when the adapter is created. DASHBOARD selects the grid contents and layout, and
     * every other value selects the drawer.
     */
    public enum ViewFormat {
        DASHBOARD,
        NAVIGATIONDRAWER
    }
}
