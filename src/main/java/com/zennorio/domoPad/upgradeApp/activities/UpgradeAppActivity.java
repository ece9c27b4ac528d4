package com.zennorio.domoPad.upgradeApp.activities;

import com.zennorio.domoPad.guiBase.activities.NavDrawerActivity;
import com.zennorio.domoPad.upgradeApp.fragments.DiscountCodeEntryFragment;

// SHELL: to be written in full (issue 10)
public class UpgradeAppActivity extends NavDrawerActivity implements DiscountCodeEntryFragment.DiscountCodeEntryListener {
    @Override
    public void onDiscountCodeValidated(String email, String code) { }
}
