package com.quadeno.mms.ui.custom;

import android.app.Activity;
import android.os.Bundle;

import com.quadeno.mms.ui.MessagingPreferenceFragment;

import app.prefs.PrefUtils;
import app.spam.SpamNotifier;

/**
 * The "hide" action of the spam notification: turns the spam notification setting off, removes
 * the notification and closes without showing anything.
 */
public class HideSpamNotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrefUtils.putBoolean(this, MessagingPreferenceFragment.SPAM_NOTIFICATION_ENABLED, false);
        SpamNotifier.cancel(this);
        finish();
    }
}
