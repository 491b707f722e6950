/*
 * Shows a spinner and a loading text while the first SMS import runs, then opens MainActivity and
 * closes itself. The check reads two SyncPreferences flags: the first sync must be neither pending
 * nor running. It runs on each resume and on each done broadcast, and the receiver is registered
 * only between onResume and onPause.
 */
package com.quadeno.mms.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quadeno.mms.R;
import com.quadeno.mms.providers.SyncPreferences;
import com.quadeno.mms.ui.custom.MainActivity;
import com.quadeno.mms.ui.custom.ThemableActivity;

/**
 * Shown by MainActivity while ConversationSyncer makes its first import of the system's SMS.
 * ConversationSyncer broadcasts "com.quadeno.mms.FIRST_SYNC_DONE" at the end of each run; once the
 * first sync is neither pending nor running, this screen returns to MainActivity.
 */
public class FirstSyncActivity extends ThemableActivity {

    /**
     * The broadcast carries no result; only the preference flags decide whether the sync is over.
     */
    private static final String ACTION_FIRST_SYNC_DONE = "com.quadeno.mms.FIRST_SYNC_DONE";

    private final BroadcastReceiver syncDoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            returnToMainIfDone();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);

        final ProgressBar progress = new ProgressBar(this);
        progress.setIndeterminate(true);
        content.addView(progress);

        final TextView message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        message.setText(R.string.loading_conversations);
        // 16 dp in pixels, truncated: a density of 1.5 gives 24 px and 2.0 gives 32 px.
        final int padding = (int) (16 * getResources().getDisplayMetrics().density);
        message.setPadding(padding, padding, padding, padding);
        content.addView(message);

        setContentView(content);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(syncDoneReceiver, new IntentFilter(ACTION_FIRST_SYNC_DONE));
        // The sync may have ended while this screen was not listening.
        returnToMainIfDone();
    }

    @Override
    protected void onPause() {
        // This pairs with the registration in onResume, so no broadcast is handled while the
        // screen is paused.
        unregisterReceiver(syncDoneReceiver);
        super.onPause();
    }

    private void returnToMainIfDone() {
        // The resume check and a broadcast can both find the sync done; this stops a second
        // MainActivity from being started.
        if (isFinishing()) {
            return;
        }
        if (!SyncPreferences.isFirstSync(this) && !SyncPreferences.isFirstSyncRunning(this)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            // Passing 0 for both animations makes the switch to MainActivity happen without a
            // transition.
            overridePendingTransition(0, 0);
        }
    }
}
