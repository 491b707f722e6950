/*
 * Warns that message storage is near its limit and offers to open the messaging settings.
 */
package com.quadeno.mms.ui.custom;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.quadeno.mms.R;
import com.quadeno.mms.ui.MessagingPreferenceActivity;

public class WarnLimitStorageActivity extends Activity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warn_limit_storage);
    }

    /**
     * Button handler: the set-limit button opens settings first, and any other button just closes
     * the warning.
     */
    public void onClick(final View view) {
        if (view.getId() == R.id.set_limit) {
            startActivity(new Intent(this, MessagingPreferenceActivity.class));
        }
        finish();
    }
}
