/*
 * Shows one Indigo variable's value in an editable field with save, cancel and a quick-set menu,
 * either embedded in another fragment or as a dialog. The host activity must implement
 * VariableEditListener, which onAttach captures; save and cancel clicks go to it. The host then
 * reports a successful save through setIndigoVariableValueUpdatedSuccessfully, which copies the
 * field text into the local variable. setupGUIForVariable builds the controls from the variable,
 * its read-only flag and the name and alignment options, and runs from onCreateView when a
 * variable is already set, or from setIndigoVariable afterwards. The options and the variable are
 * carried across re-creation in the saved-state bundle.
 */
package com.zennorio.domoPad.indigoVariables.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.guiBase.fragments.DomoPadDialogFragment;
import com.zennorio.domoPad.indigoVariables.dataAccess.IndigoVariable;

public class IndigoVariableEditFragment extends DomoPadDialogFragment implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {

    private static final String ANALYTICS_NAME = "IndigoVariables~Edit";

    //region Compound Types

    public enum EditButtonAlignment{
        CENTER,
        RIGHT
    }

    /**
     * The save callback receives the unsaved field text; this fragment does not change the
     * variable until setIndigoVariableValueUpdatedSuccessfully is called.
     */
    public interface VariableEditListener{

        public void onVariableValueSaveClicked(IndigoVariable variable, String newValue);
        public void onVariableValueCancelClicked(IndigoVariable variable);
    }
    //endregion Compound Types

    //region LifeCycle Methods

    public IndigoVariableEditFragment(){
        super();

        mGoogleAnalyticsScreenName = ANALYTICS_NAME;
        mDialogLayoutWidthResource = R.dimen.deviceActionView_popupDialog_width;
    }

    /**
     * Static helper for instantiating the Fragment
     * @param variable - The IndigoVariable being managed in the dialog
     * @param useAsEmbedded - hint for whether the Fragment will be embedded. If it will, the dialog window's soft keyboard settings are left unchanged
     * @return The new Fragment created with the given arguments
     */
    public static IndigoVariableEditFragment createInstance(IndigoVariable variable, boolean useAsEmbedded){

        // Fields are set straight on the instance. They survive re-creation only because
        // onSaveInstanceState writes them and onCreate reads them back.
        IndigoVariableEditFragment f = new IndigoVariableEditFragment();
        f.mIndigoVariable = variable;
        f.mIsFragmentEmbedded = useAsEmbedded;
        f.mGoogleAnalyticsScreenName = ANALYTICS_NAME;

        return f;
    }

