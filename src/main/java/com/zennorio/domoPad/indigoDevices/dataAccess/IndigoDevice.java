/*
 * Models one device reported by the home-automation server as an Android Parcelable: its identity,
 * class, protocol, plugin identifiers and two string maps, one for runtime states and one for
 * configuration properties. The data-carrying constructors and the Parcel constructor both end by
 * calling determineDeviceGUIType. That call turns the plugin IDs, class, native type and
 * properties into a DeviceGUIType. The derived type is not written to the parcel, so it is rebuilt
 * whenever an instance is unparceled. List views then ask for an icon resource and a display
 * string, both worked out from the GUI type, the resolved status-image code and the state map.
 * Commands are serialized into an XML packet that carries this device's item id and any parameter
 * XML.
 */
package com.zennorio.domoPad.indigoDevices.dataAccess;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoItemBase;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Inherits indigoItemId and isDirectory from its base class; every constructor sets both, and both
 * travel through the parcel with the rest of the fields.
 */
public class IndigoDevice extends IndigoItemBase implements Parcelable {
	
	public final static String GENERIC_STATENAME_BATTERYLEVEL						= "batteryLevel";								// device state name for indicating battery-level
	/**
	 * Operating-mode codes, compared with the integer parsed from the hvacOperationMode state for
	 * the list icon and for the setpoint text. The program modes share text with their plain
	 * counterparts, while the fan modes 7 and 8 fall through to the defaults in both places.
	 */
	public final static int THERMOSTAT_MODE_OFF 							= 0;
	public final static int THERMOSTAT_MODE_HEAT 							= 1;
	public final static int THERMOSTAT_MODE_COOL 							= 2;
	public final static int THERMOSTAT_MODE_AUTO 							= 3;
	public final static int THERMOSTAT_MODE_PROGRAMHEAT 					= 4;
	public final static int THERMOSTAT_MODE_PROGRAMCOOL 					= 5;
	public final static int THERMOSTAT_MODE_PROGRAMAUTO 					= 6;
	public final static int THERMOSTAT_MODE_FANAUTO			 				= 7;
	public final static int THERMOSTAT_MODE_FANON 							= 8;
	public final static int THERMOSTAT_FAN_AUTO 							= 0;
	public final static int THERMOSTAT_FAN_ON 								= 1;
	public final static String ENERGYMON_PROPNAME_ACCUMBASETIME			 	= "AccumEnergyBaseTime";						// device property name indicating the starting date/time for energy accumulation
	/**
	 * This key and curEnergyLevel below feed the ENERGY_MONITOR line of getListItemStateDisplay; a
	 * missing or non-numeric value shows as n/a there rather than failing the whole line.
	 */
	public final static String ENERGYMON_STATENAME_ACCUMENERGYTOTAL	 		= "accumEnergyTotal";							// device state name indicating total kWh since creation of metering device
	public final static String ENERGYMON_STATENAME_ACCUMENERGYDELTA			= "accumEnergyTimeDelta";						// device state name indicate kWh since starting date/time of metering
	public final static String ENERGYMON_STATENAME_CURRENTENERGYLEVEL		= "curEnergyLevel";								// device state name indicating wattage currently being consumed/produced
	/**
	 * Read by getDeviceActionControlPage, which returns null when the property is absent.
	 */
	private final static String GLOBALPROPS_CUSTOMCP_ACTION_ID				= "DomoPadControlPage";							// device property name holding a custom control page for the device
	private static final String UNKNOWN_DEVICE_SHARED_SECRET				= "SHARED_SECRET_PLACEHOLDER";
	
	
	/**
	 * Chosen by determineDeviceGUIType and then switched on for both the list icon and the display
	 * text; UNKNOWN is the fallback when no rule matches, and it maps to the generic
	 * unknown-device icon.
	 */
	public enum DeviceGUIType {
		AVDEVICE,																									// base class of AV device
		AVDEVICE_DIRECTTV,																							// directTV device
		AVDEVICE_ITUNES,																							// an iTunes media server
		AVDEVICE_ROKU,																								// one of possibly (perhaps) many roku units
		AVDEVICE_TIVO,																								// one of possibly (perhaps) many Tivo units
		AVRECEIVER,
		AVRECEIVER_NILESAUDIO,																						// a Niles Audio receiver
		AVRECEIVER_ONKYO,																							// an Onkyo receiver
		AVRECEIVER_SONOS,																							// one of possibly (perhaps) many sonos units
		AVTELEVISION,
		AVTELEVISION_SHARP,																							// a SHarp tv/monitor
		AVTELEVISION_SONYBRAVIA,																					// a Sony TV/monitor
		AVZONE,																										// a zone of an a/v receiver such as Denon or Pioneer
		AVZONE_NILESAUDIO,																							// a zone of a Niles Audio receiver
		ENERGY_MONITOR,																								// monitor device (from Indigo's native energy monitoring support)
		FANLINC,																									// device is a FanLinc
		IOLINC,																										// device is an IOLinc
		LIGHT_DIMMER,																								// off/dimmed/on control
		LIGHT_ONOFF,																								// off/on control
		MILOCKCONTROLLER,																							// M/I Lock controller
		REMOTECLIENT_ANDROID_DEVICE,																				// another Android master client mobile device
		SECURITY_ALARM,																								// DSC security keypad device
		SECURITY_ZONE,																								// DSC security zone device
		SENSOR,																										// sensor other than what's explicitly listed
		SPRINKLER,																									// icon for sprinkler control
		THERMOSTAT,																									// parent type of thermostat
		TIMER,																										// up/down timer
		VIDEOFEED,																									// IP camera feed
		WEATHER,																									// icon for weather station
		UNKNOWN																										// don't know what this is -- default to returning generic "device" icon
	}
	
	/**
	 * Each constant maps to one command name string in getDeviceCommandPayload. The four setpoint
	 * up/down constants all map to the same name, so only the parameters appended to the payload
	 * tell them apart.
	 */
	public enum DeviceCommand {
		// device control commands
		TURNON,
		TURNOFF,
		TOGGLEONOFF,
		SETBRIGHTNESS,
		SETFANSPEED,
		
		// sprinkler control commands
		SPRINKLERNEXTZONE,
		SPRINKLERPAUSESCHED,
		SPRINKLERPREVZONE,
		SPRINKLERRESUMESCHED,
		SPRINKLERRUNLASTSCHED,
		SPRINKLERSTOPSCHED,
		SPRINKLERMANUALZONERUN,
		
		// hvac control commands
		THERMOSTAT_COOLSETPOINT_UP,
		THERMOSTAT_COOLSETPOINT_DOWN,
		THERMOSTAT_HEATSETPOINT_UP,
		THERMOSTAT_HEATSETPOINT_DOWN,
		THERMOSTAT_SETMODE
	}
	
	/**
	 * Compared against deviceClass as received from the server. These and the other int codes
	 * below are final fields with constant initializers, which is what lets them serve as case
	 * labels in the switch statements further down; making one non-final or computed would break
	 * compilation there.
	 */
	private final int DEVICECLASS_MISC = 0;																		// device class constants
	private final int DEVICECLASS_RELAY = 1;
	private final int DEVICECLASS_DIMMER = 2;
	private final int DEVICECLASS_SENSOR = 3;
	private final int DEVICECLASS_MULTIIO = 4;
	private final int DEVICECLASS_SPRINKLER = 5;
	private final int DEVICECLASS_THERMOSTAT = 6;
	@SuppressWarnings("unused")
	private final int DEVICECLASS_IR = 7;
	@SuppressWarnings("unused")
	private final int DEVICECLASS_VIDEO = 8;
	/**
	 * Speed-control class: counts as toggleable, and together with native type 302 it selects
	 * FANLINC.
	 */
	private final int DEVICECLASS_SPEEDCONTROL = 9;
	
	/**
	 * NOTSET is what the no-argument constructor uses. Only X10 and INSTEON get special address
	 * formatting, and PLUGIN makes getDeviceProtocolString return null.
	 */
	private final int DEVICEPROTOCOL_NOTSET = -1;																// device protocol constants
	private final int DEVICEPROTOCOL_X10 = 0;
	private final int DEVICEPROTOCOL_INSTEON = 1;
	@SuppressWarnings("unused")
	private final int DEVICEPROTOCOL_ZWAVE = 500;
	@SuppressWarnings("unused")
	private final int DEVICEPROTOCOL_ZIGBEE = 501;
	@SuppressWarnings("unused")
	private final int DEVICEPROTOCOL_UPB = 502;
	private final int DEVICEPROTOCOL_PLUGIN = 999;
	
	
	/**
	 * Codes for deviceStateImageResolved. AUTO, UNRESOLVED and NONE make getListItemIcon use the
	 * GUI-type icon; every other value goes through the resolved-state switch first.
	 */
	private final int DEVICE_STATUS_IMAGE_AUTO = 0;																// device status image constants
	private final int DEVICE_STATUS_IMAGE_UNRESOLVED = 1;
	private final int DEVICE_STATUS_IMAGE_NONE = 2;
	private final int DEVICE_STATUS_IMAGE_ERROR = 3;
	private final int DEVICE_STATUS_IMAGE_CUSTOM = 4;
	
	/**
	 * Codes are grouped by device family into numeric blocks of hundreds, with each family's
	 * variants numbered upward from its block start.
	 */
	private final int DEVICE_STATUS_IMAGE_POWER_OFF = 100;
	private final int DEVICE_STATUS_IMAGE_POWER_ON = 101;
	
	private final int DEVICE_STATUS_IMAGE_DIMMER_OFF = 200;
	private final int DEVICE_STATUS_IMAGE_DIMMER_ON = 201;
	
	private final int DEVICE_STATUS_IMAGE_FAN_OFF = 300;
	@SuppressWarnings("unused")
	private final int DEVICE_STATUS_IMAGE_FAN_LOW = 301;
	@SuppressWarnings("unused")
	private final int DEVICE_STATUS_IMAGE_FAN_MED = 302;
	@SuppressWarnings("unused")
	private final int DEVICE_STATUS_IMAGE_FAN_HIGH = 303;
	
