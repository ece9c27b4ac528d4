package com.zennorio.domoPad.indigoEventLog.activities;

import android.os.Bundle;
import android.view.View;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.guiBase.activities.NavDrawerActivity;
import com.zennorio.domoPad.helpAndSettings.utilities.SettingsHelper;
import com.zennorio.domoPad.indigoEventLog.fragments.IndigoEventLogListFragment;
import com.zennorio.domoPad.upgradeApp.fragments.UpgradeRequiredFragment;

/**
 * Shows the event log for the Professional edition or higher, or for any edition connected to the
 * demo server. Otherwise it shows an upgrade prompt.
 */
public class IndigoEventLogActivity extends NavDrawerActivity
{
  /**
   * Both the log fragment and the upgrade fragment are added under this tag.
   */
  private final String EVENT_LOG_FRAGMENT_TAG = "EventLogDisplayFragment";

	public IndigoEventLogActivity()
	{
		// This is the default menu. onCreate sets it to -1 when the edition cannot use the event
		// log.
		mOptionsMenuId = R.menu.indigo_datascreens;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
       super.onCreate(savedInstanceState);
       setContentView(R.layout.activity_indigo_eventlog);

		// determine what type of app is running - this data is used to show appropriate GUI views below
		boolean isProfessionalOrHigherEdition = SettingsHelper.checkAppVersionLevel(this, SettingsHelper.AppVersionLevel.Professional);
		// On a demo server, a standard edition still gets the log, plus a label saying
		// Professional is required. Fragments are added only on first creation, because the
		// fragment manager restores them after rotation and adding again would stack a duplicate.
		boolean isDemoServer =  SettingsHelper.getIndigoServerAddress(this).isDemoServer();

		// make sure that the user is running a version of the app that supports this functionality
		if ((isProfessionalOrHigherEdition) || (isDemoServer))
		{
				// if the user is running the standard version of the app, we will show the 'requires upgrade' label below
			if ((!isProfessionalOrHigherEdition) && isDemoServer)
				findViewById(R.id.professionalEditionRequiredLabel).setVisibility(View.VISIBLE);

				// show the event logs fragment if its not currently shown (this can happen on a screen rotation)
			if (savedInstanceState == null)
				getSupportFragmentManager()
						.beginTransaction()
						.add(R.id.indigoEventLogMainContent, new IndigoEventLogListFragment(), EVENT_LOG_FRAGMENT_TAG)
						.commit();
		}
		else
		{
			// since the user isn't purchased the professional edition of the app, hide the overflow button on the action bar
			mOptionsMenuId = -1;

			// and show the "you need to upgrade" message
			if (savedInstanceState == null)
				getSupportFragmentManager()
						.beginTransaction()
						.add(R.id.indigoEventLogMainContent, UpgradeRequiredFragment.createInstance(R.drawable.upgrade_required_serverlog), EVENT_LOG_FRAGMENT_TAG)
						.commit();
		}
    }

	@Override
	protected boolean onActionBarRefreshClicked()
	{
		// Finds the fragment by the tag used in onCreate, so a fragment restored after rotation is
		// found too.
		IndigoEventLogListFragment fragment = (IndigoEventLogListFragment)getSupportFragmentManager().findFragmentByTag(EVENT_LOG_FRAGMENT_TAG);
		fragment.requestUpdateItemList();

		return(true);
	}
}
