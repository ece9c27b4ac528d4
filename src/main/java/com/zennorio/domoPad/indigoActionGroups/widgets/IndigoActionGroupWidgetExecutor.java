package com.zennorio.domoPad.indigoActionGroups.widgets;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoAsyncCommand;
import com.zennorio.domoPad.helpAndSettings.utilities.NotificationHelper;
import com.zennorio.domoPad.indigoActionGroups.dataAccess.IndigoActionGroup;

/**
 * Runs the action group behind a button of an actionable alert. IntentService handles each intent
 * on its worker thread, so the command is sent synchronously.
 */
public class IndigoActionGroupWidgetExecutor extends IntentService {

    /**
     * Basic Constructor
     */
    public IndigoActionGroupWidgetExecutor() {
        // Name the worker thread.
        super("IndigoActionGroupWidgetExecutor");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        IndigoActionGroup actionGroup = intent.getParcelableExtra("IndigoActionGroup");

        //Execute The Group.
        Exception responseError = (new IndigoAsyncCommand(this, null)).executeSynchronously(actionGroup.getExecuteGroupCommand());

        //The alert has been acted on, so remove it (posted under the actionable alert tag)
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel("HousePadActionAlert", intent.getIntExtra("SourceNotificationId", 0));

        // A non-null response means the command failed.
        if (responseError != null)
            NotificationHelper.notifyUserOfExecuteError(this,
                    getString(R.string.indigoActionGroups_executeError_notification_title),
                    String.format(getString(R.string.indigoActionGroups_executeError_notification_messageFormat), actionGroup.getActionGroupName()));
    }
}