	private final int DEVICE_STATUS_IMAGE_SPRINKLER_OFF = 400;
	private final int DEVICE_STATUS_IMAGE_SPRINKLER_ON = 401;
	
	private final int DEVICE_STATUS_IMAGE_HVAC_OFF = 500;
	private final int DEVICE_STATUS_IMAGE_HVAC_COOLMODE = 501;
	private final int DEVICE_STATUS_IMAGE_HVAC_HEATMODE = 502;
	private final int DEVICE_STATUS_IMAGE_HVAC_AUTOMODE = 503;
	private final int DEVICE_STATUS_IMAGE_HVAC_FANON = 504;
	private final int DEVICE_STATUS_IMAGE_HVAC_COOLING = 505;
	private final int DEVICE_STATUS_IMAGE_HVAC_HEATING = 506;
	
	private final int DEVICE_STATUS_IMAGE_SENSOR_OFF = 600;
	private final int DEVICE_STATUS_IMAGE_SENSOR_ON = 601;
	private final int DEVICE_STATUS_IMAGE_SENSOR_TRIPPED = 602;
	private final int DEVICE_STATUS_IMAGE_ENERGYMETER_OFF = 700;
	private final int DEVICE_STATUS_IMAGE_ENERGYMETER_ON = 701;
	private final int DEVICE_STATUS_IMAGE_LIGHTSENSOR = 800;
	private final int DEVICE_STATUS_IMAGE_LIGHTSENSOR_ON = 801;
	private final int DEVICE_STATUS_IMAGE_MOTIONSENSOR = 900;
	@SuppressWarnings("unused")
	private final int DEVICE_STATUS_IMAGE_MOTIONSENSOR_ON = 901;
	@SuppressWarnings("unused")
	private final int DEVICE_STATUS_IMAGE_DOORSENSOR_CLOSED = 1000;
	@SuppressWarnings("unused")
	private final int DEVICE_STATUS_IMAGE_DOORSENSOR_OPENED = 1001;
	@SuppressWarnings("unused")
	private final int DEVICE_STATUS_IMAGE_WINDOWSENSOR_CLOSED = 1100;
	@SuppressWarnings("unused")
	private final int DEVICE_STATUS_IMAGE_WINDOWSENSOR_OPENED = 1101;
	@SuppressWarnings("unused")
	private final int DEVICE_STATUS_IMAGE_TEMPERATURESENSOR = 1200;
	@SuppressWarnings("unused")
	private final int DEVICE_STATUS_IMAGE_TEMPERATURESENSOR_ON = 1201;
	@SuppressWarnings("unused")
	private final int DEVICE_STATUS_IMAGE_HUMIDITYSENSOR = 1300;
	@SuppressWarnings("unused")
	private final int DEVICE_STATUS_IMAGE_HUMIDIFIER_ON = 1301;
	@SuppressWarnings("unused")
	private final int DEVICE_STATUS_IMAGE_DEHUMIDIFIER_ON = 1302;
	
	@SuppressWarnings("unused")
	private final int DEVICE_STATUS_IMAGE_WINDSPEEDSENSOR = 5000;
	@SuppressWarnings("unused")
	private final int DEVICE_STATUS_IMAGE_WINDSPEEDSENSOR_LOW = 5001;
	@SuppressWarnings("unused")
	private final int DEVICE_STATUS_IMAGE_WINDSPEEDSENSOR_MED = 5002;
	@SuppressWarnings("unused")
	private final int DEVICE_STATUS_IMAGE_WINDSPEEDSENSOR_HIGH = 5003;
	@SuppressWarnings("unused")
	private final int DEVICE_STATUS_IMAGE_WINDDIRECTIONSENSOR = 5100;
	@SuppressWarnings("unused")
	private final int DEVICE_STATUS_IMAGE_WINDDIRECTIONSENSOR_NORTH = 5101;
	@SuppressWarnings("unused")
	private final int DEVICE_STATUS_IMAGE_WINDDIRECTIONSENSOR_NORTHEAST = 5102;
	@SuppressWarnings("unused")
	private final int DEVICE_STATUS_IMAGE_WINDDIRECTIONSENSOR_EAST = 5103;
	@SuppressWarnings("unused")
	private final int DEVICE_STATUS_IMAGE_WINDDIRECTIONSENSOR_SOUTHEAST = 5104;
	@SuppressWarnings("unused")
	private final int DEVICE_STATUS_IMAGE_WINDDIRECTIONSENSOR_SOUTH = 5105;
	@SuppressWarnings("unused")
	private final int DEVICE_STATUS_IMAGE_WINDDIRECTIONSENSOR_SOUTHWEST = 5106;
	@SuppressWarnings("unused")
	private final int DEVICE_STATUS_IMAGE_WINDDIRECTIONSENSOR_WEST = 5107;
	@SuppressWarnings("unused")
	private final int DEVICE_STATUS_IMAGE_WINDDIRECTIONSENSOR_NORTHWEST = 5108;
	
	private final int DEVICE_STATUS_IMAGE_BATTERYCHARGER = 10000;
	@SuppressWarnings("unused")
	private final int DEVICE_STATUS_IMAGE_BATTERYCHARGER_ON = 10001;
	private final int DEVICE_STATUS_IMAGE_BATTERYLEVEL = 10100;
	private final int DEVICE_STATUS_IMAGE_BATTERYLEVEL_LOW = 10101;
	@SuppressWarnings("unused")
	private final int DEVICE_STATUS_IMAGE_BATTERYLEVEL_25 = 10102;
	@SuppressWarnings("unused")
	private final int DEVICE_STATUS_IMAGE_BATTERYLEVEL_50 = 10103;
	@SuppressWarnings("unused")
	private final int DEVICE_STATUS_IMAGE_BATTERYLEVEL_75 = 10104;
	@SuppressWarnings("unused")
	private final int DEVICE_STATUS_IMAGE_BATTERYLEVEL_HIGH = 10105;
	
	private final int DEVICE_STATUS_IMAGE_TIMER_OFF = 11000;
	private final int DEVICE_STATUS_IMAGE_TIMER_ON = 11001;
	
	private final int DEVICE_STATUS_IMAGE_AV_STOPPED = 11100;
	private final int DEVICE_STATUS_IMAGE_AV_PAUSED = 11101;
	private final int DEVICE_STATUS_IMAGE_AV_PLAYING = 11102;
	
	/**
	 * Factory the platform uses to rebuild instances and arrays. createFromParcel delegates to the
	 * Parcel constructor, and newArray only allocates an array of nulls of the requested size.
	 */
	public static final Creator<IndigoDevice> CREATOR = new Creator<IndigoDevice>() {
		@Override
		public IndigoDevice createFromParcel(Parcel in) {
			return new IndigoDevice(in);
		}
		@Override
		public IndigoDevice[] newArray(int size) {
			return new IndigoDevice[size];
		}
	};
	
	private String deviceName;																					// indigo-assigned device name
	private String deviceDescription;																			// indigo descripition assigned for device
	private int deviceClass;																					// Indigo device class
	private int deviceNativeType;																				// native Indigo device type (as defined by Indigo)
	private String devicePluginID;																				// if plugin-based device, the pluginId of the device
	private String devicePluginName;																			// if plugin-based device, the user-friendly name of the device
	private String devicePluginTypeID;																			// if plugin-based device, the typeId of the device
	private String deviceStateDisplay;																			// string indicating current display state of device
	/**
	 * Holds one of the DEVICE_STATUS_IMAGE_* codes; getListItemIcon uses it to choose between the
	 * resolved-state path and the GUI-type icon path.
	 */
	private int deviceStateImageResolved;																		// determined state of resolved image state of devices
	/**
	 * Kept as a string; for the X10 and INSTEON protocols getDeviceAddressString parses it as a
	 * decimal integer.
	 */
	private String deviceAddress;																				// address of device (based on native device type)
	private boolean isInterfaceRunning;																			// indicates current state of interface the device is on (is it running?)
	private String interfaceStatusMessage;																		// status message associated with interface the device is on
	/**
	 * Set to true by the no-argument constructor, and carried through the parcel as 1 or 0.
	 */
	private boolean mIsIndigoCommunicationEnabled;
	private boolean isInErrorState;																				// has the device encountered an error (timeout, lost connectivity, etc)?
	private int deviceProtocol;																					// protocol interfaced to physical device
	/**
	 * Written to the parcel as epoch milliseconds and read back as a new Date.
	 */
	private Date deviceLastChanged;																				// last time this device had its state changed
	private int indigoTypeFlags2;																				// raw type2 property acquired from device
	private int indigoProtocolTypeFlags;																		// protocol-specific bitmask for device type
	private String deviceTypeName;																				// device brand/type name (if plugin-based)
	private String deviceSubTypeName;																			// device sub-type name (if plugin-based)
	/**
	 * Keyed by state names such as brightnessLevel, onOffState and hvacOperationMode, with string
	 * values parsed on demand by the icon and display methods.
	 */
	private HashMap<String, String> deviceStates;																// hash map of all known runtime states for device
	/**
	 * Holds configuration flags and counts as strings, such as SupportsEnergyMeter or
	 * NumTemperatureInputs; they are parsed only when read.
	 */
	private HashMap<String, String> deviceProperties;															// hash map of all known device configuration properties
	
