// Stand-in for Amazon Device Messaging's com.amazon.device.messaging.ADMMessageReceiver (not
// served here): passes each ADM broadcast (REGISTRATION or RECEIVE) on to the app's
// ADMMessageHandlerBase service named by the subclass.
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ADMMessageReceiver extends BroadcastReceiver {

    private final Class<? extends ADMMessageHandlerBase> handlerClass;

    public ADMMessageReceiver(Class<? extends ADMMessageHandlerBase> handlerClass) {
        this.handlerClass = handlerClass;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(intent).setClass(context, handlerClass));
    }
}
