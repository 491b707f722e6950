package com.quadeno.mms.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.quadeno.mms.R;

/**
 * The messages stored on the SIM card (content://sms/icc), one row each with the sender and the
 * text; opened from the SIM-full notification. A long press deletes a message from the SIM.
 */
public class ManageSimMessages extends AppCompatActivity implements AdapterView.OnItemLongClickListener {
    private static final String TAG = "ManageSimMessages";
    private static final Uri ICC_URI = Uri.parse("content://sms/icc");

    private ListView mListView;
    private Cursor mCursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manage_sim_messages);
        mListView = (ListView) findViewById(R.id.messages);
        mListView.setEmptyView(findViewById(R.id.empty));
        mListView.setOnItemLongClickListener(this);
        showMessages();
    }

    /** Reads what the SIM holds into the list; again after a delete, as the SIM's list does not notify. */
    private void showMessages() {
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(ICC_URI, null, null, null, null);
        } catch (Exception e) {
            // no SIM store on this device
            Log.e(TAG, "Cannot read the SIM messages", e);
        }
        if (cursor != null && cursor.getColumnIndex("_id") >= 0) {
            mListView.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, cursor,
                    new String[] { "address", "body" },
                    new int[] { android.R.id.text1, android.R.id.text2 }, 0));
        }
        if (mCursor != null) {
            mCursor.close();
        }
        mCursor = cursor;
    }

    /** The SIM addresses a message by its index on the card, not by the row's _id. */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor c = (Cursor) parent.getItemAtPosition(position);
        final Uri message = ICC_URI.buildUpon().appendPath(c.getString(c.getColumnIndexOrThrow("index_on_icc")))
                .build();
        new AlertDialog.Builder(this).setItems(new String[] { getString(R.string.delete) },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getContentResolver().delete(message, null, null);
                        showMessages();
                    }
                }).show();
        return true;
    }

    @Override
    protected void onDestroy() {
        if (mCursor != null) {
            mCursor.close();
        }
        super.onDestroy();
    }
}
