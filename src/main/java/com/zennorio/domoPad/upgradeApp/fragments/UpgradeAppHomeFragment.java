/*
 * Shows the three upgrade tiers (advanced, professional, ultimate), with a price or an "already
 * purchased" state for each, and starts in-app purchases from their buttons. launchInventoryQuery
 * starts IabLoaderService, and its result comes back as a local broadcast. The receiver is
 * registered in onCreate and unregistered in onDestroy. It fills in the buttons and the
 * current-edition text, or falls back to setGUIForErrorCondition. A tier click picks an SKU (a
 * "_free" variant for advanced and professional once setShowDiscountedRates turns discounts on)
 * and runs the purchase through an IabHelper that is created on the first click. A successful
 * purchase marks the stored discount code used and queries the inventory again. The discount state
 * survives recreation through the saved-instance bundle.
 */
package com.zennorio.domoPad.upgradeApp.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.Services.IabLoader.IabLoaderService;
import com.zennorio.domoPad.guiBase.fragments.DomoPadFragment;
import com.zennorio.domoPad.helpAndSettings.utilities.SettingsHelper;
import com.zennorio.domoPad.uiViews.DataLoadingIndicator;
import com.zennorio.domoPad.uiViews.RobotoTextView;
import com.zennorio.domoPad.upgradeApp.utilities.IabHelper;
import com.zennorio.domoPad.upgradeApp.utilities.IabResult;
import com.zennorio.domoPad.upgradeApp.utilities.Inventory;
import com.zennorio.domoPad.upgradeApp.utilities.Purchase;
import com.zennorio.domoPad.upgradeApp.utilities.SkuDetails;
import com.zennorio.domopad.backend.discountCode.DiscountCode;

public class UpgradeAppHomeFragment extends DomoPadFragment implements View.OnClickListener {
    public static final String TAG = "DP.UpgradeApp";
    private static final String ANALYTICS_NAME = "Upgrade~MainGUI";
    /**
     * Created on the first purchase click and disposed and set to null in onDestroy;
     * onActivityResult and the purchase listener return early while it is null.
     */
    IabHelper mIabHelper;
    /**
     * Incremented before each purchase attempt, so the first flow uses 10001 and each later
     * attempt gets a new code.
     */
    int mPurchaseRequestCode = 10000;
    /**
     * When true, the advanced and professional tiers use their "_free" SKUs for both pricing and
     * purchase; ultimate always uses its single SKU.
     */
    boolean mShowDiscountedRates = false;
    /**
     * Sent with mDiscountCodeApplied to markCodeUsed after each successful purchase; both start
     * empty and are filled only by setShowDiscountedRates or restored state.
     */
    String mDiscountCodeEmail = "";
    String mDiscountCodeApplied = "";

