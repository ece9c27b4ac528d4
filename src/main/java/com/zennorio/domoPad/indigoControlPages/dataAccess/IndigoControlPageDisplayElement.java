/*
 * Holds one element of a control page: its identity and target, its layout box, caption and
 * state-text styling, image, client and server actions, and its current value. Most setters store
 * values as given. The two font-colour setters add a "#" and strip spaces. Setting the image file
 * name or the resolver flag checks a lazily built table of built-in image names, which can force
 * the resolver flag on. The Parcel constructor and writeToParcel must handle the same fields in
 * the same order, so any new field needs matching lines in both.
 */
package com.zennorio.domoPad.indigoControlPages.dataAccess;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoItemBase;
import com.zennorio.domoPad.indigoDevices.dataAccess.IndigoDevice;
import com.zennorio.domoPad.indigoVariables.dataAccess.IndigoVariable;

import java.util.Hashtable;

/**
 * Class representing an element displayed on an Indigo control page
 */
public class IndigoControlPageDisplayElement extends IndigoItemBase implements android.os.Parcelable
{
	// public definitions for client action types
    public final static int CLIENTACTION_POPUPGUI = 1014;
    public final static int CLIENTACTION_CONTROLPAGELINK = 1015;
    public final static int CLIENTACTION_OPENLINK = 1016;
    public final static int CLIENTACTION_REPLACECONTROLPAGE = 1017;
    public final static int CLIENTACTION_PREVCONTROLPAGE = 1018;
    public final static int CLIENTACTION_CONTROLPAGELIST = 1019;
	
	// public definitions for control type values
	public final static int CONTROLTYPE_DEVICESTATE = 1;
	public final static int CONTROLTYPE_VARIABLEVALUE = 2;
	public final static int CONTROLTYPE_STATICDISPLAY = 100;
	public final static int CONTROLTYPE_REFRESHINGIMAGE = 101;

    // public definitions for caption placement values
    public final static int CAPTION_PLACEMENT_CENTEREDBELOWCONTROL = -1;
    public final static int CAPTION_PLACEMENT_CENTEREDABOVECONTROL = 0;
    public final static int CAPTION_PLACEMENT_CENTEREDONCONTROL = 1;
    public final static int CAPTION_PLACEMENT_LEFTOFCONTROL = 4;
    public final static int CAPTION_PLACEMENT_RIGHTOFCONTROL = 5;

    // public definitions for state text alignment values
    public final static int TEXTALIGNMENT_CENTER = -1;
    public final static int TEXTALIGNMENT_LEFT = 0;
    public final static int TEXTALIGNMENT_RIGHT = 1;


    // private members identifying the element and its target
    private int controlTypeId;
    private long targetElemId;
    private String targetElemName;
    private String elementName;
	private String elementSubKey;
	
	// members that map to device and variable
	public IndigoDevice deviceDefinition;
	public IndigoVariable variableDefinition;

    // private members representing control layout and content
    private int elementLeft;
    private int elementTop;
    private int elementWidth;
    private int elementHeight;

    private String captionFontColor;
    private int captionFontSize;
    private int captionFontType;
    private int captionPlacement;
    private String captionText;
    private int captionWidth;
    private int captionHeight;

    private String imageFileName;
    private boolean imageFileNameNeedsResolver;
    private String imageFileURL;
    private int imageRefreshDuration;
    private boolean showStateImage;

    private boolean showStateText;
    private int stateTextAlignment;
    private String stateTextFontColor;
    private int stateTextFontSize;
    private int stateFontType;

    private int clientActionType;
    private String clientActionLinkTarget;
    private long clientActionLinkTargetId;
    private boolean clientActionLinkOpensNewWindow;

    public boolean hasAssociatedActions()
    {
        // True when either the client action type or the server action class is positive; zero or
        // negative counts as no action, so a freshly constructed element, with both fields at 0,
        // reports false.
        return (this.getClientActionType() > 0) || (this.getServerActionClass() > 0);
    }

    public int getControlTypeId()
    {
        return this.controlTypeId;
    }
    
    public void setControlTypeId(int value)
    {
    	this.controlTypeId = value;
    }
    
