package com.zennorio.domoPad.indigoActionGroups.dataAccess;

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
 * Loader used to asynchronously retrieve Action Group directory listing.
 */
public class IndigoAsyncActionGroupLoader extends IndigoAsyncDataLoader<IndigoResponse<IndigoActionGroup>, IndigoActionGroup>
{
  // Members
  private long mFilterFolderId;

  /**
   * Constructor
   *
   * @param context The context for which the loader is to run.  This is most often the UI controller,
   *                either the Activity or the Fragment.
   * @param filterFolderId The id of the directory containing to parent for which the list of Action Groups is to be retrieved.
   */
  public IndigoAsyncActionGroupLoader(Context context, long filterFolderId)
  {
    super(context);

    this.indigoPacketType = IndigoPacketType.REQUEST;

    // The folder id also goes into the FilterOnFolderID field of the request packet below, written
    // in decimal.
    mFilterFolderId = filterFolderId;

    // Create a string containing the full request packet for retrieving list of indigo action groups
    this.indigoFullCommPacket =  String.format(Locale.US, "<Packet type=\"dict\"><Type type=\"string\">Request</Type><Target type=\"string\">Server</Target><Name type=\"string\">GetControlPage</Name><Data type=\"dict\"><Name type=\"string\">_internal_action_groups_</Name><GetPageFlags type=\"integer\">131330</GetPageFlags><FilterOnFolderID type=\"integer\">%d</FilterOnFolderID></Data></Packet>", filterFolderId);

    // No separate update packet is built; only the full request carries the folder filter.
    this.indigoUpdateCommPacket = "";
  }

  /**
   * Creates a response object representing a configuration error
   * @param requestResponseCode The response code to assign to the response object
   * @param errorMessageResourceId The id of the string resource representing the error message
   * @return A response object carrying the response code and error message, with no action groups.
   */
  @Override
  protected IndigoResponse<IndigoActionGroup> getConfigurationErrorReturn(int requestResponseCode, int errorMessageResourceId)
  {
    // No action groups to return
    return new IndigoResponse<>(requestResponseCode, errorMessageResourceId, null);
  }

  /**
   * Determines whether or not the object represents an error
   * @param indigoObject The object to check for an error
   * @return true if the object contains an error; otherwise, false
   */
  @Override
  protected Boolean isErrorObject(IndigoResponse<IndigoActionGroup> indigoObject)
  {
    // A response code other than 200 is an error regardless of error message
    return (indigoObject.getRequestResponseCode() != 200 ||
        indigoObject.getErrorMessageResourceId() != 0);
  }

  /**
   * Function to parse the Indigo Protocol response packet and return a collection of IndigoItem objects
   * @param responseCode The response code to return with the response object.
   * @param response The string containing the Indigo Protocol Response
   * @return A response object containing the action groups, or an error response if parsing failed.
   */
  @Override
  protected IndigoResponse<IndigoActionGroup> getReturnObject(int responseCode, String response)
  {
    // Action Group folders are part of the Action Group list.  So we do not need to retrieve them separately
    try
    {
      // The count comes from the same list. A null list throws on size() and falls into the catch.
      ArrayList<IndigoActionGroup> actionGroupsList = super.readControlPageElemList(response);
      return new IndigoResponse<>(responseCode, 0, actionGroupsList, actionGroupsList.size());
    }
    catch (Exception ex)
    {
      // The raw response is logged before the exception is recorded, so the report carries the
      // text that failed to parse.
      FirebaseCrashlytics.getInstance().log(String.format("Last Response: %s", this.getLastResponseReceived()));
      FirebaseCrashlytics.getInstance().recordException(ex);
      // The original response code is kept. The nonzero message id still makes isErrorObject treat
      // this as an error even when the code is 200.
      return new IndigoResponse<>(responseCode, R.string.indigoAsyncLoader_errorMessages_unknown, null);
    }
  }

  /**
   * Parses an Indigo XML response object and creates an instance of an Indigo Object
   * @param parser The XMLPull parser containing the current IndigoResponse
   * @return Returns an initialized Indigo Object.
   */
  @Override
  protected Object parseIndigoObjectXML(XmlPullParser parser) throws XmlPullParserException, IOException
  {
    // Local members
    boolean isDirectory = false;
    // Defaults if a tag is absent: id 0, an empty name, and not a folder.
    long indigoItemId = 0;
    String actionGroupName = "";

    // The parser must sit on a PageElem start tag, or require throws XmlPullParserException.
    parser.require(XmlPullParser.START_TAG, null, "PageElem");
    // Each child start tag must be fully consumed by readXmlTagValue or skipXmlTag. The next
    // END_TAG seen here is taken as the end of PageElem.
    while (parser.next() != XmlPullParser.END_TAG)
    {
      // If the tag is not a start tag, try again
      if (parser.getEventType() != XmlPullParser.START_TAG)
        continue;

      String elementName = parser.getName();

      // Tag names match ignoring case. A non-numeric id makes Long.parseLong throw
      // NumberFormatException out of this method.
      if (elementName.equalsIgnoreCase("TargetElemID"))
        indigoItemId = Long.parseLong(IndigoAsyncDataLoader.readXmlTagValue(parser, "TargetElemID"));
      else if (elementName.equalsIgnoreCase("TargetElemName"))
        actionGroupName = IndigoAsyncDataLoader.readXmlTagValue(parser, "TargetElemName");
      else if (elementName.equalsIgnoreCase("ControlType"))
        // A Control Type of 80 flags the item as a directory.
        isDirectory = IndigoAsyncDataLoader.readXmlTagValue(parser, "ControlType").equalsIgnoreCase("80");
      else if (elementName.equalsIgnoreCase("TargetElemSubKey"))
        // <TargetElemSubKey /> is holding the name of the directory of the Action Group when in the top level folder in the Action Group View.
        actionGroupName = IndigoAsyncDataLoader.readXmlTagValue(parser, "TargetElemSubKey");
      else
        IndigoAsyncDataLoader.skipXmlTag(parser);
    }

    // If both TargetElemName and TargetElemSubKey are present, whichever comes later in the
    // element sets the name.
    IndigoActionGroup indigoActuationItem = new IndigoActionGroup(indigoItemId, actionGroupName, isDirectory);

    return indigoActuationItem;
  }
}
