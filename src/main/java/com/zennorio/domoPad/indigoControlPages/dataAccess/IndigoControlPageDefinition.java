package com.zennorio.domoPad.indigoControlPages.dataAccess;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoItemBase;
import com.zennorio.domoPad.helpAndSettings.utilities.SettingsHelper;

import org.json.JSONObject;
import java.util.Locale;

/**
 * Holds indigo Control Page Definition item object data
 */

public class IndigoControlPageDefinition extends IndigoItemBase implements Parcelable {
    /**
     * The two values are what ControlPageType holds in the JSON form; getListItemIcon picks
     * between them.
     */
    public static final int TYPE_NATIVE = 2;
    public static final int TYPE_WEB = 1;

    public String getControlPageName() {
        return controlPageName;
    }

    public void setControlPageName(String controlPageName) {
        this.controlPageName = controlPageName;
    }

    public int getControlPageType() {
        return controlPageType;
    }

    // Control Page Item Properties
    private String controlPageName;
    private int controlPageType;

    /**
     * Constructor
     */
    public IndigoControlPageDefinition(long indigoItemId, boolean isDirectory, String controlPageName){
        this.indigoItemId = indigoItemId;
        this.isDirectory = isDirectory;
        this.controlPageName = controlPageName;
        // New objects start as native; getListItemIcon overwrites this from the view-method
        // preference.
        this.controlPageType = TYPE_NATIVE;
    }

    // Next three methods are used to persist the object for use
    // in launching Activities
    public IndigoControlPageDefinition(Parcel in){
        super();
        // Read order must match writeToParcel: id, directory flag as a 0/1 int, name.
        // controlPageType is not in the parcel and is set again by getListItemIcon.
        this.indigoItemId = in.readLong();
        this.isDirectory = in.readInt() == 1;
        this.controlPageName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.indigoItemId);
        dest.writeInt(this.isDirectory ? 1 : 0);
        dest.writeString(this.controlPageName);
    }

    public static final Parcelable.Creator<IndigoControlPageDefinition> CREATOR =
            new Parcelable.Creator<IndigoControlPageDefinition>() {
                public IndigoControlPageDefinition createFromParcel(Parcel in) {
                    return new IndigoControlPageDefinition(in);
                }
                public IndigoControlPageDefinition[] newArray(int size) {
                    return new IndigoControlPageDefinition[size];
                }
            };


    /**
     * Serializes this object to a JSON string.
     * Used primarily for object persistence at the application level.
     *
     * JSON Format:
     *{
     *  "IndigoId" : 0123456789,
     *  "IsDirectory" : false,
     *  "ControlPageName" : "My Control Page",
     *  "ControlPageType" : 1
     *}
     */
    public String getJSONRepresentation(){
        // JSONObject.quote adds the quotes and escapes the name; id and type are written bare.
        // Example: id 42, not a folder, name "Den", type 2 gives {"IndigoId" : 42, "IsDirectory" :
        // false, "ControlPageName" : "Den", "ControlPageType" : 2 }.
        return String.format(Locale.US, "{\"IndigoId\" : %d, \"IsDirectory\" : %s, \"ControlPageName\" : %s, \"ControlPageType\" : %d }",
                this.indigoItemId,
                this.isDirectory ? "true" : "false",
                JSONObject.quote(this.controlPageName),
                this.controlPageType);
    }

    /**
     * Creates a new IndigoControlPageDefinition Object from a JSON serialized object
     * */
    public static IndigoControlPageDefinition fromJSONRepresentation(String jsonString ){
        IndigoControlPageDefinition obj;

        // Bad JSON or any missing key returns null instead of throwing, so callers must check for
        // null.
        try{
            JSONObject jObj = new JSONObject(jsonString);

            obj = new IndigoControlPageDefinition(jObj.getLong("IndigoId"),
                    jObj.getBoolean("IsDirectory"),
                    jObj.getString("ControlPageName"));

            obj.controlPageType = jObj.getInt("ControlPageType");

        }catch (Exception ex){
            obj = null;
        }

        return obj;
    }

    /* The following methods are used for rendering the item to its ListView item */
    public int getListItemIcon(Context context){
        // This method determines whether the icon used will be the "native" or the "web" version
        String prefString = PreferenceManager.getDefaultSharedPreferences(context).getString("prefKey_controlPagesCategory_viewMethod", "1");
        // Only a preference of "0" selects the web icon; any other value, including the default
        // "1", selects native. The choice is also stored in controlPageType.
        if(prefString.equalsIgnoreCase("0"))
            this.controlPageType = TYPE_WEB;
        else
            this.controlPageType = TYPE_NATIVE;

        return (this.controlPageType == TYPE_WEB ? R.drawable.listitem_icon_controlpage_web : R.drawable.listitem_icon_controlpage_native);
    }

    /**
     * Creates a fully-formed URL that will direct the optional Web-based Control Page display to the current control page.
     * @param context A Context object used to access system level resources
     * @return Returns a valid URL as a string
     */
    public String generateControlPageUrl(Context context){
        SettingsHelper.IndigoServerAddressStruct addressStruct = SettingsHelper.getIndigoServerAddress(context);

        return String.format(Locale.US, "%s://%s:%d/controlpage?name=%s", addressStruct.serverProtocol, addressStruct.serverHostAddress, addressStruct.serverPort, Uri.encode(this.controlPageName));
    }
}
