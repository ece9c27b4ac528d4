package com.zennorio.domoPad.indigoVariables.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoAsyncCommand;
import com.zennorio.domoPad.guiBase.activities.NavDrawerActivity;
import com.zennorio.domoPad.guiBase.fragments.IndigoListItemFragmentListener;
import com.zennorio.domoPad.indigoVariables.dataAccess.IndigoVariable;
import com.zennorio.domoPad.indigoVariables.fragments.IndigoVariableEditFragment;
import com.zennorio.domoPad.indigoVariables.fragments.IndigoVariableListFragment;

/**
 * Activity used to list the indigo variables
 */
public class IndigoVariables extends NavDrawerActivity
        implements IndigoListItemFragmentListener<IndigoVariable>, IndigoVariableEditFragment.VariableEditListener,
        IndigoAsyncCommand.IndigoAsyncCommandListener
{
    /**
     * Tag of the top-level list fragment. onActionBarRefreshClicked uses it when the back stack is
     * empty.
     */
    private final String VARIABLE_LIST_FRAGMENT_TAG = "VariableListView";

    public IndigoVariables()
    {
        mOptionsMenuId = R.menu.indigo_datascreens;
        mSupportsDebugOperations = true;
        mStartFragmentTags.add(VARIABLE_LIST_FRAGMENT_TAG);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_indigo_listactivity);
        
        // The list is added only on first creation. On recreation the FragmentManager restores the
        // existing one, so adding it again would create a duplicate.
        if(savedInstanceState == null)
        {
            //Launch the variables list screen
            getSupportFragmentManager().beginTransaction().add(R.id.indigoListMainContent,
                    new IndigoVariableListFragment(), VARIABLE_LIST_FRAGMENT_TAG).commit();
        }
    }

    @Override
    public void onParentDirectorySelected()
    {
        //User chose to go back up to the parent listing. Since fragment is nested, pop off the stack
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onIndigoItemDirectorySelected(IndigoVariable varIndigoItem)
    {
        long newFilterId = varIndigoItem.getIndigoItemId();

        //Open the screen for the selected directory
        FragmentTransaction fragTransactionId = getSupportFragmentManager().beginTransaction();

        //Setup custom slide in + out animation transitions for the variable listing
        fragTransactionId.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right);

        //Push this in as the next backstack entry
        fragTransactionId.addToBackStack(VARIABLE_LIST_FRAGMENT_TAG + newFilterId);

        //Add the fragment, then commit the action
        fragTransactionId.replace(R.id.indigoListMainContent,
                IndigoVariableListFragment.newInstance(
                        newFilterId, varIndigoItem.getIndigoVariableName()),
                VARIABLE_LIST_FRAGMENT_TAG + newFilterId);
        fragTransactionId.commit();
    }

    @Override
    public void onIndigoItemDetailsRequested(IndigoVariable varIndigoItem)
    {
        Intent subActivity = new Intent(this, IndigoVariableDetailsActivity.class);
        subActivity.putExtra(IndigoVariableDetailsActivity.VARIABLE_PARCABLE, varIndigoItem);
        startActivity(subActivity);
    }

    @Override
    public void onIndigoItemImmediateActivity(IndigoVariable varIndigoItem)
    {
        //Bring up the popup allowing user to modify the requested variable
        if(!varIndigoItem.getIsReadOnly())
        {
            IndigoVariableEditFragment editDialog = IndigoVariableEditFragment.createInstance(varIndigoItem, false);
            // Save and cancel look up the dialog by the "editorDialog" tag to dismiss it.
            editDialog.show(getSupportFragmentManager(), "editorDialog");
        }
    }

    @Override
    public void onVariableValueSaveClicked(IndigoVariable varIndigoVariable, String varNewValue)
    {
        //User has asked to save the new variable value
        DialogFragment editDialog = (DialogFragment)getSupportFragmentManager().findFragmentByTag("editorDialog");
        editDialog.dismiss();

        IndigoAsyncCommand saveVarValueCmd = new IndigoAsyncCommand(this, this);
        saveVarValueCmd.execute(varIndigoVariable.getUpdateValueCommand(varNewValue));
    }

    @Override
    public void onVariableValueCancelClicked(IndigoVariable varIndigoVariable)
    {
        DialogFragment editDialog = (DialogFragment)getSupportFragmentManager().findFragmentByTag("editorDialog");
        editDialog.dismiss();
    }

    @Override
    public void OnCommandCompletion()
    {
        //Changed a variable value. Fire off a forced refresh of the list
        onActionBarRefreshClicked();
    }

    @Override
    public void OnCommandError(Exception varExInstance)
    {
        super.showDataCommandErrorMessage(varExInstance);
    }

    @Override
    protected boolean onActionBarRefreshClicked()
    {
        //Find the active fragment and then kick off a refresh
        IndigoVariableListFragment activeFragment;

        FragmentManager activeFragmentMgr = getSupportFragmentManager();

        String fragmentTag;
        // With an empty back stack the root list is visible. Otherwise the newest entry's name is
        // the tag of the visible list.
        if (activeFragmentMgr.getBackStackEntryCount() == 0)
        {
            //On the top level
            fragmentTag = VARIABLE_LIST_FRAGMENT_TAG;
        }
        else
        {
            //Went down a level, so get the most recent on that tree
            FragmentManager.BackStackEntry stackEntry =
                    activeFragmentMgr.getBackStackEntryAt(activeFragmentMgr.getBackStackEntryCount() - 1);
            fragmentTag = stackEntry.getName();
        }
        // The cast assumes every tag used here belongs to an IndigoVariableListFragment.
        activeFragment = (IndigoVariableListFragment)activeFragmentMgr.findFragmentByTag(fragmentTag);
        activeFragment.requestUpdateItemList();
        return true;
    }
}
