package com.zennorio.domoPad.indigoPlugins.dataAccess;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoItemBase;

/**
 * A single plugin entry from the server's plugin list. Both field-setting constructors set
 * isDirectory to false, so these items never act as directories.
 */
public class IndigoPlugin extends IndigoItemBase implements Parcelable  {


    // Constants
    private static long indigoItemIdCounter = 100L;    // Where we start counting our indigoItemId's from.

    public static final String PLUGIN_ID_TIMERS_AND_PESTERS = "com.perceptiveautomation.indigoplugin.timersandpesters";
    public static final String PLUGIN_ID_ITUNES = "com.perceptiveautomation.indigoplugin.itunes";


/*

<Plugin>
<PluginId>com.perceptiveautomation.indigoplugin.hue</PluginId>
<PluginName>Den GE Bulb 1</PluginName>
<PluginVers>1.0.0.574</PluginVers>
<Enabled>true</Enabled>
<EnabledState>1</EnabledState>
<PluginUrl>//www.indigodomo.com/pluginstore/16/</PluginUrl>
<PluginVersCheckUrl/>
<PluginSupportUrl>//forums.indigodomo.com/viewtopic.php?f=196&amp;t=15199</PluginSupportUrl>
<BIcon>Builder Icon.png</BIcon>
<UIcon>Admin Icon.png</UIcon>
<Category>3</Category>
<IVersion>6505</IVersion>
<LoadError>false</LoadError>
</Plugin>

 */


    public String getPluginId() { return pluginId; }
    public String getPluginName() { return pluginName; }
    public String getPluginVersion() { return pluginVersion; }
    public boolean getIsEnabled() { return isEnabled; }
    public String getSupportUrl() { return supportUrl; }


    // Private Fields
    private String pluginId;
    private String pluginName;
    private String pluginVersion;
    private boolean isEnabled;
    private String supportUrl;




/////////////////////////////////// ____CONSTRUCTORS____ ////////////////////////////////////////////


    public IndigoPlugin () {

        // Set our field values
        this.indigoItemId = -1;
        // The defaults are empty strings rather than null, so isSystemPlugin and the adapter's
        // name sort have a value to work with on a default-built plugin.
        this.isDirectory = false;
        this.pluginId = "";
        this.pluginName = "";
        this.pluginVersion = "";
        this.isEnabled = false;
        this.supportUrl = "";
    }


    /**
     * Each call takes the next value of the static counter. The first plugin built gets 100 and
     * the next gets 101. Nothing in this class resets the counter, so ids keep climbing across
     * list reloads.
     */
    public IndigoPlugin (String pluginId, String pluginName, String pluginVersion, boolean isEnabled, String supportUrl) {

        // Set our field values
        this.indigoItemId = indigoItemIdCounter++;
        this.isDirectory = false;
        this.pluginId = pluginId;
        this.pluginName = pluginName;
        this.pluginVersion = pluginVersion;
        this.isEnabled = isEnabled;
        this.supportUrl = supportUrl;

    }



//////////////////////////////////  ____PARCELABLE____ /////////////////////////////////////////////


    @Override
    public int describeContents() {
        // No file descriptors are written into the parcel, so this returns 0.
        return 0;
    }

    /**
     * Android looks up a static field named CREATOR to rebuild parceled objects, so this field's
     * name must stay as it is.
     */
    public static final Parcelable.Creator<IndigoPlugin> CREATOR = new Parcelable.Creator<IndigoPlugin>() {

        public IndigoPlugin createFromParcel(Parcel in) {
            return new IndigoPlugin(in);
        }

        public IndigoPlugin[] newArray(int size) {
            return new IndigoPlugin[size];
        }
    };

    /**
     * This must read fields in exactly the order writeToParcel writes them: a long, an int flag,
     * three strings, an int flag, then a string. Reordering either side silently shifts every
     * later value.
     */
    public IndigoPlugin(Parcel in) {

        // Populate Fields
        this.indigoItemId = in.readLong();
        // Booleans travel as ints, 1 for true and 0 for false.
        this.isDirectory = (in.readInt() == 1);
        this.pluginId = in.readString();
        this.pluginName = in.readString();
        this.pluginVersion = in.readString();
        this.isEnabled = (in.readInt() == 1);
        this.supportUrl = in.readString();

    }

    /**
     * Keep this order in step with the Parcel constructor above.
     */
    public void writeToParcel(Parcel out, int flags) {

        // Write out system fields
        out.writeLong(this.indigoItemId);
        out.writeInt(this.isDirectory ? 1 : 0);

        // Write out the ones of our own
        out.writeString(this.pluginId);
        out.writeString(this.pluginName);
        out.writeString(this.pluginVersion);
        out.writeInt(this.isEnabled ? 1 : 0);
        out.writeString(this.supportUrl);

    }


////////////////////////////////// ____ PUBLIC METHODS ____  ///////////////////////////////////////


    public String getReloadPluginCommand() {

        // Sends Enabled true with ForceReload true, so the server reloads a plugin that is already
        // enabled.
        return String.format("<Packet type=\"dict\"><Type type=\"string\">Command</Type><Target type=\"string\">Server</Target><Name type=\"string\">UpdatePluginEnableStates</Name><Data type=\"vector\"><Data type=\"dict\"><Enabled type=\"bool\">true</Enabled><ForceReload type=\"bool\">true</ForceReload><PluginId type=\"string\">%s</PluginId></Data></Data></Packet>", this.getPluginId());

    }


    public String getDisablePluginCommand() {

        // Sends Enabled false with ForceReload false.
        return String.format("<Packet type=\"dict\"><Type type=\"string\">Command</Type><Target type=\"string\">Server</Target><Name type=\"string\">UpdatePluginEnableStates</Name><Data type=\"vector\"><Data type=\"dict\"><Enabled type=\"bool\">false</Enabled><ForceReload type=\"bool\">false</ForceReload><PluginId type=\"string\">%s</PluginId></Data></Data></Packet>", this.getPluginId());

    }


    public String getEnablePluginCommand() {

        // Sends Enabled true with ForceReload false. It differs from the reload packet only in
        // that flag.
        return String.format("<Packet type=\"dict\"><Type type=\"string\">Command</Type><Target type=\"string\">Server</Target><Name type=\"string\">UpdatePluginEnableStates</Name><Data type=\"vector\"><Data type=\"dict\"><Enabled type=\"bool\">true</Enabled><ForceReload type=\"bool\">false</ForceReload><PluginId type=\"string\">%s</PluginId></Data></Data></Packet>", this.getPluginId());

    }


    // This method returns true if this plugin is one of the known Indigo system plugins
    // and false otherwise.
    public boolean isSystemPlugin() {

        // Check if we don't have a plugin id
        if (TextUtils.isEmpty(this.pluginId)) {

            // return false, we don't know what kind of plugin it is
            return false;

        } else {

            // Check our plugin id against known system plugins
            if (this.pluginId.equalsIgnoreCase("com.perceptiveautomation.indigoplugin.ActionCollection") ||
                this.pluginId.equalsIgnoreCase("com.perceptiveautomation.indigoplugin.devicecollection") ||
                this.pluginId.equalsIgnoreCase("com.perceptiveautomation.indigoplugin.zwave") ||
                this.pluginId.equalsIgnoreCase("com.perceptiveautomation.indigoplugin.InsteonCommands")) {

                //  return true if it matches one of them
                return true;

            } else {

                //  return false if the id doesn't match any of our plugin ids
                return false;

            }

        }

    }





}  // End Of Class  :::::::::::::::::
