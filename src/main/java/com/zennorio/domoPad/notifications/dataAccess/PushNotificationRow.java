package com.zennorio.domoPad.notifications.dataAccess;

import java.util.Date;

/**
 * One stored push notification: its importance ("low", "normal" or "critical"), text, kind
 * (0 = a plain message shown in the inbox-style alert, 1 = an alert of its own, with actions or a
 * control page) and whether it was seen in the notification shade and read in the app.
 */
public class PushNotificationRow {
    long mPushNotificationId;
    private Date mCreatedDate;
    private String mMessageType;
    private String mMessageText;
    private int mNotificationKind;
    private boolean mIsSeen;
    private boolean mIsRead;

    public long getPushNotificationId() { return mPushNotificationId; }

    public Date getCreatedDate() { return mCreatedDate; }

    public String getMessageType() { return mMessageType; }

    public String getMessageText() { return mMessageText; }

    public int getNotificationKind() { return mNotificationKind; }

    public boolean getIsSeen() { return mIsSeen; }

    public boolean getIsRead() { return mIsRead; }

    public PushNotificationRow(long pushNotificationId, Date createdDate, String messageType, String messageText, int notificationKind, boolean isSeen, boolean isRead) {
        mPushNotificationId = pushNotificationId;
        mCreatedDate = createdDate;
        mMessageType = messageType;
        mMessageText = messageText;
        mNotificationKind = notificationKind;
        mIsSeen = isSeen;
        mIsRead = isRead;
    }
}
