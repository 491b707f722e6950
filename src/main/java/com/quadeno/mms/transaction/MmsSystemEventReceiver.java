/*
 * Listens for data-connection, connectivity, content-change and boot broadcasts, and reacts by
 * starting TransactionService, removing a cached PDU or refreshing message notifications.
 * onReceive sends each intent to handleKitkat or handleJellyBean depending on
 * DeviceUtils.isKitKatOrLater(), and the two handlers check different connectivity signals.
 * register and unregister manage one shared static receiver instance, so every dynamic
 * registration goes through the same object. Each handler catches every exception and logs it, so
 * a malformed intent never escapes onReceive.
 */
package com.quadeno.mms.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.quadeno.mms.MmsApp;

import app.util.DeviceUtils;

public class MmsSystemEventReceiver extends BroadcastReceiver {

    /**
     * Created lazily by register and kept for the process lifetime, so unregister can find the
     * object that was registered earlier.
     */
    private static MmsSystemEventReceiver instance;
    /**
     * Looked up on first use in handleKitkat and then reused for later connectivity broadcasts.
     */
    private static ConnectivityManager connectivityManager;

    public static void register(Context context) {
        // Unregistering first keeps the shared instance from being registered twice when register
        // is called repeatedly.
        unregister(context);
        IntentFilter intentFilter = new IntentFilter();
        // Only ANY_DATA_STATE is added to this dynamic filter.
        intentFilter.addAction("android.intent.action.ANY_DATA_STATE");
        if (Log.isLoggable("Mms:transaction", Log.VERBOSE)) {
            Log.v("MmsSystemEventReceiver", "registerForConnectionStateChanges");
        }
        if (instance == null) {
            instance = new MmsSystemEventReceiver();
        }
        context.registerReceiver(instance, intentFilter);
    }

    public static void unregister(final Context context) {
        if (Log.isLoggable("Mms:transaction", Log.VERBOSE)) {
            Log.v("MmsSystemEventReceiver", "unRegisterForConnectionStateChanges");
        }
        if (instance != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException when the instance is not
                // currently registered, for example on a first call from register, and that case
                // is ignored.
                context.unregisterReceiver(instance);
            } catch (IllegalArgumentException e) {
                // do nothing
            }
        }
    }

    private static void startTransactionService(final Context context) {
        if (Log.isLoggable("Mms:transaction", Log.VERBOSE)) {
            Log.v("MmsSystemEventReceiver", "wakeUpService: start transaction service ...");
        }
        context.startService(new Intent(context, TransactionService.class));
    }

    public void handleJellyBean(final Context context, final Intent intent) {
        try {
            String action = intent.getAction();
            if (action.equals("android.intent.action.CONTENT_CHANGED")) {
                // The URI from "deleted_contents" tells the PDU loader which cached entry to drop.
                Uri contentUri = (Uri) intent.getParcelableExtra("deleted_contents");
                MmsApp.getInstance().getPduLoaderManager().removePdu(contentUri);
            } else if (action.equals("android.intent.action.ANY_DATA_STATE")) {
                String state = intent.getStringExtra("state");
                if (Log.isLoggable("Mms:transaction", Log.VERBOSE)) {
                    Log.v("MmsSystemEventReceiver", "ANY_DATA_STATE event received: " + state);
                }
                // A null action or state throws NullPointerException here, which the outer catch
                // logs instead of crashing the receiver.
                if (state.equals("CONNECTED")) {
                    startTransactionService(context);
                }
            } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                MessagingNotification.updateNotificationsAsync(context, -2L, false);
            }
        } catch (Exception e) {
            Log.e("MmsSystemEventReceiver", "onReceiveJellyBean", e);
        }
    }

    public void handleKitkat(final Context context, final Intent intent) {
        if (Log.isLoggable("Mms:transaction", Log.VERBOSE)) {
            Log.v("MmsSystemEventReceiver", "Intent received: " + intent);
        }
        try {
            String action = intent.getAction();
            if (action.equals("android.intent.action.CONTENT_CHANGED")) {
                Uri contentUri = (Uri) intent.getParcelableExtra("deleted_contents");
                MmsApp.getInstance().getPduLoaderManager().removePdu(contentUri);
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (connectivityManager == null) {
                    connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                }
                // Only the TYPE_MOBILE_MMS network is checked; a device without that network type
                // returns null and the broadcast is ignored.
                NetworkInfo ni = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS);
                if (ni == null) {
                    return;
                }
                boolean available = ni.isAvailable();
                boolean connected = ni.isConnected();
                if (Log.isLoggable("Mms:transaction", Log.VERBOSE)) {
                    Log.v("MmsSystemEventReceiver", "TYPE_MOBILE_MMS available = " + available + ", isConnected = " + connected);
                }

                // The service starts when the MMS network is available but not yet connected, for
                // example available=true, connected=false.
                if (available && !connected) {
                    startTransactionService(context);
                }
            } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                MessagingNotification.updateNotificationsAsync(context, -2L, false);
                // Unlike the pre-KitKat branch, boot also starts TransactionService here.
                startTransactionService(context);
            }
        } catch (Exception e) {
            Log.e("MmsSystemEventReceiver", "onReceiveKitkat", e);
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (Log.isLoggable("Mms:transaction", Log.VERBOSE)) {
            Log.v("MmsSystemEventReceiver", "Intent received: " + intent);
        }

        // KitKat and later use CONNECTIVITY_ACTION and NetworkInfo, and older releases rely on the
        // ANY_DATA_STATE "state" extra.
        if (DeviceUtils.isKitKatOrLater()) {
            handleKitkat(context, intent);
        } else {
            handleJellyBean(context, intent);
        }
    }

}
