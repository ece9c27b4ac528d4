/*
 * Wraps a loaded control page as a response whose data objects are that page's elements. The base
 * is given null data, and getDataObjects reads the element list from the stored page instead. A
 * null changed-id list marks a full page; a list marks a partial update.
 */
package com.zennorio.domoPad.indigoControlPages.dataAccess;

import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoResponse;

import java.util.ArrayList;

public class IndigoControlPageDisplayLoadResponse extends IndigoResponse<IndigoControlPageDisplayElement> {

    private IndigoControlPageDisplay controlPageDisplay;
    public IndigoControlPageDisplay getControlPageDisplay()
    {
        return controlPageDisplay;
    }

    @Override
    public ArrayList<IndigoControlPageDisplayElement> getDataObjects()
    {
        // Reads through the stored page, so a response built with a null page throws here.
        return this.controlPageDisplay.getPageDisplayElements();
    }

    private ArrayList<Integer> changedElementIds;

    public ArrayList<Integer> getChangedElementIds() {
        return this.changedElementIds;
    }

    public void setChangedElementIds(ArrayList<Integer> value) {
        this.changedElementIds = value;
    }

    // a response without changed element ids carries the complete page
    public boolean isResultCompletePage()
    {
        // An empty list still counts as a partial update; only null means the whole page.
        return this.changedElementIds == null;
    }

    public IndigoControlPageDisplayLoadResponse(int requestNumber, int resultNumber, IndigoControlPageDisplay newDisplay)
    {
        // No data list is handed to the base because getDataObjects is overridden to read elements
        // from the page.
        super(requestNumber, resultNumber, null);

        this.controlPageDisplay = newDisplay;
    }
}
