/*
 * Describes one entry of the home dashboard grid or the navigation drawer. Each entry holds an int
 * identifier, a default drawable resource id and a default caption. The identifier is the entry's
 * list id and also tells the drawer whether the row is a header, a divider or an ordinary
 * destination. The getters return an override when it is non-empty and otherwise fall back to the
 * defaults.
 */
package com.zennorio.domoPad.homeDashboard.dataAccess;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class DashboardItem {

    public int getIconIdentifier() {
        return mIconIdentifier;
    }

    public DashboardItem(Context context, int iconIdentifier, int defaultIcon, String defaultText) {
        mContext = context;
        mIconIdentifier = iconIdentifier;
        mDefaultIcon = defaultIcon;
        mDefaultText = defaultText;
    }

    /**
     * Drawer-only row markers. They sit at 97 to 99 so they can never match the destination
     * identifiers, which run from 1 to 12.
     */
    public final static int NAVIGATIONDRAWER_HOME = 97;
    public final static int NAVIGATIONDRAWER_HEADER = 98;
    public final static int NAVIGATIONDRAWER_DIVIDER = 99;

    public final static int DASHBOARDICON_ACTIONS = 1;
    public final static int DASHBOARDICON_CONTROLPAGES = 2;
    public final static int DASHBOARDICON_DEVICES = 3;
    public final static int DASHBOARDICON_DONATE = 4;
    public final static int DASHBOARDICON_GEOFENCING = 5;
    public final static int DASHBOARDICON_HELPANDFEEDBACK = 6;
    public final static int DASHBOARDICON_NOTIFICATIONS = 7;
    public final static int DASHBOARDICON_PLUGINS = 8;
    public final static int DASHBOARDICON_SERVERLOG = 9;
    public final static int DASHBOARDICON_SETTINGS = 10;

    public final static int DASHBOARDICON_VARIABLES = 11;
    public final static int DASHBOARDICON_SCHEDULES = 12;

    private int mIconIdentifier;
    private String mIconOverride = null;
    private String mTextOverride = null;
    Context mContext;

    private int mDefaultIcon;
    private String mDefaultText;

    public Drawable getIcon() {
        if (mIconOverride != null && !mIconOverride.equalsIgnoreCase("")) {
            // Overridden icons are not resolved; no drawable is returned.
            return null;
        } else {
            // Header and divider entries are built with icon id 0, which names no drawable, so
            // this must only be reached for ordinary rows.
            return mContext.getResources().getDrawable(mDefaultIcon);
        }
    }

    public String getCaption() {
        // A null override and an empty override both count as absent, so the default caption wins.
        // Header and divider entries have a null default, so for them this returns null.
        if (mTextOverride != null && !mTextOverride.equalsIgnoreCase("")) {
            return mTextOverride;
        } else {
            return mDefaultText;
        }
    }

}
