package com.zennorio.domoPad.guiBase.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.Services.IabLoader.IabLoaderService;
import com.zennorio.domoPad.homeDashboard.HomeDashboardFragment;
import com.zennorio.domoPad.homeDashboard.dataAccess.DashboardItem;
import com.zennorio.domoPad.homeDashboard.dataAccess.DashboardItemAdapter;
import com.zennorio.domoPad.upgradeApp.utilities.IabHelper;

import java.util.Date;

/**
 * Subclasses need a layout with R.id.domoPadDrawerLayout that contains the R.id.domoPadActionBar
 * toolbar.
 */
public abstract class NavDrawerActivity extends IndigoDroidActivity {

    //region members
    private static final String TAG = "NavDrawerActivity";
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mNavDrawerToggle;
    private CharSequence mDrawerTitle;
    private CharSequence mTitle;
    //endregion

    //region In-App Billing members
    private static final int IABQUERY_INTERVAL = 5; //interval between queries, in minutes

    IabHelper mIabHelper; //reference to the IAB billing helper instance, disposed when the activity is destroyed
    protected static Date mIabInvLastRequested; //static field;  value is shared with all instances of NavDrawerActivity
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The toolbar is looked up inside the drawer layout, not the whole window.
     */
    public void setupNavigationDrawer(int drawerLayoutResourceId) {

        //Enable navigation drawer
        mTitle = mDrawerTitle = getTitle();
        // Title and drawer title both start as the activity title.
        mDrawerLayout = findViewById(drawerLayoutResourceId);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mNavDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                (Toolbar)mDrawerLayout.findViewById(R.id.domoPadActionBar),
                R.string.navigationDrawer_actionBar_openDrawer,
                R.string.navigationDrawer_actionBar_closeDrawer
        ) {
            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                getSupportActionBar().setTitle(mTitle);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                getSupportActionBar().setTitle(mDrawerTitle);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }
        };
        // Replaces any listener already set on the drawer layout.
        mDrawerLayout.setDrawerListener(mNavDrawerToggle);

        // Requires the support action bar, which the base onPostCreate sets from the toolbar.
        getSupportActionBar().setHomeButtonEnabled(true);

        // The drawer's menu: a row tap opens the same screen as the dashboard tile with its id
        ListView drawerList = mDrawerLayout.findViewById(R.id.navigationDrawerList);
        drawerList.setAdapter(new DashboardItemAdapter(this, DashboardItemAdapter.ViewFormat.NAVIGATIONDRAWER));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mDrawerLayout.closeDrawers();
                if (id == DashboardItem.DASHBOARDICON_HELPANDFEEDBACK) {
                    showHelpDialog();
                    return;
                }
                Intent openChildIntent = HomeDashboardFragment.createOpenItemIntent(NavDrawerActivity.this, (int) id);
                if (openChildIntent != null) {
                    startActivity(openChildIntent);
                }
            }
        });
    }

    /**
     * Set up the navigation drawer and other components that can only be set up after onCreate().
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Must come after super.onPostCreate, which installs the toolbar as the action bar.
        // syncState then runs after state restore, so the toggle icon matches an already-open
        // drawer.
        setupNavigationDrawer(R.id.domoPadDrawerLayout);

        // Sync the toggle state after onRestoreInstanceState has occurred.
        mNavDrawerToggle.syncState();


    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        // Discovery goes out at most every 6 minutes. The billing query runs at most every 5
        // minutes (5 × 60000 = 300000 ms), shared across all instances through the static
        // timestamp.
        super.onResume();

        //Send Bonjour discovery message
        super.requestBonjourDiscovery(IndigoDroidActivity.BONJOUR_DISCOVERY_STANDARD);

        //Start the in-app billing query service, at most once per query interval
        if(mIabInvLastRequested == null || mIabInvLastRequested.before(new Date(System.currentTimeMillis() - (IABQUERY_INTERVAL * 60000)))) {
            //Time interval has been met, execute the query

            //Reset the field to the current date/time
            mIabInvLastRequested = new Date();

            //Start the service that executes the query
            this.startService(new Intent(this, IabLoaderService.class));
        }
        else {
            //Time interval not met
            Log.d(TAG, "Skipping Iab query - interval not yet met");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        //Clean up the billing helper reference, if one was created
        Log.d(TAG, "Destroying IAB Helper if necessary...");
        if(mIabHelper != null) {
            // Disposed once and nulled, so a second onDestroy path cannot dispose it twice.
            mIabHelper.dispose();
            mIabHelper = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Pass any configuration change to the drawer toggle
        mNavDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mNavDrawerToggle.onOptionsItemSelected(item)) {
            // The toggle consumes the home click, so the drawer opens instead of the base class's
            // back navigation.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