    public UpgradeAppHomeFragment() {
        mGoogleAnalyticsScreenName = ANALYTICS_NAME;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(savedInstanceState != null) {
            // Restores the values written under the same keys in onSaveInstanceState.
            mShowDiscountedRates = savedInstanceState.getBoolean("mShowDiscountedRates");
            mDiscountCodeEmail = savedInstanceState.getString("mDiscountCodeEmail");
            mDiscountCodeApplied = savedInstanceState.getString("mDiscountCodeApplied");
        }

        //Subscribe to the results of the In App Billing Service to know when our GUI is ready
        IntentFilter intentFilter = new IntentFilter(IabLoaderService.IABRESULTS_RECEIVED_ACTION);
        // Registered here and unregistered in onDestroy, so the receiver spans the whole fragment
        // lifetime, not just the view's.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mIabResultsReceiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_upgrade_home, container, false);

        //Show the loading indicator
        ((DataLoadingIndicator) rootView.findViewById(R.id.gsmLoadingIndicator)).setVisibility(View.VISIBLE);

        //Do the initial inventory query
        launchInventoryQuery();

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // With no helper there is no purchase flow to resume, so the result is dropped without
        // calling super.
        if (mIabHelper == null) { return; }

        // Pass on the activity result to the In App Billing Helper
        if (!mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d(TAG, "onActivityResult handled by IAB Helper Class");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("mShowDiscountedRates", mShowDiscountedRates);
        outState.putString("mDiscountCodeEmail", mDiscountCodeEmail);
        outState.putString("mDiscountCodeApplied", mDiscountCodeApplied);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "Destroying IAB Helper...");

        // At minimum we need to destroy the helper class
        if (mIabHelper != null) {
            // Disposed and then set to null so a late purchase callback or activity result sees no
            // helper and returns early.
            mIabHelper.dispose();
            mIabHelper = null;
        }

        //Stop listening for inventory results
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mIabResultsReceiver);
    }

    @Override
    public void onClick(View v) {
        //Ensure we have an SKU to work with
        final String skuToPurchase;

        // Maps the clicked button to an SKU; for example, with discounts on, the advanced button
        // buys "advanced_version_free". Any other view id yields null and the click is ignored.
        if(v.getId() == R.id.upgradePurchaseAdvanced)
            skuToPurchase = mShowDiscountedRates ? "advanced_version_free" : "advanced_version";
        else if(v.getId() == R.id.upgradePurchaseProfessional)
            skuToPurchase = mShowDiscountedRates ? "professional_version_free" : "professional_version";
        else if(v.getId() == R.id.upgradePurchaseUltimate)
            skuToPurchase = "ultimate_version";
        else
            skuToPurchase = null;

        if(skuToPurchase != null)
        {
            //Show the loading indicator
            ((DataLoadingIndicator) getView().findViewById(R.id.gsmLoadingIndicator)).setVisibility(View.VISIBLE);
            // Incremented before either branch, so both reusing the helper and the first-time
            // setup callback use the new code.
            mPurchaseRequestCode++;

            if(mIabHelper != null)
                mIabHelper.launchPurchaseFlow(getActivity(), skuToPurchase, mPurchaseRequestCode, mIABPurchaseFinishedListener, "");
            else
            {
                //Create a new IAB Helper and start the setup process
                mIabHelper = new IabHelper(getActivity().getApplicationContext(), SettingsHelper.getIabPublicKey());
                mIabHelper.enableDebugLogging(true);

                Log.d(TAG, "Starting IAB Setup");

                // The purchase is launched from the setup callback so it starts only after setup
                // has finished.
                mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    @Override
                    public void onIabSetupFinished(IabResult result) {
                        Log.d(TAG, "IAB setup completed... starting purchase flow");

                        // skuToPurchase is captured as a final local; mPurchaseRequestCode is read
                        // when the callback runs.
                        mIabHelper.launchPurchaseFlow(getActivity(), skuToPurchase, mPurchaseRequestCode, mIABPurchaseFinishedListener, "");
                    }
                });
            }
        }
    }

    /**
     * Returns nothing; the inventory comes back later as an IABRESULTS_RECEIVED_ACTION broadcast
     * handled by mIabResultsReceiver.
     */
    protected void launchInventoryQuery() {
        //Start the In App Billing Service and request an inventory update
        Intent startInBackground = new Intent(getActivity(), IabLoaderService.class);
        getActivity().startService(startInBackground);
    }

    BroadcastReceiver mIabResultsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Inventory gsmInventory;
            // A missing status extra defaults to failed, so such a broadcast is handled as an
            // error.
            int topic = intent.getIntExtra(IabLoaderService.IABRESULTS_RECEIVED_STATUSEXTRA, IabLoaderService.IABRESULTS_RECEIVED_STATUS_FAILED);

            if(topic == IabLoaderService.IABRESULTS_RECEIVED_STATUS_FAILED)
                gsmInventory = null;
            else
                gsmInventory = intent.getParcelableExtra(IabLoaderService.IABRESULTS_RECEIVED_INVENTORYEXTRA);

            Log.d(TAG, "Query Inventory service returned...");

            // Both a non-failed status and a non-null inventory are needed to draw prices;
            // otherwise the error state is shown.
            if(topic != IabLoaderService.IABRESULTS_RECEIVED_STATUS_FAILED && gsmInventory != null)
            {
                SkuDetails skuDetails;
                FragmentActivity activity = getActivity();

                // Returns before touching any views when the fragment is no longer attached to an
                // activity.
                if(activity == null)
                    return;

                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
                // Purchased levels come from shared preferences, not from the inventory; the
                // inventory supplies only prices.
                boolean hasAdvancedUpgrade = SettingsHelper.checkAppVersionLevel(sharedPrefs, SettingsHelper.AppVersionLevel.Advanced);
                boolean hasProfessionalUpgrade = SettingsHelper.checkAppVersionLevel(sharedPrefs, SettingsHelper.AppVersionLevel.Professional);
                boolean hasUltimateUpgrade = SettingsHelper.checkAppVersionLevel(sharedPrefs, SettingsHelper.AppVersionLevel.Ultimate);

                Button tempBtn = ((Button) getView().findViewById(R.id.upgradePurchaseAdvanced));

                // Later tiers overwrite these, so the highest owned tier wins. For example, owning
                // advanced and professional but not ultimate yields the professional title; owning
                // nothing leaves the free title set in the advanced branch.
                int messageTitleResId = 0;
                int messageBodyResId = 0;

                if(hasAdvancedUpgrade) {
                    //Show the title and description that we have upgraded to this level
                    tempBtn.setText(R.string.upgradeApp_alreadyPurchased);
                    tempBtn.setEnabled(false);

                    //Set description text for this level
                    messageTitleResId = R.string.upgradeApp_levels_advanced_title;
                    messageBodyResId = R.string.upgradeApp_levels_advanced_description;
                }
                else
                {
                    //Get the price from the inventory
                    skuDetails = gsmInventory.getSkuDetails(mShowDiscountedRates ? "advanced_version_free" : "advanced_version");
                    tempBtn.setText(String.format(getString(R.string.upgradeApp_purchaseButtonTextFormat), skuDetails.getPrice()));
                    tempBtn.setEnabled(true);
                    // The click listener is attached only to tiers not yet owned; owned buttons
                    // are disabled.
                    tempBtn.setOnClickListener(UpgradeAppHomeFragment.this);

                    //Set description text for this level
                    messageTitleResId = R.string.upgradeApp_levels_free_title;
                    messageBodyResId = R.string.upgradeApp_levels_free_description;
                }

                tempBtn = ((Button) getView().findViewById(R.id.upgradePurchaseProfessional));
                if(hasProfessionalUpgrade) {
                    //Show the title and description that we have upgraded to this level
                    tempBtn.setText(R.string.upgradeApp_alreadyPurchased);
                    tempBtn.setEnabled(false);

                    //Set description text for this level
                    messageTitleResId = R.string.upgradeApp_levels_professional_title;
                    messageBodyResId = R.string.upgradeApp_levels_professional_description;
                }
                else {
                    //Set the price for this in-app purchase
                    skuDetails = gsmInventory.getSkuDetails(mShowDiscountedRates ? "professional_version_free" : "professional_version");
                    tempBtn.setText(String.format(getString(R.string.upgradeApp_purchaseButtonTextFormat), skuDetails.getPrice()));
                    tempBtn.setEnabled(true);
                    tempBtn.setOnClickListener(UpgradeAppHomeFragment.this);
                }

                tempBtn = ((Button) getView().findViewById(R.id.upgradePurchaseUltimate));
                if(hasUltimateUpgrade) {
                    //Show the title and description that we have upgraded to this level
                    tempBtn.setText(R.string.upgradeApp_alreadyPurchased);
                    tempBtn.setEnabled(false);

                    //Set description text for this level
                    messageTitleResId = R.string.upgradeApp_levels_ultimate_title;
                    messageBodyResId = R.string.upgradeApp_levels_ultimate_description;
                }
                else {
                    // Ultimate has no discounted SKU, so its price ignores mShowDiscountedRates.
                    skuDetails = gsmInventory.getSkuDetails("ultimate_version");
                    tempBtn.setText(String.format(getString(R.string.upgradeApp_purchaseButtonTextFormat), skuDetails.getPrice()));
                    tempBtn.setEnabled(true);
                    tempBtn.setOnClickListener(UpgradeAppHomeFragment.this);
                }

                //Display the correct title and message we calculated above
                ((RobotoTextView)getView().findViewById(R.id.upgradeCurrentEditionValue)).setText(messageTitleResId);
                ((RobotoTextView)getView().findViewById(R.id.upgradeApplicationCurrentVersionDescription)).setText(messageBodyResId);
            }
            else //We got an error
            {
                // Covers both a failed status and a null inventory.
                setGUIForErrorCondition();
            }

            //Hide the loading indicator
            ((DataLoadingIndicator) getView().findViewById(R.id.gsmLoadingIndicator)).setVisibility(View.GONE);
        }
    };

    /**
     * Puts every button into a disabled error state, then sets the current-edition text from
     * shared preferences so an owned level still shows after a failed load, and alerts the user
     * with a dialog. It returns early if the view or activity is gone.
     */
    protected void setGUIForErrorCondition() {
        View rootView = getView();
        FragmentActivity activity = getActivity();

        if(rootView == null || activity == null)
            return;

        //Setup the GUI to be in an error state
        Button tempBtn = ((Button) rootView.findViewById(R.id.upgradePurchaseAdvanced));
        tempBtn.setText(R.string.upgradeApp_gsmError_buttonText);
        tempBtn.setEnabled(false);

        tempBtn = ((Button) rootView.findViewById(R.id.upgradePurchaseProfessional));
        tempBtn.setText(R.string.upgradeApp_gsmError_buttonText);
        tempBtn.setEnabled(false);

        tempBtn = ((Button) rootView.findViewById(R.id.upgradePurchaseUltimate));
        tempBtn.setText(R.string.upgradeApp_gsmError_buttonText);
        tempBtn.setEnabled(false);

        //Find which in-app purchases the user has made so we accurately set them
        //back to their current level on a lost connection
        int messageTitleResId = 0;
        int messageBodyResId = 0;
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean hasAdvancedUpgrade = SettingsHelper.checkAppVersionLevel(sharedPrefs, SettingsHelper.AppVersionLevel.Advanced);
        boolean hasProfessionalUpgrade = SettingsHelper.checkAppVersionLevel(sharedPrefs, SettingsHelper.AppVersionLevel.Professional);
        boolean hasUltimateUpgrade = SettingsHelper.checkAppVersionLevel(sharedPrefs, SettingsHelper.AppVersionLevel.Ultimate);

        // Checked from the highest tier down, so the first match wins; this gives the same result
        // as the overwrite order in the receiver.
        if(hasUltimateUpgrade)
        {
            messageTitleResId = R.string.upgradeApp_levels_ultimate_title;
            messageBodyResId = R.string.upgradeApp_levels_ultimate_description;
        }
        else if(hasProfessionalUpgrade)
        {
            messageTitleResId = R.string.upgradeApp_levels_professional_title;
            messageBodyResId = R.string.upgradeApp_levels_professional_description;
        }
        else if(hasAdvancedUpgrade)
        {
            messageTitleResId = R.string.upgradeApp_levels_advanced_title;
            messageBodyResId = R.string.upgradeApp_levels_advanced_description;
        }
        else
        {
            messageTitleResId = R.string.upgradeApp_levels_free_title;
            messageBodyResId = R.string.upgradeApp_levels_free_description;
        }

        //Display the correct title and message we calculated above
        ((RobotoTextView)getView().findViewById(R.id.upgradeCurrentEditionValue)).setText(messageTitleResId);
        ((RobotoTextView)getView().findViewById(R.id.upgradeApplicationCurrentVersionDescription)).setText(messageBodyResId);

        //Show a dialog box to alert the user we could not load the purchase info
        AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(getActivity());
        errorDialogBuilder.setTitle(R.string.upgradeApp_gsmError_dialog_title);
        // A null listener just dismisses the dialog when OK is tapped.
        errorDialogBuilder.setPositiveButton(R.string.standardText_dialog_ok, null); //null just cancels the dialog
        errorDialogBuilder.setMessage(R.string.upgradeApp_gsmError_dialog_message);
        errorDialogBuilder.create().show();
    }

    /**
     * Called by IabHelper when a purchase flow ends; on success it marks the discount code used
     * and refreshes the inventory.
     */
    IabHelper.OnIabPurchaseFinishedListener mIABPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + info);

            View rootView;
            // A null helper means the fragment was destroyed, so the result is ignored.
            if (mIabHelper == null)
                return;

            // On failure only the loading indicator is hidden; the buttons keep their state from
            // the last inventory load.
            if (result.isFailure()) {
                Log.d(TAG, "Purchasing failed, skipping GUI update");
                rootView = getView();
                if(rootView != null)
                    ((DataLoadingIndicator) rootView.findViewById(R.id.gsmLoadingIndicator)).setVisibility(View.GONE);
                return;
            }

            //Mark this discount code used, off the UI thread
            final DiscountCode discountCodeService = SettingsHelper.createDiscountCodeService(getActivity());
            new AsyncTask<String, Void, Void>() {
                @Override
                protected Void doInBackground(String... params) {
                    try {
                        discountCodeService.markCodeUsed(params[0], params[1]).execute();
                    }
                    catch (Exception ex)
                    {
                        // A failure here is only logged and does not affect the purchase or the
                        // refresh below.
                        Log.e(TAG, String.format("Failed to mark discount code used: %s", ex.getMessage()));
                    }
                    return null;
                }
            }.execute(mDiscountCodeEmail, mDiscountCodeApplied);

            //Purchase successful and now we need to update our GUI after IAB gives us the good news
            launchInventoryQuery();
        }
    };

    /**
     * Stores the discount state and the code to mark used later, shows the loading indicator if
     * the view exists, and re-queries the inventory so the buttons show the SKUs matching the new
     * rate choice.
     */
    public void setShowDiscountedRates(boolean showDiscountedRates, String discountCodeEmail, String discountCodeApplied) {
        mShowDiscountedRates = showDiscountedRates;
        mDiscountCodeEmail = discountCodeEmail;
        mDiscountCodeApplied = discountCodeApplied;

        View root = getView();
        if(root != null)
            ((DataLoadingIndicator) root.findViewById(R.id.gsmLoadingIndicator)).setVisibility(View.VISIBLE);

        //Do the initial inventory query
        launchInventoryQuery();
    }
}
