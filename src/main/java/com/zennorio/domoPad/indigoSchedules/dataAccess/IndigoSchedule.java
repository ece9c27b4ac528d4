/*
 * Holds one schedule's name, enabled flag, two next-trigger dates and a numeric type, alongside
 * the id and directory flag inherited from the base item, and can be sent between Android
 * components as a Parcel. The Parcel constructor reads fields in exactly the order writeToParcel
 * writes them, so the two must always change together. Three methods build XML command packets
 * that embed the item id: one runs the schedule at once, ignoring its conditions and disabled
 * state, and the others disable or enable it.
 */
package com.zennorio.domoPad.indigoSchedules.dataAccess;

import android.os.Parcel;
import android.os.Parcelable;

import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoItemBase;

import java.util.Date;
import java.util.Locale;

public class IndigoSchedule extends IndigoItemBase implements Parcelable {

    //region Properties
    public String getScheduleName() { return scheduleName; }
    public void setScheduleName(String value) { scheduleName = value; }
    private String scheduleName;

    public boolean getIsEnabled() { return isEnabled; }
    public void setIsEnabled(boolean value) { isEnabled = value; }
    private boolean isEnabled;

    public Date getNextTriggerActual() { return nextTriggerActual; }
    public void setNextTriggerActual(Date value) { nextTriggerActual = value; }
    private Date nextTriggerActual;

    public Date getNextTriggerBase() { return nextTriggerBase; }
    public void setNextTriggerBase(Date value) { nextTriggerBase = value; }
    private Date nextTriggerBase;

    public int getScheduleType() { return scheduleType; }
    public void setScheduleType(int value) { scheduleType = value; }
    private int scheduleType;
    //endregion

    //region Constructors
    public IndigoSchedule() {
        // Defaults give an enabled schedule with an empty name, no trigger dates and type 0; the
        // id and directory flag are not set here.
        this.scheduleName = "";
        this.isEnabled = true;
        this.nextTriggerActual = null;
        this.nextTriggerBase = null;
        this.scheduleType = 0;
    }
    public IndigoSchedule(long indigoItemId, String scheduleName, Date nextTriggerActual, Date nextTriggerBase, int scheduleType, boolean isEnabled) {
        this.indigoItemId = indigoItemId;
        // Schedules built this way are never directories, so the adapter's directory-first
        // ordering leaves them sorted purely by name.
        this.isDirectory = false;
        this.scheduleName = scheduleName;
        this.nextTriggerActual = nextTriggerActual;
        this.nextTriggerBase = nextTriggerBase;
        this.scheduleType = scheduleType;
        this.isEnabled = isEnabled;
    }

    public IndigoSchedule(Parcel source) {
        // restore from parcel object
        indigoItemId = source.readLong();
        scheduleName = source.readString();
        // Booleans travel as ints written as 1 or 0; this reads "== 1" while isEnabled reads "!=
        // 0", which agree for those two values.
        isDirectory = (source.readInt() == 1);
        // The trigger times travel as serialized Dates, which may be null, so the restored Date
        // holds the same instant.
        nextTriggerActual = (Date) source.readSerializable();
        nextTriggerBase = (Date) source.readSerializable();
        scheduleType = source.readInt();
        isEnabled = (source.readInt() != 0);
    }
    //endregion

    //region Parcelable implementation
    public static final Creator<IndigoSchedule> CREATOR = new Creator<IndigoSchedule>() {
        @Override
        public IndigoSchedule createFromParcel(Parcel source) {
            return new IndigoSchedule(source);
        }

        @Override
        public IndigoSchedule[] newArray(int size) {
            return new IndigoSchedule[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero declares that the parcel carries no special contents such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is long, string, int, two serializables, int, int; reordering any line
        // breaks the Parcel constructor's reads.
        dest.writeLong(indigoItemId);
        dest.writeString(scheduleName);
        dest.writeInt((isDirectory ? 1 : 0));
        dest.writeSerializable(nextTriggerActual);
        dest.writeSerializable(nextTriggerBase);
        dest.writeInt(scheduleType);
        dest.writeInt((isEnabled ? 1 : 0));
    }
    //endregion

    public String getExecuteScheduleImmediateCommand() {
        // The %d placeholder receives the item id, so an id of 42 yields <ID
        // type="integer">42</ID>; Locale.US keeps the digits in ASCII whatever the device locale.
        String xmlCommand = "<Packet type=\"dict\"><Type type=\"string\">Command</Type><Target type=\"string\">Server</Target><Name type=\"string\">ExecuteEventSchedule</Name><Data type=\"dict\"><ID type=\"integer\">%d</ID><IgnoreConditionals type=\"bool\">true</IgnoreConditionals><IgnoreDisableState type=\"bool\">true</IgnoreDisableState></Data></Packet>";
        return String.format(Locale.US, xmlCommand, this.indigoItemId);
    }

    public String getDisableScheduleCommand() {
        // Identical in shape to the enable packet; only the command name differs.
        String xmlCommand = "<Packet type=\"dict\"><Type type=\"string\">Command</Type><Target type=\"string\">Server</Target><Name type=\"string\">DisableIndigoTDTrigger</Name><Data type=\"dict\"><ID type=\"integer\">%d</ID></Data></Packet>";
        return String.format(Locale.US, xmlCommand, this.getIndigoItemId());
    }
    public String getEnableScheduleCommand() {
        String xmlCommand = "<Packet type=\"dict\"><Type type=\"string\">Command</Type><Target type=\"string\">Server</Target><Name type=\"string\">EnableIndigoTDTrigger</Name><Data type=\"dict\"><ID type=\"integer\">%d</ID></Data></Packet>";
        return String.format(Locale.US, xmlCommand, this.getIndigoItemId());
    }
}
