/*
 * A screen that tells the user a section needs an upgrade, optionally showing that section's icon,
 * with an "upgrade now" button that opens UpgradeAppActivity. The icon is set by createInstance
 * and kept across recreation through the saved-instance bundle.
 */
package com.zennorio.domoPad.upgradeApp.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.guiBase.fragments.DomoPadFragment;
import com.zennorio.domoPad.upgradeApp.activities.UpgradeAppActivity;

public class UpgradeRequiredFragment extends DomoPadFragment implements View.OnClickListener {
    private static final String ANALYTICS_NAME = "Upgrade~RequiredMsg";
    /**
     * -1 means no icon; onCreateView sets the image only when the id is greater than 0.
     */
    private int mSectionIconId = -1;

    public UpgradeRequiredFragment() {
        mGoogleAnalyticsScreenName = ANALYTICS_NAME;
    }

    /**
     * Stores the icon on the field rather than in an arguments bundle; onSaveInstanceState and
     * onCreate carry it across recreation.
     */
    public static UpgradeRequiredFragment createInstance(int sectionIconRes)
    {
        UpgradeRequiredFragment fragment = new UpgradeRequiredFragment();
        fragment.mSectionIconId = sectionIconRes;
        fragment.mGoogleAnalyticsScreenName = ANALYTICS_NAME;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(savedInstanceState != null) {
            mSectionIconId = savedInstanceState.getInt("mSectionIconId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        //Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_upgrade_required, container, false);

        rootView.findViewById(R.id.upgradeNow).setOnClickListener(this);

        // Any value of 0 or below, including the default -1, leaves the layout's own image in
        // place.
        if(mSectionIconId > 0)
            ((ImageView) rootView.findViewById(R.id.sectionIcon)).setImageResource(mSectionIconId);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Written under the key that onCreate reads back.
        outState.putInt("mSectionIconId", mSectionIconId);
    }

    @Override
    public void onClick(View v) {
        //Simply redirect to the upgrade GUI
        Intent launchUpgradeGUI = new Intent(getActivity(), UpgradeAppActivity.class);
        // Every click on this fragment's listener opens the upgrade activity; only the upgradeNow
        // button is wired to it.
        startActivity(launchUpgradeGUI);
    }
}
