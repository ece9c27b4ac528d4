package com.zennorio.domoPad.indigoActionGroups.widgets;

import android.app.IntentService;
import android.content.Intent;

// SHELL: to be written in full (issue 7)
public class IndigoActionGroupWidgetExecutor extends IntentService {
    public IndigoActionGroupWidgetExecutor() { super("IndigoActionGroupWidgetExecutor"); }

    @Override
    protected void onHandleIntent(Intent intent) { }
}
