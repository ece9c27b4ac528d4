package com.zennorio.domoPad.indigoDevices.dataAccess;

import android.content.Context;
import android.text.TextUtils;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoAsyncDataLoader;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoResponse;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Loads devices either for a folder, with incremental status updates after the first load, or for
 * a single device by name, which always uses the full packet.
 */
public class IndigoAsyncDeviceLoader extends IndigoAsyncDataLoader<IndigoResponse<IndigoDevice>, IndigoDevice>{

    private static String mLoadByDeviceNamePacket = "<Packet type=\"dict\"><Type type=\"string\">Request</Type><Target type=\"string\">Server</Target><Name type=\"string\">GetDevice</Name>" +
            "<Data type=\"dict\"><Name type=\"string\">%s</Name></Data>" +
            "</Packet>";

    private long mFilterFolderId;
    private String mFilterDeviceName;
    /**
     * Set only through setControlPageUpdateIsFullList and cleared before each parse.
     */
    private boolean mLastReturnIsFullList;

    public IndigoAsyncDeviceLoader(Context context, long filterFolderId)
    {
        super(context);
        // Setup the full and update communication packets for the entire load process.
        indigoPacketType = IndigoPacketType.REQUEST;
        mFilterFolderId = filterFolderId;
        // Folder mode. The GetPageFlags value here is repeated in the update packet built in
        // getReturnObject, and the two must stay identical.
        indigoFullCommPacket = String.format(Locale.US,
                            "<Packet type=\"dict\"><Type type=\"string\">Request</Type><Target type=\"string\">Server</Target><Name type=\"string\">GetControlPage</Name>" +
                            "<Data type=\"dict\"><Name type=\"string\">_internal_devices_</Name><GetPageFlags type=\"integer\">131330</GetPageFlags><FilterOnFolderID type=\"integer\">%d</FilterOnFolderID></Data>" +
                            "</Packet>",
                            filterFolderId);
        // Stays empty until the first full response supplies a change count to build the update
        // packet from.
        indigoUpdateCommPacket = "";
    }

    public IndigoAsyncDeviceLoader(Context context, String filterDeviceName)
    {
        super(context);
        // Setup the full and update communication packets for the entire load process.
        indigoPacketType = IndigoPacketType.REQUEST;
        mFilterDeviceName = filterDeviceName;
        // Name mode never builds an update packet, so every load sends this full request.
        indigoFullCommPacket = String.format(mLoadByDeviceNamePacket, TextUtils.htmlEncode(mFilterDeviceName));
        indigoUpdateCommPacket = "";
    }

    @Override
    protected IndigoResponse<IndigoDevice> getConfigurationErrorReturn(int requestResponseCode, int errorMessageResourceId) {
        return new IndigoResponse<>(requestResponseCode, errorMessageResourceId, null);
    }

    @Override
    protected Boolean isErrorObject(IndigoResponse<IndigoDevice> responseObject) {
        // Check for a server error
        if (responseObject.getRequestResponseCode() != 200) {
            return true;
        }

        // Check for non-server (parsing/error) errors found during return generation
        if (responseObject.getErrorMessageResourceId() != 0)
        {
            return true;
        }

        return false;
    }


