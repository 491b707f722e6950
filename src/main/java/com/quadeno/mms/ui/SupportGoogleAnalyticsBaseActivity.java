/*
 * Base themed activity that ties analytics into the lifecycle. Analytics is set up in onCreate,
 * and activity start and stop are reported in onStart and onStop. It also finishes itself when a
 * result for request code 111 comes back cancelled.
 */
package com.quadeno.mms.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;

import com.quadeno.mms.ui.custom.ThemableActivity;

import app.util.AnalyticsPrefs;

@SuppressLint("Registered")
public class SupportGoogleAnalyticsBaseActivity extends ThemableActivity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Close the screen when the request was cancelled
        if (requestCode == 111 && resultCode == RESULT_CANCELED) {
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsPrefs.onActivityStart(this);
    }

    @Override
    protected void onStop() {
        // Stop is reported before the superclass runs its stop, the reverse of the order used in
        // onStart.
        AnalyticsPrefs.onActivityStop(this);
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsPrefs.initAnalytics(this);
    }
}
