/*
 * Setup wizard step where the user picks how the app will be used (phone, tablet or console) by
 * tapping one of three cards, and the chosen card is highlighted. The choice lives in
 * mSelectedRole, which is saved and restored across fragment recreation under the bundle key
 * "mSelectedRole". On Next, defaults for that role are written through SettingsHelper and the host
 * WelcomeScreenActivity is asked to show the completion screen. Prev hands back to the activity's
 * previous step, and Next with no choice shows a snackbar and stays put.
 */
package com.zennorio.domoPad.homeDashboard.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.guiBase.fragments.DomoPadFragment;
import com.zennorio.domoPad.helpAndSettings.utilities.SettingsHelper;
import com.zennorio.domoPad.homeDashboard.activities.WelcomeScreenActivity;

public class SetupWizardRoleSelect extends DomoPadFragment implements View.OnClickListener
  {
  private final static String TAG = "SetupWiz.Role";

  /**
   * Role codes held in mSelectedRole; 0 means nothing chosen yet, which Next rejects.
   */
  private final static int SELECTEDROLE_NONE = 0;
  private final static int SELECTEDROLE_PHONE = 1;
  private final static int SELECTEDROLE_TABLET = 2;
  private final static int SELECTEDROLE_CONSOLE = 3;

  /**
   * Starts at none on a fresh start; onCreate restores it after recreation, before onCreateView
   * draws the highlight from it.
   */
  private int mSelectedRole = SELECTEDROLE_NONE;

  @Override
  public void onCreate(Bundle savedInstanceState)
    {
    super.onCreate(savedInstanceState);

    // The key must match the one written in onSaveInstanceState; on a first launch the bundle is
    // null and the field stays none.
    if (savedInstanceState != null) mSelectedRole = savedInstanceState.getInt("mSelectedRole");
    }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    View myMainView = inflater.inflate(R.layout.fragment_setupwizard_roleselection, container, false);

    // All five clickable views share this fragment as listener, so onClick tells them apart by
    // view id.
    myMainView.findViewById(R.id.setupWizardRolePrimaryPhone).setOnClickListener(this);
    myMainView.findViewById(R.id.setupWizardRoleTablet).setOnClickListener(this);
    myMainView.findViewById(R.id.setupWizardRoleConsole).setOnClickListener(this);
    myMainView.findViewById(R.id.setupWizardPrev).setOnClickListener(this);
    myMainView.findViewById(R.id.setupWizardNext).setOnClickListener(this);

    // Set-up the selected item display (if needed)
    setSelectedRoleIndicator(myMainView);

    return myMainView;
    }

  @Override
  public void onSaveInstanceState(Bundle outState)
    {
    // Stores the current choice so a rotation or process restore keeps the highlighted card and
    // what Next will do.
    outState.putInt("mSelectedRole", mSelectedRole);
    }

  @Override
  public void onClick(View v)
    {
    // The cast requires this fragment to be hosted by WelcomeScreenActivity, which supplies the
    // wizard navigation calls.
    WelcomeScreenActivity myActivity = (WelcomeScreenActivity) getActivity();

    switch (v.getId())
    {
    case R.id.setupWizardRolePrimaryPhone:
      mSelectedRole = SELECTEDROLE_PHONE;
      // Passing null makes the indicator method use getView(), which is available once the view
      // exists.
      setSelectedRoleIndicator(null);
      break;

    case R.id.setupWizardRoleTablet:
      mSelectedRole = SELECTEDROLE_TABLET;
      setSelectedRoleIndicator(null);
      break;

    case R.id.setupWizardRoleConsole:
      mSelectedRole = SELECTEDROLE_CONSOLE;
      setSelectedRoleIndicator(null);
      break;

      case R.id.setupWizardPrev:
        myActivity.GoToPreviousWizardStep();
      break;
          
      case R.id.setupWizardNext:
        // Example: after tapping Tablet, mSelectedRole is 2, so AtHomeTablet defaults are created
        // and the completion screen follows.
        switch (mSelectedRole)
        {
        case SELECTEDROLE_PHONE:
          SettingsHelper.createDefaultSettings(getActivity(), SettingsHelper.DefaultSettingsUsageType.PrimaryPhone, false);
          break;

        case SELECTEDROLE_TABLET:
          SettingsHelper.createDefaultSettings(getActivity(), SettingsHelper.DefaultSettingsUsageType.AtHomeTablet, false);
          break;

        case SELECTEDROLE_CONSOLE:
          SettingsHelper.createDefaultSettings(getActivity(), SettingsHelper.DefaultSettingsUsageType.ConsoleApplication, false);
          break;

        default:
          // Reached when mSelectedRole is still none; the return skips ShowSetupCompleteFragment,
          // so no settings are written and the user stays on this step.
          myActivity.showMessageSnackbar(R.string.preferences_wizard_roleSelect_noneSelected, -1);
          return;
        }

        // Switch to the final wizard screen
        myActivity.ShowSetupCompleteFragment();
      break;
      
    }

    }

  /**
   * Gives the selected card the selected-item colour and sets the other two to colour 0 (fully
   * transparent), so at most one card is highlighted. onCreateView passes its new view because
   * getView() is still null while that method runs.
   */
  private void setSelectedRoleIndicator(View myView)
    {
    if (myView == null) myView = getView();

    ((CardView) myView.findViewById(R.id.setupWizardRolePrimaryPhone)).setCardBackgroundColor((mSelectedRole == SELECTEDROLE_PHONE) ? getResources().getColor(R.color.selectedItemBackground) : 0);
    ((CardView) myView.findViewById(R.id.setupWizardRoleTablet)).setCardBackgroundColor((mSelectedRole == SELECTEDROLE_TABLET) ? getResources().getColor(R.color.selectedItemBackground) : 0);
    ((CardView) myView.findViewById(R.id.setupWizardRoleConsole)).setCardBackgroundColor((mSelectedRole == SELECTEDROLE_CONSOLE) ? getResources().getColor(R.color.selectedItemBackground) : 0);
    }

  }
