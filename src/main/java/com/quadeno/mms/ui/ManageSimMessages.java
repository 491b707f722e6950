package com.quadeno.mms.ui;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/**
 * The messages stored on the SIM card (content://sms/icc), one row each with the sender and the
 * text; opened from the SIM-full notification.
 */
public class ManageSimMessages extends Activity {
    private static final String TAG = "ManageSimMessages";
    private static final Uri ICC_URI = Uri.parse("content://sms/icc");

    private Cursor mCursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        setContentView(listView);

        try {
            mCursor = getContentResolver().query(ICC_URI, null, null, null, null);
        } catch (Exception e) {
            // no SIM store on this device
            Log.e(TAG, "Cannot read the SIM messages", e);
        }
        if (mCursor != null && mCursor.getColumnIndex("_id") >= 0) {
            listView.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, mCursor,
                    new String[] { "address", "body" },
                    new int[] { android.R.id.text1, android.R.id.text2 }, 0));
        }
    }

    @Override
    protected void onDestroy() {
        if (mCursor != null) {
            mCursor.close();
        }
        super.onDestroy();
    }
}
