package com.zennorio.domoPad.indigoPlugins;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoAsyncCommand;
import com.zennorio.domoPad.guiBase.activities.NavDrawerActivity;
import com.zennorio.domoPad.guiBase.fragments.IndigoListItemFragmentListener;
import com.zennorio.domoPad.helpAndSettings.utilities.SettingsHelper;
import com.zennorio.domoPad.indigoPlugins.dataAccess.IndigoPlugin;
import com.zennorio.domoPad.upgradeApp.fragments.UpgradeRequiredFragment;

/**
 * Activity showing the list of Indigo plugins and running actions against them.
 */
public class IndigoPluginsListActivity extends NavDrawerActivity implements IndigoListItemFragmentListener<IndigoPlugin>,
                                                                            IndigoAsyncCommand.IndigoAsyncCommandListener,
                                                                            IndigoPluginActionFragment.IndigoPluginActionDialogListener {

    /**
     * These tags let the activity find its fragments again through the fragment manager, including
     * after recreation.
     */
    private final String PLUGIN_LIST_FRAGMENT_TAG = "PluginsListFragment";
    private final String PLUGIN_ACTION_FRAGMENT_TAG = "PluginActionFragment";


    public IndigoPluginsListActivity() {
        mOptionsMenuId = R.menu.indigo_datascreens;
        mSupportsDebugOperations = true;

        mStartFragmentTags.add(PLUGIN_LIST_FRAGMENT_TAG);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //set view
        setContentView(R.layout.activity_indigo_listactivity);

        //check app version level
        boolean paidVersionAvailable = SettingsHelper.checkAppVersionLevel(IndigoPluginsListActivity.this, SettingsHelper.AppVersionLevel.Professional);

        //check to see if demo mode is configured
        boolean demoServer = SettingsHelper.getIndigoServerAddress(IndigoPluginsListActivity.this).isDemoServer();

        // Plugins are available with the Professional level or on the demo server. Without either,
        // the upgrade screen replaces the list and the options menu is turned off with -1.
        if (!paidVersionAvailable && !demoServer) {
            //disable options menu
            mOptionsMenuId = -1;

            //this is not available in lite app mode, so show upgraded required screen
            if (savedInstanceState == null) {
                // Fragments are added only on first creation. After recreation the fragment
                // manager restores the existing ones, so adding again would duplicate them.
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.indigoListMainContent, UpgradeRequiredFragment.createInstance(R.drawable.upgrade_required_plugins), PLUGIN_ACTION_FRAGMENT_TAG)
                        .commit();
            }
        } else {
            // On the demo server without the paid level, the list is still shown, together with a
            // label saying Professional is required.
            if (!paidVersionAvailable && demoServer) {
                findViewById(R.id.professionalEditionRequiredLabel).setVisibility(View.VISIBLE);
            }

            //initialize fragment into screen
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.indigoListMainContent, new IndigoPluginsListFragment(), PLUGIN_LIST_FRAGMENT_TAG)
                        .commit();
            }
        }
    }


    @Override
    public void onIndigoItemDetailsRequested(IndigoPlugin indigoPlugin) {
        //this is not implemented in this mode
    }

    @Override
    public void onIndigoItemDirectorySelected(IndigoPlugin indigoPlugin) {
        //this is not implemented in this mode
    }

    @Override
    public void onIndigoItemImmediateActivity(IndigoPlugin indigoPlugin) {
        //show the dialog fragment with the actions for the selected plugin
        IndigoPluginActionFragment itemFragment = IndigoPluginActionFragment.createInstance(indigoPlugin);
        // The dialog's tag is the one onActionExecuted() uses to find and dismiss it.
        itemFragment.show(getSupportFragmentManager(), PLUGIN_ACTION_FRAGMENT_TAG);
    }

    @Override
    public void onParentDirectorySelected() {
        //this is not implemented in this mode
    }


    @Override
    public void onActionExecuted(IndigoPlugin indigoPlugin, String actionCommand) {
        //dismiss the dialog fragment
        IndigoPluginActionFragment itemFragment = (IndigoPluginActionFragment)getSupportFragmentManager().findFragmentByTag(PLUGIN_ACTION_FRAGMENT_TAG);
        // The dialog is closed before the command is sent, so it stays closed whether the command
        // succeeds or fails.
        itemFragment.dismiss();

        //send the action command to the server
        IndigoAsyncCommand pluginActionCommand = new IndigoAsyncCommand(this, this);
        String[] commandArgs = {actionCommand};
        // The command runs asynchronously. This activity implements IndigoAsyncCommandListener, so
        // the outcome arrives through OnCommandCompletion() or OnCommandError().
        pluginActionCommand.execute(commandArgs);
    }

    @Override
    public void OnCommandCompletion() {
        //command was successful, so display message and request the list to be updated
        Toast.makeText(this, R.string.indigoPlugins_listing_actionCompleted, Toast.LENGTH_SHORT).show();

        //have the list updated (the function that will be used has a built-in pause so the server has time to respond)
        IndigoPluginsListFragment pluginListFragment = (IndigoPluginsListFragment)getSupportFragmentManager().findFragmentByTag(PLUGIN_LIST_FRAGMENT_TAG);
        // The delayed reload gives the server time to apply the command before the list is fetched
        // again.
        pluginListFragment.requestUpdateItemListWithDelay();
    }

    @Override
    public void OnCommandError(Exception e) {
        //something went wrong, so display an error message
        super.showDataCommandErrorMessage(e);
    }

    @Override
    protected boolean onActionBarRefreshClicked() {
        IndigoPluginsListFragment pluginListFragment = (IndigoPluginsListFragment)getSupportFragmentManager().findFragmentByTag(PLUGIN_LIST_FRAGMENT_TAG);
        // A manual refresh reloads at once, with no delay.
        pluginListFragment.requestUpdateItemList();

        //add it to indicate that processing has completed
        return true;
    }
}