    public long getTargetElemId()
    {
        return this.targetElemId;
    }
    
    public void setTargetElemId(long value)
    {
        this.targetElemId = value;
    }

    public String getTargetElemName()
    {
        // A null name comes back as an empty string so callers can use it directly, but the field
        // itself stays null and is written to a parcel as null.
        if (this.targetElemName == null) {
            return "";
        }
        return this.targetElemName;
    }

    public void setTargetElemName(String value)
    {
        this.targetElemName = value;
    }

    public String getElementName()
    {
        return this.elementName;
    }
    
    public void setElementName(String value)
    {
    	this.elementName = value;
    }
    
    public String getElementSubKey()
    {
    	return this.elementSubKey;
    }
    
    public void setElementSubKey(String value)
    {
    	this.elementSubKey = value;
    }
    
    public IndigoDevice getDeviceDefinition()
    {
    	return this.deviceDefinition;
    }
    
    public void setDeviceDefinition(IndigoDevice value)
    {
    	this.deviceDefinition = value;
    }
    
    public IndigoVariable getVariableDefinition()
    {
    	return this.variableDefinition;
    }
    
    public void setVariableDefinition(IndigoVariable value)
    {
    	this.variableDefinition = value;
    }

    public int getElementLeft() {return this.elementLeft; }

    public void setElementLeft(int value)
    {
        this.elementLeft = value;
    }

    public int getElementTop() {return this.elementTop; }

    public void setElementTop(int value) {this.elementTop = value;}

    public int getElementWidth() {return this.elementWidth; }

    public void setElementWidth(int value)
    {
        this.elementWidth = value;
    }

    public int getElementHeight() {return this.elementHeight; }

    public void setElementHeight(int value) {this.elementHeight = value;}

    public String getCaptionFontColor()
    {
        return this.captionFontColor;
    }

    public void setCaptionFontColor(String value)
    {
        // Every space is removed and a "#" is always prepended, so "FF 00 00" becomes "#FF0000";
        // the value is therefore expected without its own leading "#", and it must not be null
        // because replace is called on it.
        this.captionFontColor = "#" + value.replace(" ", "");
    }

    public int getCaptionFontSize() {return this.captionFontSize; }

    public void setCaptionFontSize(int value)
    {
        this.captionFontSize = value;
    }

    public int getCaptionPlacement()
    {
        return this.captionPlacement;
    }

    public void setCaptionPlacement(int value)
    {
        this.captionPlacement = value;
    }

    public String getCaptionText()
    {
        return this.captionText;
    }

    public void setCaptionText(String value)
    {
        this.captionText = value;
    }

    public int getCaptionHeight()
    {
        return this.captionHeight;
    }

    public void setCaptionHeight(int value) {this.captionHeight = value;}

    public int getCaptionWidth()
    {
        return this.captionWidth;
    }

    public void setCaptionWidth(int value)
    {
        this.captionWidth = value;
    }

    public int getCaptionFontType() {return this.captionFontType; }

    public void setCaptionFontType(int value)
    {
    	this.captionFontType = value;
    }

    public String getImageFileName() {
        // Returning an empty string for null lets checkForIncludedImage call toLowerCase on the
        // result without its own null check.
        if (this.imageFileName == null) {
            return "";
        }

        return this.imageFileName;
    }

    public void setImageFileName(String value)
    {
        this.imageFileName = value;

        // Runs after the name is stored so the lookup sees the new name; the check can only turn
        // the resolver flag on, never off, so changing to a non-built-in name keeps whatever flag
        // was set before.
        this.checkForIncludedImage();
    }

    public boolean getImageFileNameNeedsResolver() {
        return this.imageFileNameNeedsResolver;
    }

    public void setImageFileNameNeedsResolver(boolean value)
    {
        this.imageFileNameNeedsResolver = value;

        // Because the check runs after the store, passing false is undone when the current image
        // name is built-in: setImageFileName("switch.png") followed by
        // setImageFileNameNeedsResolver(false) still leaves the flag true.
        this.checkForIncludedImage();
    }

    public String getImageFileURL() {return this.imageFileURL; }