    @Override
    public void onAttach(Activity activity){

        super.onAttach(activity);

        try{

            // If the host does not implement the listener, the cast fails and is rethrown with a
            // message naming the activity, since save and cancel clicks would otherwise have no
            // receiver.
            mEventListener = (VariableEditListener) activity;

        }catch(ClassCastException e){

            throw new ClassCastException(activity.toString() + " must implement VariableEditListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);

        // Restores the values written by onSaveInstanceState; on first creation the values from
        // createInstance and the setters are kept.
        if(savedInstanceState != null){

            mShowVariableName = savedInstanceState.getBoolean("mShowVariableName");
            mEditButtonAlignment = (EditButtonAlignment)savedInstanceState.getSerializable("mEditButtonAlignment");
            mIsFragmentEmbedded = savedInstanceState.getBoolean("mIsFragmentEmbedded");

            // The variable is written only when it is non-null, so this flag decides whether there
            // is a parcelable to read.
            Boolean indigoVariableSet = savedInstanceState.getBoolean("mIndigoVariableSet");
            if(indigoVariableSet)
                mIndigoVariable = savedInstanceState.getParcelable("mIndigoVariable");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Embedded use leaves the window flags and soft input mode untouched.
        if(!mIsFragmentEmbedded) {

            //This allows the soft keyboard to stay open when appropriate for the dialog

            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            // SOFT_INPUT_STATE_VISIBLE asks for the keyboard to be shown when the dialog window
            // takes focus.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View view = inflater.inflate(R.layout.fragment_indigo_variables_valueeditor, container, false);

        // With no variable yet, the view stays as inflated until setIndigoVariable fills it.
        if(mIndigoVariable != null){

            setupGUIForVariable(view);
        }

        return view;
    }
    //endregion Lifecycle Methods

    //region Events

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        outState.putBoolean("mShowVariableName", mShowVariableName);
        outState.putSerializable("mEditButtonAlignment", mEditButtonAlignment);
        outState.putBoolean("mIsFragmentEmbedded", mIsFragmentEmbedded);
        // Lets onCreate know whether the parcelable below was written.
        outState.putBoolean("mIndigoVariableSet", (mIndigoVariable != null));
        if(mIndigoVariable != null)
            outState.putParcelable("mIndigoVariable", mIndigoVariable);
    }

    @Override
    public void onClick(View view) {

        // Save passes the current field text to the host; the local variable keeps its old value
        // until the host confirms.
        if(view.getId() == R.id.variableEditSave){

            //Call the save callback
            EditText valueEdit = (EditText)getView().findViewById(R.id.variableEditVariableValue);
            mEventListener.onVariableValueSaveClicked(mIndigoVariable, valueEdit.getText().toString());

        }else if(view.getId() == R.id.variableEditCancel){

            //Call the cancel callback
            mEventListener.onVariableValueCancelClicked(mIndigoVariable);

            // Reset the edit value regardless of the outcome of the callback
            final EditText valueEdit = (EditText)getView().findViewById(R.id.variableEditVariableValue);
            // This restores the variable's stored value, which is the last confirmed save or, if
            // none, the value it was given.
            valueEdit.setText(mIndigoVariable.getVariableValue());

        }else if (view.getId() == R.id.variableEditValueQuickSet){

            // The menu is anchored to the quick-set button, and its picks arrive in
            // onMenuItemClick.
            PopupMenu popup = new PopupMenu(getActivity(), view);
            popup.setOnMenuItemClickListener(this);
            popup.inflate(R.menu.indigo_variables_quickset);
            popup.show();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        // Stays null for any item id not matched below, which leaves the field unchanged.
        String newValue = null;
        switch(item.getItemId()){

            case R.id.variableQuickSetOne:
                newValue = "1";
                break;

            case R.id.variableQuickSetZero:
                newValue = "0";
                break;

            case R.id.variableQuickSetFalse:
                // True and false come from string resources, while one and zero are fixed digits.
                newValue = getString(R.string.standardText_variables_false);
                break;

            case R.id.variableQuickSetTrue:
                newValue = getString(R.string.standardText_variables_true);
                break;
        }

        // For example, picking Zero puts "0" in the field; nothing is sent until Save is clicked.
        if(newValue != null) {

            EditText valueEdit = (EditText) getView().findViewById(R.id.variableEditVariableValue);
            valueEdit.setText(newValue);
        }

        // Returns true for every item, including unmatched ones, so each click counts as handled.
        return true;
    }

    //endregion Events

    //region Handlers

    protected void setupGUIForVariable(View view){

        TextView variableTitle = (TextView)view.findViewById(R.id.variableEditVariableTitle);
        // The title is hidden with GONE, so it takes no space when the name is not shown.
        if(mShowVariableName)
            variableTitle.setText(mIndigoVariable.getIndigoVariableName());
        else
            variableTitle.setVisibility(View.GONE);

        EditText valueEdit = (EditText) view.findViewById(R.id.variableEditVariableValue);
        valueEdit.setText(mIndigoVariable.getVariableValue());
        // A read-only variable gets a disabled field showing its value.
        valueEdit.setEnabled(!mIndigoVariable.getIsReadOnly());

        View divider = view.findViewById(R.id.indigoVariables_valueEditFragment_divider);

        LinearLayout buttonContainer = (LinearLayout)view.findViewById(R.id.variableEditButtonsContainer);
        if(!mIndigoVariable.getIsReadOnly()){

            buttonContainer.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);

            //set button alignment
            int buttonLayoutRule = (mEditButtonAlignment == EditButtonAlignment.CENTER) ? RelativeLayout.CENTER_HORIZONTAL : RelativeLayout.ALIGN_PARENT_RIGHT;
            RelativeLayout.LayoutParams buttonLayoutParams = (RelativeLayout.LayoutParams)buttonContainer.getLayoutParams();
            // The rule is added to the button row's existing layout params; for example, RIGHT
            // adds ALIGN_PARENT_RIGHT.
            buttonLayoutParams.addRule(buttonLayoutRule);

            ImageButton quickSetBtn = (ImageButton) view.findViewById(R.id.variableEditValueQuickSet);
            quickSetBtn.setOnClickListener(this);
            // Enabled and made fully opaque here because an earlier read-only setup of the same
            // view may have disabled and dimmed it.
            quickSetBtn.setEnabled(true);
            quickSetBtn.setAlpha(1.0f);

            //setup save/cancel buttons
            Button btn = (Button) view.findViewById(R.id.variableEditSave);
            // Click listeners are wired only for editable variables; for read-only ones the row is
            // hidden instead.
            btn.setOnClickListener(this);
            btn = (Button) view.findViewById(R.id.variableEditCancel);
            btn.setOnClickListener(this);

        }else{

            // INVISIBLE rather than GONE keeps the space of the divider and buttons, so the layout
            // does not shift for read-only variables.
            divider.setVisibility(View.INVISIBLE);
            buttonContainer.setVisibility(View.INVISIBLE);

            //disable quickset button
            ImageButton quickSetBtn = (ImageButton) view.findViewById(R.id.variableEditValueQuickSet);
            quickSetBtn.setEnabled(false);
            quickSetBtn.setAlpha(0.3f);
        }

        TextView readOnlyMessage = (TextView)view.findViewById(R.id.variableEditReadOnlyMessage);
        // The message shows exactly when the edit controls are hidden.
        readOnlyMessage.setVisibility(mIndigoVariable.getIsReadOnly() ? View.VISIBLE : View.GONE);
    }
    //endregion Handlers

    //region Public Interface

    public void setIndigoVariable(IndigoVariable variable){

        mIndigoVariable = variable;
        // Needs the view to exist, so this must be called after onCreateView.
        setupGUIForVariable(getView());
    }

    /**
     * Called after the view has been initialized to signal the variable value was updated
     * successfully by somebody else so we can set our local variable
     */
    public void setIndigoVariableValueUpdatedSuccessfully(){

        // Copying the field text means a later Cancel restores the saved value rather than the old
        // one; with no view, nothing changes.
        View view = getView();
        if(view != null){

            EditText valueEdit = (EditText)view.findViewById(R.id.variableEditVariableValue);
            mIndigoVariable.setVariableValueLocal(valueEdit.getText().toString());
        }
    }
    //endregion Public Interface

    //region Member Variables

    VariableEditListener mEventListener = null;
    /**
     * Defaults to shown; the details fragment turns it off before adding the editor.
     */
    Boolean mShowVariableName = true;
    EditButtonAlignment mEditButtonAlignment = EditButtonAlignment.CENTER;
    IndigoVariable mIndigoVariable = null;
    /**
     * Set by createInstance; when true, onCreateDialog leaves the window's soft keyboard settings
     * alone.
     */
    boolean mIsFragmentEmbedded = false;

    //endregion Member Variables

    //region Getters/Setters

    public Boolean getShowVariableName() {
        return mShowVariableName;
    }

    /**
     * It is read only in setupGUIForVariable, so it takes effect on the next GUI setup.
     */
    public void setShowVariableName(Boolean showVariableName) {
        mShowVariableName = showVariableName;
    }

     public EditButtonAlignment getEditButtonAlignment() {
        return mEditButtonAlignment;
    }

    /**
     * Like the name option, it is applied only by the next setupGUIForVariable.
     */
    public void setEditButtonAlignment(EditButtonAlignment alignment) {
        mEditButtonAlignment = alignment;
    }
    //endregion Getters/Setters
}
