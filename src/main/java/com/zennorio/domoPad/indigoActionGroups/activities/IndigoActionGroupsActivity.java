package com.zennorio.domoPad.indigoActionGroups.activities;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoAsyncCommand;
import com.zennorio.domoPad.guiBase.activities.NavDrawerActivity;
import com.zennorio.domoPad.guiBase.fragments.IndigoListItemFragmentListener;
import com.zennorio.domoPad.indigoActionGroups.dataAccess.IndigoActionGroup;
import com.zennorio.domoPad.indigoActionGroups.fragments.IndigoActionGroupsListFragment;

/**
 * Browses action groups as nested directories and runs a group when it is picked.
 */
public class IndigoActionGroupsActivity extends NavDrawerActivity
        implements IndigoListItemFragmentListener<IndigoActionGroup>, IndigoAsyncCommand.IndigoAsyncCommandListener
  {
  @Override
  protected void onCreate(Bundle savedInstanceState)
    {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_indigo_listactivity);

    // Only add the list on a fresh start. After recreation the fragment manager restores it under
    // its tag, and adding again would stack a second list.
    if (savedInstanceState == null)
      {
      // Create the main item list fragment
      IndigoActionGroupsListFragment mainAnchorFragment = new IndigoActionGroupsListFragment();
      getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.indigoListMainContent, mainAnchorFragment, ACTIONGROUP_LIST_FRAGMENT_TAG)
                .commit();
      }

    }

  /**
   * Runs before onCreate, so the base-class fields are ready when the menu and navigation set up.
   * The list tag is registered as top-level so up navigation does not replace it.
   */
  public IndigoActionGroupsActivity()
    {
    mOptionsMenuId = R.menu.indigo_datascreens;
    mSupportsDebugOperations = true;

    // Define list of tags used by top-level fragments (which should not be replaced with "up" navigation)
    mStartFragmentTags.add(ACTIONGROUP_LIST_FRAGMENT_TAG);
    }

  /**
   * Each subdirectory was pushed onto the back stack, so popping returns to the enclosing level.
   */
  @Override
  public void onParentDirectorySelected()
    {
    // This is a top-level "parent" - Just pop the top level entry of stack        
    getSupportFragmentManager().popBackStack();
    }

  @Override
  public void onIndigoItemDirectorySelected(IndigoActionGroup newDirectoryItem)
    {
    // Parse out the data for the subdirectory represented by the data item
    long subdirectoryId = newDirectoryItem.getIndigoItemId();

    // Replace the list fragment with one for the new subdirectory
    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    // The first pair animates moving into a subdirectory; the second pair is used when the back
    // stack is popped.
    ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
    // Lets Back and onParentDirectorySelected return to the previous level.
    ft.addToBackStack(null);
    ft.replace(R.id.indigoListMainContent, IndigoActionGroupsListFragment
            .newInstance(subdirectoryId, newDirectoryItem.getActionGroupName()));
    ft.commit();
    }

  @Override
  public void onIndigoItemDetailsRequested(final IndigoActionGroup targetDataItem)
    {
    // Check if confirmation is required before executing
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // Confirmation is on when the preference has never been set.
    boolean requireConfirmation = prefs.getBoolean("prefKey_guiOptionsCategory_confirmActionGroupExec", true);

    if (requireConfirmation)
      {
      // Show a dialog box asking to confirm the execution
      AlertDialog.Builder customDialogBuilder = new AlertDialog.Builder(this);
      customDialogBuilder.setTitle(R.string.indigoActionGroups_execConfirm_messageTitle);
      // targetDataItem is final so this listener can use it.
      customDialogBuilder.setPositiveButton(R.string.indigoActionGroups_execConfirm_positiveLabel, new DialogInterface.OnClickListener()
        {
        public void onClick(DialogInterface dialog, int which)
          {
          // Execution confirmed
          executeActionGroup(targetDataItem);
          }
        });

      // A null listener means Cancel only dismisses the dialog and nothing is executed.
      customDialogBuilder.setNegativeButton(R.string.indigoActionGroups_execConfirm_negativeLabel, null);
      customDialogBuilder.setMessage(String.format(getString(R.string.indigoActionGroups_execConfirm_messageFormat),
              targetDataItem.getActionGroupName()));
      AlertDialog confirmMessageBox = customDialogBuilder.create();
      confirmMessageBox.show();
      }
    else
      {
      // Execute right away without requiring confirmation
      executeActionGroup(targetDataItem);
      }

    }

  @Override
  public void onIndigoItemImmediateActivity(IndigoActionGroup targetDataItem)
  {
    // For Action Groups, immediate activity is the same as displaying details
    onIndigoItemDetailsRequested(targetDataItem);
  }
  
  protected void executeActionGroup(IndigoActionGroup actionItemData)
    {
    // Send action group execution request to server
    IndigoAsyncCommand execCommand = new IndigoAsyncCommand(this, this);
    // Runs asynchronously. The result comes back through OnCommandCompletion or OnCommandError,
    // with this activity as the listener.
    execCommand.execute(new String[]{actionItemData.getExecuteGroupCommand()});
    }

  @Override
  public void OnCommandCompletion()
    {
    // Display a brief execution message to the user
    Toast informationMessage = Toast.makeText(this, R.string.indigoActionGroups_exec_sent, Toast.LENGTH_SHORT);
    informationMessage.show();
    }

  @Override
  public void OnCommandError(Exception errorException)
    {
    // Errors are shown only while the activity is in the foreground; otherwise they are dropped.
    if (mIsActivityForeground) super.showDataCommandErrorMessage(errorException);
    }
  
  @Override
  protected boolean onActionBarRefreshClicked()
    {
    // Refresh the list in front: a folder's list replaces the root list in the content container
    IndigoActionGroupsListFragment targetFragment = (IndigoActionGroupsListFragment) getSupportFragmentManager().findFragmentById(R.id.indigoListMainContent);
    targetFragment.requestUpdateItemList();
    return true;
    }
  
  /**
   * Instance field initialisers run before the constructor body, so this tag is already set when
   * the constructor adds it to mStartFragmentTags.
   */
  private final String ACTIONGROUP_LIST_FRAGMENT_TAG = "ActionGroupListView";
  }
