/*
 * Shows one Indigo variable: its name in the activity header, with its details in a fragment that
 * is part of the layout. The variable comes from the launching Intent the first time, and from
 * saved state after a recreation. A save from the edit fragment runs an async update command and
 * hides the keyboard. The result comes back through OnCommandCompletion, which shows a toast and
 * tells the details fragment, or through OnCommandError.
 */
package com.zennorio.domoPad.indigoVariables.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoAsyncCommand;
import com.zennorio.domoPad.guiBase.activities.IndigoDroidActivity;
import com.zennorio.domoPad.indigoVariables.dataAccess.IndigoVariable;
import com.zennorio.domoPad.indigoVariables.fragments.IndigoVariableDetailsFragment;
import com.zennorio.domoPad.indigoVariables.fragments.IndigoVariableEditFragment;

/**
 * Activity used to hold the details of the selected indigo variable
 */
public class IndigoVariableDetailsActivity extends IndigoDroidActivity
        implements IndigoVariableEditFragment.VariableEditListener, IndigoAsyncCommand.IndigoAsyncCommandListener
{
    /**
     * Intent extra key that callers use to put the IndigoVariable parcelable, as IndigoVariables
     * does.
     */
    public static final String VARIABLE_PARCABLE = "VariableInstance";

    protected IndigoVariable mIndigoVariable;

    public IndigoVariableDetailsActivity()
    {
        mOptionsMenuId = R.menu.home_dashboard;
        mSetupActionBarBackNavigation = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_indigo_variables_details);

        // The details fragment is only handed the variable on first creation; on a recreation this
        // method does not pass it again.
        if(savedInstanceState == null)
        {
            //If first time running grab the parcel and update the child fragment with it
            Intent parentIntent = getIntent();
            mIndigoVariable = parentIntent.getParcelableExtra(VARIABLE_PARCABLE);
            // The lookup works only because setContentView has already inflated the layout that
            // holds this fragment.
            IndigoVariableDetailsFragment detailsFragment = (IndigoVariableDetailsFragment)getSupportFragmentManager().
                    findFragmentById(R.id.indigoVariableDetailsFragContainer);

            detailsFragment.setIndigoVariable(mIndigoVariable);
        }
        else
        {
            //Creating from a recreation so grab back the saved variable
            mIndigoVariable = savedInstanceState.getParcelable("mIndigoVariable");
        }

        // Runs on both paths, so the variable must be present in the Intent or in saved state;
        // otherwise this call fails with a NullPointerException.
        TextView varName = (TextView)findViewById(R.id.indigoVariableDetailsVarName);
        varName.setText(mIndigoVariable.getIndigoVariableName());
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The key must match the one read back in onCreate.
        outState.putParcelable("mIndigoVariable", mIndigoVariable);
    }

    @Override
    public void onVariableValueSaveClicked(IndigoVariable varIndigoVariable, String varNewValue)
    {
        //User has asked to save the new variable value
        IndigoAsyncCommand saveVarValueCmd = new IndigoAsyncCommand(this, this);
        // The variable builds the update command from the new value. This activity is the
        // listener, so the outcome arrives in OnCommandCompletion or OnCommandError.
        saveVarValueCmd.execute(varIndigoVariable.getUpdateValueCommand(varNewValue));

        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        // The keyboard is hidden right away, without waiting for the command to finish.
        imm.hideSoftInputFromWindow(findViewById(R.id.indigoVariableDetailsFragContainer).getWindowToken(), 0);
    }

    @Override
    public void onVariableValueCancelClicked(IndigoVariable varIndigoVariable)
    {
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        // Cancel only hides the keyboard; nothing is sent to the server.
        imm.hideSoftInputFromWindow(findViewById(R.id.indigoVariableDetailsFragContainer).getWindowToken(), 0);
    }

    @Override
    public void OnCommandCompletion()
    {
        //Changed variable value successfully
        Toast.makeText(this, getString(R.string.indigoVariables_valueEdit_saved), Toast.LENGTH_SHORT).show();

        IndigoVariableDetailsFragment detailsFragment = (IndigoVariableDetailsFragment)getSupportFragmentManager().
                findFragmentById(R.id.indigoVariableDetailsFragContainer);

        // The fragment is only told about an update after a successful command.
        detailsFragment.setIndigoVariableValueUpdatedSuccessfully();
    }

    @Override
    public void OnCommandError(Exception varExInstance)
    {
        // On failure the base activity shows the error message, and the details fragment is not
        // told of any change.
        super.showDataCommandErrorMessage(varExInstance);
    }
}
