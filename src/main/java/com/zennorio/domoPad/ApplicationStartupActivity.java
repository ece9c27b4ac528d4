package com.zennorio.domoPad;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.zennorio.domoPad.guiBase.activities.IndigoDroidActivity;
import com.zennorio.domoPad.homeDashboard.HomeDashboard;
import com.zennorio.domoPad.indigoControlPages.activities.IndigoControlPageNativeDisplayActivity;
import com.zennorio.domoPad.indigoControlPages.dataAccess.IndigoControlPageDefinition;
import com.zennorio.domoPad.indigoDevices.activities.IndigoDevicesActivity;

/**
 * This special activity should always be the first started by any intent in this application
 *
 * Its purpose is to be an activity which has no UI itself,
 * but which launches the real application-defined
 * main activity (preferred dashboard page)
 */
public class ApplicationStartupActivity extends IndigoDroidActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The screen it starts sends an unconfigured install to the welcome screen
        mBypassWelcomeMessage = true;
        super.onCreate(savedInstanceState);

        // Determine which screen should be shown by default
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Intent defaultScreenLaunchIntent = null;
        String defaultScreenPreference = preferences.getString("prefKey_guiOptionsCategory_defaultScreen", "DASHBOARD");
        if (defaultScreenPreference.equalsIgnoreCase("DEVICES")) {
            defaultScreenLaunchIntent = new Intent(this, IndigoDevicesActivity.class);
        } else if (defaultScreenPreference.equalsIgnoreCase("CONTROLPAGE")) {

            // Get control page definition object
            long controlPageId = preferences.getLong("prefKey_guiOptionsCategory_defaultScreen_controlPageId", 0);
            if (controlPageId > 0) {

                IndigoControlPageDefinition defaultControlPageDefinition = new IndigoControlPageDefinition(
                        controlPageId,
                        false,
                        preferences.getString("prefKey_guiOptionsCategory_defaultScreen_controlPage", ""));

                defaultScreenLaunchIntent = new Intent(this, IndigoControlPageNativeDisplayActivity.class);
                defaultScreenLaunchIntent.putExtra("CPDEFINITION", defaultControlPageDefinition);
            }
        }

        // If for some reason the above preference hasn't been set or is invalid, fall back to default dashboard
        if (defaultScreenLaunchIntent == null) {
            defaultScreenLaunchIntent = new Intent(this, HomeDashboard.class);
        }

        // Start the screen that the user prefers
        startActivity(defaultScreenLaunchIntent);
    }
}