    @Override
    protected IndigoResponse<IndigoDevice> getReturnObject(int responseHttpCode, String webServiceResponse) {
        try {
            // Cleared before parsing. Otherwise a full-list flag from an earlier response would
            // keep later partial updates from being merged.
            mLastReturnIsFullList = false;
            // The second argument is true only in name mode.
            ArrayList<IndigoDevice> allItemsList = super.readControlPageElemList(webServiceResponse, !TextUtils.isEmpty(mFilterDeviceName));

            // When loading by folder, build the update packet from the last change count received
            if (TextUtils.isEmpty(mFilterDeviceName)) {
                // ChangeCount comes from the tracker id updated by the parse just above, so this
                // must run after readControlPageElemList. For example, folder 7 with tracker 1234
                // gives FilterOnFolderID 7 and ChangeCount 1234.
                indigoUpdateCommPacket = String.format(Locale.US, "<Packet type=\"dict\"><Type type=\"string\">Request</Type><Target type=\"string\">Server</Target><Name type=\"string\">GetControlPageStatus2</Name>" +
                                "<Data type=\"dict\"><Name type=\"string\">_internal_devices_</Name><GetPageFlags type=\"integer\">131330</GetPageFlags><FilterOnFolderID type=\"integer\">%d</FilterOnFolderID><ChangeCount type=\"integer\">%d</ChangeCount></Data>" +
                                "</Packet>",
                        mFilterFolderId, mLastControlPageTrackerId);
            }

            // Merge partial updates into the previously loaded list, unless the server returned the full list
            if (returnData != null && !mLastReturnIsFullList) {
                // Partial updates are merged into the previous list. The count is the number of
                // items in this response, not the size of the merged list.
                ArrayList<IndigoDevice> fullDeviceList = super.getItemListWithUpdates(returnData.getDataObjects(), allItemsList);
                return new IndigoResponse<>(responseHttpCode, 0, fullDeviceList, allItemsList.size());
            } else {
                return new IndigoResponse<>(responseHttpCode, 0, allItemsList, allItemsList.size());
            }
        } catch (Exception e)
        {
            // Log the last response, the exception to Crashlytics, and process the error
            FirebaseCrashlytics.getInstance().log(String.format("Last Response: %s", getLastResponseReceived()));
            FirebaseCrashlytics.getInstance().recordException(e);

            // Return the error that we have an unknown issue.
            return new IndigoResponse<>(responseHttpCode, R.string.indigoAsyncLoader_errorMessages_unknown, null);
        }
    }

    /**
     * Each control page element is parsed as a device.
     */
    @Override
    protected Object parseIndigoObjectXML(XmlPullParser indigoXmlParser) throws XmlPullParserException, IOException {
        return parseIndigoDeviceXML(indigoXmlParser);
    }

    @Override
    protected void setControlPageUpdateIsFullList() {
        mLastReturnIsFullList = true;
    }

    /**
     * Switches a name-mode loader to another device. onReset runs before the packets are rebuilt,
     * so nothing tracked for the old device carries over.
     */
    public void updateDeviceNameFilterForLoad(String deviceName) {
        // This method is used to tell a specific device loader (loading by device name) to
        //    resubmit a new load request.

        // Override the current device name and reset the full and update communication packets for the new load.
        mFilterDeviceName = deviceName;

        // Reset any state the loader is tracking, since we're dealing with a completely different set of objects to load
        onReset();

        // Update the communication to refer to the new name.
        indigoFullCommPacket = String.format(mLoadByDeviceNamePacket, TextUtils.htmlEncode(deviceName));
        indigoUpdateCommPacket = "";
    }


