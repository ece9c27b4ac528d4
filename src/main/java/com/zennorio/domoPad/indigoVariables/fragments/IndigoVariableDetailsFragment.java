/*
 * Hosts a variable's value editor and its history list as child fragments and hands both of them
 * the variable to show. onCreateView adds the editor only on first creation, under a tag so later
 * lookups can find it. setIndigoVariable only stores the variable, and onResume passes it to the
 * editor and the history fragment, so the variable must be set before the fragment resumes for
 * either child to be filled. setIndigoVariableValueUpdatedSuccessfully forwards a successful save
 * to the editor.
 */
package com.zennorio.domoPad.indigoVariables.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.guiBase.fragments.DomoPadFragment;
import com.zennorio.domoPad.indigoVariables.dataAccess.IndigoVariable;

public class IndigoVariableDetailsFragment extends DomoPadFragment {

    private static final String ANALYTICS_NAME = "IndigoVariables~Details";
    private IndigoVariable mDisplayVariable;
    /**
     * The same tag is used when adding the editor here and when finding it in onResume and
     * setIndigoVariableValueUpdatedSuccessfully, so all three must match.
     */
    private static String VARIABLE_EDIT_FRAGMENT_TAG = "VariableEditFrag";

    //region LifeCycle Management

    public IndigoVariableDetailsFragment(){
        super();
        mGoogleAnalyticsScreenName = ANALYTICS_NAME;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_indigo_variables_details, container, false);

        // On a restore the child fragment manager re-creates the saved editor itself, so adding it
        // again would put a second editor under the same tag.
        if(savedInstanceState == null) {

            // Created with no variable and marked as embedded, so its dialog window keeps the
            // default soft keyboard settings and its controls are filled later from onResume.
            IndigoVariableEditFragment editFragment = IndigoVariableEditFragment.createInstance(null, true);
            editFragment.setShowVariableName(false);
            editFragment.setEditButtonAlignment(IndigoVariableEditFragment.EditButtonAlignment.RIGHT);
            getChildFragmentManager().beginTransaction().add(R.id.indigoVariableDetailsEditor, editFragment, VARIABLE_EDIT_FRAGMENT_TAG).commit();
        }

        return view;
    }

    @Override
    public void onResume(){

        super.onResume();

        if(null != mDisplayVariable){

            IndigoVariableEditFragment editor = (IndigoVariableEditFragment)getChildFragmentManager().findFragmentByTag(VARIABLE_EDIT_FRAGMENT_TAG);
            editor.setIndigoVariable(mDisplayVariable);

            // The history fragment is found by id, not by tag, because this class never adds it;
            // it is expected under this id in the inflated layout.
            IndigoVariableHistoryFragment historyFragment = (IndigoVariableHistoryFragment)getChildFragmentManager().findFragmentById(R.id.indigoVariablesDetailsHistory);
            historyFragment.setIndigoVariable(mDisplayVariable);
        }
    }
    //endregion Lifecycle Management

    //region Public Interface

    public void setIndigoVariable(IndigoVariable variable){

        // Only stored here; the children receive it in the next onResume.
        mDisplayVariable = variable;
    }

    public void setIndigoVariableValueUpdatedSuccessfully(){

        IndigoVariableEditFragment editor = (IndigoVariableEditFragment)getChildFragmentManager().findFragmentByTag(VARIABLE_EDIT_FRAGMENT_TAG);
        editor.setIndigoVariableValueUpdatedSuccessfully();
    }

    //endregion Public Interface
}
