/*
 * A settings screen that places a new MessagingPreferenceFragment into R.id.frame during onCreate.
 * Every activity result is passed to the fragment twice, through onActivityResult and then
 * handleResult, after an event is logged when request 117 returns OK with the background-changed
 * extra set. Back presses are logged after the default handling.
 */
package com.quadeno.mms.ui;

import android.content.Intent;
import android.os.Bundle;

import com.quadeno.mms.R;

import app.logging.ActionLogger;
import statusbar.StatusBarUtils;

public class MessagingPreferenceActivity extends BaseTransitionActivity {

    private MessagingPreferenceFragment fragment;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 117 && resultCode == RESULT_OK) {
            // A missing Intent or extra means nothing is logged, but the result still reaches the
            // fragment.
            if (data != null) {
                boolean bgChanged = data.getBooleanExtra("BackgroundActivity.EXTRA_BACKGROUND_CHANGED", false);
                if (bgChanged) {
                    ActionLogger.log(this, "1120901");
                }
            }
        }
        // The fragment field is set in onCreate, so results must arrive after onCreate has run.
        fragment.onActivityResult(requestCode, resultCode, data);
        fragment.handleResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ActionLogger.log(this, "11216");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.messaging_preference);
        StatusBarUtils.setupStatusBar(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(getResources().getDimensionPixelSize(R.dimen.elevation));
        fragment = new MessagingPreferenceFragment();
        getFragmentManager().beginTransaction().replace(R.id.frame, fragment).commit();
        disablePermanentMenuKey();
        privateBox = false;

    }
}
