/*
 * Loads the variables of one folder as a control page and keeps them current with follow-up status
 * requests. The constructor sets the full request for the folder. Each getReturnObject call does
 * three things: it parses the XML through the base class, builds the update request carrying the
 * current change tracker id, and then either returns the parsed list whole or merges it into the
 * previous result. parseVariableXML turns one element into an IndigoVariable and is public and
 * static, so other code can call it with its own element name.
 */
package com.zennorio.domoPad.indigoVariables.dataAccess;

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

public class IndigoAsyncVariableLoader extends IndigoAsyncDataLoader<IndigoResponse<IndigoVariable>, IndigoVariable> {
    private long mFilterFolderId;
    /**
     * True only after setControlPageUpdateIsFullList marks the current response as a complete
     * list; it decides between replacing and merging.
     */
    private boolean mLastReturnIsFullList;

    public IndigoAsyncVariableLoader(Context context, long filterFolderId) {
        super(context);

        indigoPacketType = IndigoPacketType.REQUEST;
        mFilterFolderId = filterFolderId;
        indigoFullCommPacket = String.format(Locale.US, "<Packet type=\"dict\"><Type type=\"string\">Request</Type><Target type=\"string\">Server</Target><Name type=\"string\">GetControlPage</Name><Data type=\"dict\"><Name type=\"string\">_internal_variables_</Name><GetPageFlags type=\"integer\">131330</GetPageFlags><FilterOnFolderID type=\"integer\">%d</FilterOnFolderID></Data></Packet>", filterFolderId);
        indigoUpdateCommPacket = "";
    }

    @Override
    protected IndigoResponse<IndigoVariable> getConfigurationErrorReturn(int requestResponseCode, int errorMessageResourceId) {
        return new IndigoResponse<IndigoVariable>(requestResponseCode, errorMessageResourceId, null);
    }

    @Override
    protected Boolean isErrorObject(IndigoResponse<IndigoVariable> returnObject) {
        return returnObject.getRequestResponseCode() != 200 || returnObject.getErrorMessageResourceId()!= 0;
    }

    @Override
    protected IndigoResponse<IndigoVariable> getReturnObject(int requestResponseCode, String responseDataString) {
        try
        {
            // Cleared before parsing so that a full-list mark from an earlier response cannot
            // carry over to this one.
            mLastReturnIsFullList = false;
            ArrayList<IndigoVariable> currentVariables = super.readControlPageElemList(responseDataString);

            // Built after parsing so that ChangeCount carries mLastControlPageTrackerId as it
            // stands once this response is read.
            indigoUpdateCommPacket = String.format(Locale.US, "<Packet type=\"dict\"><Type type=\"string\">Request</Type><Target type=\"string\">Server</Target><Name type=\"string\">GetControlPageStatus2</Name><Data type=\"dict\"><Name type=\"string\">_internal_variables_</Name><GetPageFlags type=\"integer\">131330</GetPageFlags><FilterOnFolderID type=\"integer\">%d</FilterOnFolderID><ChangeCount type=\"integer\">%d</ChangeCount></Data></Packet>", mFilterFolderId, mLastControlPageTrackerId);

            // The first response, or one marked as a full list, is returned as parsed; otherwise
            // getItemListWithUpdates applies the parsed items to the earlier list. Either way, the
            // count is the number of items in this response.
            if (returnData == null || (mLastReturnIsFullList))
                return new IndigoResponse<IndigoVariable>(requestResponseCode, 0, currentVariables, currentVariables.size());
            else
            {
                ArrayList<IndigoVariable> newVariables = super.getItemListWithUpdates(returnData.getDataObjects(),currentVariables);
                return new IndigoResponse<IndigoVariable>(requestResponseCode, 0, newVariables, currentVariables.size());
            }
        }
        catch (Exception e)
        {
            FirebaseCrashlytics.getInstance().log(String.format("Last Response: %s",getLastResponseReceived()));
            FirebaseCrashlytics.getInstance().recordException(e);
            // Any failure while reading yields the unknown-error message with no data, which
            // isErrorObject treats as an error.
            return new IndigoResponse<IndigoVariable>(requestResponseCode,R.string.indigoAsyncLoader_errorMessages_unknown,null);
        }
    }

    @Override
    protected void setControlPageUpdateIsFullList() {
        mLastReturnIsFullList = true;
    }

    @Override
    protected Object parseIndigoObjectXML(XmlPullParser parser) throws XmlPullParserException, IOException {
        return parseVariableXML(parser,"PageElem");
    }

    /**
     * Reads one element named itemName from its start tag to its closing tag. TargetElemID wins
     * over ID in either order, since ID is used only while the id is still 0. TargetElemName and
     * TargetElemSubKey both set the name, so the later one wins, and ControlType 80 marks a
     * folder. Unknown tags are skipped, and read-only stays true when ReadOnly is absent.
     */
    public static IndigoVariable parseVariableXML(XmlPullParser parser, String itemName) throws XmlPullParserException, IOException {
        long variableId = 0;
        String variableName = "";
        Boolean isDirectory = false;
        String variableValue = "";
        Boolean isReadOnly = true;
        int level = 0;

        parser.require(XmlPullParser.START_TAG, null, itemName);
        // level counts open Variable wrappers, whose inner tags are read as part of this item;
        // only an end tag at level 0 stops the loop. For example, a Variable start raises level to
        // 1, its end tag returns it to 0, and the next end tag stops.
        while (!(parser.next() == XmlPullParser.END_TAG && level <= 0)) {
            if (parser.getEventType() == XmlPullParser.END_TAG)
                level--;
            else if (parser.getEventType() == XmlPullParser.START_TAG)
            {
                String tagName = parser.getName();

                if (tagName.equalsIgnoreCase("TargetElemID"))
                    variableId = Long.parseLong(readXmlTagValue(parser, "TargetElemID"));
                else if (tagName.equalsIgnoreCase("ID") && variableId == 0)
                    variableId = Long.parseLong(readXmlTagValue(parser, "ID"));
                else if (tagName.equalsIgnoreCase("TargetElemName"))
                    variableName = readXmlTagValue(parser, "TargetElemName");
                else if (tagName.equalsIgnoreCase("ControlType"))
                    isDirectory = (readXmlTagValue(parser, "ControlType").equalsIgnoreCase("80"));
                else if (tagName.equalsIgnoreCase("TargetElemSubKey"))
                    variableName = readXmlTagValue(parser, "TargetElemSubKey");
                else if (tagName.equalsIgnoreCase("Value"))
                    variableValue = readXmlTagValue(parser, "Value");
                else if (tagName.equalsIgnoreCase("ReadOnly"))
                    isReadOnly = Boolean.parseBoolean(readXmlTagValue(parser, "ReadOnly"));
                else if (tagName.equalsIgnoreCase("Variable"))
                    level++;
                else
                    skipXmlTag(parser);
            }
        }

        return new IndigoVariable(variableId,variableName,isDirectory, variableValue,isReadOnly);
    }
}
