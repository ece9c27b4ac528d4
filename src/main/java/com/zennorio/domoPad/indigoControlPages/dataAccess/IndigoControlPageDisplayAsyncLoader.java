/*
 * Builds the XML exchange with an Indigo server for one control page and turns each reply into a
 * page display response. The constructor prepares a full-page request. getReturnObject clears the
 * page-level scratch fields, has the base class read the element list, and then builds a
 * change-count status request for later polls. Element tags are read by parseIndigoObjectXML and
 * page-level tags by handleUnknownXMLTag, while setControlPageUpdateIsFullList marks a reply as a
 * whole page. A full reply builds a new display; otherwise the display already held in returnData
 * is patched and the changed element ids are reported.
 */
package com.zennorio.domoPad.indigoControlPages.dataAccess;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoAsyncDataLoader;
import com.zennorio.domoPad.indigoDevices.dataAccess.IndigoAsyncDeviceLoader;
import com.zennorio.domoPad.indigoVariables.dataAccess.IndigoAsyncVariableLoader;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Asynchronously downloads, parses and loads the elements of a specific Indigo Control Page into an IndigoControlPageDisplay object
 */
public class IndigoControlPageDisplayAsyncLoader extends IndigoAsyncDataLoader<IndigoControlPageDisplayLoadResponse, IndigoControlPageDisplay> {

    /**
     * Id of the page being shown; it is written into both request packets and into any new display
     * built from a full reply.
     */
    private long mIndigoControlPageId;
    //Used to hold values for the overall Control Page until everything is parsed
    private String mTempPageName;
    /**
     * Null means no background colour; an empty Color tag is also stored as null, so both cases
     * look the same to the display.
     */
    private String mTempControlPageBackgroundColor;
    private String mTempControlPageBackgroundFN;
    private int mTempPageSize_Width;
    private int mTempPageSize_Height;
    private boolean mLastReturnIsFullList;  //flag to indicate that the passed XML is a full return value for the entire list

    /**
     * The update packet is left empty here, so only the full-page request exists until a reply has
     * been parsed in getReturnObject.
     */
    public IndigoControlPageDisplayAsyncLoader(Context context, long indigoControlPageId) {
        super(context);
        mIndigoControlPageId = indigoControlPageId;
        indigoPacketType = IndigoPacketType.REQUEST;
        // Locale.US keeps the page id formatted with plain ASCII digits whatever the device locale
        // is.
        indigoFullCommPacket = String.format(Locale.US, "<Packet type=\"dict\"><Type type=\"string\">Request</Type><Target type=\"string\">Server</Target><Name type=\"string\">GetControlPage</Name><Data type=\"dict\"><ID type=\"integer\">%d</ID><GetPageFlags type=\"integer\">327680</GetPageFlags></Data></Packet>", mIndigoControlPageId);
        indigoUpdateCommPacket = "";    //overridden when the full packet list is loaded
    }

    @Override
    protected IndigoControlPageDisplayLoadResponse getConfigurationErrorReturn(int errorCode, int messageResourceId) {
        // A configuration error carries only the code and message resource, with no page display
        // attached.
        return new IndigoControlPageDisplayLoadResponse(errorCode, messageResourceId, null);
    }

    @Override
    protected Boolean isErrorObject(IndigoControlPageDisplayLoadResponse response) {
        // A response counts as an error when it is null (as returned by getReturnObject on an
        // exception), when its code is anything but 200, or when it carries a non-zero message
        // resource id.
        return response == null || response.getRequestResponseCode() != 200 || response.getErrorMessageResourceId() != 0;
    }