    /**
     * Reads one device from the parser, starting inside its enclosing element. Every handled child
     * must be consumed up to its own end tag. Then the only END_TAG events reaching the loop
     * belong to nested Device elements or to the enclosing element, which ends the loop at depth
     * 0.
     */
    public static IndigoDevice parseIndigoDeviceXML(XmlPullParser indigoXmlParser) throws XmlPullParserException, IOException {

        // These defaults are used for any element that is missing. lastChanged falls back to the
        // time of parsing.
        long deviceId = 0;                          // ID of the Indigo Device
        String deviceName = "";                     // Name of the Indigo Device
        String description = "";                    // Description of the Indigo Device
        int deviceClass = 0;                        // Device Type - Switch, Sensor, etc
        int deviceTypeId = 0;                       // Insteon type ID of the device
        String displayState = "";                   // String display of device state (includes brightness, Battery Level, etc)
        int displayImageId = 0;                     // Int value corresponding to the type of image to display for the current device state (Indigo list of enums)
        String displayAddress = "";                 // String value of the device address
        boolean interfaceIsCommunicating = true;    // Whether or not the interface to the device is communicating
        String interfaceStatus = "";                // Status of the devices interface
        boolean configured = true;                  // Whether or not the device has been configured within Indigo
        boolean enableRx = true;                    // Whether or not the device has receiving enabled
        boolean isInErrorState = false;             // Whether the device reports an error state
        int protocol = 0;                           // Protocol enumeration from Indigo
        Date lastChanged = new Date();              // The date/time that the device was last changed
        int typeFlags2 = 0;                         // Flag values from Indigo
        int typeFlags = 0;                          // Flag values from Indigo (Insteon, X10)
        String typeName = "";                       // Name of the device type
        String typeNameSecondary = "";              // Name of the secondary device type
        String typeIdentifierPlugin = "";           // ID of the plugin containing this custom device type
        String typeIdentifierPluginName = "";       // Display name of the plugin containing this custom device type
        String typeIdentifierCustom = "";           // Identifier for the custom device type
        HashMap<String, String> propertiesList = new HashMap<>();    // Device properties and meta props
        HashMap<String, String> statesList = new HashMap<>();    // Map of (untyped) device state values to provide in IndigoDevice for consumers to access
        boolean isContact = false;                  // Whether or not the target referenced for the device is a contact device (ControlType 80)

        int devicesFound = 0;  // Depth of nested Device elements

        // next() advances the parser before the check, so the start tag the caller stopped on is
        // never processed here.
        while (!(indigoXmlParser.next() == XmlPullParser.END_TAG && devicesFound <= 0))
        {
            if (indigoXmlParser.getEventType() == XmlPullParser.END_TAG)
            {
                // End of a nested device element
                devicesFound--;
            }
            else if (indigoXmlParser.getEventType() == XmlPullParser.START_TAG)
            {

                String currentElementName = indigoXmlParser.getName();
                // TargetElemID and ID both set deviceId, and whichever appears later in the
                // document wins.
                if (currentElementName.equalsIgnoreCase("TargetElemID")){
                    // Numeric fields use parseLong and parseInt, so a non-numeric value throws
                    // NumberFormatException out of this method.
                    deviceId = Long.parseLong(readXmlTagValue(indigoXmlParser, "TargetElemID"));
                } else if (currentElementName.equalsIgnoreCase("Address")) {
                    displayAddress = readXmlTagValue(indigoXmlParser, "Address");
                } else if (currentElementName.equalsIgnoreCase("Class")) {
                    deviceClass = Integer.parseInt(readXmlTagValue(indigoXmlParser, "Class"));
                } else if (currentElementName.equalsIgnoreCase("Configured")) {
                    // Whether or not the device has been configured within Indigo
                    configured = !readXmlTagValue(indigoXmlParser, "Configured").equalsIgnoreCase("False");
                }else if (currentElementName.equalsIgnoreCase("ControlType")) {
                    // isContact must be read before TargetElemSubKey appears, because that branch
                    // checks the flag when the element is reached.
                    isContact = readXmlTagValue(indigoXmlParser, "ControlType").equalsIgnoreCase("80");
                } else if (currentElementName.equalsIgnoreCase("Description")) {
                    description = readXmlTagValue(indigoXmlParser, "Description");
                } else if (currentElementName.equalsIgnoreCase("Device")) {
                    // This tag gets wrapped around virtual devices (Device Groups).  Increase the parsing depth so we get the correct ending tag
                    devicesFound++;
                } else if (currentElementName.equalsIgnoreCase("DeviceDisplayLongState")) {
                    // This is a string value that provides information about the device, including brightness percentage
                    displayState = readXmlTagValue(indigoXmlParser, "DeviceDisplayLongState").trim();
                } else if (currentElementName.equalsIgnoreCase("EnableRX")) {
                    // These flags are false only for the text "False" in any case. Any other
                    // value, including empty, counts as true.
                    enableRx = !readXmlTagValue(indigoXmlParser, "EnableRX").equalsIgnoreCase("False");
                } else if (currentElementName.equalsIgnoreCase("ErrorState")) {
                    // Only "Error", in any case, marks the error state.
                    isInErrorState = readXmlTagValue(indigoXmlParser, "ErrorState").equalsIgnoreCase("Error");
                } else if (currentElementName.equalsIgnoreCase("ID")) {
                    deviceId = Long.parseLong(readXmlTagValue(indigoXmlParser, "ID"));
                } else if (currentElementName.equalsIgnoreCase("InterfaceIsRunning")) {
                    interfaceIsCommunicating = !readXmlTagValue(indigoXmlParser, "InterfaceIsRunning").equalsIgnoreCase("False");
                } else if (currentElementName.equalsIgnoreCase("InterfaceStatus")) {
                    interfaceStatus = readXmlTagValue(indigoXmlParser, "InterfaceStatus");
                } else if (currentElementName.equalsIgnoreCase("LastChanged")) {
                    // The Indigo epoch value of the last time the device changed
                    lastChanged = dateFromIndigoEpoch(Long.parseLong(readXmlTagValue(indigoXmlParser, "LastChanged")));
                } else if (currentElementName.equalsIgnoreCase("MetaProps")) {
                    // Meta props are stored in the same collection as the standard properties
                    parseDeviceInfoDictXml(indigoXmlParser, propertiesList, "MetaProps");
                } else if (currentElementName.equalsIgnoreCase("Name")) {
                    deviceName = readXmlTagValue(indigoXmlParser, "Name");
                } else if (currentElementName.equalsIgnoreCase("PluginID")) {
                    typeIdentifierPlugin = readXmlTagValue(indigoXmlParser, "PluginID");
                } else if (currentElementName.equalsIgnoreCase("PluginUiName")) {
                    typeIdentifierPluginName = readXmlTagValue(indigoXmlParser, "PluginUiName");
                } else if (currentElementName.equalsIgnoreCase("Properties")) {
                    // Create a collection of the standard props for the device
                    parseDeviceInfoDictXml(indigoXmlParser, propertiesList, "Properties");
                } else if (currentElementName.equalsIgnoreCase("Protocol")) {
                    protocol = Integer.parseInt(readXmlTagValue(indigoXmlParser, "Protocol"));
                } else if (currentElementName.equalsIgnoreCase("StateImageTypeResolved")) {
                    // The integer/enumeration value of the image type that we should display for the current device state
                    displayImageId = Integer.parseInt(readXmlTagValue(indigoXmlParser, "StateImageTypeResolved"));
                } else if (currentElementName.equalsIgnoreCase("States")) {
                    // Create a collection of the device states as key/value pairs
                    parseDeviceInfoDictXml(indigoXmlParser, statesList, "States");
                } else if (currentElementName.equalsIgnoreCase("TargetElemName") && deviceName == ""){
                    // When no name has been read yet, use the name of the target element
                    deviceName = readXmlTagValue(indigoXmlParser, "TargetElemName");
                } else if (currentElementName.equalsIgnoreCase("TargetElemSubKey") && isContact){
                    // Name of the sub-device identified for contact devices
                    deviceName = readXmlTagValue(indigoXmlParser, "TargetElemSubKey");

                } else if (currentElementName.equalsIgnoreCase("TypeFlags2")) {
                    typeFlags2 = Integer.parseInt(readXmlTagValue(indigoXmlParser, "TypeFlags2"));
                } else if (currentElementName.equalsIgnoreCase("TypeFlagsInsteon")) {
                    // TypeFlagsInsteon and TypeFlagsX10 share one field, and the later element
                    // wins.
                    typeFlags = Integer.parseInt(readXmlTagValue(indigoXmlParser, "TypeFlagsInsteon"));
                } else if (currentElementName.equalsIgnoreCase("TypeFlagsX10")) {
                    typeFlags = Integer.parseInt(readXmlTagValue(indigoXmlParser, "TypeFlagsX10"));
                } else if (currentElementName.equalsIgnoreCase("TypeIdInsteon")) {
                    deviceTypeId = Integer.parseInt(readXmlTagValue(indigoXmlParser, "TypeIdInsteon"));
                } else if (currentElementName.equalsIgnoreCase("TypeIdPlugin")) {
                    // TypeID identifier (when the device comes from a custom plugin)
                    typeIdentifierCustom = readXmlTagValue(indigoXmlParser, "TypeIdPlugin");
                } else if (currentElementName.equalsIgnoreCase("TypeName")) {
                    typeName = readXmlTagValue(indigoXmlParser, "TypeName");
                } else if (currentElementName.equalsIgnoreCase("TypeNameSub")) {
                    typeNameSecondary = readXmlTagValue(indigoXmlParser, "TypeNameSub");
                } else {
                    // Unknown elements are skipped whole, so their end tags never reach the depth
                    // counter.
                    skipXmlTag(indigoXmlParser);
                }
            }
        }

        // Resolve whether the device is enabled (i.e. device has been configured, has RX enabled, and its interface is working)
        boolean enabled = enableRx && configured && interfaceIsCommunicating;

        // Create the IndigoDevice that we'll be returning
        IndigoDevice dev;
        // The enabled argument combines configured, RX enabled and interface running, while
        // interfaceIsCommunicating is also passed on its own.
        dev = new IndigoDevice(deviceId, deviceName, description, deviceClass, deviceTypeId,
                displayState, displayImageId,
                displayAddress, interfaceIsCommunicating, interfaceStatus,
                enabled, isInErrorState, protocol,
                lastChanged,
                typeFlags2, typeFlags,
                typeName, typeNameSecondary,
                typeIdentifierPlugin, typeIdentifierPluginName, typeIdentifierCustom,
                propertiesList, statesList,
                isContact
        );

        // Return the new IndigoDevice instance
        return dev;
    }


