/*
 * Holds one control page's layout: name, background colour, background image file, page size and
 * its ordered list of display elements. The background colour is normalised on the way in.
 * Elements can be looked up or replaced by their indigo id, using a fast path that first treats
 * the id as a list index. The parcel methods write and read the name, colour, image file, size and
 * elements in one fixed order.
 */
package com.zennorio.domoPad.indigoControlPages.dataAccess;

import android.os.Parcel;
import android.os.Parcelable;

import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoItemBase;

import java.util.ArrayList;

/**
 * Holds indigo Control Page display data
 */

public class IndigoControlPageDisplay extends IndigoItemBase implements Parcelable {

    public String getControlPageName() {
        return controlPageName;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Spaces are stripped and an opaque alpha prefix is added, so "12 34 56" becomes "#ff123456";
     * null stays null.
     */
    public void setBackgroundColor(String backgroundColors) {
        if( backgroundColors == null )
            this.backgroundColor = null;
        else
            this.backgroundColor = "#ff" + backgroundColors.replace(" ", "").trim();
    }

    public String getBackgroundImageFileName() {
        return backgroundImageFileName;
    }

    public int getPageWidth() {
        return pageWidth;
    }

    public int getPageHeight() {
        return pageHeight;
    }

    public ArrayList<IndigoControlPageDisplayElement> getPageDisplayElements() {
        return pageDisplayElements;
    }

    // Control Page Properties
    private String controlPageName;
    private String backgroundColor;
    private String backgroundImageFileName;
    private int pageWidth;
    private int pageHeight;
    private ArrayList<IndigoControlPageDisplayElement> pageDisplayElements;

    /**
     * Leaves every field at its default, including a null element list.
     */
    public IndigoControlPageDisplay(){

    }

    /**
     * Constructor
     */
    public IndigoControlPageDisplay(long indigoItemId, String controlPageName, String backgroundColor, String backgroundImageFileName, int pageWidth, int pageHeight, ArrayList<IndigoControlPageDisplayElement> pageDisplayElements){
        this.indigoItemId = indigoItemId;
        this.isDirectory = false;
        this.controlPageName = controlPageName;
        this.setBackgroundColor(backgroundColor);
        this.backgroundImageFileName = backgroundImageFileName;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.pageDisplayElements = pageDisplayElements;
    }

    /**
     * Inserting at the found index pushes the old element one place later before it is removed, so
     * the updated element keeps the old position. If no element has the id, the list is left
     * unchanged.
     */
    public void replaceDisplayElement(IndigoControlPageDisplayElement updatedDE){
        int index = this.getDisplayElementIndex(updatedDE.getIndigoItemId());

        if( index >= 0) {
            IndigoControlPageDisplayElement oldDE = this.pageDisplayElements.get(index);
            this.pageDisplayElements.add(index, updatedDE);
            this.pageDisplayElements.remove(oldDE);
        }
    }

    /**
     * Returns null when no element carries the given id.
     */
    public IndigoControlPageDisplayElement getDisplayElement(long indigoItemId){
        IndigoControlPageDisplayElement thisDE = null;

        int elemIndex = this.getDisplayElementIndex(indigoItemId);

        if( elemIndex >= 0)
            thisDE = this.pageDisplayElements.get(elemIndex);

        return thisDE;
    }

    /**
     * Tries the id as an index first; for example, id 3 with the element at index 3 also having id
     * 3 returns 3 at once. Otherwise a linear scan returns the first matching index, or -1 if none
     * matches.
     */
    private int getDisplayElementIndex(long indigoItemId){
        int foundIndex = -1;

        if( this.pageDisplayElements.size() > (int)indigoItemId &&
                this.pageDisplayElements.get((int)indigoItemId).getIndigoItemId() == indigoItemId){
            // Actually it was an index, and just equaled the indigoId.
            return (int)indigoItemId;
        }else{
            // We have to search the hard way.
            for(int i=0; i < this.pageDisplayElements.size() && foundIndex < 0; i++){
                if(this.pageDisplayElements.get(i).getIndigoItemId() == indigoItemId)
                    foundIndex = i;
            }
        }

        return foundIndex;
    }



    // Next three methods are used to persist the object for use
    // in launching Activities
    public IndigoControlPageDisplay(Parcel in){
        super();
        this.controlPageName = in.readString();
        // Read directly into the field rather than through setBackgroundColor, so the
        // already-prefixed value is not prefixed a second time.
        this.backgroundColor = in.readString();
        this.backgroundImageFileName = in.readString();
        this.pageWidth = in.readInt();
        this.pageHeight = in.readInt();

        // A fresh list is needed because readTypedList fills an existing list rather than creating
        // one.
        this.pageDisplayElements = new ArrayList<IndigoControlPageDisplayElement>();
        in.readTypedList(this.pageDisplayElements, IndigoControlPageDisplayElement.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor exactly, or the
        // fields will be read into the wrong places.
        dest.writeString(this.controlPageName);
        dest.writeString(this.backgroundColor);
        dest.writeString(this.backgroundImageFileName);
        dest.writeInt(this.pageWidth);
        dest.writeInt(this.pageHeight);

        dest.writeTypedList(this.pageDisplayElements);
    }

    public static final Parcelable.Creator<IndigoControlPageDisplay> CREATOR =
            new Parcelable.Creator<IndigoControlPageDisplay>() {
                public IndigoControlPageDisplay createFromParcel(Parcel in) {
                    return new IndigoControlPageDisplay(in);
                }
                public IndigoControlPageDisplay[] newArray(int size) {
                    return new IndigoControlPageDisplay[size];
                }
            };
}
