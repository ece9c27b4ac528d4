/*
 * Builds a GetControlPage request packet for one folder, then turns each XML response into a list
 * of IndigoControlPageDefinition objects through the base class's readControlPageElemList and this
 * class's parseIndigoObjectXML. After every successful parse it rebuilds a GetControlPageStatus2
 * update packet that carries the folder id and the base class's mLastControlPageTrackerId change
 * count. Later responses are either merged into the previous returnData or replace it, depending
 * on mLastReturnIsFullList.
 */
package com.zennorio.domoPad.indigoControlPages.dataAccess;

import android.content.Context;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoAsyncDataLoader;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoResponse;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Retrieves indigo Control Page definition data
 */

public class IndigoControlPageDefinitionAsyncLoader extends IndigoAsyncDataLoader<IndigoResponse<IndigoControlPageDefinition>, IndigoControlPageDefinition> {
    /**
     * Kept so that every update packet built in getReturnObject filters on the same folder as the
     * initial request.
     */
    private long mFilterFolderId;
    /**
     * Cleared at the start of each getReturnObject and set only through
     * setControlPageUpdateIsFullList; true means the response replaces the old list instead of
     * being merged into it.
     */
    private boolean mLastReturnIsFullList;

    public IndigoControlPageDefinitionAsyncLoader(Context context, long parentFolderId) {
        super(context);

        this.indigoPacketType = IndigoPacketType.REQUEST;
        this.mFilterFolderId = parentFolderId;

        // The folder id fills the only placeholder; the page name and flag values are fixed text.
        this.indigoFullCommPacket = String.format(Locale.US, "<Packet type=\"dict\"><Type type=\"string\">Request</Type><Target type=\"string\">Server</Target><Name type=\"string\">GetControlPage</Name><Data type=\"dict\"><Name type=\"string\">_internal_control_pages_</Name><GetPageFlags type=\"integer\">131330</GetPageFlags><FilterOnFolderID type=\"integer\">%d</FilterOnFolderID></Data></Packet>", parentFolderId);

        // Stays empty until the first successful response has been parsed in getReturnObject.
        this.indigoUpdateCommPacket = "";
    }

    @Override
    protected IndigoResponse<IndigoControlPageDefinition> getConfigurationErrorReturn(int requestResponseCode, int errResId) {
        // A null data list together with a non-zero errResId makes isErrorObject report this
        // response as an error.
        return new IndigoResponse<IndigoControlPageDefinition>(requestResponseCode,
                errResId,
                null);
    }

    @Override
    protected Boolean isErrorObject(IndigoResponse<IndigoControlPageDefinition> returnedObj) {
        // If the request response is not 200, or the error resource is not 0, indicating success,
        // even if the content itself is ever so wrong, then we know it is an error result object.
        return !(returnedObj.getRequestResponseCode() == 200 &&
                returnedObj.getErrorMessageResourceId() == 0);
    }

    @Override
    protected IndigoResponse<IndigoControlPageDefinition> getReturnObject(int requestResponseCode, String xmlDataString) {

        try {
            // The reset must come before the read, so that a full-list signal raised while reading
            // is not wiped out before the check below.
            this.mLastReturnIsFullList = false;

            // Get the full list
            ArrayList<IndigoControlPageDefinition> newObjs = super.readControlPageElemList(xmlDataString);

            // Update the comparison packet to use for the next update request
            this.indigoUpdateCommPacket = String.format(Locale.US, "<Packet type=\"dict\"><Type type=\"string\">Request</Type><Target type=\"string\">Server</Target><Name type=\"string\">GetControlPageStatus2</Name><Data type=\"dict\"><Name type=\"string\">_internal_control_pages_</Name><GetPageFlags type=\"integer\">131330</GetPageFlags><FilterOnFolderID type=\"integer\">%d</FilterOnFolderID><ChangeCount type=\"integer\">%d</ChangeCount></Data></Packet>",
                    this.mFilterFolderId,
                    this.mLastControlPageTrackerId);

            // Merging happens only when earlier data exists and the reply was partial. For
            // example, 5 old items and 1 changed item give a merged list, while the count passed
            // on is newObjs.size(), which is 1.
            if(this.returnData != null && !this.mLastReturnIsFullList ) {
                // Merge this list with the old list from the base-class object.
                ArrayList allItems = super.getItemListWithUpdates(returnData.getDataObjects(), newObjs);
                return new IndigoResponse<IndigoControlPageDefinition>(requestResponseCode, 0, allItems, newObjs.size());
            }else{
                return new IndigoResponse<IndigoControlPageDefinition>(requestResponseCode, 0, newObjs, newObjs.size());
            }
        } catch (Exception ex) {
            // The raw last response is logged before the exception so the crash report shows the
            // input that failed; the caller receives the generic unknown-error message with no
            // data.
            FirebaseCrashlytics.getInstance().log(String.format("Last Response: %s", this.getLastResponseReceived()));
            FirebaseCrashlytics.getInstance().recordException(ex);
            return new IndigoResponse<>(requestResponseCode, R.string.indigoAsyncLoader_errorMessages_unknown, null);
        }
    }

    @Override
    protected Object parseIndigoObjectXML(XmlPullParser xpp) throws XmlPullParserException, IOException {
        // Parse the PageElem element and populate the IndigoControlPageDefinition
        xpp.require(XmlPullParser.START_TAG, null, "PageElem");
        int depth = 0;

        // Create our elements for holding data
        Boolean isDir = false;
        // These defaults remain if the matching child tags are missing: an empty name, id 0 and
        // not a directory.
        String controlPageName = "";
        long controlPageId = 0L;
        String tagName;
        String tagValue;

        // Loop through all tags in the PageElem element.
        while (xpp.next() != XmlPullParser.END_TAG || depth > 0) {
            if (xpp.getEventType() == XmlPullParser.END_TAG) {
                depth--;
            } else if (xpp.getEventType() == XmlPullParser.START_TAG) {
                tagName = xpp.getName();

                // Pull out and parse the element attributes.
                if (tagName.equalsIgnoreCase("TargetElemID")) {
                    tagValue = readXmlTagValue(xpp, "TargetElemID");
                    // Non-numeric text makes Long.parseLong throw NumberFormatException, which
                    // propagates out of this method.
                    controlPageId = Long.parseLong(tagValue);
                } else if (tagName.equalsIgnoreCase("TargetElemName")) {
                    controlPageName = readXmlTagValue(xpp, "TargetElemName");
                } else if (tagName.equalsIgnoreCase("ControlType")) {
                    tagValue = readXmlTagValue(xpp, "ControlType");
                    // Only the exact text "80" marks the entry as a directory; any other value
                    // means a plain page.
                    isDir = tagValue.equalsIgnoreCase("80");
                } else if (tagName.equalsIgnoreCase("TargetElemSubKey")) {
                    // override the controlPageName with this name if it's present
                    controlPageName = tagValue = readXmlTagValue(xpp, "TargetElemSubKey");
                } else {
                    // Unrecognised child tags are skipped so the loop can move on to the next
                    // sibling.
                    skipXmlTag(xpp);
                }
            }
        }

        // The constructor always sets the page type to TYPE_NATIVE.
        return new IndigoControlPageDefinition(controlPageId, isDir, controlPageName);
    }

    @Override
    protected void setControlPageUpdateIsFullList() {
        // Called by the base class; it affects only the getReturnObject call that is in progress,
        // because that method clears the flag again before each read.
        this.mLastReturnIsFullList = true;
    }

}
