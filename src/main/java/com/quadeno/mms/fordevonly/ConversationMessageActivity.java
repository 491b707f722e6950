/*
 * Shows the messages of one conversation, newest first, as labelled text rows for inspection
 * during development. start passes the conversation ID as the "convId" extra, onCreate reads it,
 * and queryMessages uses it to build that conversation's messages URI. MessageInfo reads a row by
 * column position, and MessageListAdapter binds the text into the same row layout the conversation
 * list uses. The cursor is loaded in onStart, replaced when the content changes and released in
 * onStop.
 */
package com.quadeno.mms.fordevonly;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quadeno.mms.R;
import com.quadeno.mms.providers.MmsProviderContract;
import com.quadeno.mms.ui.DateFormatter;

public class ConversationMessageActivity extends Activity {
    /**
     * MessageInfo reads columns 0 to 7 by index in this order, so the two must change together.
     */
    private static final String[] projection = {
        "_id",
        "participant",
        "body",
        "date",
        "sms_msg_id",
        "conversation_id",
        "sim_slot",
        "type",
    };

    private long conversationId;
    private MessageListAdapter adapter;

    /**
     * Writes the extra under the same "convId" key that onCreate reads back.
     */
    public static void start(Activity context, long conversationId) {
        Intent intent = new Intent(context, ConversationMessageActivity.class);
        intent.putExtra("convId", conversationId);
        context.startActivity(intent);
    }

    /**
     * conversationId must already be set by onCreate. Any exception is printed and mapped to a
     * null cursor, which shows as an empty list.
     */
    private Cursor queryMessages() {
        try {
            Uri uri = MmsProviderContract.Conversations.getMessagesUri(conversationId);
            return getContentResolver().query(uri, projection, null, null, "date DESC");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private class MessageInfo {
        private long id;
        private String address;
        private String body;
        private long date;
        private long smsId;
        private long conversationId;
        private int simSlot;
        private int type;

        /**
         * Copies the row the cursor is positioned on. simSlot and type are kept as raw integers.
         */
        public MessageInfo(Cursor cursor) {
            id = cursor.getLong(0);
            address = cursor.getString(1);
            body = cursor.getString(2);
            date = cursor.getLong(3);
            smsId = cursor.getLong(4);
            conversationId = cursor.getLong(5);
            simSlot = cursor.getInt(6);
            type = cursor.getInt(7);
        }

        public String getIdsText() {
            return "ID: " + id + " - sms ID: " + smsId + " - conv ID: " + conversationId;
        }

        public String getAddressAndSim() {
            return "Address: " + address + " - SIM Index: " + simSlot;
        }

        public String getBodyText() {
            return "Body: " + body;
        }

        public String getDateAndType() {
            // The type is shown as its raw number, for example "Type: 2", with no mapping to a
            // name.
            return "Date: " + DateFormatter.formatDate(ConversationMessageActivity.this, date) + " - Type: " + type;
        }
    }

    private class MessageViewHolder {
        public TextView idView;
        public TextView addressView;
        public TextView bodyView;
        public TextView folderView;
        public TextView dateView;

        /**
         * Reuses the conversation row IDs: the snippet view carries the message body, and bindView
         * hides the folder view.
         */
        public MessageViewHolder(View view) {
            idView =  (TextView) view.findViewById(R.id.tvConvId);
            addressView = (TextView) view.findViewById(R.id.tvConvAddress);
            bodyView = (TextView) view.findViewById(R.id.tvConvSnippet);
            folderView = (TextView) view.findViewById(R.id.tvConvFolder);
            dateView = (TextView) view.findViewById(R.id.tvConvDate);
        }
    }

    private class MessageListAdapter extends CursorAdapter {

        public MessageListAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            MessageViewHolder holder = new MessageViewHolder(view);
            MessageInfo info = new MessageInfo(cursor);
            holder.addressView.setText(info.getAddressAndSim());
            holder.dateView.setText(info.getDateAndType());
            holder.idView.setText(info.getIdsText());
            holder.bodyView.setText(info.getBodyText());

            // Messages have no folder, so GONE removes the folder line from the row's layout.
            holder.folderView.setVisibility(View.GONE);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            return inflater.inflate(R.layout.fordevonly_conv_detail_item, parent, false);
        }

        /**
         * The support CursorAdapter follows the same rule as the framework one: with autoRequery
         * false it calls this method when the data changes, and the override swaps in a fresh
         * query.
         */
        @Override
        protected void onContentChanged() {
            this.changeCursor(queryMessages());
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the extra is missing, the ID falls back to 0, and that value is what queryMessages
        // uses.
        conversationId = getIntent().getLongExtra("convId", 0);
        ListView listView = (ListView) View.inflate(this, R.layout.fordevonly_conv_list, null);
        adapter = new MessageListAdapter(this, null, false);
        listView.setAdapter(adapter);



        setContentView(listView);
    }

    @Override
    public void onStart() {
        // Queried on every start, so the list reflects messages added while the activity was
        // stopped.
        adapter.changeCursor(queryMessages());
        super.onStart();
    }

    @Override
    public void onStop() {
        // Passing null closes the current cursor and leaves the list empty until the next onStart.
        adapter.changeCursor(null);
        super.onStop();
    }

}
