package com.zennorio.domoPad.dataAccessLayer.indigoServers;

import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoItemBase;

/**
 * What an Indigo server reports about itself. The reflector name is empty unless the server is
 * reachable from outside through a Prism reflector (a host under goprism.com).
 */
public class IndigoServerInfo extends IndigoItemBase {
    private String mPrismReflectorName;

    public String getPrismReflectorName() { return mPrismReflectorName; }

    public IndigoServerInfo(String prismReflectorName) {
        mPrismReflectorName = prismReflectorName;
    }
}