    public void setImageFileURL(String value)
    {
    	this.imageFileURL = value;
    }

    public int getImageRefreshDuration() {return this.imageRefreshDuration; }

    public void setImageRefreshDuration(int value)
    {
    	this.imageRefreshDuration = value;
    }
    public boolean getShowStateImage()
    {
        return this.showStateImage;
    }

    public void setShowStateImage(boolean value)
    {

        this.showStateImage = value;
    }

    public boolean getShowStateText()
    {
        return this.showStateText;
    }

    public void setShowStateText(boolean value)
    {
        this.showStateText = value;
    }

    public int getStateTextAlignment()
    {
        return this.stateTextAlignment;
    }

    public void setStateTextAlignment(int value)
    {
        this.stateTextAlignment = value;
    }

    public String getStateTextFontColor() {
        return this.stateTextFontColor;
    }

    public void setStateTextFontColor(String value)
    {
        // Same rule as the caption colour: spaces stripped, "#" always added, and null is not
        // accepted.
        this.stateTextFontColor = "#" + value.replace(" ", "");
    }

    public int getStateTextFontSize() {return this.stateTextFontSize; }

    public void setStateTextFontSize(int value)
    {
        this.stateTextFontSize = value;
    }

    public int getStateFontType()
    {
    	return this.stateFontType;
    }
    
    public void setStateFontType(int value)
    {
    	this.stateFontType = value;
    }
    
    public int getClientActionType()
    {
        return this.clientActionType;
    }

    public void setClientActionType(int value)
    {
        this.clientActionType = value;
    }

    public String getClientActionLinkTarget() {
        return this.clientActionLinkTarget;
    }

    public void setClientActionLinkTarget(String value)
    {
        this.clientActionLinkTarget = value;
    }

    public long getClientActionLinkTargetId() {
        return this.clientActionLinkTargetId;
    }

    public void setClientActionLinkTargetId(long value)
    {
        this.clientActionLinkTargetId = value;
    }

    public boolean getClientActionLinkOpensNewWindow() {
        return this.clientActionLinkOpensNewWindow;
    }

    public void setClientActionLinkOpensNewWindow(boolean value)
    {
        this.clientActionLinkOpensNewWindow = value;
    }
    
	/**
	 * A positive value here is enough for hasAssociatedActions to report true even when no client
	 * action is set.
	 */
	private int serverActionClass;
    private int serverActionType;
	
	private String valueLong;
	private String valueRaw;

    public int getServerActionClass()
    {
        return this.serverActionClass;
    }

    public void setServerActionClass(int value)
    {
        this.serverActionClass = value;
    }

    public int getServerActionType()
    {
        return this.serverActionType;
    }

    public void setServerActionType(int value)
    {
        this.serverActionType = value;
    }

    public String getValueLong()
    {
    	return this.valueLong;
    }

    public void setValueLong(String value)
    {
        this.valueLong = value;
    }

    public String getValueRaw()
    {
        // Null is reported as an empty string here, but getUrlFromRawValue reads the field
        // directly and treats null and empty alike.
        if (this.valueRaw == null) {
            return "";
        }
    	return this.valueRaw;
    }
    
    public void setValueRaw(String value)
    {
    	this.valueRaw = value;
    }

    // default constructor - sets the default layout values
    public IndigoControlPageDisplayElement()
    {
        // Only these layout defaults are set here; all other fields keep the Java defaults of 0,
        // false or null. The Parcel constructor does not run this one but reads every one of these
        // fields from the parcel instead.
        this.stateTextAlignment = IndigoControlPageDisplayElement.TEXTALIGNMENT_CENTER;
        this.captionFontColor = "#000000";
        this.captionFontSize = 12;
        this.captionPlacement = IndigoControlPageDisplayElement.CAPTION_PLACEMENT_CENTEREDBELOWCONTROL;
        this.stateTextFontColor = "#000000";
        this.stateTextFontSize = 12;
    }

