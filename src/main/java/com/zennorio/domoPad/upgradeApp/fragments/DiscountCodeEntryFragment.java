/*
 * A dialog that collects an email and a discount code, checks that both are filled in, then
 * validates the pair against the discount-code backend on a background AsyncTask. While the
 * request runs, the inputs and button are disabled and a loading indicator is shown. onPostExecute
 * restores the controls, then either hands the email and code to the hosting activity through
 * DiscountCodeEntryListener or marks the code field as invalid. The host activity must implement
 * the listener; onAttach enforces this before any click can report a result.
 */
package com.zennorio.domoPad.upgradeApp.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.guiBase.fragments.DomoPadDialogFragment;
import com.zennorio.domoPad.helpAndSettings.utilities.SettingsHelper;
import com.zennorio.domoPad.uiViews.DataLoadingIndicator;
import com.zennorio.domopad.backend.discountCode.model.DiscountCodeRecord;

public class DiscountCodeEntryFragment extends DomoPadDialogFragment implements View.OnClickListener {
    public static final String TAG = "DP.UpgradeAppCE";
    private static final String ANALYTICS_NAME = "Upgrade~DiscountCodeEntry";
    /**
     * Set from the host activity in onAttach; onPostExecute checks it for null before reporting a
     * validated code.
     */
    private DiscountCodeEntryListener mEventListener;

    public DiscountCodeEntryFragment() {
        mGoogleAnalyticsScreenName = ANALYTICS_NAME;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        //Get the callback that we will inform upon discount code validation
        try {
            mEventListener = (DiscountCodeEntryListener) activity;
        }
        catch (ClassCastException ex) {
            // Rethrown with a message naming the activity, so a host that lacks the interface
            // fails as soon as the dialog attaches rather than when a code is validated.
            throw new ClassCastException(activity.toString() + " must implement DiscountCodeEntryListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the dialog title bar and uses the light Holo dialog theme.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_upgrade_discountcodeentry, container, false);

        //Setup the layout
        rootView.findViewById(R.id.discountCodeEntryValidateButton).setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.discountCodeEntryValidateButton)
        {
            View rootView = getView();
            // getView() is null when the view is not created or already destroyed; the click then
            // does nothing.
            if(rootView != null)
            {
                final EditText emailEntry = (EditText) rootView.findViewById(R.id.discountCodeEmailEntry);
                final EditText codeEntry = (EditText) rootView.findViewById(R.id.discountCodeUUIDEntry);
                final Button validateBtn = (Button) rootView.findViewById(R.id.discountCodeEntryValidateButton);
                final DataLoadingIndicator loadingIndicator = (DataLoadingIndicator) rootView.findViewById(R.id.validationInProgressIndicator);

                // The email is checked first, so when both fields are empty only the email error
                // shows; the code error appears on a later click once an email is entered.
                if(TextUtils.isEmpty(emailEntry.getText()))
                {
                    //Error out
                    emailEntry.setError(getString(R.string.upgradeApp_discountCode_emptyEmail));
                }
                else if(TextUtils.isEmpty(codeEntry.getText()))
                {
                    codeEntry.setError(getString(R.string.upgradeApp_discountCode_emptyCode));
                }
                else //All is well, try and validate the code
                {
                    // Clears old errors and disables both fields so the text cannot change while
                    // the request runs; onPostExecute re-reads these fields and relies on them
                    // holding what was sent.
                    emailEntry.setError(null);
                    emailEntry.setEnabled(false);
                    codeEntry.setError(null);
                    codeEntry.setEnabled(false);

                    validateBtn.setEnabled(false);
                    loadingIndicator.show();

                    // Parameters arrive in the order passed to execute below: params[0] is the
                    // email and params[1] is the code.
                    new AsyncTask<String, Void, Boolean>() {
                        @Override
                        protected Boolean doInBackground(String... params) {
                            try{
                                // execute() is a blocking network call, which is why it runs in
                                // doInBackground; any non-null record counts as a valid code.
                                DiscountCodeRecord record = SettingsHelper.createDiscountCodeService(emailEntry.getContext()).
                                        validateDiscountCode(params[0], params[1]).execute();
                                return record != null;
                            }
                            catch (Exception ex){
                                // Any exception, such as a network or server error, is logged and
                                // reported as an invalid code.
                                Log.e(TAG, ex.getMessage());
                                return false;
                            }
                        }

                        // Runs on the UI thread after doInBackground, so touching the views here
                        // is allowed.
                        protected void onPostExecute(Boolean result) {
                            //Re-enable the controls
                            emailEntry.setEnabled(true);
                            codeEntry.setEnabled(true);
                            validateBtn.setEnabled(true);
                            loadingIndicator.hide();

                            // If validation succeeds but no listener is attached, nothing happens
                            // and no error is shown; only a false result marks the code field.
                            if(result && mEventListener != null)
                                mEventListener.onDiscountCodeValidated(emailEntry.getText().toString(), codeEntry.getText().toString());
                            else if(!result) //Discount code could not be validated
                                codeEntry.setError(getString(R.string.upgradeApp_discountCode_invalidCode));
                        }
                    }.execute(emailEntry.getText().toString(), codeEntry.getText().toString());
                }
            }
        }
    }

    /**
     * Implemented by the activity that hosts this dialog and called with the email and code that
     * passed validation.
     */
    public interface DiscountCodeEntryListener {
        void onDiscountCodeValidated(String email, String code);
    }
}
