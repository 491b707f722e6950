/*
 * Base activity adding a password lock, custom transitions and a toast when no activity can handle
 * an intent. The unlocked flag drives the lock: for password-protected or private-box screens,
 * onPause and a screen-off broadcast clear it or send the user straight to PasswordActivity
 * (request 9001), and onResume starts the unlock while it is false. onActivityResult runs before
 * onResume, so results can restore unlocked first. The private-box extra is forwarded on every
 * start so the next screen stays locked, and the flag survives recreation through saved state.
 */
package com.quadeno.mms.ui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import com.quadeno.mms.R;

import app.logging.ActionLogger;
import app.logging.StatLogger;

@SuppressLint("Registered")
public abstract class BaseTransitionActivity extends SupportGoogleAnalyticsBaseActivity {
    /**
     * Only consulted when isPasswordProtected() or privateBox is true.
     */
    public boolean unlocked = true;
    public boolean privateBox = false;
    public boolean fromNotification = false;

    /**
     * An implicit intent has no component, so only explicit intents for classes under com.quadeno.mms
     * count as app intents.
     */
    protected static boolean isAppIntent(Intent intent) {
        return intent.getComponent() != null && intent.getComponent().getClassName().startsWith("com.quadeno.mms");
    }

    /**
     * Also applied after every finish(), so closing any subclass animates with the pop pair.
     */
    protected void overridePopTransition() {
        overridePendingTransition(R.anim.activity_pop_on, R.anim.activity_pop_out);
    }

    /**
     * Subclasses override this to enable the lock.
     */
    protected boolean isPasswordProtected() {
        return false;
    }

    /**
     * Goes through the overridden startActivityForResult, which forwards the private-box extra and
     * applies the go transition; overridePendingTransition(0, 0) then replaces that, so the lock
     * screen appears without animation.
     */
    public void requirePasswordUnlock() {
        final Intent intent = new Intent(this, PasswordActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivityForResult(intent, 9001);
        overridePendingTransition(0, 0);
    }

    @Override
    public void finish() {
        super.finish();
        overridePopTransition();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 9001 unlocks only on RESULT_OK. Request 9002 sets the flag from the result. Any
        // other request code unlocks, so returning from a screen this one started for a result
        // does not prompt again.
        if (isPasswordProtected() || privateBox) {
            switch (requestCode) {
                case 9001:
                    if (resultCode == RESULT_OK) {
                        unlocked = true;
                    }
                    break;
                case 9002:
                    if (resultCode == RESULT_OK) {
                        unlocked = true;
                    } else {
                        unlocked = false;
                    }
                    break;
                default:
                    unlocked = true;
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        // Presence of the extra is enough; its value is not read.
        if (intent.hasExtra("extra_private_box")) {
            privateBox = true;
        }

        if (intent.hasExtra("extra_notification")) {
            fromNotification = true;
            ActionLogger.log(getApplicationContext(), "11501");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // unregisterReceiver throws if the receiver is not registered, so the exception is
            // swallowed.
            unregisterReceiver(screenReceiver);
        } catch (Exception ex) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Leaving the screen relocks it; the next onResume asks for the password unless a result
        // has unlocked it first.
        if (isPasswordProtected() || privateBox) {
            unlocked = false;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);

        if (inState != null) {
            unlocked = inState.getBoolean("save_state_is_unlock");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Listens for screen on and off while resumed. Unregistering first avoids a double
        // registration when onResume runs again before onStop.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.setPriority(Integer.MAX_VALUE);
        try {
            unregisterReceiver(screenReceiver);
        } catch (Exception ex) {
        }
        registerReceiver(screenReceiver, filter);

        // Runs after onActivityResult, so an unlock reported there skips this prompt.
        if ((isPasswordProtected() || privateBox) && !unlocked) {
            requirePasswordUnlock();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        //save state
        outState.putBoolean("save_state_is_unlock", unlocked);
    }

    @Override
    protected void onStart() {
        super.onStart();
        StatLogger.logDailyOpen(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        try {
            unregisterReceiver(screenReceiver);
        } catch (Exception ex) {
        }
    }

    /**
     * Unlike startActivity, the go transition is applied without an app-intent check.
     */
    @Override
    public void startActivities(Intent[] intents) {
        try {
            super.startActivities(intents);
            overridePendingTransition(R.anim.activity_go_on, R.anim.activity_go_out);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, R.string.activity_not_found_msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // Forwarding the extra makes the started activity set privateBox in its own onCreate,
        // keeping the lock for the rest of the flow.
        if (isPasswordProtected() || privateBox) {
            intent.putExtra("extra_private_box", true);
        }

        try {
            super.startActivity(intent);
            // The transition is applied only to explicit intents aimed at the app's own classes.
            if (isAppIntent(intent)) {
                overridePendingTransition(R.anim.activity_go_on, R.anim.activity_go_out);
            }
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, R.string.activity_not_found_msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (isPasswordProtected() || privateBox) {
            intent.putExtra("extra_private_box", true);
        }

        try {
            super.startActivityForResult(intent, requestCode);
            if (isAppIntent(intent)) {
                overridePendingTransition(R.anim.activity_go_on, R.anim.activity_go_out);
            }
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, R.string.activity_not_found_msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Turning the screen off on a protected screen demands the password at once, without waiting
     * for onPause.
     */
    protected BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                if (isPasswordProtected() || privateBox) {
                    requirePasswordUnlock();
                }
            }
        }
    };
}