    @Override
    protected IndigoControlPageDisplayLoadResponse getReturnObject(int responseCode, String xmlResponse)  {
        // The reset must come before readControlPageElemList because the hooks below are the only
        // writers of these fields. Without it, a name, size or full-list flag left from an earlier
        // reply would carry over into this one.
        try {
            //clear out the variables used to hold temporary values
            mTempPageName = "";
            mTempControlPageBackgroundColor = null;
            mTempControlPageBackgroundFN = "";
            mTempPageSize_Width = 0;
            mTempPageSize_Height = 0;
            mLastReturnIsFullList = false;

            //call the base class'routine to read the control page's elments
            ArrayList<IndigoControlPageDisplayElement> controlPageElements = readControlPageElemList(xmlResponse);
            //create the StatusRequest packet that is used by base class's background worker to call the Indigo Server for change lists
            indigoUpdateCommPacket = String.format(Locale.US, "<Packet type=\"dict\"><Type type=\"string\">Request</Type><Target type=\"string\">Server</Target><Name type=\"string\">GetControlPageStatus2</Name><Data type=\"dict\"><ID type=\"integer\">%d</ID><GetPageFlags type=\"integer\">327680</GetPageFlags><ChangeCount type=\"integer\">%d</ChangeCount></Data></Packet>", mIndigoControlPageId, mLastControlPageTrackerId);

            // The status packet built just above reads mLastControlPageTrackerId after parsing, so
            // it carries the change count from this reply. A new display is built on the first
            // load (returnData null), when the held response has no display, or when the reply was
            // flagged as a full list. Any other reply is applied as changes to the existing
            // display.
            if (returnData == null || returnData.getControlPageDisplay() == null || mLastReturnIsFullList) {
                //create the control page container
                IndigoControlPageDisplay newControlPage = new IndigoControlPageDisplay(mIndigoControlPageId, mTempPageName, mTempControlPageBackgroundColor, mTempControlPageBackgroundFN, mTempPageSize_Width, mTempPageSize_Height, controlPageElements);
                return new IndigoControlPageDisplayLoadResponse(responseCode, 0, newControlPage);
            } else {
                //load the current Control Page object
                IndigoControlPageDisplay mControlPageDisplay = returnData.getControlPageDisplay();
                //load the changed elements and build the ArrayList of changed elements
                ArrayList<Integer> changedElemIds = new ArrayList<>();
                // Ids are collected in reply order, so an element that appears twice is listed
                // twice; the cast narrows the long item id to int.
                for (int i=0; i < controlPageElements.size(); ++i) {
                    changedElemIds.add((int)controlPageElements.get(i).getIndigoItemId());
                    mControlPageDisplay.replaceDisplayElement(controlPageElements.get(i));
                }
                //build the object to return and set the ChangedElement list
                IndigoControlPageDisplayLoadResponse returnObject = new IndigoControlPageDisplayLoadResponse(responseCode, 0, mControlPageDisplay);
                returnObject.setChangedElementIds(changedElemIds);
                return returnObject;
            }
            }
        catch (Exception ex) {
            // Any exception lands here, including a NumberFormatException from the element
            // parsers. The raw last response is logged first so the recorded exception has the
            // reply text beside it.
            FirebaseCrashlytics.getInstance().log(String.format("Last Response: %s", getLastResponseReceived()));
            FirebaseCrashlytics.getInstance().recordException(ex);
            return null;
        }
    }

