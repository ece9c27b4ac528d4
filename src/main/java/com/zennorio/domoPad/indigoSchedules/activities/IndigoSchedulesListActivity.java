package com.zennorio.domoPad.indigoSchedules.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoAsyncCommand;
import com.zennorio.domoPad.guiBase.activities.NavDrawerActivity;
import com.zennorio.domoPad.guiBase.fragments.IndigoListItemFragmentListener;
import com.zennorio.domoPad.helpAndSettings.utilities.SettingsHelper;
import com.zennorio.domoPad.indigoSchedules.dataAccess.IndigoSchedule;
import com.zennorio.domoPad.indigoSchedules.fragments.IndigoScheduleActionFragment;
import com.zennorio.domoPad.indigoSchedules.fragments.IndigoSchedulesListFragment;
import com.zennorio.domoPad.upgradeApp.fragments.UpgradeRequiredFragment;

/**
 * Lists schedules. A tap opens the action dialog, a details request offers to run the schedule
 * now, and command results refresh the list.
 */
public class IndigoSchedulesListActivity extends NavDrawerActivity implements IndigoListItemFragmentListener<IndigoSchedule>, IndigoAsyncCommand.IndigoAsyncCommandListener, IndigoScheduleActionFragment.IndigoScheduleActionDialogListener {

    /**
     * Tag for this activity's log output.
     */
    private static final String TAG = "DP.IndigoSchedules";

    // Private Constants
    private final String SCHEDULES_LIST_FRAGMENT_TAG = "IndigoSchedulesListView";
    /**
     * Looked up again in onActionExecuted to dismiss the action dialog.
     */
    private final String SCHEDULES_ACTION_FRAGMENT_TAG = "IndigoSchedulesActionFrag";

    // Private fields
    protected boolean mShowCommandConfirmation = false;


//////////////////////////////////  ____CONSTRUCTORS____  ///////////////////////////////////////////


    public IndigoSchedulesListActivity() {

        // Flag our base activity and tell them what menu file to use
        this.mOptionsMenuId = R.menu.indigo_datascreens;
        // The constructor runs before onCreate. onCreate may still clear the menu id when
        // schedules are locked.
        this.mSupportsDebugOperations = true;

        // Assign our starting fragment tags that have secondary titles
        this.mStartFragmentTags.add(SCHEDULES_LIST_FRAGMENT_TAG);
    }


////////////////////////////////  ____ LIFECYCLE EVENTS ____  ///////////////////////////////////////


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before the views and fragment container below are used.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_indigo_listactivity);

        // Check app version level to see if we have access to schedules
        boolean hasProfessionalEdition = SettingsHelper.checkAppVersionLevel(this, SettingsHelper.AppVersionLevel.Professional);
        // On the demo server, schedules are shown without the professional edition, as a preview.
        boolean showSchedulesForPreviewMode = SettingsHelper.getIndigoServerAddress(this).isDemoServer();
        if (!hasProfessionalEdition && !showSchedulesForPreviewMode) {

            // Not professional edition so we need to stop and disable certain items
            mOptionsMenuId = -1;

            // Check if we are just starting out and add the alert fragment if we are
            if (savedInstanceState == null) {
                // The upgrade fragment is registered under the list fragment's tag.
                this.getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.indigoListMainContent,
                                UpgradeRequiredFragment.createInstance(R.drawable.upgrade_required_schedules),
                                SCHEDULES_LIST_FRAGMENT_TAG)
                        .commit();
            }


        } else {

            // Check if they can not use the pro features and show them the professional edition label
            if (!hasProfessionalEdition && showSchedulesForPreviewMode) {
                // This label is shown only in the demo preview without the professional edition.
                this.findViewById(R.id.professionalEditionRequiredLabel).setVisibility(View.VISIBLE);
            }
            // Check if we are just starting out and add our first fragment if we are loading the whole screen
            if (savedInstanceState == null) {

                // initiate the schedules list fragment and pass in its parameters
                this.getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.indigoListMainContent, new IndigoSchedulesListFragment(), SCHEDULES_LIST_FRAGMENT_TAG)
                        .commit();

            }

        }

    }


