/*
 * Fetches in-app billing inventory in the background and reports it by local broadcast. Each
 * intent builds an IabHelper with the configured public key and starts its setup. The setup
 * callback queries the inventory with a fixed SKU list and hands the result to SettingsHelper. It
 * then broadcasts IABRESULTS_RECEIVED_ACTION with a status extra, plus the inventory extra only on
 * success. The helper is disposed at the end of that callback, whatever the outcome.
 */
package com.zennorio.domoPad.Services.IabLoader;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zennorio.domoPad.helpAndSettings.utilities.SettingsHelper;
import com.zennorio.domoPad.upgradeApp.utilities.IabHelper;
import com.zennorio.domoPad.upgradeApp.utilities.IabResult;
import com.zennorio.domoPad.upgradeApp.utilities.Inventory;

import java.util.ArrayList;

public class IabLoaderService extends IntentService{

    public static String IABRESULTS_RECEIVED_ACTION = "com.zennorio.domoPad.Iab.RECEIVED";
    public static String IABRESULTS_RECEIVED_STATUSEXTRA = "com.zennorio.domoPad.Iab.STATUS";
    public static String IABRESULTS_RECEIVED_INVENTORYEXTRA = "com.zennorio.domoPad.Iab.INV";

    /**
     * Values carried in IABRESULTS_RECEIVED_STATUSEXTRA; sendCompletedIntent attaches the
     * inventory only when the status equals the success value.
     */
    public static int IABRESULTS_RECEIVED_STATUS_SUCCESS = 0x01;
    public static int IABRESULTS_RECEIVED_STATUS_FAILED = 0x00;

    public static String TAG = "DP.IabLoaderService";

    public IabLoaderService() {
        super("IabLoaderService");
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "IabUpdater service intent received");

        // Catches failures while creating the helper or starting its setup, and reports them as a
        // failed status with no inventory.
        try {

            //Create an IABHelper class to query the service
            final IabHelper iabHelper = new IabHelper(this.getApplicationContext(), SettingsHelper.getIabPublicKey());
            iabHelper.enableDebugLogging(true);

            //Startup the IabHelper
            iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

                @Override
                public void onIabSetupFinished(IabResult result) {

                    Log.d(TAG, "IAB setup completed");

                    if (result.isSuccess()) {

                        if (iabHelper != null) {
                            //Query the IAB inventory
                            Log.d(TAG, "Setup successful, querying inventory...");
                            // These five ids are the extra product SKUs passed to the query, so a
                            // new product needs its id added to this list.
                            ArrayList<String> additionalSkus = new ArrayList<>();
                            additionalSkus.add("advanced_version");
                            additionalSkus.add("advanced_version_free");
                            additionalSkus.add("professional_version");
                            additionalSkus.add("professional_version_free");
                            additionalSkus.add("ultimate_version");

                            try {

                                // The inventory is processed before the success broadcast, so the
                                // stored settings are already updated when receivers are told. An
                                // exception from the query or from the processing sends a failure
                                // instead.
                                Inventory inv = iabHelper.queryInventory(true, additionalSkus);

                                //Process returned inventory
                                SettingsHelper.processIabInventory(getApplicationContext(), inv);
                                Log.v(TAG, inv.getDebugSummary());

                                //Report success
                                sendCompletedIntent(IABRESULTS_RECEIVED_STATUS_SUCCESS, inv);

                            } catch (Exception ex) {
                                sendCompletedIntent(IABRESULTS_RECEIVED_STATUS_FAILED, null);
                            }
                        }

                    } else {
                        //Unsuccessful setup
                        Log.e(TAG, "IabHelper Setup return unsuccessful");
                        sendCompletedIntent(IABRESULTS_RECEIVED_STATUS_FAILED, null);
                    }

                    //Dispose of the IabHelper
                    if (iabHelper != null) {
                        Log.d(TAG, "Destroying IAB Helper...");
                        // Placed after both branches so the helper is released whether setup
                        // succeeded or failed.
                        iabHelper.dispose();
                    }
                }
            });

        } catch (Exception ex) {

            //Error processing the query, report the failure
            Log.e(TAG, "Error processing IAB query: " + ex.getMessage());
            sendCompletedIntent(IABRESULTS_RECEIVED_STATUS_FAILED, null);
        }

        Log.d(TAG, "IabLoaderService handleIntent complete");
    }

    /**
     * Builds and sends the result intent. A failed status carries no inventory extra, so receivers
     * should read the inventory only after checking for the success value.
     */
    private void sendCompletedIntent(int status, Inventory inv){

        Intent updateIntent = new Intent(IABRESULTS_RECEIVED_ACTION);
        updateIntent.putExtra(IABRESULTS_RECEIVED_STATUSEXTRA, status);
        if (status == IABRESULTS_RECEIVED_STATUS_SUCCESS)
            updateIntent.putExtra(IABRESULTS_RECEIVED_INVENTORYEXTRA, inv);
        Log.d(TAG, String.format("Delivering results with status: %d", status));
        // Sent through LocalBroadcastManager, so only receivers registered with it inside this
        // app's process get the result.
        LocalBroadcastManager.getInstance(this).sendBroadcast(updateIntent);
    }
}
