/*
 * A lazily created single instance that adds call ending to GenericBlocker's number checks; block
 * ignores both arguments and delegates to the CallInterruptor built by the first getInstance call.
 */
package com.quadeno.callsmsblocker;

import android.content.Context;

import com.quadeno.callsmsblocker.util.CallInterruptor;

public class CallBlocker extends GenericBlocker {
    private CallInterruptor mInterruptor;
    private static CallBlocker sInstance = null;

    private CallBlocker() {}

    public static synchronized CallBlocker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CallBlocker();
            sInstance.initialize(context);
        }
        return sInstance;
    }

    private void initialize(Context context) {
        mInterruptor = new CallInterruptor(context);
    }

    public void block(String number, Context context) {
        mInterruptor.block();
    }
}
