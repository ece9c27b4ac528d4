/*
 * Dialog fragment that shows actions for one device in a narrow, non-focusable popup. The host
 * activity must implement the device action listener. The device is restored from saved state when
 * the dialog is recreated. The haptic-feedback preference is read when the fragment attaches, and
 * subclasses pass it to their buttons through setupActionButtion, which also makes the fragment
 * their click handler.
 */
package com.zennorio.domoPad.guiBase.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.indigoDevices.Utilities.DeviceActionImageButton;
import com.zennorio.domoPad.indigoDevices.actionDialogs.IndigoDeviceActionDialogListener;
import com.zennorio.domoPad.indigoDevices.dataAccess.IndigoDevice;

public class IndigoDeviceActionFragment extends DomoPadDialogFragment {
	
	protected IndigoDeviceActionDialogListener mEventListener = null;
	protected IndigoDevice mIndigoDevice = null;
	/**
	 * Nothing here sets it, so it stays false unless a subclass assigns it.
	 */
	protected boolean mPersistThroughActions = false;
	protected boolean mEnableHapticFeedback;
	
	public long getShownDeviceId() {
		// Requires mIndigoDevice to be set before this is called.
		return mIndigoDevice.getIndigoItemId();
	}
	
	public boolean getPersistThroughActions() {
		return mPersistThroughActions;
	}
	
	public IndigoDeviceActionFragment() {
		// Setting this makes the base onResume size the window to this dimension.
		mDialogLayoutWidthResource = R.dimen.deviceActionView_popupDialog_width;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog newDialog = super.onCreateDialog(savedInstanceState);
		// The popup window will not take input focus, so focus stays with the window underneath
		// it.
		newDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		return newDialog;
	}
	
	@Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        try {
        	// The host activity must implement the listener; the cast failure is rethrown with a
        	// clearer message.
        	mEventListener = (IndigoDeviceActionDialogListener)context;
        	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    		// Read here, before any buttons are set up, and defaults to true.
    		mEnableHapticFeedback = sharedPreferences.getBoolean("prefKey_guiOptionsCategory_useHapticFeedback", true);
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement IndigoDeviceActionDialogListener");
        }
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// setStyle must run before the dialog is built, and onCreate runs before onCreateDialog.
    	setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    	
    	if (savedInstanceState != null) {
    		// Restored only on recreation; on first creation this leaves mIndigoDevice as it was.
    		mIndigoDevice = (IndigoDevice)savedInstanceState.getParcelable("mIndigoDevice");
    	}
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("mIndigoDevice", mIndigoDevice);
	}
	
	/**
	 * Empty hook that subclasses override to refresh their views with new device data.
	 */
	public void onDeviceUpdatedFromServer(IndigoDevice updatedIndigoDevice) {
	}
	
	protected void setupActionButtion(View button) {
		// The subclass must implement View.OnClickListener, or this cast throws.
		button.setOnClickListener((View.OnClickListener)this);
		// The haptic setting applies only to DeviceActionImageButton; other views just get the
		// click listener.
		if (button instanceof DeviceActionImageButton) {
			((DeviceActionImageButton)button).setEnableHapticFeedback(mEnableHapticFeedback);
		}
	}

}
