/*
 * Shows a video feed for one Indigo device, or for a bare video URI, inside a single fragment. On
 * first creation it reads the device and URI from the launching intent. On recreation it reads
 * them from the bundle written by onSaveInstanceState. The feed fragment is added only on first
 * creation.
 */
package com.zennorio.domoPad.indigoDevices.activities;

import android.content.Intent;
import android.os.Bundle;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.guiBase.activities.IndigoDroidActivity;
import com.zennorio.domoPad.indigoDevices.actionDialogs.IndigoDeviceActionVideoFeed;
import com.zennorio.domoPad.indigoDevices.dataAccess.IndigoDevice;

public class IndigoDevicesVideoFeedActivity extends IndigoDroidActivity {

    /**
     * Intent extra keys read in onCreate; a caller must use these exact names when starting this
     * activity.
     */
    public final static String DEVICE_PARCABLE = "DeviceInstance";
    public final static String VIDEOURI_EXTRA = "VideoUri";
    public final static String VIDEO_FRAGMENT_TAG = "VideoDisplayFragment";

    private IndigoDevice mIndigoDevice;
    private String mVideoUri;

    public IndigoDevicesVideoFeedActivity()
    {
        mOptionsMenuId = R.menu.home_dashboard;
        mSetupActionBarBackNavigation = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_indigo_devices_videofeed);

        // A null bundle means a fresh launch, so values come from the intent; otherwise the keys
        // written in onSaveInstanceState are read back.
        if (savedInstanceState == null) {
            Intent launchingIntent = getIntent();
            mIndigoDevice = launchingIntent.getParcelableExtra(DEVICE_PARCABLE);
            mVideoUri = launchingIntent.getStringExtra(VIDEOURI_EXTRA);
        } else {
            mIndigoDevice = savedInstanceState.getParcelable("mIndigoDevice");
            mVideoUri = savedInstanceState.getString("mVideoUri");
        }

        // A URI-only launch has no device, so the default title stays.
        if (mIndigoDevice != null) {
            setTitle(mIndigoDevice.getDeviceName());
        }

        // Add the appropriate video view fragment
        if (savedInstanceState == null) {
            // After recreation the fragment manager restores the fragment already added, so adding
            // it again would show a second copy.
            IndigoDeviceActionVideoFeed videoFeedDialog;

            // The device takes precedence over the URI; with neither present, the URI overload
            // receives null.
            if (mIndigoDevice != null) {
                videoFeedDialog   = IndigoDeviceActionVideoFeed.createInstance(mIndigoDevice);
            } else {
                videoFeedDialog   = IndigoDeviceActionVideoFeed.createInstance(mVideoUri);
            }
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.indigoDevicesMainContent, videoFeedDialog, VIDEO_FRAGMENT_TAG)
                    .commit();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // These keys must match the ones read back in onCreate.
        savedInstanceState.putParcelable("mIndigoDevice", mIndigoDevice);
        savedInstanceState.putString("mVideoUri", mVideoUri);
    }
}
