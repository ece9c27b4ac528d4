/*
 * Welcome screen offering ways to set the app up. Each button is routed through onClick to an
 * action on the host WelcomeScreenActivity. Manual setup opens SettingsActivity. Demo server
 * writes phone defaults, then demo-server settings, and jumps to the completion screen. Setup
 * wizard hands over to the wizard flow.
 */
package com.zennorio.domoPad.homeDashboard.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.guiBase.fragments.DomoPadFragment;
import com.zennorio.domoPad.helpAndSettings.activities.SettingsActivity;
import com.zennorio.domoPad.helpAndSettings.utilities.SettingsHelper;
import com.zennorio.domoPad.homeDashboard.activities.WelcomeScreenActivity;

public class WelcomeScreenMessage extends DomoPadFragment implements View.OnClickListener
  {
  private static String TAG = "WelcomeScreen.Msg";

  @Override
  public void onCreate(Bundle savedInstanceState)
    {
    super.onCreate(savedInstanceState);
    }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    View myRootView = inflater.inflate(R.layout.fragment_welcomemessage, container, false);

    // All four buttons share this fragment as listener; onClick branches on the view id.
    myRootView.findViewById(R.id.welcomeButtonSetupWizard).setOnClickListener(this);
    myRootView.findViewById(R.id.welcomeButtonScanSettings).setOnClickListener(this);
    myRootView.findViewById(R.id.welcomeButtonDemoServer).setOnClickListener(this);
    myRootView.findViewById(R.id.welcomeButtonManualSetup).setOnClickListener(this);

    return myRootView;
    }

  @Override
  public void onClick(View v)
    {
    WelcomeScreenActivity myActivity = (WelcomeScreenActivity) getActivity();
    // Stops when the fragment is no longer attached, since every branch needs the activity.
    if (myActivity == null) return;

    switch (v.getId())
    {
    case R.id.welcomeButtonManualSetup:
      Log.d(TAG, "Setup method selected - Manual Setup");

      // Start activity to manually define all settings
      Intent settingsActivityIntent = new Intent(myActivity, SettingsActivity.class);
      // The welcome activity is not finished here, so Back from settings returns to this screen.
      myActivity.startActivity(settingsActivityIntent);
      break;

    case R.id.welcomeButtonDemoServer:
      Log.d(TAG, "Setup method selected - Demo Server");

      // Load default settings, then override to enact defaults for connecting to the demo server
      SettingsHelper.createDefaultSettings(myActivity, SettingsHelper.DefaultSettingsUsageType.PrimaryPhone, true);
      SettingsHelper.createSettingsForDemoServer(myActivity);

      // Show the final Wizard screen
      myActivity.ShowSetupCompleteFragment();
      break;

    case R.id.welcomeButtonSetupWizard:
      Log.d(TAG, "Setup method selected - Setup Wizard");

      // Show the Wizard
      myActivity.LaunchSettingsWizard();
      break;

    // Any other view id does nothing.
    default:
      break;
    }

    }
  }