////////////////////////////////  ___ INDIGO LIST LISTENER ____   ///////////////////////////////////


    @Override
    public void onParentDirectorySelected() {

        // Pop off the schedule and go back
        this.getSupportFragmentManager().popBackStack();
    }


    /**
     * A tap never runs a command directly. It only opens the action dialog.
     */
    @Override
    public void onIndigoItemImmediateActivity(final IndigoSchedule indigoSchedule) {

        // Show the schedule actions fragment to allow the user to decide what to do with the schedule
        IndigoScheduleActionFragment indigoScheduleActionDialog = IndigoScheduleActionFragment.createInstance(indigoSchedule);
        indigoScheduleActionDialog.show(this.getSupportFragmentManager(), SCHEDULES_ACTION_FRAGMENT_TAG);

    }


    @Override
    public void onIndigoItemDirectorySelected(IndigoSchedule indigoSchedule) {
        // No sub containers
    }


    /**
     * On the demo server this does nothing, so no run dialog is shown.
     */
    @Override
    public void onIndigoItemDetailsRequested(IndigoSchedule indigoSchedule) {

        // If we are not using the online demo server then run the immediate execution dialog
        if (!SettingsHelper.getIndigoServerAddress(this).isDemoServer()) {

            // Create our AlertDialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.indigoSchedules_immediateExecution_confirm_title);
            builder.setPositiveButton(R.string.indigoSchedules_immediateExecution_confirm_positiveLabel, new DialogInterface.OnClickListener()  {
                public void onClick(DialogInterface dialog, int id) {
                    executeScheduleImmediate(indigoSchedule);
                }
            });
            builder.setNegativeButton(R.string.indigoSchedules_immediateExecution_confirm_negativeLabel, null);
            // The schedule name fills the message's format placeholder.
            builder.setMessage(String.format(getString(R.string.indigoSchedules_immediateExecution_confirm_message), indigoSchedule.getScheduleName()));

            // display the dialog
            builder.create().show();

        }

    }


////////////////////////////////  ___ IMMEDIATE EXECUTION REQUEST ___ /////////////////////////////


    protected void executeScheduleImmediate(IndigoSchedule indigoSchedule) {

        // Flag that we want to show the command confirmation message
        this.mShowCommandConfirmation = true;

        // The flag is set before sending, so the completion callback shows the sent toast.
        new IndigoAsyncCommand(this, this).execute(indigoSchedule.getExecuteScheduleImmediateCommand());
    }


    /**
     * The list is refreshed after every command. The toast appears only when the flag was set.
     */
    @Override
    public void OnCommandCompletion() {

        // Check if we should show a confirmation message
        if (this.mShowCommandConfirmation) {

            // Let the user know we sent the request
            Toast.makeText(this, R.string.indigoSchedules_listing_immediateExecutionSent, Toast.LENGTH_SHORT).show();

        }

        // Grab the list fragment and update the items
        ((IndigoSchedulesListFragment)getSupportFragmentManager().findFragmentByTag(this.SCHEDULES_LIST_FRAGMENT_TAG)).requestUpdateItemList();

    }

    @Override
    public void OnCommandError(Exception ex) {

        // Inform the user of an error
        this.showDataCommandErrorMessage(ex);

    }


    @Override
    protected boolean onActionBarRefreshClicked() {

        // Grab the list fragment and update the items
        ((IndigoSchedulesListFragment)getSupportFragmentManager().findFragmentByTag(this.SCHEDULES_LIST_FRAGMENT_TAG)).requestUpdateItemList();

        // Returning true marks the refresh click as handled.
        return true;
    }


/////////////////////////////////// INDIGO SCHEDULE ACTION FRAGMENT LISTENER //////////////////////


    @Override
    public void onActionExecuted(IndigoSchedule indigoSchedule, String actionToExecute) {

        // Gather the data action request url
        String dataActionRequest = null;
        // The flag is reset first, so enable and disable run without a toast. Only execute sets it
        // back.
        this.mShowCommandConfirmation = false;
        // Any other action text leaves the request null. No command is sent, but the dialog is
        // still dismissed.
        if (actionToExecute.equalsIgnoreCase("enable")) {
            dataActionRequest = indigoSchedule.getEnableScheduleCommand();
        } else if (actionToExecute.equalsIgnoreCase("disable")) {
            dataActionRequest = indigoSchedule.getDisableScheduleCommand();
        } else if (actionToExecute.equalsIgnoreCase("execute")) {
            dataActionRequest = indigoSchedule.getExecuteScheduleImmediateCommand();
            this.mShowCommandConfirmation = true;   // show confirmation for executing immediate commands
        }

        // Action to perform the actual command
        if (!TextUtils.isEmpty(dataActionRequest)) {
            new IndigoAsyncCommand(this, this).execute(dataActionRequest);
        }

        // Close the IndigoSchedule Action Dialog
        IndigoScheduleActionFragment indigoScheduleActionFragment = (IndigoScheduleActionFragment)getSupportFragmentManager().findFragmentByTag(SCHEDULES_ACTION_FRAGMENT_TAG);
        // The dialog is closed after the command is started, whatever the action was.
        indigoScheduleActionFragment.dismiss();

    }
}
