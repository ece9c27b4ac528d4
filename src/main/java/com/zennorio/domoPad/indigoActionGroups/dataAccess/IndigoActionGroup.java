package com.zennorio.domoPad.indigoActionGroups.dataAccess;

import android.os.Parcel;
import android.os.Parcelable;

import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoItemBase;

import org.json.JSONObject;

import java.util.Locale;

/**
 * Object representing an Action Group item from Indigo
 */
public class IndigoActionGroup extends IndigoItemBase implements Parcelable
{
  private String actionGroupName;
  public String getActionGroupName() { return this.actionGroupName; }
  public void setActionGroupName(String actionGroupName){ this.actionGroupName = actionGroupName; }

  /**
   * Constructor
   */
  public IndigoActionGroup()
  {
    this.indigoItemId = 0;
    this.actionGroupName = "";
  }

  /**
   * Constructor
   * @param indigoActionGroupId The identifier for the Action Group
   * @param actionGroupName The name of the Action Group
   * @param isDirectory Flag indicating if the item is actually a folder containing multiple Action Groups.
   */
  public IndigoActionGroup(long indigoActionGroupId, String actionGroupName, boolean isDirectory)
  {
    this.indigoItemId = indigoActionGroupId;
    this.actionGroupName = actionGroupName;
    this.isDirectory = isDirectory;
  }

  /**
   * Constructor
   * @param in The parcel object to use to initialize membership data
   */
  public IndigoActionGroup(Parcel in)
  {
    // Fields are read in the same order writeToParcel writes them: long id, string name, then int
    // flag. Changing the order on one side only misreads every field after it.
    this.indigoItemId = in.readLong();
    this.actionGroupName = in.readString();
    // Any value other than 1 reads back as false. writeToParcel only ever writes 1 or 0.
    this.isDirectory = (in.readInt() == 1);
  }

  /**
   * Method for writing the object to a parcel for transfer
   * @param out The parcel to which the object data will be written
   * @param flags Flags indicating which parts of the object to write to the parcel
   */
  @Override
  public void writeToParcel(Parcel out, int flags)
  {
    out.writeLong(this.indigoItemId);
    out.writeString(this.actionGroupName);
    out.writeInt(this.isDirectory ? 1 : 0);
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  /**
   * Parcelable creator for the IndigoActionGroup object
   */
  public static final Parcelable.Creator<IndigoActionGroup> CREATOR = new Parcelable.Creator<IndigoActionGroup>()
  {
    @Override
    public IndigoActionGroup createFromParcel(Parcel source)
    {
      return new IndigoActionGroup(source);
    }

    @Override
    public IndigoActionGroup[] newArray(int size)
    {
      return new IndigoActionGroup[size];
    }
  };

  /**
   * Creates a JSON representation of this object.
   * @return A JSON representation of the object.
   */
  public String getJSONRepresentation()
  {
    // Key names must match the ones fromJSONRepresentation reads. Example: id 12, a folder, named
    // Lights gives {"IndigoId" : 12, "IsDirectory" : true, "ActionGroupName" : "Lights" }.
    return String.format(Locale.US, "{\"IndigoId\" : %d, \"IsDirectory\" : %s, \"ActionGroupName\" : %s }",
        this.indigoItemId, isDirectory ? "true" : "false", JSONObject.quote(this.actionGroupName));
  }

  /**
   * Initializes an indigo action group object from the JSON representation
   * @param jsonRepresentation JSON representation from which to parse the indigo action group
   * @return Returns the indigo action group derived from the JSON, null if unable to parse
   */
  public static IndigoActionGroup fromJSONRepresentation(String jsonRepresentation)
  {
    if (jsonRepresentation == null || jsonRepresentation == "")
      return null;

    try
    {
      JSONObject json = new JSONObject(jsonRepresentation);
      // getLong, getBoolean and getString throw when a key is missing or has the wrong type. The
      // catch below turns that into null, so all three keys are required.
      long indigoId = json.getLong("IndigoId");
      boolean isDirectory = json.getBoolean("IsDirectory");
      String actionGroupName = json.getString("ActionGroupName");

      return new IndigoActionGroup(indigoId, actionGroupName, isDirectory);
    }
    catch (Exception ex)
    {
      return null;
    }
  }

  /**
   * Gets the command packet necessary to execute the Action Group for this indigo object.
   * @return Formatted string representing the command packet
   */
  public String getExecuteGroupCommand()
  {
    // The id is the only part that varies; %d writes the long in decimal.
    return String.format(Locale.US, "<Packet type=\"dict\"><Type type=\"string\">Command</Type><Target type=\"string\">Server</Target><Name type=\"string\">ExecuteActionGroup</Name><Data type=\"dict\"><ID type=\"integer\">%d</ID></Data></Packet>", this.indigoItemId);
  }
}