    /**
     * Reads one PageElem into an element object; require throws unless the parser sits on a
     * PageElem start tag. Each recognised child is read through its own end tag by
     * readXmlTagValue, skipXmlTag or the device and variable parsers. Tag names are matched
     * without regard to case, and any tag missing from the reply leaves that property at the
     * element's default.
     */
    @Override
    protected Object parseIndigoObjectXML(XmlPullParser xmlParser) throws IOException, XmlPullParserException {
        //checks the parser state
        xmlParser.require(XmlPullParser.START_TAG, null, "PageElem");
        //create the container to hold the values from the PageElem
        IndigoControlPageDisplayElement rtnIndigoElem = new IndigoControlPageDisplayElement();
        int depth = 0;  //used to keep track of when we hit the end of a parent Object

        while (true) {
            // Because every child is consumed up to its end tag, the next END_TAG reached here is
            // the closing PageElem, which ends the loop.
            if (xmlParser.next() == XmlPullParser.END_TAG && depth <= 0) {
                break;
            }
            if (xmlParser.getEventType() == XmlPullParser.END_TAG) {
                --depth;
                continue;
            }
            if (xmlParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tagName = xmlParser.getName();
            if (tagName.equalsIgnoreCase("CaptionCurHeight")) {
                // Numeric tags go through Integer.parseInt or Long.parseLong. A blank or
                // non-numeric value throws an unchecked NumberFormatException, which this method
                // does not catch.
                rtnIndigoElem.setCaptionHeight(Integer.parseInt(readXmlTagValue(xmlParser, "CaptionCurHeight")));
            } else if (tagName.equalsIgnoreCase("CaptionCurWidth")) {
                rtnIndigoElem.setCaptionWidth(Integer.parseInt(readXmlTagValue(xmlParser, "CaptionCurWidth")));
            } else if (tagName.equalsIgnoreCase("CaptionFontColor")) {
                rtnIndigoElem.setCaptionFontColor(readXmlTagValue(xmlParser, "CaptionFontColor"));
            } else if (tagName.equalsIgnoreCase("CaptionName")) {
                rtnIndigoElem.setCaptionText(readXmlTagValue(xmlParser, "CaptionName"));
            } else if (tagName.equalsIgnoreCase("CaptionPointSize")) {
                rtnIndigoElem.setCaptionFontSize(Integer.parseInt(readXmlTagValue(xmlParser, "CaptionPointSize")));
            } else if (tagName.equalsIgnoreCase("CaptionPlacement")) {
                rtnIndigoElem.setCaptionPlacement(Integer.parseInt(readXmlTagValue(xmlParser, "CaptionPlacement")));
            } else if (tagName.equalsIgnoreCase("CaptionFontType")) {
                rtnIndigoElem.setCaptionFontType(Integer.parseInt(readXmlTagValue(xmlParser, "CaptionFontType")));
            } else if (tagName.equalsIgnoreCase("ServerIndex")) {
                rtnIndigoElem.setIndigoItemId(Long.parseLong(readXmlTagValue(xmlParser, "ServerIndex")));
            } else if (tagName.equalsIgnoreCase("TargetElemID")) {
                rtnIndigoElem.setTargetElemId(Long.parseLong(readXmlTagValue(xmlParser,"TargetElemID")));
            } else if (tagName.equalsIgnoreCase("TargetElemName")) {
                rtnIndigoElem.setTargetElemName(readXmlTagValue(xmlParser,"TargetElemName"));
            } else if (tagName.equalsIgnoreCase("ControlType")) {
                rtnIndigoElem.setControlTypeId(Integer.parseInt(readXmlTagValue(xmlParser, "ControlType")));
            } else if (tagName.equalsIgnoreCase("Size")) {
                // A Size of "80 40" gives width 80 and height 40; a malformed value gives 0 for
                // both.
                Pair<Integer, Integer> currentElemSize = splitMeasurementString(readXmlTagValue(xmlParser,"Size"));
                rtnIndigoElem.setElementWidth(currentElemSize.first);
                rtnIndigoElem.setElementHeight(currentElemSize.second);
            } else if (tagName.equalsIgnoreCase("Position")) {
                // Position supplies left then top in the same "number space number" form; a
                // malformed value places the element at 0,0.
                Pair<Integer, Integer> currentElemPos = splitMeasurementString(readXmlTagValue(xmlParser,"Position"));
                rtnIndigoElem.setElementLeft(currentElemPos.first);
                rtnIndigoElem.setElementTop(currentElemPos.second);
            } else if (tagName.equalsIgnoreCase("ServerActionClass")) {
                rtnIndigoElem.setServerActionClass(Integer.parseInt(readXmlTagValue(xmlParser, "ServerActionClass")));
            } else if (tagName.equalsIgnoreCase("ServerActionType")) {
                rtnIndigoElem.setServerActionType(Integer.parseInt(readXmlTagValue(xmlParser, "ServerActionType")));
            } else if (tagName.equalsIgnoreCase("ClientActionType")) {
                rtnIndigoElem.setClientActionType(Integer.parseInt(readXmlTagValue(xmlParser, "ClientActionType")));
            } else if (tagName.equalsIgnoreCase("LinkTarget")) {
                rtnIndigoElem.setClientActionLinkTarget(readXmlTagValue(xmlParser, "LinkTarget"));
            } else if (tagName.equalsIgnoreCase("LinkTargetID")) {
                rtnIndigoElem.setClientActionLinkTargetId(Long.parseLong(readXmlTagValue(xmlParser, "LinkTargetID")));
            } else if (tagName.equalsIgnoreCase("LinkOpensInNewWindow")) {
                // Boolean.parseBoolean is true only for "true" in any letter case, so "1" or "yes"
                // read as false.
                rtnIndigoElem.setClientActionLinkOpensNewWindow(Boolean.parseBoolean(readXmlTagValue(xmlParser,"LinkOpensInNewWindow")));
            } else if (tagName.equalsIgnoreCase("ImageFileName")) {
                rtnIndigoElem.setImageFileName(readXmlTagValue(xmlParser,"ImageFileName"));
            } else if (tagName.equalsIgnoreCase("ImageFileNameNeedsResolver")) {
                rtnIndigoElem.setImageFileNameNeedsResolver(Boolean.parseBoolean(readXmlTagValue(xmlParser, "ImageFileNameNeedsResolver")));
            }else if (tagName.equalsIgnoreCase("ImageFileURL")) {
                rtnIndigoElem.setImageFileURL(readXmlTagValue(xmlParser,"ImageFileURL"));
            } else if (tagName.equalsIgnoreCase("ImageRefreshDuration")) {
                rtnIndigoElem.setImageRefreshDuration(Integer.parseInt(readXmlTagValue(xmlParser, "ImageRefreshDuration")));
            } else if (tagName.equalsIgnoreCase("ShowStateImage")) {
                rtnIndigoElem.setShowStateImage(Boolean.parseBoolean(readXmlTagValue(xmlParser, "ShowStateImage")));
            } else if (tagName.equalsIgnoreCase("ShowStateText")) {
                rtnIndigoElem.setShowStateText(Boolean.parseBoolean(readXmlTagValue(xmlParser, "ShowStateText")));
            } else if (tagName.equalsIgnoreCase("StateTextAlignment")) {
                rtnIndigoElem.setStateTextAlignment(Integer.parseInt(readXmlTagValue(xmlParser, "StateTextAlignment")));
            } else if (tagName.equalsIgnoreCase("StateTextFontColor")) {
                rtnIndigoElem.setStateTextFontColor(readXmlTagValue(xmlParser, "StateTextFontColor"));
            } else if (tagName.equalsIgnoreCase("StateTextFontType")) {
                rtnIndigoElem.setStateFontType(Integer.parseInt(readXmlTagValue(xmlParser, "StateTextFontType")));
            } else if (tagName.equalsIgnoreCase("StateTextPointSize")) {
                rtnIndigoElem.setStateTextFontSize(Integer.parseInt(readXmlTagValue(xmlParser, "StateTextPointSize")));
            } else if (tagName.equalsIgnoreCase("ValueLong")) {
                rtnIndigoElem.setValueLong(readXmlTagValue(xmlParser, "ValueLong"));
            } else if (tagName.equalsIgnoreCase("ValueRaw")) {
                rtnIndigoElem.setValueRaw(readXmlTagValue(xmlParser, "ValueRaw"));
            } else if (tagName.equalsIgnoreCase("Device")) {
                // Nested device and variable definitions are handed to the shared static parsers
                // of their own loaders, starting at this tag. The loop depends on those parsers
                // leaving the parser on the tag's end.
                rtnIndigoElem.setDeviceDefinition(IndigoAsyncDeviceLoader.parseIndigoDeviceXML(xmlParser));
            } else if (tagName.equalsIgnoreCase("Variable")) {
                rtnIndigoElem.setVariableDefinition(IndigoAsyncVariableLoader.parseVariableXML(xmlParser, "Variable"));
            } else {
                // Unrecognised children are skipped whole, so extra server fields do not upset the
                // parse.
                skipXmlTag(xmlParser);
            }
        }

        return rtnIndigoElem;
    }

    @Override
    protected boolean handleUnknownXMLTag(XmlPullParser xmlParser, String tagName, ArrayList originalList) throws XmlPullParserException, IOException {
        // Handles tags met outside any PageElem and stores them as page-wide values. Returning
        // true means the tag was consumed; false leaves it to the caller. Size and ImageFileName
        // inside a PageElem are read by parseIndigoObjectXML instead.
        if (tagName.equalsIgnoreCase("Size")) {
            Pair<Integer, Integer> elemSize = splitMeasurementString(readXmlTagValue(xmlParser, "Size"));
            mTempPageSize_Width = elemSize.first;
            mTempPageSize_Height = elemSize.second;
            return true;
        } else if (tagName.equalsIgnoreCase("Color")) {
            mTempControlPageBackgroundColor = readXmlTagValue(xmlParser, "Color");
            // TextUtils.isEmpty is true for both null and "", so an empty Color matches the null
            // default set in getReturnObject.
            if (TextUtils.isEmpty(mTempControlPageBackgroundColor)) {
                mTempControlPageBackgroundColor = null;
            }
            return true;
        } else if (tagName.equalsIgnoreCase("ImageFileName")) {
            mTempControlPageBackgroundFN = readXmlTagValue(xmlParser, "ImageFileName");
            return true;
        } else if (tagName.equalsIgnoreCase("Name")) {
            mTempPageName = readXmlTagValue(xmlParser, "Name");
            return true;
        }
        return false;
    }

    @Override
    protected void setControlPageUpdateIsFullList() {
        // The flag is read in getReturnObject after parsing and cleared at the start of each call,
        // so one full reply does not cause later change lists to rebuild the page.
        mLastReturnIsFullList = true;
    }


    /**
     * Takes a string from the Indigo in the format "xxx xxx" and returns an object with:
     *      DisplayWidth = First value in the string
     *      DisplayHeight = Second value in the string
     * @param textToSplit String from Indigo in format of number_space_number
     * @return Pair object containing DisplayWidth and DisplayHeight
     */
    protected Pair<Integer,Integer> splitMeasurementString(String textToSplit) {
        // The anchored pattern needs two digit runs split by exactly one whitespace character.
        // "1024 768" gives (1024, 768), while "1024  768", "-10 5" and "" give (0, 0). A digit run
        // too large for int still matches, but parseInt then throws NumberFormatException; a null
        // argument makes matcher throw NullPointerException.
        Pattern regex = Pattern.compile("^(\\d+)\\s(\\d+)$");
        Matcher match = regex.matcher(textToSplit);
        if (match.find()) {
            return new Pair<>(Integer.parseInt(match.group(1)), Integer.parseInt(match.group(2)));
        } else {
            return new Pair<>(0,0);
        }
    }
}
