/*
 * Hosts the upgrade screen inside the navigation drawer: on first creation it adds
 * UpgradeAppHomeFragment under a fixed tag, and later finds it again by that tag to hand it two
 * things, the store purchase screen's result and a validated discount code. The discount dialog
 * opens from the options menu under its own tag. When the dialog's listener reports a valid code,
 * this activity dismisses the dialog and switches the home fragment to discounted rates.
 */
package com.zennorio.domoPad.upgradeApp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.DialogFragment;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.guiBase.activities.NavDrawerActivity;
import com.zennorio.domoPad.upgradeApp.fragments.DiscountCodeEntryFragment;
import com.zennorio.domoPad.upgradeApp.fragments.UpgradeAppHomeFragment;

/**
 * Shows the app's editions with the store's prices and buys upgrades. A menu item opens the
 * discount code dialog; a validated code switches the prices to the discounted rates.
 */
public class UpgradeAppActivity extends NavDrawerActivity implements DiscountCodeEntryFragment.DiscountCodeEntryListener {
    /**
     * Both lookups by tag depend on these exact strings matching the tags used when the fragment
     * is added and when the dialog is shown.
     */
    private static final String UPGRADE_HOME_FRAGMENT_TAG = "UpgradeAppHomeFragment";
    private static final String DISCOUNT_CODE_FRAGMENT_TAG = "DiscountCodeEntryFragment";

    /**
     * Sets fields inherited from NavDrawerActivity, so they hold their values before onCreate
     * runs.
     */
    public UpgradeAppActivity() {
        mOptionsMenuId = R.menu.upgrade_app;
        mStartFragmentTags.add(UPGRADE_HOME_FRAGMENT_TAG);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_indigo_listactivity);

        // After a recreation the fragment manager restores the home fragment itself, so adding it
        // again here would leave two copies under the same tag.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.indigoListMainContent, new UpgradeAppHomeFragment(), UPGRADE_HOME_FRAGMENT_TAG)
                    .commit();
        }
    }

    /**
     * Returns null if the fragment has not been added yet.
     */
    private UpgradeAppHomeFragment getHomeFragment() {
        return (UpgradeAppHomeFragment) getSupportFragmentManager().findFragmentByTag(UPGRADE_HOME_FRAGMENT_TAG);
    }

    /**
     * The store's purchase screen was started from this activity, so its result arrives here; the
     * home fragment's billing helper handles it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Calling super first keeps the base class's own result handling. The purchase screen was
        // started by the activity, so its result reaches the fragment only through the explicit
        // call below.
        super.onActivityResult(requestCode, resultCode, data);
        UpgradeAppHomeFragment homeFragment = getHomeFragment();
        if (homeFragment != null) {
            homeFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.upgradeApp_menu_discountCode) {
            // The tag lets onDiscountCodeValidated find this dialog again and dismiss it.
            new DiscountCodeEntryFragment().show(getSupportFragmentManager(), DISCOUNT_CODE_FRAGMENT_TAG);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDiscountCodeValidated(String email, String code) {
        // The dialog may already be gone, for example after rotation or dismissal, so the lookup
        // can return null.
        DialogFragment discountCodeDialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag(DISCOUNT_CODE_FRAGMENT_TAG);
        if (discountCodeDialog != null) {
            discountCodeDialog.dismiss();
        }

        UpgradeAppHomeFragment homeFragment = getHomeFragment();
        if (homeFragment != null) {
            // Passes the email and code that were checked, along with the flag that switches the
            // prices.
            homeFragment.setShowDiscountedRates(true, email, code);
        }
    }
}
