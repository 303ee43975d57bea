package com.talbetix.amazon.sns;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives push messages (GCM "RECEIVE" broadcasts) and hands their extras to
 * MessageReceivingService, which stores them and shows the notification.
 */
public class PushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MessageReceivingService.storeMissedMessage(intent.getExtras(), context);
    }
}
