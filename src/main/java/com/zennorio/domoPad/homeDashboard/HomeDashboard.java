/*
 * Shows the home dashboard: the constructor picks the options menu and turns off the welcome
 * message, and onCreate sets the layout and adds the dashboard fragment.
 */
package com.zennorio.domoPad.homeDashboard;

import android.os.Bundle;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.guiBase.activities.NavDrawerActivity;

public class HomeDashboard extends NavDrawerActivity {
	private static final String TAG = "DP.HomeDashAct";
    private static final String DASHBOARD_TAG = "HomeDashboardFragment";

	public HomeDashboard() {
   		super();
		mOptionsMenuId = R.menu.home_dashboard;
		mAllowShowWelcomeMessage = false;
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homedashboard);
        // Only on first creation; after a rotation the fragment manager restores the fragment, so
        // adding it again would stack a second dashboard.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.homeDashboardMainContent, new HomeDashboardFragment(), DASHBOARD_TAG)
                    .commit();
        }
    }

}
