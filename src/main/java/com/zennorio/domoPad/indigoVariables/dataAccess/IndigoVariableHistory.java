/*
 * Holds one recorded change of a variable: its change id, when the change happened and the value
 * it took. There are no setters, so the fields stay as constructed; the history loader pages
 * onward from the last change id.
 */
package com.zennorio.domoPad.indigoVariables.dataAccess;

import java.util.Date;

public class IndigoVariableHistory {
    private long historicalChangeId;
    private Date changeTimeStamp;
    private String variableValue;

    public long getHistoricalChangeId() {
        return historicalChangeId;
    }
    public Date getChangeTimeStamp() {
        return changeTimeStamp;
    }
    public String getVariableValue() {
        return variableValue;
    }

    public IndigoVariableHistory(long changeId, Date changeTimeStamp, String variableValue)
    {
        this.historicalChangeId = changeId;
        this.changeTimeStamp = changeTimeStamp;
        this.variableValue = variableValue;
    }

}
