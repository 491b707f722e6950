/*
 * Lists the conversations from the app's content provider, newest first, as labelled text rows for
 * inspection during development. queryConversations supplies the cursor, ConversationInfo reads
 * one row by column position and formats each field, and ConversationListAdapter binds those
 * strings into the row views. The cursor is loaded in onStart and released in onStop. Tapping a
 * row opens ConversationMessageActivity for that conversation's ID.
 */
package com.quadeno.mms.fordevonly;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quadeno.mms.R;
import com.quadeno.mms.providers.MmsProviderContract;
import com.quadeno.mms.ui.DateFormatter;

public class ConversationListActivity extends Activity {
    /**
     * Column order matters. ConversationInfo reads columns 0 to 5 by index in this order, so
     * adding or reordering entries must be mirrored there.
     */
    private static final String[] projection = {
        "_id",
        "participants",
        "snippet",
        "folder",
        "date",
        "sms_thread_id",
    };

    private ConversationListAdapter adapter;

    /**
     * Any exception from the query is printed and turned into a null cursor, which changeCursor
     * shows as an empty list.
     */
    private Cursor queryConversations() {
        try {
            return getContentResolver().query(MmsProviderContract.Conversations.conversationsUri, projection, null, null, "date DESC");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private class ConversationInfo {
        private long conversationId;
        private String address;
        private String snippet;
        private int folder;
        private long date;
        private long threadId;

        /**
         * The cursor must already be positioned on a row. The values are copied out, so this
         * object stays valid after the cursor moves.
         */
        public ConversationInfo(Cursor cursor) {
            conversationId = cursor.getLong(0);
            address = cursor.getString(1);
            snippet = cursor.getString(2);
            folder = cursor.getInt(3);
            date = cursor.getLong(4);
            threadId = cursor.getLong(5);
        }

        public String getIdText() {
            // For example, conversation 12 in SMS thread 40 shows "ID: 12 - thread ID: 40".
            return "ID: " + conversationId + " - thread ID: " + threadId;
        }

        public String getAddressText() {
            return "Address: " + address;
        }

        public String getSnippetText() {
            return "Snippet: " + snippet;
        }

        public String getFolderText() {
            String folderName;
            // folder codes: 1 archive, 2 promotion, 3 private, anything else normal
            switch(folder) {
            case 3:
                folderName = "Private";
                break;
            case 1:
                folderName = "Archive";
                break;
            case 2:
                folderName = "Promotion";
                break;
            default:
                folderName = "Normal";
                break;
            }
            return "Folder: " + folderName;
        }

        public String getDateText() {
            // Formatting is delegated to DateFormatter with this activity as the Context; the date
            // is the raw long read from column 4.
            return "Date: " + DateFormatter.formatDate(ConversationListActivity.this, date);
        }


    }

    private class ConversationViewHolder {
        public TextView idView;
        public TextView addressView;
        public TextView snippetView;
        public TextView folderView;
        public TextView dateView;

        /**
         * Looks up the five text views by ID in an inflated fordevonly_conv_detail_item row.
         */
        public ConversationViewHolder(View view) {
            idView =  (TextView) view.findViewById(R.id.tvConvId);
            addressView = (TextView) view.findViewById(R.id.tvConvAddress);
            snippetView = (TextView) view.findViewById(R.id.tvConvSnippet);
            folderView = (TextView) view.findViewById(R.id.tvConvFolder);
            dateView = (TextView) view.findViewById(R.id.tvConvDate);
        }
    }

    private class ConversationListAdapter extends CursorAdapter {

        public ConversationListAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // A new holder is built on every bind, so the view lookups repeat for each row that is
            // bound.
            ConversationViewHolder holder = new ConversationViewHolder(view);
            ConversationInfo info = new ConversationInfo(cursor);
            holder.addressView.setText(info.getAddressText());
            holder.dateView.setText(info.getDateText());
            holder.folderView.setText(info.getFolderText());
            holder.idView.setText(info.getIdText());
            holder.snippetView.setText(info.getSnippetText());
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            return inflater.inflate(R.layout.fordevonly_conv_detail_item, parent, false);
        }

        /**
         * With autoRequery false, CursorAdapter registers a content observer and calls this method
         * when the data changes. Running a fresh query and swapping it in keeps the list current,
         * and changeCursor closes the old cursor.
         */
        @Override
        protected void onContentChanged() {
            this.changeCursor(queryConversations());
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ListView listView = (ListView) View.inflate(this, R.layout.fordevonly_conv_list, null);
        // Starts with no cursor; onStart supplies the first one.
        adapter = new ConversationListAdapter(this, null, false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // getItem returns the adapter's cursor moved to the tapped row, so
                // ConversationInfo reads that row's columns.
                Cursor cursor = (Cursor)adapter.getItem(position);
                ConversationInfo info = new ConversationInfo(cursor);
                ConversationMessageActivity.start(ConversationListActivity.this, info.conversationId);
            }
        });

        setContentView(listView);
    }

    @Override
    public void onStart() {
        // Queried on every start, so returning to the screen shows current data.
        adapter.changeCursor(queryConversations());
        super.onStart();
    }

    @Override
    public void onStop() {
        // Passing null closes the current cursor and empties the list while the activity is
        // stopped.
        adapter.changeCursor(null);
        super.onStop();
    }

}