    // returns the raw value as a URL, prefixing "http://" when it has no scheme; null when empty
    public String getUrlFromRawValue() {
        if (TextUtils.isEmpty(this.valueRaw)) {
            return null;
        }

        if (this.valueRaw.toLowerCase().contains("://")) {
            return this.valueRaw;
        }
        else {
            return String.format("http://%s", this.valueRaw);
        }
    }

	// constructor called when new from parcelable
    public IndigoControlPageDisplayElement(Parcel in)
    {
    	// Fields are read in exactly the order writeToParcel writes them, starting with the
    	// inherited item id; reading one out of order or skipping one would shift every later
    	// value into the wrong field.
    	this.indigoItemId = in.readLong();
    	this.controlTypeId = in.readInt();
        this.targetElemId = in.readLong();
        this.targetElemName = in.readString();
        this.elementName = in.readString();
        this.elementSubKey = in.readString();
        // The nested device and variable are read with their own classes' loaders; a null written
        // by writeParcelable comes back as null.
        this.deviceDefinition = (IndigoDevice)in.readParcelable(IndigoDevice.class.getClassLoader());
        this.variableDefinition = (IndigoVariable)in.readParcelable(IndigoVariable.class.getClassLoader());

        this.elementLeft = in.readInt();
        this.elementTop = in.readInt();
        this.elementWidth = in.readInt();
        this.elementHeight = in.readInt();

        this.captionFontColor = in.readString();
        this.captionFontSize = in.readInt();
        this.captionPlacement = in.readInt();
        this.captionText = in.readString();
        this.captionWidth = in.readInt();
        this.captionHeight = in.readInt();
        this.captionFontType = in.readInt();

        this.imageFileName = in.readString();
        // Booleans travel as ints, written as 1 or 0; any value other than 1 reads back as false.
        this.imageFileNameNeedsResolver = in.readInt() == 1;
        this.imageFileURL = in.readString();
        this.imageRefreshDuration = in.readInt();
        this.showStateImage = in.readInt() == 1;

        this.showStateText = in.readInt() == 1;
        this.stateTextAlignment = in.readInt();
        this.stateTextFontColor = in.readString();
        this.stateTextFontSize = in.readInt();
    	this.stateFontType = in.readInt();
    	
    	// Server action fields and then the two value strings come before the client action
    	// fields, matching the write order rather than the order of the declarations.
    	this.serverActionClass = in.readInt();
    	this.serverActionType = in.readInt();
    	
    	this.valueLong = in.readString();
    	this.valueRaw = in.readString();

        // The client action fields are read last, mirroring their position at the end of
        // writeToParcel.
        this.clientActionType = in.readInt();
        this.clientActionLinkTarget = in.readString();
        this.clientActionLinkTargetId = in.readLong();
        this.clientActionLinkOpensNewWindow = in.readInt() == 1;
    }
    
	/**
	 * describeContents for Parcelable
	 * 
	 * @return Always returns 0
	 */
	@Override
	public int describeContents() 
	{
		return 0;
	}

