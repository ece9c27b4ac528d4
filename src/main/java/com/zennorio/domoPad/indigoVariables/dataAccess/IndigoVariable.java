/*
 * Holds one variable or variable folder as read from the server and passes it between Android
 * components as a Parcelable. Its value can be changed locally, and getUpdateValueCommand produces
 * the packet that asks the server to set a new value.
 */
package com.zennorio.domoPad.indigoVariables.dataAccess;

import android.os.Parcel;
import android.os.Parcelable;

import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoItemBase;
import java.util.Locale;

public class IndigoVariable extends IndigoItemBase implements Parcelable {
    private String indigoVariableName;
    private String variableValue;
    private Boolean isReadOnly;

    @Override
    public int describeContents() {
        return 0;
    }

    public String getIndigoVariableName(){
        return indigoVariableName;
    }

    public String getVariableValue(){
        return variableValue;
    }

    //Changes the value held by this object only; nothing is sent to the server
    public void setVariableValueLocal(String value){
        variableValue = value;
    }

    public Boolean getIsReadOnly() {
        return isReadOnly;
    }

    /**
     * An empty placeholder with id -1, writable and not a folder.
     */
    public IndigoVariable () {
        indigoItemId = -1;
        indigoVariableName = "";
        isDirectory = false;
        variableValue = "";
        isReadOnly = false;
    }

    public IndigoVariable(long id, String variableName, Boolean isFolder, String variableValue, Boolean isReadOnly) {
        this.indigoItemId = id;
        this.indigoVariableName = variableName;
        this.isDirectory = isFolder;
        this.variableValue = variableValue;
        this.isReadOnly = isReadOnly;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: id, name, folder flag, value,
     * read-only flag. Changing one order without the other scrambles every later field.
     */
    public IndigoVariable(Parcel in) {
        indigoItemId = in.readLong();
        indigoVariableName = in.readString();
        // Booleans travel as ints, so 1 means true and any other value means false.
        isDirectory = (in.readInt() == 1);
        variableValue = in.readString();
        isReadOnly = (in.readInt() == 1);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(indigoItemId);
        out.writeString(indigoVariableName);
        out.writeInt(isDirectory ? 1 : 0);
        out.writeString(variableValue);
        out.writeInt(isReadOnly ? 1: 0 );
    }

    public static final Parcelable.Creator<IndigoVariable> CREATOR
            = new Parcelable.Creator<IndigoVariable>() {
        public IndigoVariable createFromParcel(Parcel in) {
            return new IndigoVariable(in);
        }

        public IndigoVariable[] newArray(int size) {
            return new IndigoVariable[size];
        }
    };

    /**
     * Builds the SetVariableValue command for this variable's id without changing the local value.
     * & is replaced before < and > so their entities are not escaped twice: a<b&c becomes
     * a&lt;b&amp;c.
     */
    public String getUpdateValueCommand(String newValue) {
        //Escape the value so it cannot break out of the XML packet
        String escapedValue = newValue == null ? null : newValue.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        // %s inserts the escaped value as given; a null value comes out as the text null.
        return String.format(Locale.US, "<Packet type=\"dict\"><Type type=\"string\">Command</Type><Target type=\"string\">Server</Target><Name type=\"string\">SetVariableValue</Name><Data type=\"dict\"><ID type=\"integer\">%d</ID><Value type=\"string\">%s</Value></Data></Packet>",indigoItemId,escapedValue);
    }
}
