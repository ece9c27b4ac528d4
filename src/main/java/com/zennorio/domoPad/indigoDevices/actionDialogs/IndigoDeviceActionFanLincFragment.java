package com.zennorio.domoPad.indigoDevices.actionDialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.guiBase.fragments.IndigoDeviceActionFragment;
import com.zennorio.domoPad.indigoDevices.dataAccess.IndigoDevice;
import com.zennorio.domoPad.indigoDevices.dataAccess.IndigoDeviceCommandParameter;
import com.zennorio.domoPad.uiViews.SegmentedRadioGroup;

/**
 * GUI for action dialog for FanLinc devices
 *
 */
public class IndigoDeviceActionFanLincFragment extends IndigoDeviceActionFragment implements View.OnClickListener
{
  /**
   * Screen name reported to analytics. It is set both in createInstance and in the constructor.
   */
  private static final String ANALYTICS_NAME="ActionDialog~FanLinc";
  
  /**
   * Create a new instance of the fragment for the specified device
   * 
   * @param indigoDevice the device that this dialog will represent
   * @return a new instance of the fragment
   */
  public static IndigoDeviceActionFanLincFragment createInstance(IndigoDevice indigoDevice)
  {
    //create the fragment
    IndigoDeviceActionFanLincFragment newFragment=new IndigoDeviceActionFanLincFragment();
    
    //attach the passed in device
    newFragment.mIndigoDevice=indigoDevice;
    newFragment.mGoogleAnalyticsScreenName = ANALYTICS_NAME;
    
    //return the new fragment
    return newFragment;
  }
  
  /**
   * Instantiates a new instance of the fragment
   */
  public IndigoDeviceActionFanLincFragment()
  {
    super();
    this.mGoogleAnalyticsScreenName = ANALYTICS_NAME;
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
  {
    //inflate the UI
    View actionsLayout = inflater.inflate(R.layout.fragment_indigo_devices_action_fanlinc, container, false);
    
    //set the device type, name, state
    ImageView deviceTypeImageIcon = (ImageView)actionsLayout.findViewById(R.id.indigoDeviceActionTypeIcon);
    deviceTypeImageIcon.setImageResource(mIndigoDevice.getListItemIcon());
    TextView deviceNameTextView=(TextView)actionsLayout.findViewById(R.id.indigoDeviceActionName);
    deviceNameTextView.setText(mIndigoDevice.getDeviceName());
    TextView deviceTypeTextView=(TextView)actionsLayout.findViewById(R.id.indigoDeviceActionType);
    deviceTypeTextView.setText(mIndigoDevice.getDeviceTypeName());
    
    //setup the segmented group for the device type
    setupSegmentForDevice(actionsLayout);
    
    //return the UI
    return actionsLayout;
  }
  
  @Override
  public void onClick(View v) 
  {
    // Each segment's tag must be a String holding its speed value, sent as an integer parameter.
    // Any other tag type throws ClassCastException.
    mEventListener.onActionExecuted(mIndigoDevice, mIndigoDevice.getDeviceCommandPayload(IndigoDevice.DeviceCommand.SETFANSPEED, new IndigoDeviceCommandParameter("Value", IndigoDeviceCommandParameter.ParameterType.INTEGER, (String)v.getTag())));
  }
  
  @Override
  public void onDeviceUpdatedFromServer(IndigoDevice indigoDeviceModel)
  {
    //update the indigo device tied to this fragment dialog
    mIndigoDevice=indigoDeviceModel;

    //update the current dialog UI with the new data if it's available
    View actionsView=getView();
    if (actionsView != null)
    {
      setupSegmentForDevice(actionsView);
    }
  }
  
  /**
   * Runs on create and on every server update. Listeners are set on the segments that aren't the
   * current speed and cleared from the one that is, so clicking the current speed sends nothing.
   */
  protected void setupSegmentForDevice(View actionsView)
  {
    //get the current segment id
    int currentSelectedSegmentIndex=Integer.parseInt(mIndigoDevice.getDeviceStates().get("speedIndex"));
    // Off is the default id, so unlike the other segments it needs no branch to select it.
    int currentSelectedSegmentId=R.id.deviceActionFanLincSpeedOff;
    
    //attach click handlers to the segments that aren't currently selected
    RadioButton offSegment=(RadioButton)actionsView.findViewById(R.id.deviceActionFanLincSpeedOff);
    if (currentSelectedSegmentIndex != 0)
    { 
      offSegment.setOnClickListener(this);
    }
    else
    {
      offSegment.setOnClickListener(null);
    }
    
    RadioButton lowSegment=(RadioButton)actionsView.findViewById(R.id.deviceActionFanLincSpeedLow);
    if (currentSelectedSegmentIndex==1)
    {
      currentSelectedSegmentId=R.id.deviceActionFanLincSpeedLow;
      lowSegment.setOnClickListener(null);
    }
    else
    {
      lowSegment.setOnClickListener(this);
    }

    RadioButton medSegment=(RadioButton)actionsView.findViewById(R.id.deviceActionFanLincSpeedMed);
    if (currentSelectedSegmentIndex==2)
    {
      currentSelectedSegmentId=R.id.deviceActionFanLincSpeedMed;
      medSegment.setOnClickListener(null);
    }
    else
    {
      medSegment.setOnClickListener(this);
    } 
    
    RadioButton highSegment=(RadioButton)actionsView.findViewById(R.id.deviceActionFanLincSpeedHigh);
    if (currentSelectedSegmentIndex==3)
    {
      currentSelectedSegmentId=R.id.deviceActionFanLincSpeedHigh;
      highSegment.setOnClickListener(null);
    }
    else
    {
      highSegment.setOnClickListener(this);
    }
    
    //update the display
    SegmentedRadioGroup speedGroup=(SegmentedRadioGroup)actionsView.findViewById(R.id.deviceActionFanLincRadioGroup);
    // check() does not fire the segments' click listeners, so reflecting the current speed sends
    // no command.
    speedGroup.check(currentSelectedSegmentId);
  }
}