	/**
	 * writeToParcel for Parcelable
	 * 
	 * Takes the member variables and writes them into the container for off-app passing.
	 * 
	 * @param dest Parcel that this element stores its members in.
	 * @param flags Parcelable write flags.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		// The write order here is the contract the Parcel constructor reads back; both must change
		// together. The built-in image table is not written and is rebuilt only when an image
		// setter runs after unparceling.
		dest.writeLong(this.indigoItemId);
    	dest.writeInt(this.controlTypeId);
        dest.writeLong(this.targetElemId);
        dest.writeString(this.targetElemName);
        dest.writeString(this.elementName);
        dest.writeString(this.elementSubKey);
        // The device and variable are written as nested parcelables with no flags, and each must
        // be readable by its own class's creator.
        dest.writeParcelable(this.deviceDefinition, 0);
        dest.writeParcelable(this.variableDefinition, 0);

        dest.writeInt(this.elementLeft);
        dest.writeInt(this.elementTop);
        dest.writeInt(this.elementWidth);
        dest.writeInt(this.elementHeight);

        dest.writeString(this.captionFontColor);
        dest.writeInt(this.captionFontSize);
        dest.writeInt(this.captionPlacement);
        dest.writeString(this.captionText);
        dest.writeInt(this.captionWidth);
        dest.writeInt(this.captionHeight);
        dest.writeInt(this.captionFontType);

        dest.writeString(this.imageFileName);
        // Booleans are encoded as 1 or 0 because the constructor tests for exactly 1.
        dest.writeInt((this.imageFileNameNeedsResolver) ? 1 : 0);
        dest.writeString(this.imageFileURL);
        dest.writeInt(this.imageRefreshDuration);
        dest.writeInt((this.showStateImage) ? 1 : 0);

        dest.writeInt((this.showStateText) ? 1 : 0);
        dest.writeInt(this.stateTextAlignment);
        dest.writeString(this.stateTextFontColor);
        dest.writeInt(this.stateTextFontSize);
    	dest.writeInt(this.stateFontType);
    	
        dest.writeInt(this.serverActionClass);
        dest.writeInt(this.serverActionType);

    	dest.writeString(this.valueLong);
    	dest.writeString(this.valueRaw);

        dest.writeInt(this.clientActionType);
        dest.writeString(this.clientActionLinkTarget);
        dest.writeLong(this.clientActionLinkTargetId);
        dest.writeInt((this.clientActionLinkOpensNewWindow) ? 1 : 0);
	}

	/**
	 * Parcelable creator interface constant for instantiating object of this type
	 * 
	 * <Static> Mandatory if implementing Parcelable interface.
	 */
    public static final Parcelable.Creator<IndigoControlPageDisplayElement> CREATOR = new Parcelable.Creator<IndigoControlPageDisplayElement>()
    {
		@Override
		public IndigoControlPageDisplayElement createFromParcel(Parcel source) 
		{
			// Delegates to the Parcel constructor, so the field order there governs what this
			// returns.
			return new IndigoControlPageDisplayElement(source);
		}

		@Override
		public IndigoControlPageDisplayElement[] newArray(int size) 
		{
			// The array holds only nulls; the framework fills it in.
			return new IndigoControlPageDisplayElement[size];
		}
    };
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	// 	Public methods
	////////////////////////////////////////////////////////////////////////////////////////////////
    
    // return composed string for command request for indigo server
    public String getServerExecuteCommandFormatString()
    {
    	// The template has two %d placeholders, ID first and then ControlID, which the caller
    	// fills with String.format; non-integer arguments make the format call throw. No instance
    	// state is used, so every call returns the same text.
    	String result = "<Packet type=\"dict\"><Type type=\"string\">Command</Type><Target type=\"string\">Server</Target><Name type=\"string\">TriggerControlAction</Name><Data type=\"dict\"><ID type=\"integer\">%d</ID><ControlID type=\"integer\">%d</ControlID></Data></Packet>";
    	return result;
    }

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//	Internal Methods
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////

    protected Hashtable<String, Boolean> mBuiltInImages ;