	/**
	 * Derived field, not written to the parcel; determineDeviceGUIType recomputes it in the two
	 * constructors that take data.
	 */
	private IndigoDevice.DeviceGUIType deviceGUIType;															// type of device GUI to render (this value is based on the above, and additional properties)
	
	
	/**
	 * Builds an empty device with blank strings and empty maps. Unlike the other constructors it
	 * does not call determineDeviceGUIType, so deviceGUIType and interfaceStatusMessage stay null
	 * and isInterfaceRunning stays false until set elsewhere.
	 */
	public IndigoDevice() {
		indigoItemId = 0L;
		deviceName = "";
		deviceDescription = "";
		deviceClass = 0;
		deviceNativeType = 0;
		devicePluginID = "";
		devicePluginName = "";
		devicePluginTypeID = "";
		deviceStateDisplay = "";
		deviceStateImageResolved = DEVICE_STATUS_IMAGE_AUTO;
		deviceAddress = "";
		mIsIndigoCommunicationEnabled = true;
		isInErrorState = false;
		deviceProtocol = DEVICEPROTOCOL_NOTSET;
		deviceLastChanged = null;
		indigoTypeFlags2 = 0;
		indigoProtocolTypeFlags = 0;
		deviceTypeName = "";
		deviceSubTypeName = "";
		deviceStates = new HashMap<String, String>();
		deviceProperties = new HashMap<String, String>();
		isDirectory = false;
	}
	
