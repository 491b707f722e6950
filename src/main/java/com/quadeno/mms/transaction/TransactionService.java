package com.quadeno.mms.transaction;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started at boot and when the network comes back (MmsSystemEventReceiver): asks SmsReceiver to
 * send the messages that are still queued, then stops.
 */
public class TransactionService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sendBroadcast(new Intent(SmsReceiver.ACTION_SEND_MESSAGE, null, this, SmsReceiver.class));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
