package com.zennorio.domoPad.indigoDevices.actionDialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.guiBase.fragments.IndigoDeviceActionFragment;
import com.zennorio.domoPad.helpAndSettings.utilities.SettingsHelper;
import com.zennorio.domoPad.indigoDevices.dataAccess.IndigoDevice;
import java.util.Locale;

/**
 * GUI for action dialog for the DomoPad for Android app
 *
 */
public class IndigoDeviceActionAndroidClientFragment extends IndigoDeviceActionFragment implements View.OnClickListener
{
  /**
   * Screen name reported to analytics. It is set both in createInstance and in the constructor.
   */
  private static final String ANALYTICS_NAME="ActionDialog~AndroidClient";
  
  /**
   * Create a new instance of the fragment for the specified device
   * 
   * @param indigoDevice the device that this dialog will represent
   * @return a new instance of the fragment
   */
  public static IndigoDeviceActionAndroidClientFragment createInstance(IndigoDevice indigoDevice)
  {
    //create the fragment
    IndigoDeviceActionAndroidClientFragment newFragment=new IndigoDeviceActionAndroidClientFragment();
    
    //attach the passed in device
    newFragment.mIndigoDevice=indigoDevice;
    newFragment.mGoogleAnalyticsScreenName = ANALYTICS_NAME;
    
    //return the new fragment
    return newFragment;
  }
  
  /**
   * Instantiates a new instance of the fragment
   */
  public IndigoDeviceActionAndroidClientFragment()
  {
    super();
    // Setting it in the no-arg constructor means an instance the framework recreates still carries
    // the screen name.
    this.mGoogleAnalyticsScreenName = ANALYTICS_NAME;
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
  {
    //inflate the UI
    View actionsLayout = inflater.inflate(R.layout.fragment_indigo_devices_androidclient, container, false);

    //work out the registration status
    String deviceRegistrationId="";
    // A missing property is treated as an empty id, which means no device is registered.
    if (mIndigoDevice.getDeviceProperties().containsKey("deviceRegistrationId"))
    {
      deviceRegistrationId=mIndigoDevice.getDeviceProperties().get("deviceRegistrationId");
    }
    
    //get the device's pairing Id
    String pairingId=SettingsHelper.getDomoPadPairingId(getActivity());
    
    //set the device type, name, state
    ImageView deviceTypeImageIcon = (ImageView)actionsLayout.findViewById(R.id.indigoDeviceActionTypeIcon);
    deviceTypeImageIcon.setImageResource(mIndigoDevice.getListItemIcon());
    TextView deviceNameTextView=(TextView)actionsLayout.findViewById(R.id.indigoDeviceActionName);
    deviceNameTextView.setText(mIndigoDevice.getDeviceName());
    TextView deviceTypeTextView=(TextView)actionsLayout.findViewById(R.id.indigoDeviceActionType);
    deviceTypeTextView.setText(mIndigoDevice.getDeviceTypeName());
    
    //add the current status
    TextView registrationStatus=(TextView)actionsLayout.findViewById(R.id.deviceActionAndroidClientRegistrationStatus);
    // Three states: this install's pairing id is the registered one, nothing is registered, or
    // another install holds the registration.
    if (!"".equals(deviceRegistrationId) && pairingId.equals(deviceRegistrationId))
    {
      registrationStatus.setText(R.string.indigoDevices_actions_androidClient_registeredValue);
    }
    else if ("".equals(deviceRegistrationId))
    {
      registrationStatus.setText(R.string.indigoDevices_actions_androidClient_unregisteredValue);  
    }
    else
    {
      registrationStatus.setText(R.string.indigoDevices_actions_androidClient_registeredAnotherValue);
    }

    //add the unregister button
    Button unregisterButton=(Button)actionsLayout.findViewById(R.id.deviceActionAndroidClientUnregister);
    // Unregister is offered only when this install holds the registration. INVISIBLE keeps the
    // button's layout space.
    if (!"".equals(deviceRegistrationId) && deviceRegistrationId.equals(pairingId))
    {
      unregisterButton.setOnClickListener(this);
    }
    else
    {
      unregisterButton.setVisibility(View.INVISIBLE);
    }

    //add the register button
    Button registerButton=(Button)actionsLayout.findViewById(R.id.deviceActionAndroidClientRegister);
    // Register is offered only when nothing is registered, so it never takes over another
    // install's registration. allowOverwrite "0" is sent as well.
    if ("".equals(deviceRegistrationId))
    {
      registerButton.setOnClickListener(this);
    }
    else
    {
      registerButton.setVisibility(View.INVISIBLE);
    }
        
    //return the view;
    return actionsLayout;
  }

  @Override
  public void onClick(View v) 
  {
    //get the device's pairing Id
    String pairingId=SettingsHelper.getDomoPadPairingId(getActivity());

    //handle the click of the unregister button
    if (v.getId()==R.id.deviceActionAndroidClientUnregister)
    {
      // The arguments after the command name are key,value pairs. deviceId is the Indigo item id
      // in decimal, e.g. "1234".
      mEventListener.onDomoPadActionExecuted(mIndigoDevice, true, "unregisterAndroidDevice", "deviceId", String.format(Locale.US, "%d", mIndigoDevice.getIndigoItemId()), "pairingId", pairingId, "allowOverwrite", "0");
    }
    else if (v.getId()==R.id.deviceActionAndroidClientRegister)
    {
      //check if we need to create a pairingId first
      if ("".equals(pairingId))
      {
        // A pairing id is created only on the first register, so an install that never registers
        // never gets one.
        pairingId=SettingsHelper.createNewDomoPadPairingId(getActivity());
      }

      mEventListener.onDomoPadActionExecuted(mIndigoDevice, true, "registerAndroidDevice", "deviceId", String.format(Locale.US, "%d", mIndigoDevice.getIndigoItemId()), "pairingId", pairingId, "allowOverwrite", "0");
    }
  }
}
