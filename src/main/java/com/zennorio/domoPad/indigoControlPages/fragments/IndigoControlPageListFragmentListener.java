package com.zennorio.domoPad.indigoControlPages.fragments;

import com.zennorio.domoPad.indigoControlPages.dataAccess.IndigoControlPageDefinition;

//Interface that defines how this fragment will communicate with it's host
public interface IndigoControlPageListFragmentListener
{
    //Event methods for the list fragment
    public void onWebPageViewRequested(
            IndigoControlPageDefinition webPageDefinition, int viewMode);
}
