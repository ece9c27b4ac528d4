/*
 * Holds the numeric id and folder flag shared by list items; the loader merges updates by this id,
 * and the adapter uses it for row ids and the flag to pick folder rows.
 */
package com.zennorio.domoPad.dataAccessLayer.baseClasses;

@SuppressWarnings("JavaDoc")
public abstract class IndigoItemBase {
    protected long indigoItemId;

    public long getIndigoItemId() { return indigoItemId; }

    public void setIndigoItemId(long indigoItemId) { this.indigoItemId = indigoItemId; }

    protected boolean isDirectory;

    public boolean getIsDirectory() { return this.isDirectory; }

}
