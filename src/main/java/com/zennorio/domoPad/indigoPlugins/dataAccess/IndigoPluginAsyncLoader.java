/*
 * Fetches the Indigo server's plugin list and turns it into IndigoPlugin items. The constructor
 * sets the request packet the base loader sends. getReturnObject hands the response XML to the
 * base class's readControlPageElemList for "Plugin" elements and wraps the resulting list in an
 * IndigoResponse. parseIndigoObjectXML builds one IndigoPlugin from a single Plugin element. On
 * failure, an IndigoResponse carrying an error string resource and no list is returned, and
 * isErrorObject is what flags it as an error.
 */
package com.zennorio.domoPad.indigoPlugins.dataAccess;

import android.content.Context;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoAsyncDataLoader;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoResponse;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IndigoPluginAsyncLoader extends IndigoAsyncDataLoader<IndigoResponse<IndigoPlugin>, IndigoPlugin> {

    public IndigoPluginAsyncLoader (Context context) {
        super(context);

        // Assign our protected values that will sub-class differently in each loader
        this.indigoPacketType = IndigoPacketType.REQUEST;
        // IncludeDisabled is true so disabled plugins come back too; the adapter shows those with
        // the disabled icon instead of dropping them.
        this.indigoFullCommPacket = "<Packet type=\"dict\"><Type type=\"string\">Request</Type><Target type=\"string\">Server</Target><Name type=\"string\">GetPluginList</Name><Data type=\"dict\"><IncludeDisabled type=\"bool\">true</IncludeDisabled></Data></Packet>";
        this.indigoUpdateCommPacket = "";
    }

    @Override
    protected IndigoResponse<IndigoPlugin> getConfigurationErrorReturn(int responseCode, int errResId) {
        // The list is null here, so callers must check isErrorObject before reading items.
        return new IndigoResponse<IndigoPlugin>(responseCode, errResId, null);
    }

    @Override
    protected Boolean isErrorObject(IndigoResponse<IndigoPlugin> indigoResponse) {
        // Either condition alone marks an error: code 200 with a non-zero resource id still fails,
        // and so does a non-200 code with id 0.
        if (indigoResponse.getRequestResponseCode() != 200 || indigoResponse.getErrorMessageResourceId() != 0) {
            return true;
        } else {
            return false;
        }
    }




//////////////////////////////  PLUGIN PARSING ///////////////////////////////////////////



/*

 <Packet type="dict">
  <Type type="string">Response</Type>
  <Timestamp type="list">
    <i>0</i>
    <i>202</i>
    <i>186</i>
    <i>84</i>
  </Timestamp>
  <Name type="string">PluginList</Name>
  <Data type="dict">
    <Plugin>
      <PluginId>com.perceptiveautomation.indigoplugin.GoogleSpeechToText</PluginId>
      <PluginName>Google Speech To Text</PluginName>
      <PluginVers>1.0.1</PluginVers>
      <Enabled>true</Enabled>
      <EnabledState>1</EnabledState>
      <PluginUrl>//www.indigodomo.com/pluginstore/17/</PluginUrl>
      <PluginVersCheckUrl/>
      <PluginSupportUrl>//forums.indigodomo.com/viewtopic.php?f=300&amp;t=15187</PluginSupportUrl>
      <BIcon>Speech To Text.png</BIcon>
      <UIcon>Speech To Text.png</UIcon>
      <Category>2</Category>
      <IVersion>6505</IVersion>
      <LoadError>false</LoadError>
    </Plugin>
  </Data>
</Packet>

 */


    @Override
    protected IndigoResponse<IndigoPlugin> getReturnObject(int requestCode, String lastResponse) {

        // Any exception while reading the list, including tag-reading errors from
        // parseIndigoObjectXML, is caught so the caller gets an error response rather than a
        // crash.
        try {

            // Read our lists
            ArrayList<IndigoPlugin> indigoObjectList = super.readControlPageElemList(lastResponse, false, "Plugin");

            // return our response object
            return new IndigoResponse<IndigoPlugin>(requestCode, 0, indigoObjectList, indigoObjectList.size());

        }  catch (Exception e) {

            // The raw last response is logged before the exception is recorded, so the crash
            // report shows the XML that failed to parse.
            FirebaseCrashlytics.getInstance().log(String.format("Last Response: %s", this.getLastResponseReceived()));
            FirebaseCrashlytics.getInstance().recordException(e);

            // Return that it wasn't successful
            return new IndigoResponse<IndigoPlugin>(requestCode, R.string.indigoAsyncLoader_errorMessages_unknown, null);
        }

    }


    /**
     * Starts on a Plugin start tag and ends when the loop sees an END_TAG. This relies on every
     * branch consuming its whole child element, so that the END_TAG which stops the loop is
     * Plugin's own closing tag.
     */
    @Override
    protected Object parseIndigoObjectXML(XmlPullParser parser)  throws XmlPullParserException, IOException {

/*
     <Plugin>
      <PluginId>com.perceptiveautomation.indigoplugin.GoogleSpeechToText</PluginId>
      <PluginName>Google Speech To Text</PluginName>
      <PluginVers>1.0.1</PluginVers>
      <Enabled>true</Enabled>
      <EnabledState>1</EnabledState>
      <PluginUrl>//www.indigodomo.com/pluginstore/17/</PluginUrl>
      <PluginVersCheckUrl/>
      <PluginSupportUrl>//forums.indigodomo.com/viewtopic.php?f=300&amp;t=15187</PluginSupportUrl>
      <BIcon>Speech To Text.png</BIcon>
      <UIcon>Speech To Text.png</UIcon>
      <Category>2</Category>
      <IVersion>6505</IVersion>
      <LoadError>false</LoadError>
    </Plugin>

 */


        parser.require(XmlPullParser.START_TAG, null, "Plugin");


        // Initialize our help variables
        String pluginId = "";
        // Missing child tags leave these defaults, so a Plugin with no PluginName still yields an
        // item with an empty name. The constructor then gives it the next counter id.
        String pluginName = "";
        String pluginVersion = "";
        String supportUrl = "";
        boolean isEnabled = false;


        // Process our xml
        while (parser.next() != XmlPullParser.END_TAG) {

            // Text and whitespace events between child elements are ignored.
            if (parser.getEventType() != XmlPullParser.START_TAG) {

                continue;

            }

            //Starts by looking for a tag
            String name = parser.getName();
            // Tag names match ignoring case; tags such as EnabledState, PluginUrl or Category fall
            // through to the skip branch.
            if (name.equalsIgnoreCase("PluginId")) {

                pluginId = IndigoAsyncDataLoader.readXmlTagValue(parser, "PluginId");

            } else if (name.equalsIgnoreCase("PluginName")) {

                pluginName = IndigoAsyncDataLoader.readXmlTagValue(parser, "PluginName");

            } else if (name.equalsIgnoreCase("PluginVers")) {

                pluginVersion = IndigoAsyncDataLoader.readXmlTagValue(parser, "PluginVers");

            } else if (name.equalsIgnoreCase("Enabled")) {

                // Only the text "true", in any case, enables the plugin; "1" or an empty value
                // leaves it disabled.
                isEnabled = (IndigoAsyncDataLoader.readXmlTagValue(parser, "Enabled").equalsIgnoreCase("true"));

            } else if (name.equalsIgnoreCase("PluginSupportUrl")) {

                supportUrl = IndigoAsyncDataLoader.readXmlTagValue(parser, "PluginSupportUrl");

            } else {

                // Unrecognised elements are skipped whole, so their nested content never reaches
                // the branches above.
                IndigoAsyncDataLoader.skipXmlTag(parser);

            }

        }


        // Return our plugin
        return new IndigoPlugin(pluginId, pluginName, pluginVersion, isEnabled, supportUrl);

    }






}
