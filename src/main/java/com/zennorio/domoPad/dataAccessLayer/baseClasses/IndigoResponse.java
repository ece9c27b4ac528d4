/*
 * Result of one server exchange: status code, error message resource id, parsed objects and a
 * changed-object count. All fields are set only in the constructors, and the three-argument form
 * stores -1 as the count. The loader passes code 0 for errors raised before any HTTP reply
 * arrived.
 */
package com.zennorio.domoPad.dataAccessLayer.baseClasses;

import java.util.ArrayList;

public class IndigoResponse<T> {
    //region Accessors and Mutators

    private int requestResponseCode;

    public int getRequestResponseCode() {
        return requestResponseCode;
    }

    private int errorMessageResourceId;

    public int getErrorMessageResourceId() {
        return errorMessageResourceId;
    }

    private ArrayList<T> dataObjects;

    public ArrayList<T> getDataObjects() {
        return dataObjects;
    }
    private int changedObjectsCount;

    public int getChangedObjectsCount() {
        return changedObjectsCount;
    }
    //endregion

    //region Constructor
    public IndigoResponse(int requestResponseCode, int errorMessageResourceId, ArrayList<T> dataObjects) {
        this(requestResponseCode, errorMessageResourceId, dataObjects, -1);
    }
    public IndigoResponse(int requestResponseCode, int errorMessageResourceId, ArrayList<T> dataObjects, int changedObjectsCount) {
        this.requestResponseCode = requestResponseCode;
        this.errorMessageResourceId = errorMessageResourceId;
        this.dataObjects = dataObjects;
        this.changedObjectsCount = changedObjectsCount;
    }
    //endregion
}
