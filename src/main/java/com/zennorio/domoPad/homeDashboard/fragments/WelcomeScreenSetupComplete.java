package com.zennorio.domoPad.homeDashboard.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.guiBase.fragments.DomoPadFragment;
import com.zennorio.domoPad.helpAndSettings.utilities.SettingsHelper;
import com.zennorio.domoPad.homeDashboard.HomeDashboard;
import com.zennorio.domoPad.uiViews.RobotoTextView;

/**
 * Last wizard screen. It picks a message based on the configured server and opens the home
 * dashboard.
 */
public class WelcomeScreenSetupComplete extends DomoPadFragment implements View.OnClickListener
  {
  private static String LOGTAG = "WelcomeScreen.Comp";
  
  @Override
  public void onCreate(Bundle savedInstanceState)
    {
    super.onCreate(savedInstanceState);
    }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    View myRootView = inflater.inflate(R.layout.fragment_setupwizard_complete, container, false);
    
    // Display an appropriate message depending on version level and server settings
    RobotoTextView messageBodyTextField = (RobotoTextView) myRootView.findViewById(R.id.welcomeMessageBody);
    // Read back from stored settings, so it reflects whatever the previous step just wrote.
    String targetHostAddress = SettingsHelper.getIndigoServerAddress(getActivity()).serverHostAddress;
    
    // The demo host, matched case-insensitively, gets its own message. Every other host gets the
    // standard message at either version level.
    if (targetHostAddress.equalsIgnoreCase("demo.indigodomo.net")) 
      {
      // Configured for the Indigo demo server
      messageBodyTextField.setText(R.string.preferences_wizard_confirmation_demoservermsg);
      }
    else if (SettingsHelper.checkAppVersionLevel(getActivity(), SettingsHelper.AppVersionLevel.Professional))
      {
      // Running Professional version, so show standard "enjoy app" message
      messageBodyTextField.setText(R.string.preferences_wizard_confirmation_standardmsg);
      }
    else
      {
      // Running Core app, also shows the standard message
      messageBodyTextField.setText(R.string.preferences_wizard_confirmation_standardmsg);
      }
    
    // Set up "Get Started" action button
    Button actionButton = (Button) myRootView.findViewById(R.id.welcomeButtonGetStarted);
    actionButton.setOnClickListener(this);

    return myRootView;
    }

  @Override
  public void onClick(View v)
    {
    switch (v.getId())
    {
    case R.id.welcomeButtonGetStarted:
      // Open the dashboard and end the welcome flow, so Back does not return to it
      Intent openActivityIntent = new Intent(getActivity(), HomeDashboard.class);
      getActivity().startActivity(openActivityIntent);
      getActivity().finish();
      break;

    default:
      break;
    }

    }
  }