    /*
     * Process an indigo "Dict" object and read it into a hash map
     *
     * @param xmlParser The XmlPullParser for the current load
     * @param deviceInfoMap The hashMap receiving all info retrieved from this processing step
     * @param dictElementName The name of the element containing the dictionary values (i.e. States, Properties, MetaProps)
     */
    protected static void parseDeviceInfoDictXml(XmlPullParser xmlParser, HashMap<String, String> deviceInfoMap, String dictElementName) throws XmlPullParserException, IOException {
        // Throws unless the parser is on the start tag named by dictElementName. The loop below
        // then ends at that element's end tag.
        xmlParser.require(XmlPullParser.START_TAG, null, dictElementName);

        // Inside the dictionary tag when reading device state hash table.
        while (xmlParser.next() != XmlPullParser.END_TAG) {
            String currentElement = xmlParser.getName();
            // Each child must carry its type as its first attribute, with values such as string,
            // integer, bool, real or dict.
            String currentElementType = xmlParser.getAttributeValue(0);
            String currentElementValue = null;

            // Handle the element types.  Nested dictionaries are flattened into the same map; other
            //   types with child items (like lists) are skipped.
            if (currentElementType.equalsIgnoreCase("string") || currentElementType.equalsIgnoreCase("integer") || currentElementType.equalsIgnoreCase("bool") || currentElementType.equalsIgnoreCase("real")) {
                currentElementValue = readXmlTagValue(xmlParser, currentElement);
            }
            else if (currentElementType.equalsIgnoreCase("dict")) {
                // A nested dict is flattened into the same map under its inner keys, with no entry
                // of its own. An inner key overwrites an outer key of the same name.
                parseDeviceInfoDictXml(xmlParser, deviceInfoMap, currentElement);
            }
            else {
                skipXmlTag(xmlParser);
                // Other types are still recorded, with this placeholder text as the value.
                currentElementValue = "List values not yet supported";
            }

            if (currentElementValue != null)
                deviceInfoMap.put(currentElement, currentElementValue);
        }
    }
}