    // marks the image as needing the resolver when it is one of the built-in image names
    protected void checkForIncludedImage()
    {
        // The table is built once, on the first call, and then reused by later calls on the same
        // element.
        if (this.mBuiltInImages == null) {
            this.mBuiltInImages = new Hashtable<String, Boolean>();
            this.mBuiltInImages.put("ceilingfan_large.png", true);
            this.mBuiltInImages.put("ceilingfan_med.png", true);
            this.mBuiltInImages.put("ceilingfan_small.png", true);
            this.mBuiltInImages.put("ceilingfanlight_large.png", true);
            this.mBuiltInImages.put("ceilingfanlight_med.png", true);
            this.mBuiltInImages.put("ceilingfanlight_small.png", true);
            this.mBuiltInImages.put("deskfan_large.png", true);
            this.mBuiltInImages.put("deskfan_med.png", true);
            this.mBuiltInImages.put("deskfan_small.png", true);
            this.mBuiltInImages.put("dimmable light 2x.png", true);
            this.mBuiltInImages.put("dimmable light.png", true);
            this.mBuiltInImages.put("dot_large.png", true);
            this.mBuiltInImages.put("dot_small.png", true);
            this.mBuiltInImages.put("floodlight_large.png", true);
            this.mBuiltInImages.put("floodlight_med.png", true);
            this.mBuiltInImages.put("floodlight_small.png", true);
            this.mBuiltInImages.put("floorlamp_large.png", true);
            this.mBuiltInImages.put("floorlamp_small.png", true);
            this.mBuiltInImages.put("green dot 2x.png", true);
            this.mBuiltInImages.put("green dot.png", true);
            this.mBuiltInImages.put("humidity sensor 2x.png", true);
            this.mBuiltInImages.put("humidity sensor.png", true);
            this.mBuiltInImages.put("iphone_button_small_green.png", true);
            this.mBuiltInImages.put("iphone_button_small_red.png", true);
            this.mBuiltInImages.put("iphone_button_wide_green.png", true);
            this.mBuiltInImages.put("lantern_large.png", true);
            this.mBuiltInImages.put("lantern_med.png", true);
            this.mBuiltInImages.put("lantern_small.png", true);
            this.mBuiltInImages.put("lightbulb_large.png", true);
            this.mBuiltInImages.put("lightbulb_small.png", true);
            this.mBuiltInImages.put("lightfixture_large.png", true);
            this.mBuiltInImages.put("lightfixture_small.png", true);
            this.mBuiltInImages.put("lightfixture2_large.png", true);
            this.mBuiltInImages.put("lightfixture2_small.png", true);
            this.mBuiltInImages.put("light sensor 2x.png", true);
            this.mBuiltInImages.put("light sensor.png", true);
            this.mBuiltInImages.put("motion sensor 2x.png", true);
            this.mBuiltInImages.put("motion sensor.png", true);
            this.mBuiltInImages.put("pathwaylight_large.png", true);
            this.mBuiltInImages.put("pathwaylight_med.png", true);
            this.mBuiltInImages.put("pathwaylight_small.png", true);
            this.mBuiltInImages.put("plainbutton_large.png", true);
            this.mBuiltInImages.put("plainbutton_med.png", true);
            this.mBuiltInImages.put("plainbutton_small.png", true);
            this.mBuiltInImages.put("powerbutton_large.png", true);
            this.mBuiltInImages.put("powerbutton_med.png", true);
            this.mBuiltInImages.put("powerbutton_small.png", true);
            this.mBuiltInImages.put("power meter 2x.png", true);
            this.mBuiltInImages.put("power meter.png", true);
            this.mBuiltInImages.put("recessedcan_large.png", true);
            this.mBuiltInImages.put("recessedcan_med.png", true);
            this.mBuiltInImages.put("recessedcan_small.png", true);
            this.mBuiltInImages.put("red dot 2x.png", true);
            this.mBuiltInImages.put("red dot.png", true);
            this.mBuiltInImages.put("red green dot 2x.png", true);
            this.mBuiltInImages.put("red green dot.png", true);
            this.mBuiltInImages.put("sprinkler 2x.png", true);
            this.mBuiltInImages.put("sprinkler.png", true);
            this.mBuiltInImages.put("switch 2x.png", true);
            this.mBuiltInImages.put("switch.png", true);
            this.mBuiltInImages.put("temperature sensor 2x.png", true);
            this.mBuiltInImages.put("temperature sensor.png", true);
            this.mBuiltInImages.put("thermostat cool status 2x.png", true);
            this.mBuiltInImages.put("thermostat cool status.png", true);
            this.mBuiltInImages.put("tracklight_large.png", true);
            this.mBuiltInImages.put("tracklight_med.png", true);
            this.mBuiltInImages.put("tracklight_small.png", true);
            this.mBuiltInImages.put("xmastree_large.png", true);
            this.mBuiltInImages.put("xmastree_med.png", true);
            this.mBuiltInImages.put("xmastree_small.png", true);
            this.mBuiltInImages.put("xmastree_tiny.png", true);
        }

        // The lookup lowercases the name and every key is lowercase, so "Switch.PNG" matches
        // "switch.png"; a name with a directory part or one not in the table leaves the flag as it
        // was.
        if (this.mBuiltInImages.containsKey(this.getImageFileName().toLowerCase())) {
            this.imageFileNameNeedsResolver = true;
        }
    }
}
