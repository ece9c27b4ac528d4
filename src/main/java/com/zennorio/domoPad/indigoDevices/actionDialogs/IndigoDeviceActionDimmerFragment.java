package com.zennorio.domoPad.indigoDevices.actionDialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.guiBase.fragments.IndigoDeviceActionFragment;
import com.zennorio.domoPad.indigoDevices.dataAccess.IndigoDevice;
import com.zennorio.domoPad.indigoDevices.dataAccess.IndigoDeviceCommandParameter;
import java.util.Locale;

/**
 * GUI for action dialog for dimmer devices
 *
 */
public class IndigoDeviceActionDimmerFragment extends IndigoDeviceActionFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
  private static final String ANALYTICS_NAME="ActionDialog~Dimmer";
  
  /**
   * Kept as a field so the slider callbacks can update the number without looking the view up
   * again.
   */
  TextView mDisplayValueView;
  
  /**
   * Create a new instance of the fragment for the specified device
   * 
   * @param indigoDevice the device that this dialog will represent
   * @return a new instance of the fragment
   */
  public static IndigoDeviceActionDimmerFragment createInstance(IndigoDevice indigoDevice)
  {
    //create the fragment
    IndigoDeviceActionDimmerFragment newFragment=new IndigoDeviceActionDimmerFragment();
    
    //attach the passed in device
    newFragment.mIndigoDevice=indigoDevice;
    newFragment.mGoogleAnalyticsScreenName = ANALYTICS_NAME;
    
    //return the new fragment
    return newFragment;
  }
  
  /**
   * Instantiates a new instance of the fragment
   */
  public IndigoDeviceActionDimmerFragment()
  {
    super();
    this.mGoogleAnalyticsScreenName = ANALYTICS_NAME;
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
  {

    //inflate the UI
    View actionsLayout = inflater.inflate(R.layout.fragment_indigo_devices_action_dimmer, container, false);
    
    //set the device type, name, state
    ImageView deviceTypeImageIcon = (ImageView)actionsLayout.findViewById(R.id.indigoDeviceActionTypeIcon);
    deviceTypeImageIcon.setImageResource(mIndigoDevice.getListItemIcon());
    TextView deviceNameTextView=(TextView)actionsLayout.findViewById(R.id.indigoDeviceActionName);
    deviceNameTextView.setText(mIndigoDevice.getDeviceName());
    TextView deviceTypeTextView=(TextView)actionsLayout.findViewById(R.id.indigoDeviceActionType);
    deviceTypeTextView.setText(mIndigoDevice.getDeviceTypeName());
    
    //add the initial brightness display
    mDisplayValueView=(TextView)actionsLayout.findViewById(R.id.deviceActionDimmerBrightnessDisplay);
    // The raw state string is shown here and parsed for the slider below. parseInt throws
    // NumberFormatException if the state is missing or not an integer.
    mDisplayValueView.setText(mIndigoDevice.getDeviceStates().get("brightnessLevel"));
    
    //add the brightness slider range values
    SeekBar slider = (SeekBar)actionsLayout.findViewById(R.id.deviceActionDimmerSlider);
    // Range is 0..100. Progress is sent unchanged as the brightness amount, e.g. position 40 sends
    // Amount=40.
    slider.setMax(100);
    slider.setProgress(Integer.parseInt(mIndigoDevice.getDeviceStates().get("brightnessLevel")));
    slider.setOnSeekBarChangeListener(this);
    
    //add click handlers to buttons
    ((Button)actionsLayout.findViewById(R.id.deviceActionDimmerTurnOff)).setOnClickListener(this);
    ((Button)actionsLayout.findViewById(R.id.deviceActionDimmerTurnOn)).setOnClickListener(this);

    //return the UI
    return actionsLayout;
  }

  @Override
  public void onClick(View v) 
  {
    if (v.getId()==R.id.deviceActionDimmerTurnOff)
    {
      // On and off send fixed commands. The slider position waits for the next server update.
      mEventListener.onActionExecuted(mIndigoDevice, mIndigoDevice.getDeviceCommandPayload(IndigoDevice.DeviceCommand.TURNOFF));      
    }
    else if (v.getId()==R.id.deviceActionDimmerTurnOn)
    {
      mEventListener.onActionExecuted(mIndigoDevice, mIndigoDevice.getDeviceCommandPayload(IndigoDevice.DeviceCommand.TURNON));      
    }
  }

  /**
   * Fires for both user drags and setProgress calls, so the label also follows server updates. No
   * command is sent from here.
   */
  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
  {
    //update the display with the current slider value
    mDisplayValueView.setText(String.format("%d", progress));
  }
  
  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {}

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) 
  {
    //send the selected brightness to the indigo device
    mEventListener.onActionExecuted(mIndigoDevice, mIndigoDevice.getDeviceCommandPayload(IndigoDevice.DeviceCommand.SETBRIGHTNESS, new IndigoDeviceCommandParameter("Amount", IndigoDeviceCommandParameter.ParameterType.INTEGER, String.format(Locale.US, "%d", seekBar.getProgress()))));
  }

  @Override
  public void onDeviceUpdatedFromServer(IndigoDevice indigoDeviceModel)
  {
    //update the indigo device tied to this fragment dialog
    mIndigoDevice=indigoDeviceModel;
    
    //update the current dialog UI with the new data if it's available
    View actionsView=getView();
    if ((actionsView != null) && (indigoDeviceModel != null))
    {
      //update the device type icon (may have changed if device is auto-updating)
      ImageView deviceTypeImageIcon = (ImageView)actionsView.findViewById(R.id.indigoDeviceActionTypeIcon);
      deviceTypeImageIcon.setImageResource(mIndigoDevice.getListItemIcon());
      
      //update the state display
      SeekBar slider = (SeekBar)actionsView.findViewById(R.id.deviceActionDimmerSlider);
      // Skipped while the user holds the slider, so a server update does not move it under their
      // finger.
      if (!slider.isPressed())
      {
        slider.setProgress(Integer.parseInt(mIndigoDevice.getDeviceStates().get("brightnessLevel")));        
        // Rebinds the field to the label in the current view.
        mDisplayValueView=(TextView)actionsView.findViewById(R.id.deviceActionDimmerBrightnessDisplay);
        mDisplayValueView.setText(mIndigoDevice.getDeviceStates().get("brightnessLevel"));
      }
    }
  }
}