	/**
	 * Stores every argument as given, including both maps by reference, so later changes the
	 * caller makes to those maps are seen by this device.
	 */
	public IndigoDevice(long indigoItemId, String deviceName, String deviceDescription, int deviceClass, int deviceNativeType, 
			String deviceStateDisplay, int deviceStateImageResolved, String deviceAddress, boolean isInterfaceRunning, String interfaceStatusMessage,
			boolean mIsIndigoCommunicationEnabled, boolean isInErrorState, int deviceProtocol, Date deviceLastChanged, 
			int indigoTypeFlags2, int indigoProtocolTypeFlags, String deviceTypeName, String deviceSubTypeName, 
			String devicePluginID, String devicePluginName, String devicePluginTypeID, HashMap<String, String> deviceProperties, 
			HashMap<String, String> deviceStates, boolean isDirectory) {
		this.indigoItemId = indigoItemId;
		this.deviceName = deviceName;
		this.deviceDescription = deviceDescription;
		this.deviceClass = deviceClass;
		this.deviceNativeType  = deviceNativeType;
		this.devicePluginID = devicePluginID;
		this.devicePluginName = devicePluginName;
		this.devicePluginTypeID = devicePluginTypeID;
		this.deviceStateDisplay = deviceStateDisplay;
		this.deviceStateImageResolved = deviceStateImageResolved;
		this.deviceAddress = deviceAddress;
		this.isInterfaceRunning = isInterfaceRunning;
		this.interfaceStatusMessage = interfaceStatusMessage;
		this.mIsIndigoCommunicationEnabled = mIsIndigoCommunicationEnabled;
		this.isInErrorState = isInErrorState;
		this.deviceProtocol = deviceProtocol;
		this.deviceLastChanged = deviceLastChanged;
		this.indigoTypeFlags2 = indigoTypeFlags2;
		this.indigoProtocolTypeFlags = indigoProtocolTypeFlags;
		this.deviceTypeName = deviceTypeName;
		this.deviceSubTypeName = deviceSubTypeName;
		this.deviceProperties = deviceProperties;
		this.deviceStates = deviceStates;
		this.isDirectory = isDirectory;
		
		// Must run last, because it reads devicePluginID, devicePluginTypeID, deviceClass,
		// deviceNativeType, deviceTypeName and the properties map, all of which are assigned
		// above.
		this.determineDeviceGUIType();
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them. A change to one sequence must
	 * be mirrored in the other, or every later field is read from the wrong position.
	 */
	public IndigoDevice(Parcel in) {
		indigoItemId = in.readLong();
		deviceName = in.readString();
		deviceDescription = in.readString();
		deviceClass = in.readInt();
		deviceNativeType = in.readInt();
		devicePluginID = in.readString();
		devicePluginName = in.readString();
		devicePluginTypeID = in.readString();
		deviceStateDisplay = in.readString();
		deviceStateImageResolved = in.readInt();
		deviceAddress = in.readString();
		// Booleans travel as ints, and only the value 1 reads back as true.
		isInterfaceRunning = (in.readInt() == 1 ? true : false);
		interfaceStatusMessage = in.readString();
		mIsIndigoCommunicationEnabled = (in.readInt() == 1 ? true : false);
		isInErrorState = (in.readInt() == 1 ? true : false);
		deviceProtocol = in.readInt();
		// The long is milliseconds since the epoch, as produced by getTime in writeToParcel.
		deviceLastChanged = new Date(in.readLong());
		indigoTypeFlags2 = in.readInt();
		indigoProtocolTypeFlags = in.readInt();
		deviceTypeName = in.readString();
		deviceSubTypeName = in.readString();
		// readSerializable returns Object, so each map is cast back to HashMap; the annotation
		// silences the unchecked-cast warning on that cast.
		@SuppressWarnings("unchecked")
		HashMap<String, String> tempStates = (HashMap<String, String>) in.readSerializable(); 
		deviceStates = tempStates;
		@SuppressWarnings("unchecked")
		HashMap<String, String> tempProperties = (HashMap<String, String>) in.readSerializable();
		deviceProperties = tempProperties;
		isDirectory = (in.readInt() == 1 ? true : false);
		
		// Rebuilds the GUI type, which is not part of the parcel.
		this.determineDeviceGUIType();
	}
	
	
	public String getDeviceName() {
		return deviceName;
	}
	
	public String getDeviceDescription() {
		return deviceDescription;
	}
	
	public int getDeviceClass() {
		return deviceClass;
	}
	
	public int getDeviceNativeType() {
		return deviceNativeType;
	}
	
	public String getDevicePluginID() {
		return devicePluginID;
	}
	
	public String getDevicePluginName() {
		return devicePluginName;
	}
	
	public String getDevicePluginTypeID() {
		return devicePluginTypeID;
	}
	
	public String getDeviceStateDisplay() {
		return deviceStateDisplay;
	}
	
	public int getDeviceStateImageResolved() {
		return deviceStateImageResolved;
	}
	
	/**
	 * Formats the raw numeric address according to protocol. For X10 the address is split into a
	 * house letter from bits 4 to 7 and a unit number from bits 0 to 3. For example, address 97 is
	 * 0x61, giving house code 6, which maps to A, and unit code 1, which maps to 5, so the result
	 * is A5.
	 */
	public String getDeviceAddressString(Context context) {
		// if X10 protocol, format address into X10 code
		if (deviceProtocol == DEVICEPROTOCOL_X10) {
			int x10address = Integer.parseInt(deviceAddress);
			return String.format("%s%s", this.getX10HouseCode(x10address) , this.getX10DeviceCode(x10address));
		}

		// else, if insteon, format device address to insteon
		else if (deviceProtocol == DEVICEPROTOCOL_INSTEON) {
			
			// Converts the decimal address to upper-case hex and splits it into three dotted byte
			// pairs; a parse failure returns the raw string unchanged.
			try {
				// Example: 1193046 is 0x123456, so the result is 12.34.56.
				String address = Integer.toHexString(Integer.parseInt(this.deviceAddress)).toUpperCase();
				// toHexString drops a leading zero, so five hex digits are padded back to six:
				// 65536 becomes 10000, then 010000, shown as 01.00.00. Any other length is
				// returned without dots.
				if (address.length() == 5) address = "0" + address;
				if (address.length() == 6) return String.format("%s.%s.%s", address.substring(0, 2), address.substring(2, 4), address.substring(4, 6));
				else return address;
			}
			catch (Exception e) {
				return this.deviceAddress;
			}
		}

		// just return number for everything else (falling back to the address property)
		else {
			// For any other protocol, an empty address falls back to the address entry in the
			// properties map when that key exists.
			if (TextUtils.isEmpty(this.deviceAddress) && this.deviceProperties.containsKey("address")) {
				return this.deviceProperties.get("address");
			}
			else {
				return this.deviceAddress;
			}
		}
	}
	
	public boolean getIsIndigoCommunicationEnabled() {
		return mIsIndigoCommunicationEnabled;
	}
	
	public boolean getIsInterfaceRunning() {
		return isInterfaceRunning;
	}
	
	public String getInterfaceStatusMessage() {
		return interfaceStatusMessage;
	}
	
	public boolean getIsInErrorState() {
		return isInErrorState;
	}
	
	/**
	 * Returns a localized protocol label. PLUGIN returns null, and NOTSET or any other unmatched
	 * code gets the unknown label, so callers have to handle a null result.
	 */
	public String getDeviceProtocolString(Context context) {
		if (deviceProtocol == DEVICEPROTOCOL_X10) {
			return context.getString(R.string.indigoDevices_detailsList_protocol_x10);
		}
		else if (deviceProtocol == DEVICEPROTOCOL_INSTEON) {
			return context.getString(R.string.indigoDevices_detailsList_protocol_insteon);
		}
		else if (deviceProtocol == DEVICEPROTOCOL_PLUGIN) {
			return null;
		}
		else {
			return context.getString(R.string.indigoDevices_detailsList_protocol_unknown);
		}
	}
	
	public Date getDeviceLastChanged() {
		return deviceLastChanged;
	}
	
	public int getIndigoTypeFlags2() {
		return indigoTypeFlags2;
	}
	
	public int getIndigoProtocolTypeFlags() {
		return indigoProtocolTypeFlags;
	}
	
	public String getDeviceTypeName() {
		return deviceTypeName;
	}
	
	public String getDeviceSubTypeName() {
		return deviceSubTypeName;
	}
	
	/**
	 * Returns the live map rather than a copy, so a caller that modifies it changes this device,
	 * including what the icon and display methods read.
	 */
	public HashMap<String, String> getDeviceProperties() {
		return deviceProperties;
	}

	public HashMap<String, String> getDeviceStates() {
		return deviceStates;
	}
	
	public IndigoDevice.DeviceGUIType getDeviceGUIType() {
		return deviceGUIType;
	}
	
	
	/**
	 * Called to parcel this object to the device
	 * @param out
	 * @param flags
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Writes fields in the fixed order the Parcel constructor reads them; deviceGUIType is
		// left out because it is derived.
		out.writeLong(indigoItemId);
		out.writeString(deviceName);
		out.writeString(deviceDescription);
		out.writeInt(deviceClass);
		out.writeInt(deviceNativeType);
		out.writeString(devicePluginID);
		out.writeString(devicePluginName);
		out.writeString(devicePluginTypeID);
		out.writeString(deviceStateDisplay);
		out.writeInt(deviceStateImageResolved);
		out.writeString(deviceAddress);
		// Booleans go out as 1 or 0 to match the == 1 test on the reading side.
		out.writeInt((isInterfaceRunning ? 1 : 0));
		out.writeString(interfaceStatusMessage);
		out.writeInt((mIsIndigoCommunicationEnabled ? 1 : 0));
		out.writeInt((isInErrorState ? 1 : 0));
		out.writeInt(deviceProtocol);
		// Stored as epoch milliseconds; the reader wraps the value in a new Date.
		out.writeLong(deviceLastChanged.getTime());
		out.writeInt(indigoTypeFlags2);
		out.writeInt(indigoProtocolTypeFlags);
		out.writeString(deviceTypeName);
		out.writeString(deviceSubTypeName);
		// HashMap is Serializable, so each map travels whole through writeSerializable, in the
		// same order, states before properties, that the reader expects.
		out.writeSerializable(deviceStates);
		out.writeSerializable(deviceProperties);
		out.writeInt((isDirectory ? 1 : 0));
	}

	/**
	 * Utility function for getting property-based boolean values for this device
	 * @param propertyName
	 * @param defaultValue
	 * @return
	 */
	protected boolean checkBooleanDevicePropertyValue(String propertyName, boolean defaultValue) {
		// Boolean.parseBoolean is true only for the text true in any letter case, so a value such
		// as yes or 1 gives false rather than the default. The default is used only when the key
		// is absent or the lookup throws.
		try {
			if (deviceProperties.containsKey(propertyName)) {
				return Boolean.parseBoolean(deviceProperties.get(propertyName));
			}
		}
		catch (Exception ex) { }
		
		return defaultValue;
	}
	
	/**
	 * Method called to determine the appropriate type of GUI to display for this device
	 */
	protected void determineDeviceGUIType() {
		// determine and set GUI type for device
		if ((devicePluginID.equalsIgnoreCase("com.perceptiveautomation.indigoplugin.directtvdvrcontrol"))) deviceGUIType = DeviceGUIType.AVDEVICE_DIRECTTV;													// directTV devices
		else if ((devicePluginID.equalsIgnoreCase("com.perceptiveautomation.indigoplugin.itunes") && devicePluginTypeID.equalsIgnoreCase("mediaserver"))) deviceGUIType = DeviceGUIType.AVDEVICE_ITUNES;	// iTunes media server devices
		else if ((devicePluginID.equalsIgnoreCase("com.zennorio.rokuNetworkRemote") && devicePluginTypeID.equalsIgnoreCase("rokuRemoteDevice"))) deviceGUIType = DeviceGUIType.AVDEVICE_ROKU;			// roku devices
		else if ((devicePluginID.equalsIgnoreCase("com.zennorio.tivoNetworkRemote") && devicePluginTypeID.equalsIgnoreCase("tivoRemoteDevice"))) deviceGUIType = DeviceGUIType.AVDEVICE_TIVO;			// tivo devices
		else if (((devicePluginID.equalsIgnoreCase("org.authorfour.indigo.denon-av") && devicePluginTypeID.equalsIgnoreCase("avreceiver")) || 					// AV receivers from Denon and specific Pioneer models
					(devicePluginID.equalsIgnoreCase("com.authorone.indigoplugin.PioneerReceiver") && 
							(devicePluginTypeID.equalsIgnoreCase("vsx1021k") || devicePluginTypeID.equalsIgnoreCase("vsx1022k") || devicePluginTypeID.equalsIgnoreCase("vsx1122k") ||
							devicePluginTypeID.equalsIgnoreCase("vsx1123k") || devicePluginTypeID.equalsIgnoreCase("sc75")))
				)) {		
			// Reached for the first receiver plugin with type avreceiver, or for the second
			// receiver plugin with one of the five listed model type IDs. Any other type of that
			// second plugin falls through this rule, and its virtualVolume type is caught by the
			// AVZONE rule below.
			deviceGUIType = DeviceGUIType.AVRECEIVER;
		}
		else if (devicePluginID.equalsIgnoreCase("com.zennorio.nilesAudioReceiver") && devicePluginTypeID.equalsIgnoreCase("nilesAudioReceiver")) deviceGUIType = DeviceGUIType.AVRECEIVER_NILESAUDIO; 			// Niles Audio A/V system devices
		else if (devicePluginID.equalsIgnoreCase("com.zennorio.onkyoNetworkRemote") && devicePluginTypeID.equalsIgnoreCase("onkyoReceiverNetworkRemoteDevice")) deviceGUIType = DeviceGUIType.AVRECEIVER_ONKYO;	// Onkyo receiver devices
		else if (devicePluginID.equalsIgnoreCase("com.ssi.indigoplugin.Sonos") && devicePluginTypeID.equalsIgnoreCase("ZonePlayer")) deviceGUIType = DeviceGUIType.AVRECEIVER_SONOS;				// sonos unit devices
		else if ((devicePluginID.equalsIgnoreCase("com.zennorio.sharpTvNetworkRemote") && devicePluginTypeID.equalsIgnoreCase("sharpTvRemoteDevice"))) deviceGUIType = DeviceGUIType.AVTELEVISION_SHARP;	// Sharp TV devices
		else if ((devicePluginID.equalsIgnoreCase("com.zennorio.sonyBraviaNetworkRemote") && devicePluginTypeID.equalsIgnoreCase("sonyTvRemoteDevice"))) deviceGUIType = DeviceGUIType.AVTELEVISION_SONYBRAVIA;
		else if (((devicePluginID.equalsIgnoreCase("org.authorfour.indigo.denon-av") && devicePluginTypeID.equalsIgnoreCase("avrzone")) || 					// AV receiver zones from Denon and Pioneer
				(devicePluginID.equalsIgnoreCase("com.authorone.indigoplugin.PioneerReceiver") && devicePluginTypeID.equalsIgnoreCase("virtualVolume"))				
				)) deviceGUIType = DeviceGUIType.AVZONE;
		else if (devicePluginID.equalsIgnoreCase("com.zennorio.nilesAudioReceiver") && devicePluginTypeID.equalsIgnoreCase("nilesAudioZone")) deviceGUIType = DeviceGUIType.AVZONE_NILESAUDIO; 					// Niles Audio A/V system devices
		else if (this.checkBooleanDevicePropertyValue("SupportsEnergyMeter", false) && (this.deviceClass == DEVICECLASS_MISC || this.deviceClass == DEVICECLASS_SENSOR)) {	// any misc or sensor device with native energy monitoring enabled
			// The chain is ordered, and the first match wins. This rule sits before the
			// class-based rules, so a misc- or sensor-class device whose SupportsEnergyMeter
			// property parses as true becomes ENERGY_MONITOR instead of SENSOR. Below it, relay
			// class with native type 3846 is tested before the generic relay rule. A dimmer whose
			// type name is Smoke Bridge skips LIGHT_DIMMER and lands in the SENSOR rule further
			// down.
			deviceGUIType = DeviceGUIType.ENERGY_MONITOR;
		}
		else if (this.deviceClass == DEVICECLASS_SPEEDCONTROL && this.deviceNativeType == 302) deviceGUIType = DeviceGUIType.FANLINC;										// native type of FanLinc
		else if (this.deviceClass == DEVICECLASS_MULTIIO) deviceGUIType = DeviceGUIType.IOLINC;																	// native type of IOLinc
		else if (this.deviceClass == DEVICECLASS_DIMMER && !this.deviceTypeName.equalsIgnoreCase("Smoke Bridge")) deviceGUIType = DeviceGUIType.LIGHT_DIMMER;	// dimmer devices, but excluding Insteon smoke bridge
		else if (this.deviceClass == DEVICECLASS_RELAY && this.deviceNativeType == 3846) deviceGUIType = DeviceGUIType.MILOCKCONTROLLER;							// M/I lock controller device
		else if (this.deviceClass == DEVICECLASS_RELAY) deviceGUIType = DeviceGUIType.LIGHT_ONOFF;																// generic switch control
		else if (devicePluginID.equalsIgnoreCase("com.zennorio.domoPadMobileClient") && 
				devicePluginTypeID.equalsIgnoreCase("domoPadAndroidClient")) deviceGUIType = DeviceGUIType.REMOTECLIENT_ANDROID_DEVICE;
		else if (devicePluginID.equalsIgnoreCase("com.frightideas.indigoplugin.dscAlarm") && devicePluginTypeID.equalsIgnoreCase("alarmKeypad")) deviceGUIType = DeviceGUIType.SECURITY_ALARM;
		else if (devicePluginID.equalsIgnoreCase("com.frightideas.indigoplugin.dscAlarm") && devicePluginTypeID.equalsIgnoreCase("alarmZone")) deviceGUIType = DeviceGUIType.SECURITY_ZONE;
		else if (this.deviceClass == DEVICECLASS_SENSOR || 
				(devicePluginID.equalsIgnoreCase("nl.authortwo.indigoplugin.RFXCOM") && (devicePluginTypeID.equalsIgnoreCase("Temperature") || devicePluginTypeID.equalsIgnoreCase("WindSensor") || devicePluginTypeID.equalsIgnoreCase("Rainsensor"))) || 			// any RFXCOM sensors (temp, wind, rain)
				devicePluginTypeID.equalsIgnoreCase("tempSensor") || this.deviceTypeName.equalsIgnoreCase("Smoke Bridge")) deviceGUIType = DeviceGUIType.SENSOR;	// native devices falling into the OTHERS/Sensor category and Smoke Bridge devices
		else if (this.deviceClass == DEVICECLASS_SPRINKLER) deviceGUIType = DeviceGUIType.SPRINKLER;															// native devices in the SPRINKLERS category
		else if (this.deviceClass == DEVICECLASS_THERMOSTAT) deviceGUIType = DeviceGUIType.THERMOSTAT;															// native devices in the Thermostats category
		else if (devicePluginID.equalsIgnoreCase("com.perceptiveautomation.indigoplugin.timersandpesters") && devicePluginTypeID.equalsIgnoreCase("timer")) deviceGUIType = DeviceGUIType.TIMER;		// up/down timer for device
		else if (devicePluginID.equalsIgnoreCase("com.zennorio.domoPadMobileClient") && 
				devicePluginTypeID.equalsIgnoreCase("domoPadVideoFeed")) deviceGUIType = DeviceGUIType.VIDEOFEED;
		else if ((devicePluginID.equalsIgnoreCase("com.perceptiveautomation.indigoplugin.NOAAWeather") && devicePluginTypeID.equalsIgnoreCase("station")) ||		// NOAA weather native plugin device
				(devicePluginID.equalsIgnoreCase("com.authorone.indigoplugin.NOAAWeatherPlus") && devicePluginTypeID.equalsIgnoreCase("weatherLocale")) ||		// "NOAAWeatherPlus" plugin device
				(devicePluginID.equalsIgnoreCase("com.authorthree.indigoplugin.wunderground"))) deviceGUIType = DeviceGUIType.WEATHER;							// WeatherUnderground plugin
		else deviceGUIType = DeviceGUIType.UNKNOWN;	
	}
	
	
	// =============== Extended subclass listview functionality ================
	
	public boolean supportsToggleCommand() {
		// Decided by device class alone rather than GUI type, so a dimmer-class Smoke Bridge shown
		// as a SENSOR still reports toggle support.
		return (this.deviceClass == DEVICECLASS_DIMMER || this.deviceClass == DEVICECLASS_RELAY || this.deviceClass == DEVICECLASS_SPEEDCONTROL);
	}
	
	// =============== Extended listview functionality ================
	
	/**
	 * Method to return resource id for item icon
	 * @return
	 */
	public int getListItemIcon() {
		// AUTO, UNRESOLVED and NONE carry no usable image, so those devices take the GUI-type
		// icon. Any other code goes to the resolved-state switch first, including codes that
		// switch does not list, which its default case hands back to the GUI-type icon.
		if (this.deviceStateImageResolved != DEVICE_STATUS_IMAGE_AUTO && this.deviceStateImageResolved != DEVICE_STATUS_IMAGE_UNRESOLVED &&
				this.deviceStateImageResolved != DEVICE_STATUS_IMAGE_NONE) {
			return getListItemIconByResolvedState();
		}
		else {
			return getListItemIconByDeviceGUIType();
		}
	}
	
	/**
	 * Maps a resolved status-image code straight to a drawable, except where the state alone is
	 * ambiguous: dimmer-on also looks at brightness, and the three generic sensor codes defer to
	 * the GUI-type icon when that icon is more specific.
	 */
	private int getListItemIconByResolvedState() {
		// if this device's resolved state is defined by Indigo, set its associated image
		switch (this.deviceStateImageResolved) {
			case DEVICE_STATUS_IMAGE_ERROR:
				return R.drawable.listitem_icon_error;
			case DEVICE_STATUS_IMAGE_POWER_OFF:
				return R.drawable.listitem_icon_switch_off;
			case DEVICE_STATUS_IMAGE_POWER_ON:
				return R.drawable.listitem_icon_switch_on;
				
			case DEVICE_STATUS_IMAGE_DIMMER_OFF:
				return R.drawable.listitem_icon_lightbulb_off;
			case DEVICE_STATUS_IMAGE_DIMMER_ON:
				// A dimmer-class device reporting brightnessLevel 40 gets the dimmed bulb; a level
				// of 100, a missing state or a non-dimmer class gets the full-on bulb.
				if (this.deviceClass == DEVICECLASS_DIMMER && this.deviceStates.containsKey("brightnessLevel") && (Integer.parseInt(this.deviceStates.get("brightnessLevel")) < 100)) {
					return R.drawable.listitem_icon_lightbulb_dimmed;
				}
				else {
					return R.drawable.listitem_icon_lightbulb_on;
				}
				
			case DEVICE_STATUS_IMAGE_FAN_OFF:
				return R.drawable.listitem_icon_fan_off;
			case DEVICE_STATUS_IMAGE_FAN_LOW:
			case DEVICE_STATUS_IMAGE_FAN_MED:
			case DEVICE_STATUS_IMAGE_FAN_HIGH:
				return R.drawable.listitem_icon_fan_on;
				
			case DEVICE_STATUS_IMAGE_SPRINKLER_OFF:
				return R.drawable.listitem_icon_sprinkler_off;
			case DEVICE_STATUS_IMAGE_SPRINKLER_ON:
				return R.drawable.listitem_icon_sprinkler_on;
				
			case DEVICE_STATUS_IMAGE_HVAC_OFF:
			case DEVICE_STATUS_IMAGE_HVAC_FANON:
				return R.drawable.listitem_icon_thermostat;
			case DEVICE_STATUS_IMAGE_HVAC_COOLMODE:
			case DEVICE_STATUS_IMAGE_HVAC_COOLING:
				return R.drawable.listitem_icon_thermostat_cooling;
			case DEVICE_STATUS_IMAGE_HVAC_HEATMODE:
			case DEVICE_STATUS_IMAGE_HVAC_HEATING:
				return R.drawable.listitem_icon_thermostat_heating;
			case DEVICE_STATUS_IMAGE_HVAC_AUTOMODE:
				return R.drawable.listitem_icon_thermostat_auto;
				
			case DEVICE_STATUS_IMAGE_SENSOR_OFF:
				// A GUI-type icon such as temperature or door already describes the sensor, so it
				// is kept; only the generic sensor and unknown-device icons are swapped for the
				// off variant. The on and tripped cases below follow the same pattern.
				int resId1 = getListItemIconByDeviceGUIType();
				if (resId1 == R.drawable.listitem_icon_sensor||
						resId1 == R.drawable.listitem_icon_unknowndevice) {
					return R.drawable.listitem_icon_sensor_off;
				}
				else {
					return resId1;
				}
			case DEVICE_STATUS_IMAGE_SENSOR_ON:
				int resId2 = getListItemIconByDeviceGUIType();
				if (resId2 == R.drawable.listitem_icon_sensor||
						resId2 == R.drawable.listitem_icon_unknowndevice) {
					return R.drawable.listitem_icon_sensor_on;
				}
				else {
					return resId2;
				}
			case DEVICE_STATUS_IMAGE_SENSOR_TRIPPED:
				int resId3 = getListItemIconByDeviceGUIType();
				if (resId3 == R.drawable.listitem_icon_sensor||
						resId3 == R.drawable.listitem_icon_unknowndevice) {
					return R.drawable.listitem_icon_sensor_tripped;
				}
				else {
					return resId3;
				}
				
			case DEVICE_STATUS_IMAGE_ENERGYMETER_OFF:
			case DEVICE_STATUS_IMAGE_ENERGYMETER_ON:
				return R.drawable.listitem_icon_energymonitor;
				
			case DEVICE_STATUS_IMAGE_LIGHTSENSOR:
			case DEVICE_STATUS_IMAGE_LIGHTSENSOR_ON:
				return R.drawable.listitem_icon_sensor_lux;
			case DEVICE_STATUS_IMAGE_MOTIONSENSOR:
				return R.drawable.listitem_icon_sensor_motion_off;
			case DEVICE_STATUS_IMAGE_MOTIONSENSOR_ON:
				return R.drawable.listitem_icon_sensor_motion;
				
			case DEVICE_STATUS_IMAGE_DOORSENSOR_CLOSED:
				return R.drawable.listitem_icon_door;
			case DEVICE_STATUS_IMAGE_DOORSENSOR_OPENED:
				return R.drawable.listitem_icon_door_open;
				
			case DEVICE_STATUS_IMAGE_WINDOWSENSOR_CLOSED:
				return R.drawable.listitem_icon_window;
			case DEVICE_STATUS_IMAGE_WINDOWSENSOR_OPENED:
				return R.drawable.listitem_icon_window_open;
				
			case DEVICE_STATUS_IMAGE_TEMPERATURESENSOR:
			case DEVICE_STATUS_IMAGE_TEMPERATURESENSOR_ON:
				return R.drawable.listitem_icon_sensor_temp;
				
			case DEVICE_STATUS_IMAGE_HUMIDITYSENSOR:
			case DEVICE_STATUS_IMAGE_HUMIDIFIER_ON:
			case DEVICE_STATUS_IMAGE_DEHUMIDIFIER_ON:
				return R.drawable.listitem_icon_sensor_humidity;
				
			case DEVICE_STATUS_IMAGE_WINDSPEEDSENSOR:
				return R.drawable.listitem_icon_sensor_wind;
			case DEVICE_STATUS_IMAGE_WINDSPEEDSENSOR_LOW:
				return R.drawable.listitem_icon_sensor_wind;
			case DEVICE_STATUS_IMAGE_WINDSPEEDSENSOR_MED:
				return R.drawable.listitem_icon_sensor_wind;
			case DEVICE_STATUS_IMAGE_WINDSPEEDSENSOR_HIGH:
				return R.drawable.listitem_icon_sensor_wind;
				
			case DEVICE_STATUS_IMAGE_WINDDIRECTIONSENSOR:
				return R.drawable.listitem_icon_sensor_wind;
			case DEVICE_STATUS_IMAGE_WINDDIRECTIONSENSOR_NORTH:
				return R.drawable.listitem_icon_sensor_wind;
			case DEVICE_STATUS_IMAGE_WINDDIRECTIONSENSOR_NORTHEAST:
				return R.drawable.listitem_icon_sensor_wind;
			case DEVICE_STATUS_IMAGE_WINDDIRECTIONSENSOR_EAST:
				return R.drawable.listitem_icon_sensor_wind;
			case DEVICE_STATUS_IMAGE_WINDDIRECTIONSENSOR_SOUTHEAST:
				return R.drawable.listitem_icon_sensor_wind;
			case DEVICE_STATUS_IMAGE_WINDDIRECTIONSENSOR_SOUTH:
				return R.drawable.listitem_icon_sensor_wind;
			case DEVICE_STATUS_IMAGE_WINDDIRECTIONSENSOR_SOUTHWEST:
				return R.drawable.listitem_icon_sensor_wind;
			case DEVICE_STATUS_IMAGE_WINDDIRECTIONSENSOR_WEST:
				return R.drawable.listitem_icon_sensor_wind;
			case DEVICE_STATUS_IMAGE_WINDDIRECTIONSENSOR_NORTHWEST:
				return R.drawable.listitem_icon_sensor_wind;
				
			case DEVICE_STATUS_IMAGE_BATTERYCHARGER:
				return R.drawable.listitem_icon_batterycharger_off;
			case DEVICE_STATUS_IMAGE_BATTERYCHARGER_ON:
				return R.drawable.listitem_icon_batterycharger_on;
			case DEVICE_STATUS_IMAGE_BATTERYLEVEL:
				return R.drawable.listitem_icon_batterylevel;
			case DEVICE_STATUS_IMAGE_BATTERYLEVEL_LOW:
				return R.drawable.listitem_icon_batterylevel_low;
			case DEVICE_STATUS_IMAGE_BATTERYLEVEL_25:
				return R.drawable.listitem_icon_batterylevel_25;
			case DEVICE_STATUS_IMAGE_BATTERYLEVEL_50:
				return R.drawable.listitem_icon_batterylevel_50;
			case DEVICE_STATUS_IMAGE_BATTERYLEVEL_75:
				return R.drawable.listitem_icon_batterylevel_75;
			case DEVICE_STATUS_IMAGE_BATTERYLEVEL_HIGH:
				return R.drawable.listitem_icon_batterylevel_high;
				
			case DEVICE_STATUS_IMAGE_TIMER_OFF:
				return R.drawable.listitem_icon_timer_off;
			case DEVICE_STATUS_IMAGE_TIMER_ON:
				return R.drawable.listitem_icon_timer_on;
				
			case DEVICE_STATUS_IMAGE_AV_STOPPED:
				return R.drawable.listitem_icon_av_stopped;
			case DEVICE_STATUS_IMAGE_AV_PAUSED:
				return R.drawable.listitem_icon_av_paused;
			case DEVICE_STATUS_IMAGE_AV_PLAYING:
				return R.drawable.listitem_icon_av_playing;
				
			default:
				// Codes with no case here, such as CUSTOM, fall back to the icon chosen by GUI
				// type.
				return getListItemIconByDeviceGUIType();
		}
	}
	
	/**
	 * Chooses an icon from deviceGUIType, reading the current states for types whose icon reflects
	 * on, off or level.
	 */
	private int getListItemIconByDeviceGUIType() {
		switch (this.getDeviceGUIType()) {
			case AVDEVICE_ITUNES:
				return R.drawable.listitem_icon_av_itunes;
			case AVDEVICE_ROKU:
				return R.drawable.listitem_icon_av_roku;
			case AVDEVICE_TIVO:
				return R.drawable.listitem_icon_av_tivo;
			case AVRECEIVER_SONOS:
				return R.drawable.listitem_icon_av_sonos;
			case AVRECEIVER:
			case AVRECEIVER_NILESAUDIO:
			case AVRECEIVER_ONKYO:
				return R.drawable.listitem_icon_radio;
			case AVTELEVISION:
			case AVTELEVISION_SHARP:
			case AVTELEVISION_SONYBRAVIA:
				return R.drawable.listitem_icon_television;
			case AVZONE:
			case AVZONE_NILESAUDIO:
				// Zone display text picks the speaker icon, checked in order: off, 0, mute or
				// muted give off; on or 100 give on; any other all-digit value, such as 35, gives
				// dimmed; anything else, such as an empty string, gives the plain speaker.
				if (this.deviceStateDisplay.equalsIgnoreCase("off") || this.deviceStateDisplay.equalsIgnoreCase("0") || this.deviceStateDisplay.equalsIgnoreCase("mute") || this.deviceStateDisplay.equalsIgnoreCase("muted")) return R.drawable.listitem_icon_speaker_off;
				else if (this.deviceStateDisplay.equalsIgnoreCase("on") || this.deviceStateDisplay.equalsIgnoreCase("100")) return R.drawable.listitem_icon_speaker_on;
				else if (this.deviceStateDisplay.matches("^\\d+$")) return R.drawable.listitem_icon_speaker_dimmed;
				else return R.drawable.listitem_icon_speaker;
			case ENERGY_MONITOR:
				return R.drawable.listitem_icon_energymonitor;
			case IOLINC:
				return R.drawable.listitem_icon_iolinc;
			case FANLINC:
				// A speedIndex of 0 shows the fan off; any other value shows it running.
				if (this.deviceStates.get("speedIndex").equalsIgnoreCase("0")) return R.drawable.listitem_icon_fan_off;
				else return R.drawable.listitem_icon_fan_on;
			case LIGHT_DIMMER:
				// A brightnessLevel of 0 shows off, exactly 100 shows on, and any value between,
				// such as 60, shows dimmed.
				int brightness = Integer.parseInt(this.deviceStates.get("brightnessLevel"));
				if (brightness == 0) return R.drawable.listitem_icon_lightbulb_off;
				else if (brightness == 100) return R.drawable.listitem_icon_lightbulb_on;
				else return R.drawable.listitem_icon_lightbulb_dimmed;
			case LIGHT_ONOFF:
				// A missing onOffState counts as off; only the text on, in any letter case, counts
				// as on.
				boolean isOnState = (this.deviceStates.containsKey("onOffState") && this.deviceStates.get("onOffState").equalsIgnoreCase("on"));
				if (isOnState) 	return R.drawable.listitem_icon_switch_on;
				else 			return R.drawable.listitem_icon_switch_off;
			case MILOCKCONTROLLER:
				return R.drawable.listitem_icon_milock;
			case REMOTECLIENT_ANDROID_DEVICE:
				return R.drawable.listitem_icon_androidclient;
			case SECURITY_ALARM:
				if (devicePluginID.equalsIgnoreCase("com.frightideas.indigoplugin.dscAlarm")) {
					// Checked in order: a tripped state or the trouble LED on gives faulted;
					// disarmed with the ready LED on gives ready, and disarmed otherwise gives
					// open; any other state gives armed.
					if (this.getDeviceStates().get("state").equalsIgnoreCase("tripped") || this.getDeviceStates().get("LEDTrouble").equalsIgnoreCase("on")) return R.drawable.listitem_icon_alarm_system_faulted;
					else if (this.getDeviceStates().get("state").equalsIgnoreCase("disarmed")) {
						if (this.getDeviceStates().get("LEDReady").equalsIgnoreCase("on")) return R.drawable.listitem_icon_alarm_system_ready;
						else return R.drawable.listitem_icon_alarm_system_open;
					}
					else return R.drawable.listitem_icon_alarm_system_armed;
				}
				else return R.drawable.listitem_icon_unknowndevice;
			case SECURITY_ZONE:
				if (devicePluginID.equalsIgnoreCase("com.frightideas.indigoplugin.dscAlarm")) {
					// The open, closed and tripped states each have an icon; any other state falls
					// through to the unknown-device icon.
					if (this.getDeviceStates().get("state").equalsIgnoreCase("open")) return R.drawable.listitem_icon_alarm_zone_open;
					else if (this.getDeviceStates().get("state").equalsIgnoreCase("closed")) return R.drawable.listitem_icon_alarm_zone_closed;
					else if (this.getDeviceStates().get("state").equalsIgnoreCase("tripped")) return R.drawable.listitem_icon_alarm_zone_tripped;
				}
				return R.drawable.listitem_icon_unknowndevice;
			// Tests run in order and the first match wins, mixing sub-type name, plugin type ID
			// and type name, so a sub-type of Luminance gets the lux icon even if the type name
			// matches a later test. Motion sensors show off only when the display text is off.
			// Door sensors show open when the display text is on or true.
			case SENSOR:
				if (this.deviceSubTypeName.equalsIgnoreCase("Luminance")) 		return R.drawable.listitem_icon_sensor_lux;
				else if (this.deviceSubTypeName.equalsIgnoreCase("Temperature") || this.devicePluginTypeID.equalsIgnoreCase("Temperature") || this.devicePluginTypeID.equalsIgnoreCase("tempSensor")) return R.drawable.listitem_icon_sensor_temp;
				else if (this.deviceSubTypeName.equalsIgnoreCase("Humidity")) return R.drawable.listitem_icon_sensor_humidity;
				else if (this.devicePluginTypeID.equalsIgnoreCase("WindSensor")) return R.drawable.listitem_icon_sensor_wind;
				else if (this.devicePluginTypeID.equalsIgnoreCase("Rainsensor")) return R.drawable.listitem_icon_sensor_rain;
				
				else if (this.deviceSubTypeName.equalsIgnoreCase("Smoke Sensor") || this.deviceTypeName.equalsIgnoreCase("Smoke Bridge")) return R.drawable.listitem_icon_sensor_smokedetector;
				else if (this.deviceTypeName.equalsIgnoreCase("Motion Sensor") || this.deviceSubTypeName.equalsIgnoreCase("Motion Sensor"))
					if (this.deviceStateDisplay.equalsIgnoreCase("off")) return R.drawable.listitem_icon_sensor_motion_off;
					else return R.drawable.listitem_icon_sensor_motion;
				
				else if (this.deviceTypeName.equalsIgnoreCase("Leak Sensor")) return R.drawable.listitem_icon_sensor_leak;
				else if (this.deviceSubTypeName.equalsIgnoreCase("Door/Window") || this.deviceTypeName.equalsIgnoreCase("TriggerLinc") || this.deviceTypeName.equalsIgnoreCase("Door Sensor") || this.deviceTypeName.equalsIgnoreCase("Open/Close Sensor")) 
					return (this.deviceStateDisplay.equalsIgnoreCase("on") || this.deviceStateDisplay.equalsIgnoreCase("true")) ? R.drawable.listitem_icon_door_open : R.drawable.listitem_icon_door;
				else return R.drawable.listitem_icon_sensor;
			case SPRINKLER:
				try {
					// A missing activeZone or a zone of 0 shows the sprinkler idle; any other
					// value, such as 3, shows it running. A failure while reading the state also
					// shows it idle.
					if (this.deviceStates.containsKey("activeZone") && (!this.deviceStates.get("activeZone").equalsIgnoreCase("0"))) {
						return R.drawable.listitem_icon_sprinkler_on;
					}
					else {
						return R.drawable.listitem_icon_sprinkler_off;
					}
				}
				catch (Exception ex) {
					return R.drawable.listitem_icon_sprinkler_off;
				}
			case THERMOSTAT:
				try {
					// A missing or non-numeric mode throws and gets the plain thermostat icon. The
					// program and fan modes also get the plain icon through the default case.
					int statusState = Integer.parseInt(this.deviceStates.get("hvacOperationMode"));
					switch (statusState) {
						case THERMOSTAT_MODE_HEAT:
							return R.drawable.listitem_icon_thermostat_heating;
						case THERMOSTAT_MODE_COOL:
							return R.drawable.listitem_icon_thermostat_cooling;
						case THERMOSTAT_MODE_AUTO:
							return R.drawable.listitem_icon_thermostat_auto;
						default:
							return R.drawable.listitem_icon_thermostat;
					}
				}
				catch (Exception ex) {
					return R.drawable.listitem_icon_thermostat;
				}
			case VIDEOFEED:
				return R.drawable.listitem_icon_videocamera;
			case WEATHER:
				return R.drawable.listitem_icon_sensor_weatherstation;
			default:
				return R.drawable.listitem_icon_unknowndevice;
		}
	}
	
	/**
	 * Method to return display string value of device current state
	 * @return
	 */
	public String getListItemStateDisplay() {
		// Starts from the raw display text and replaces it for thermostat, energy-monitor,
		// media-server and multi-I/O devices. tempDispValue is reassigned only at the end of each
		// branch, so a parse failure partway through leaves the raw text for the catch block to
		// return.
		String tempDispValue = deviceStateDisplay;
		try {
			if (this.deviceGUIType == DeviceGUIType.THERMOSTAT) {
				String tempSetpoints = "";
				int hvacOpMode, numTempInputs, numHumidInputs;
				boolean hasCoolOption = false;
				boolean hasHeatOption = false;
				
				// generate temperature/humidity component of display
				StringBuilder tempString = new StringBuilder("");
				// Only the first temperature input and the first humidity input are shown, and
				// each only when its count property is above 0.
				numTempInputs = ((this.deviceProperties.containsKey("NumTemperatureInputs")) ? Integer.parseInt(this.deviceProperties.get("NumTemperatureInputs")) : 0);
				if (numTempInputs > 0) {
					tempString.append(this.deviceStates.get("temperatureInput1"));
					tempString.append("°");
				}
				numHumidInputs = ((this.deviceProperties.containsKey("NumHumidityInputs")) ? Integer.parseInt(this.deviceProperties.get("NumHumidityInputs")) : 0);
				if (numHumidInputs > 0) {
					tempString.append(" / ");
					tempString.append(this.deviceStates.get("humidityInput1"));
					tempString.append("%");
				}
				// Three spaces separate the readings from the setpoint part.
				tempString.append("   ");
				
				// generate setpoint section of display string value
				hvacOpMode = ((this.deviceStates.containsKey("hvacOperationMode")) ? Integer.parseInt(this.deviceStates.get("hvacOperationMode")) : -1);
				// A mode of -1 means the state is missing. It is handled like auto, showing
				// setpoints per the Supports properties, but without the auto: prefix.
				if (hvacOpMode == THERMOSTAT_MODE_PROGRAMAUTO || hvacOpMode == THERMOSTAT_MODE_AUTO || hvacOpMode == -1) {
					if (hvacOpMode != -1) tempSetpoints = "auto: ";
					// A property that is present with any value other than true, in any letter
					// case, hides that setpoint.
					hasCoolOption = ((this.deviceProperties.containsKey("SupportsCoolSetpoint") && (!this.deviceProperties.get("SupportsCoolSetpoint").equalsIgnoreCase("true"))) ? false : true);		// a missing property counts as supported
					hasHeatOption = ((this.deviceProperties.containsKey("SupportsHeatSetpoint") && (!this.deviceProperties.get("SupportsHeatSetpoint").equalsIgnoreCase("true"))) ? false : true);	// a missing property counts as supported
				}
		    	else if (hvacOpMode == THERMOSTAT_MODE_PROGRAMCOOL || hvacOpMode == THERMOSTAT_MODE_COOL) {
		    		tempSetpoints = "cool: ";
		    		hasCoolOption = true;
		    		hasHeatOption = false;
		    	}
		    	else if (hvacOpMode == THERMOSTAT_MODE_PROGRAMHEAT || hvacOpMode == THERMOSTAT_MODE_HEAT) {
		    		tempSetpoints = "heat: ";
		    		hasCoolOption = false;
		    		hasHeatOption = true;
		    	}
		    	else if (hvacOpMode == THERMOSTAT_MODE_OFF) {
		    		tempSetpoints = "off";
		    		hasCoolOption = false;
		    		hasHeatOption = false;
		    	}
				// Example: temperatureInput1 72 and humidityInput1 40 with both counts at 1, mode
				// 2 and setpointCool 75 give 72° / 40%   cool: 75°. In auto mode both setpoints
				// follow, cool first. Fan modes 7 and 8 match no branch above, so only the
				// readings appear.
				tempString.append(tempSetpoints);
				if (hasCoolOption) tempString.append(this.deviceStates.get("setpointCool")).append("°");
				if (hasCoolOption && hasHeatOption) tempString.append(" / ");
				if (hasHeatOption) tempString.append(this.deviceStates.get("setpointHeat")).append("°");
				
				// return custom-formatted display string
				tempDispValue = tempString.toString();
			}
			else if (this.deviceGUIType == DeviceGUIType.ENERGY_MONITOR) {
				String currentPower="n/a", totalKilowattHours="n/a";
				// The pattern #.00 keeps two decimals and drops a leading zero: 1234.5 prints as
				// 1234.50 and 0.5 prints as .50.
				DecimalFormat dFormat = new DecimalFormat("#.00");
				StringBuilder tempString = new StringBuilder("");
				
				// build formatted display string
				try { currentPower = dFormat.format(Float.parseFloat(this.getDeviceStates().get(IndigoDevice.ENERGYMON_STATENAME_CURRENTENERGYLEVEL))); } catch (Exception ex) { }
				try { totalKilowattHours = dFormat.format(Float.parseFloat(this.getDeviceStates().get(IndigoDevice.ENERGYMON_STATENAME_ACCUMENERGYTOTAL))); } catch (Exception ex) { }
				tempString.append(currentPower).append(" W  /  ").append(totalKilowattHours).append(" kWh");
				
				// return custom-formatted display string
				tempDispValue = tempString.toString();
			}
			else if (this.deviceGUIType == DeviceGUIType.AVDEVICE_ITUNES) {
				String song="", artist="";
				StringBuilder tempString = new StringBuilder("");
				
				// Appends the track and the artist only when non-empty: status playing, track Song
				// and artist Band give playing:  Song by Band. With no track, the artist still
				// follows the status directly.
				tempString.append(this.deviceStateDisplay);
				if (this.deviceStates.containsKey("track")) song = this.deviceStates.get("track");
				if (this.deviceStates.containsKey("artist")) artist = this.deviceStates.get("artist");
				if (!TextUtils.isEmpty(song)) tempString.append(":  ").append(song);
				if (!TextUtils.isEmpty(artist)) tempString.append(" by ").append(artist);
				
				// return custom-formatted display string
				tempDispValue = tempString.toString();
			}
			else if (this.deviceClass == DEVICECLASS_MULTIIO) {
				int numBinInputs = 0;
				int numBinOutputs = 0;
				int numAnalogInputs = 0;
				int numSensorInputs = 0;
				
				// Missing count properties count as zero; a non-numeric one throws, and the raw
				// display text is returned instead.
				numBinInputs = (this.deviceProperties.containsKey("NumBinaryInputs") ? Integer.parseInt(this.deviceProperties.get("NumBinaryInputs")) : 0);
				numBinOutputs = (this.deviceProperties.containsKey("NumBinaryOutputs") ? Integer.parseInt(this.deviceProperties.get("NumBinaryOutputs")) : 0);
				numAnalogInputs = (this.deviceProperties.containsKey("NumAnalogInputs") ? Integer.parseInt(this.deviceProperties.get("NumAnalogInputs")) : 0);
				numSensorInputs = (this.deviceProperties.containsKey("NumSensorInputs") ? Integer.parseInt(this.deviceProperties.get("NumSensorInputs")) : 0);
				
				// With exactly one binary input and one binary output, both values are shown, each
				// preferring its .ui display form: output on and input off give output: on  /
				// sensor: off. Otherwise the first category that has a count above zero and a
				// matching state is returned directly, in the order outputs, inputs, analog
				// values, sensor values. With none, the raw display text is kept.
				if (numBinInputs == 1 && numBinOutputs == 1) {
					String inputValue = "", outputValue = "";
					
					if (this.deviceStates.containsKey("binaryInput1.ui")) inputValue = this.deviceStates.get("binaryInput1.ui");
					else if (this.deviceStates.containsKey("binaryInput1")) inputValue = this.deviceStates.get("binaryInput1");
					
					if (this.deviceStates.containsKey("binaryOutput1.ui")) outputValue = this.deviceStates.get("binaryOutput1.ui");
					else if (this.deviceStates.containsKey("binaryOutput1")) outputValue = this.deviceStates.get("binaryOutput1");
					
					tempDispValue = String.format("output: %s  /  sensor: %s", outputValue, inputValue);
				}
				else if (numBinOutputs > 0 && this.deviceStates.containsKey("OutputBinaryStates")) return this.deviceStates.get("OutputBinaryStates");
				else if (numBinInputs > 0 && this.deviceStates.containsKey("InputBinaryStates")) return this.deviceStates.get("InputBinaryStates");
				else if (numAnalogInputs > 0 && this.deviceStates.containsKey("InputAnalogValues")) return this.deviceStates.get("InputAnalogValues");
				else if (numSensorInputs > 0 && this.deviceStates.containsKey("InputSensorValues")) return this.deviceStates.get("InputSensorValues");
			}
			
			// Also reached by device types with no custom format, which keep deviceStateDisplay
			// unchanged.
			return tempDispValue;
		}
		catch (Exception ex) {
			return tempDispValue;
		}
	}
	
	/**
	 * Method to return boolean indicating whether this is a sample device
	 * @return
	 */
	public boolean getIsSampleDevice() {
		// Sample devices are recognised only by this marker text inside the description, matched
		// with case.
		return this.deviceDescription.contains("- sample device -");
	}
	
	/**
	 * method to return raw state value
	 * @return
	 */
	public String getDeviceRawState(String stateName) {
		// Returns null both for an unknown state name and for a key whose stored value is null.
		if (deviceStates.containsKey(stateName)) return this.deviceStates.get(stateName);
		else return null;
	}
	
	/**
	 * method to return display-friendly state value
	 * @return
	 */
	public String getDeviceUiState(String stateName) {
		// Prefers the stateName.ui entry when it is non-empty; an empty or null .ui value falls
		// back to the raw state, and null is returned when neither key exists. For example,
		// brightnessLevel.ui of 40% wins over brightnessLevel of 40.
		if (deviceStates.containsKey(stateName+".ui")) {
			if (!TextUtils.isEmpty(this.deviceStates.get(stateName+".ui"))) return this.deviceStates.get(stateName+".ui");
			else if (deviceStates.containsKey(stateName)) return this.deviceStates.get(stateName);
			else return null;
		}
		else if (deviceStates.containsKey(stateName)) return this.deviceStates.get(stateName);
		else return null;
	}
	
	/**
	 * Method to return property value of the device or the supplied default value if property doesnt exist
	 * @param deviceProperty
	 * @param defaultValue
	 * @return
	 */
	public String getDevicePropertyOrDefault(String deviceProperty, String defaultValue) {
		// An existing key returns its stored value even when that value is null, rather than the
		// default.
		if (this.deviceProperties.containsKey(deviceProperty)) {
			return this.deviceProperties.get(deviceProperty);
		}
		else {
			return defaultValue;
		}
	}
	
	/**
	 * Method to return the name of the control page in the device properties (NULL if none defined)
	 * @return
	 */
	public String getDeviceActionControlPage() {
		// Null means no custom page is configured; a key present with a null value also yields
		// null.
		if (this.deviceProperties.containsKey(GLOBALPROPS_CUSTOMCP_ACTION_ID)) {
			return this.deviceProperties.get(GLOBALPROPS_CUSTOMCP_ACTION_ID);
		}
		else {
			return null;
		}
	}
	
	/**
	 * Method when called will assemble the command post body for DomoPad server to execute commands on device
	 * @param command
	 * @return
	 */
	public String getDeviceCommandPayload(DeviceCommand command) {
		// Delegates with an empty list, so the payload carries only the command name and device
		// id.
		return getDeviceCommandPayload(command, new ArrayList<IndigoDeviceCommandParameter>());
	}
	
	/**
	 * Method when called will assemble the command post body for DomoPad server to execute commands on device
	 * @param command - command to invoke
	 * @param parameter - single arugument parameter required
	 * @return
	 */
	public String getDeviceCommandPayload(DeviceCommand command, IndigoDeviceCommandParameter parameter) {
		ArrayList<IndigoDeviceCommandParameter> listParam = new ArrayList<IndigoDeviceCommandParameter>();
		// A null parameter is dropped rather than added, giving the same payload as the form
		// without a parameter.
		if (parameter != null) listParam.add(parameter);
		return getDeviceCommandPayload(command, listParam);
	}
	
	/**
	 * Method when called will assemble the command post body for DomoPad server to execute commands on device
	 * @param command - command to invoke
	 * @param parameters - list of parameters, if required
	 * @return
	 */
	public String getDeviceCommandPayload(DeviceCommand command, ArrayList<IndigoDeviceCommandParameter> parameters) {
		// build and return command postBody
		StringBuilder commandPayload = new StringBuilder(""); 
		// Wraps the command in a dict-typed XML packet: a Type of Command, a Target of Server, the
		// command name, then a Data dict holding the device id and the parameter XML. For TURNON
		// on item 42 the result is <Packet type="dict"><Type type="string">Command</Type><Target
		// type="string">Server</Target><Name type="string">TurnOn</Name><Data type="dict"><ID
		// type="integer">42</ID></Data></Packet>.
		commandPayload.append("<Packet type=\"dict\"><Type type=\"string\">Command</Type>") 
				.append("<Target type=\"string\">Server</Target>") 
				.append("<Name type=\"string\">");
		// Every current DeviceCommand constant has a case, so the Name element gets text; a new
		// constant added without a case here would leave it empty.
		switch (command) {
			case TURNOFF:
				commandPayload.append("TurnOff");
				break;
			case TURNON:
				commandPayload.append("TurnOn");
				break;
			case TOGGLEONOFF:
				commandPayload.append("ToggleOnOff");
				break;
			case SETBRIGHTNESS:
				commandPayload.append("SetBrightness");
				break;
			case SETFANSPEED:
				commandPayload.append("SetSpeedIndex");
				break;
				
			case SPRINKLERNEXTZONE:
				commandPayload.append("SprinklerNextZone");
				break;
				
			case SPRINKLERPAUSESCHED:
				commandPayload.append("SprinklerPauseSchedule");
				break;
				
			case SPRINKLERPREVZONE:
				commandPayload.append("SprinklerPrevZone");
				break;
				
			case SPRINKLERRESUMESCHED:
				commandPayload.append("SprinklerResumeSchedule");
				break;
				
			case SPRINKLERRUNLASTSCHED:
				commandPayload.append("SprinklerRunPrevious");
				break;
				
			case SPRINKLERSTOPSCHED:
				commandPayload.append("SprinklerStopAll");
				break;
				
			case SPRINKLERMANUALZONERUN:
				commandPayload.append("SprinklerManualOn");
				break;
				
			case THERMOSTAT_COOLSETPOINT_DOWN:
			case THERMOSTAT_COOLSETPOINT_UP:
			case THERMOSTAT_HEATSETPOINT_DOWN:
			case THERMOSTAT_HEATSETPOINT_UP:
				// All four setpoint directions share one command name, so the caller's parameters
				// must carry which setpoint moves and in which direction.
				commandPayload.append("HVACSetpointDelta");
				break;
				
			case THERMOSTAT_SETMODE:
				commandPayload.append("HVACModeSet");
				break;
		}
		// The ID element is the inherited indigoItemId, written as a decimal long.
		commandPayload.append("</Name>") 
				.append("<Data type=\"dict\">")
				.append("<ID type=\"integer\">").append(this.indigoItemId).append("</ID>");
		
		// if needed, attach all parameters to post body
		if (parameters != null) {
			for (int i=0; i<parameters.size(); i++) {
				commandPayload.append(parameters.get(i).getCommandParameterXML());
			}
		}
		
		// finish building command xml and return to caller
		commandPayload.append("</Data></Packet>");
		return commandPayload.toString();
	}
	
	
	// Helper function returns the device portion of X10 address
    private String getX10DeviceCode(int device) {
		// Only the low four bits are used, and each of the 16 values maps to one of the unit
		// numbers 1 to 16 in the order of this table; for example, 6 gives unit 1 and 14 gives
		// unit 2.
		switch (device & 0xf) {
			case 0:
				return "13";
			case 1:
				return "5";
			case 2:
				return "3";
			case 3:
				return "11";
			case 4:
				return "15";
			case 5:
				return "7";
			case 6:
				return "1";
			case 7:
				return "9";
			case 8:
				return "14";
			case 9:
				return "6";
			case 10:
				return "4";
			case 11:
				return "12";
			case 12:
				return "16";
			case 13:
				return "8";
			case 14:
				return "2";
			case 15:
				return "10";
			default:
				return "";
		}
    }
    
	// Helper function returns the house portion of X10 address
    private String getX10HouseCode(int address) {
		// The house code comes from bits 4 to 7, so it is always 0 to 15, and each value maps to
		// one of the letters A to P; for example, 6 gives A and 14 gives B.
		int house = ((address >> 4) & 0xf);
		switch (house) {
			case 254:
				return "ALL";
			case 0:
				return "M";
			case 1:
				return "E";
			case 2:
				return "C";
			case 3:
				return "K";
			case 4:
				return "O";
			case 5:
				return "G";
			case 6:
				return "A";
			case 7:
				return "I";
			case 8:
				return "N";
			case 9:
				return "F";
			case 10:
				return "D";
			case 11:
				return "L";
			case 12:
				return "P";
			case 13:
				return "H";
			case 14:
				return "B";
			case 15:
				return "J";
			default:
				return "";
		}
    }
	

	/**
	 * Returns 0 because the parcel holds no file descriptors or other special objects that would
	 * need flags.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

}
