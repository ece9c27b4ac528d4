package com.zennorio.domoPad.indigoControlPages.activities;

import com.zennorio.domoPad.guiBase.activities.NavDrawerActivity;
import com.zennorio.domoPad.guiBase.fragments.IndigoListItemFragmentListener;
import com.zennorio.domoPad.indigoControlPages.dataAccess.IndigoControlPageDefinition;
import com.zennorio.domoPad.indigoControlPages.fragments.IndigoControlPageListFragmentListener;

// SHELL: to be written in full (issue 6)
public class IndigoControlPageListActivity extends NavDrawerActivity implements IndigoListItemFragmentListener<IndigoControlPageDefinition>, IndigoControlPageListFragmentListener {
    @Override
    public void onParentDirectorySelected() { }

    @Override
    public void onIndigoItemDirectorySelected(IndigoControlPageDefinition newDirectoryItem) { }

    @Override
    public void onIndigoItemImmediateActivity(IndigoControlPageDefinition targetDataItem) { }

    @Override
    public void onIndigoItemDetailsRequested(IndigoControlPageDefinition targetDataItem) { }

    @Override
    public void onWebPageViewRequested(IndigoControlPageDefinition webPageDefinition, int viewMode) { }
}
