/*
 * Lets the user choose which conversations go into a backup and hands the choice back to the
 * calling screen. onCreate seeds selectedThreadIds from thread ids passed as strings in the
 * intent, then starts a worker thread that reads the conversations and each one's newest message,
 * splits them into ordinary and private lists, and passes both to the UI thread through
 * showThreads. ThreadAdapter folds the private conversations into one leading row with id -33.
 * Taps toggle ids in selectedThreadIds, which both the adapter and the menu title read. Pressing
 * done walks the adapter, expands that row into its threads, and returns a Parcelable
 * ThreadsResult with RESULT_OK.
 */
package com.quadeno.mms.backup.sms;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.quadeno.mms.R;
import com.quadeno.mms.providers.MmsProviderContract;
import com.quadeno.mms.ui.BaseTransitionActivity;

import app.model.Conversation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import statusbar.StatusBarUtils;

public class DetailBackupActivity extends BaseTransitionActivity implements AdapterView.OnItemClickListener {
    private ListView listView;
    private ThreadAdapter adapter;
    /**
     * Ids of checked rows, which may include -33 for the private row. The UI thread changes it on
     * taps, and queryThreads on the worker swaps a preselected private id for -33 before
     * showThreads runs.
     */
    private HashSet<Long> selectedThreadIds;

    /**
     * The worker running queryThreads, kept so that onStop can interrupt it.
     */
    private Thread thread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setTitle(R.string.title_activity_detail_backup);
            actionbar.setBackgroundDrawable(getResources().getDrawable(R.color.color_backup_restore));
        }

        StatusBarUtils.setStatusBarColor(this, getResources().getColor(R.color.color_backup_restore));
        setContentView(R.layout.activity_detail_backup);

        // Created before startAsyncQuery, because the worker reads and rewrites this set.
        selectedThreadIds = new HashSet<Long>();
        try {
            Intent intent = this.getIntent();
            if (intent != null) {
                // Ids arrive as strings. Any string that fails Long.valueOf is logged and skipped,
                // so ["12","x","7"] preselects 12 and 7.
                ArrayList<String> threadIdData = intent.getStringArrayListExtra("newBackup_modify_selected_threadId");
                if (threadIdData != null && !threadIdData.isEmpty()) {
                    for (String k : threadIdData) {
                        try {
                            long threadId = Long.valueOf(k);
                            selectedThreadIds.add(threadId);
                        } catch (Exception e) {
                            logException(e);
                        }
                    }
                } else {
                    logMessage("selected thread is empty.");
                }
            }
        } catch (Exception e) {
            logException(e);
        }

        this.listView = findViewById(R.id.messages);
        listView.setEmptyView(findViewById(R.id.empty));
        listView.setOnItemClickListener(this);
        // The list shows its empty view until the worker's showThreads call installs the adapter.
        startAsyncQuery();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu;
        getMenuInflater().inflate(R.menu.detail_backup, menu);
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ThreadItem o = (ThreadItem) parent.getItemAtPosition(position);
        // -33 is the id of the row that groups the private conversations
        if (o != null && (o.threadId > 0 || o.threadId == -33L)) {
            // A second tap on a selected row removes it again. Rows with any other non-positive
            // id, such as a ThreadItem left at its default -1, are never selectable.
            if (selectedThreadIds.contains(o.threadId)) {
                selectedThreadIds.remove(o.threadId);
            } else {
                selectedThreadIds.add(o.threadId);
            }
        }

        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
        // Re-runs onPrepareOptionsMenu so that the done item and the title count follow the new
        // selection size.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.done: {
                ThreadsResult threadsResult = new ThreadsResult();
                // Only rows the adapter currently holds are exported, so a preselected id whose
                // conversation was not listed is dropped from the result.
                int length = adapter.getCount();
                for (int i = 0; i < length; i++) {
                    ThreadItem item1 = adapter.getItem(i);
                    if (selectedThreadIds.contains(item1.threadId)) {
                        // The synthetic row stands for every private thread, and each of them is
                        // added under its own id with its own message count.
                        if (item1.threadId == -33L) {
                            List<ThreadItem> privateThreads = adapter.getPrivateThreads();
                            for (ThreadItem ti : privateThreads) {
                                threadsResult.addRecipient(String.valueOf(ti.threadId), ti.messageCount);
                            }
                        } else {
                            // ThreadsResult ignores a repeated id, so the same thread's count is
                            // never added twice.
                            threadsResult.addRecipient(String.valueOf(item1.threadId), item1.messageCount);
                        }
                    }
                }

                Intent data = new Intent();
                // The caller reads the ThreadsResult from the thread_id extra.
                data.putExtra("thread_id", threadsResult);
                setResult(RESULT_OK, data);

                finish();
                return true;
            }
            // This ID represents the Home or Up button.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.done);
        // This default title stays while no adapter exists, while the list is empty, or while
        // nothing is selected.
        String title = getString(R.string.title_activity_detail_backup);
        if (adapter != null) {
            if (!adapter.isEmpty()) {
                int selectSize = selectedThreadIds.size();
                // Done is shown only with at least one selection. Before the adapter exists, or
                // while it is empty, the item keeps whatever visibility it was inflated with.
                menuItem.setVisible(selectSize > 0);

                if (selectSize > 0) {
                    // The -33 entry counts as one selection, so three private threads plus one
                    // ordinary thread read as two.
                    title = getResources().getQuantityString(R.plurals.multi_conversation_select, selectedThreadIds.size(), selectedThreadIds.size());
                }
            }
        }
        getSupportActionBar().setTitle(title);
        return true;
    }

    /**
     * Start the background task to query the list of messages
     */
    private void startAsyncQuery() {
        // The query goes to the content provider and to contact lookups, so it runs off the UI
        // thread. Its results return through runOnUiThread in showThreads.
        this.thread = new Thread(new Runnable() {
            @Override
            public void run() {
                queryThreads();
            }
        }, "DetailBackupActivity.startAsyncQueryMessages");

        this.thread.start();
    }

    private void queryThreads() {
        interruptQueryThread();
        final List<ThreadItem> threads = new ArrayList<ThreadItem>();
        final List<ThreadItem> privateThreads = new ArrayList<>();

        Cursor threadCursor = null;
        String participants = "";
        // Conversations whose folder column equals this value go to the private list.
        int privateThreadFolder = 3;
        try {
            // The columns are read below by index: 0 participants, 1 id, 2 message count, 3
            // folder.
            String[] returnedColumns = {"participants", "_id", "message_count", "folder"};
            Context context = getApplicationContext();
            // Sorted newest first, so both lists keep date-descending order, and deduplication
            // keeps the newest conversation.
            threadCursor = SqliteWrapper.query(context, getContentResolver(),
                    MmsProviderContract.Conversations.conversationsUri,
                    returnedColumns, null, null, "date DESC");

            HashSet<String> allAddresses = new HashSet<>();
            if (threadCursor != null) {
                if (threadCursor.moveToFirst()) {
                    do {
                        // Empty conversations are skipped. continue in a do-while still evaluates
                        // moveToNext, so the loop advances.
                        int messageCount = threadCursor.getInt(2);
                        if (messageCount < 1) {
                            continue;
                        }

                        long threadId = threadCursor.getLong(1);
                        // This costs one extra query per conversation. A conversation whose newest
                        // matching message has an empty or null body is left out.
                        ThreadItem last = loadLastMessage(threadId);
                        if (TextUtils.isEmpty(last.snippet)) {
                            continue;
                        }
                        participants = threadCursor.getString(0);
                        String displayName = "";

                        // participants holds ';'-separated addresses. For example, "a;b;a;"
                        // becomes the unique list [a, b], stored as "a, b", and the display names
                        // of a and b are joined the same way.
                        String[] recipientIds = participants.split(";");
                        if (recipientIds.length > 1) {
                            logMessage("Group message - recipentIds: " + participants);
                            List<String> recipientAddress = new ArrayList<>();
                            for (int i = 0; i < recipientIds.length; i++) {
                                String string = recipientIds[i];
                                if (!TextUtils.isEmpty(string)) {
                                    if (!recipientAddress.contains(string)) {
                                        recipientAddress.add(string);
                                    }
                                }
                            }
                            participants = TextUtils.join(", ", recipientAddress);

                            List<String> recipients = new ArrayList<>();
                            for (int i = 0; i < recipientAddress.size(); i++) {
                                String address = recipientAddress.get(i);
                                Conversation conversation = Conversation.get(address, false);
                                recipients.add(conversation.getDisplayName());
                            }
                            displayName = TextUtils.join(", ", recipients);
                        } else if (!TextUtils.isEmpty(participants)) {
                            Conversation conversation = Conversation.get(participants, false);
                            displayName = conversation.getDisplayName();
                        }

                        // Rows are deduplicated by the joined participants string, so a later
                        // conversation with the same string is dropped.
                        if (!TextUtils.isEmpty(participants) && !containsAddress(allAddresses, participants)) {
                            // Falls back to the raw addresses when no display name was found.
                            ThreadItem threadItem = new ThreadItem(participants, TextUtils.isEmpty(displayName) ? participants : displayName,
                                    last.snippet, last.date, threadId, messageCount);

                            int folderId = threadCursor.getInt(3);
                            if (folderId == privateThreadFolder) {
                                privateThreads.add(threadItem);
                                // A preselected private thread is represented by the single -33
                                // row, because only that row is shown and toggled in the list.
                                if (selectedThreadIds.contains(threadItem.threadId)) {
                                    selectedThreadIds.remove(threadItem.threadId);
                                    selectedThreadIds.add(-33L);
                                }
                            } else {
                                threads.add(threadItem);
                            }
                            allAddresses.add(participants);
                        }
                    }
                    while (threadCursor.moveToNext());
                }
            }
        } catch (Exception e) {
            logException(e);
        } finally {
            if (threadCursor != null) {
                threadCursor.close();
            }
        }

        // Reached even after an exception, so the screen always leaves its loading state.
        showThreads(threads, privateThreads);
    }

    /**
     * Interrupts a query that is still running on another thread, for example when onStop arrives
     * during loading. Clearing the field makes later calls do nothing.
     */
    private void interruptQueryThread() {
        if (this.thread != null && this.thread != Thread.currentThread() && this.thread.isAlive()) {
            try {
                this.thread.interrupt();
                this.thread = null;
            } catch (Exception e) {
                logException(e);
            }
        }
    }

    /**
     * Returns a ThreadItem carrying only the newest matching message's body and date. When no row
     * matches or the cursor is null, snippet stays null and date stays 0.
     */
    private ThreadItem loadLastMessage(long threadId) {
        Uri uri = MmsProviderContract.Messages.contentUri;
        // The LIMIT is appended to the sort clause so that only the newest row is fetched.
        String sort = "date desc LIMIT 1";
        Cursor cursor = getContentResolver().query(uri, new String[]{
                        "body",
                        "date"},
                "conversation_id = " + threadId + " AND type IN (5,1,2) AND is_scheduled= 0", null, sort);

        ThreadItem threadItem = new ThreadItem();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    threadItem.snippet = cursor.getString(0);
                    threadItem.date = cursor.getLong(1);
                }
            } finally {
                cursor.close();
            }
        }
        return threadItem;
    }

    /**
     * Returns participants for the secondary line only when it differs from the display name after
     * spaces and dashes are removed. For example, "555-1234" against "555 1234" gives an empty
     * string.
     */
    private String nameIfDifferent(String displayName, String participants) {
        String display = normalizeNumber(displayName);
        String participant = normalizeNumber(participants);
        if (display.equals(participant)) {
            return "";
        }
        return participants;
    }

    /**
     * Cached child views of one row, stored as the row view's tag so that a recycled row skips
     * findViewById.
     */
    private class ViewHolder {
        TextView nameView;
        TextView messageView;
        TextView numberView;
        ImageView checkView;
    }

    /**
     * Maps list positions onto the ordinary threads, adding one synthetic first row when private
     * threads exist. For example, 4 threads and 2 private ones give a count of 5, with position 0
     * as the private row and position 3 as threads[2].
     */
    private class ThreadAdapter extends BaseAdapter {
        private List<ThreadItem> privateThreads;
        private List<ThreadItem> threads;
        /**
         * Background color for selected rows.
         */
        private int textColor;

        public ThreadAdapter(Context c, int resource, List<ThreadItem> threads, List<ThreadItem> privateThreads) {
            this.threads = threads;
            this.privateThreads = privateThreads;
            textColor = c.getResources().getColor(R.color.color_white_selected);
        }

        @Override
        public ThreadItem getItem(int position) {
            if (privateThreads == null || privateThreads.isEmpty()) {
                return this.threads.get(position);
            }
            if (position == 0) {
                // Built fresh on each call, with empty participants, the private label as its
                // name, a count of private threads as its snippet, threadId -33 so that selection
                // and done handling recognize it, and a message count of 0.
                return new ThreadItem("",
                        getString(R.string.private_conversations),
                        getString(R.string.private_conversations_count, privateThreads.size()),
                        0,
                        -33L,
                        0);
            }
            return this.threads.get(position - 1);
        }

        public List<ThreadItem> getPrivateThreads() {
            return privateThreads;
        }

        @Override
        public long getItemId(int position) {
            // Always 0. onItemClick uses the item's threadId instead of this id.
            return 0;
        }

        @Override
        public int getCount() {
            if (privateThreads == null || privateThreads.isEmpty()) {
                return this.threads.size();
            }
            return this.threads.size() + 1;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;

            // Only new rows inflate a layout and build a holder; recycled rows reuse their tag.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.adapter_detail_backup_item, parent, false);
                holder = new ViewHolder();
                holder.nameView = view.findViewById(R.id.contactName);
                holder.messageView = view.findViewById(R.id.message);
                holder.numberView = view.findViewById(R.id.contactNumber);
                holder.checkView = view.findViewById(R.id.checker);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            ThreadItem item = getItem(position);
            holder.nameView.setText(TextUtils.isEmpty(item.displayName) ? item.participants : item.displayName);
            holder.messageView.setText(item.snippet);
            holder.numberView.setText(nameIfDifferent(item.displayName, item.participants));

            // The selection look is reapplied on every bind, because recycled views may carry
            // another row's state.
            if (selectedThreadIds.contains(item.threadId)) {
                holder.checkView.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_015);
                holder.checkView.setColorFilter(getResources().getColor(R.color.color_blue_laban_sms));
                view.setBackgroundColor(textColor);
            } else {
                holder.checkView.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_000);
                holder.checkView.setColorFilter(0xffaaaaaa);
                view.setBackgroundResource(R.drawable.selector_conv_list_item);
            }
            return view;
        }
    }

    /**
     * Strips only spaces and dashes, so "+1 555-01" becomes "+155501".
     */
    private String normalizeNumber(String phone) {
        phone = phone.replaceAll(" ", "");
        phone = phone.replaceAll("-", "");
        return phone;
    }

    /**
     * True when an equal string is already in the set.
     */
    private boolean containsAddress(HashSet<String> allAddresses, String address) {
        for (String s : allAddresses) {
            if (s.equals(address)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on the UI thread: it installs a new adapter over the collected lists, switches the
     * ViewSwitcher to child 1, and refreshes the menu so the title and done item match.
     */
    private void showThreads(final List<ThreadItem> threads, final List<ThreadItem> privateThreads) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter = new ThreadAdapter(DetailBackupActivity.this, 0, threads, privateThreads);
                listView.setAdapter(adapter);
                ViewSwitcher switcher = findViewById(R.id.content_switcher);
                switcher.setDisplayedChild(1);

                invalidateOptionsMenu();
            }
        });
    }

    @Override
    protected void onStop() {
        // Stops a query that is still in progress when the screen leaves view.
        interruptQueryThread();
        super.onStop();
    }

    /**
     * Both logging helpers have empty bodies, so nothing passed to them is output.
     */
    private static void logException(Exception e) {
    }

    private static void logMessage(String message) {
    }

    /**
     * Data for one row. Only loadLastMessage uses the no-arg constructor, as a carrier for snippet
     * and date, with threadId left at -1.
     */
    private class ThreadItem {
        String participants;
        String displayName;
        String snippet;
        long date;
        long threadId = -1;
        long messageCount;

        public ThreadItem() {

        }

        public ThreadItem(String participants, String displayName, String snippet, long date, long threadId, int messageCount) {
            this.participants = participants;
            this.displayName = displayName;
            this.snippet = snippet;
            this.date = date;
            this.threadId = threadId;
            this.messageCount = messageCount;
        }
    }

    /**
     * Returned to the caller: the unique thread ids as strings in insertion order, plus the sum of
     * their positive message counts.
     */
    public static class ThreadsResult implements Parcelable {
        private List<String> addresses;
        private long total;

        public ThreadsResult() {
            this.addresses = new ArrayList<>();
            this.total = 0;
        }

        /**
         * Empty ids and repeats are ignored, and a non-positive count adds the id without raising
         * the total. For example, adding ("5",10), ("5",10) and ("7",0) gives [5, 7] with a total
         * of 10.
         */
        public void addRecipient(String recipientIds, long messageCount) {
            if (TextUtils.isEmpty(recipientIds)) {
                return;
            }
            if (!this.addresses.contains(recipientIds)) {
                this.addresses.add(recipientIds);
                if (messageCount > 0) {
                    this.total += messageCount;
                }
            }
        }

        public long getTotal() {
            return total;
        }

        public List<String> getAddresses() {
            return addresses;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Parcel layout: the size first, then the total and the string list only when the size
            // is non-zero. The Parcel constructor reads them in the same order.
            if (this.addresses != null && !this.addresses.isEmpty()) {
                int size = this.addresses.size();
                dest.writeInt(size);
                dest.writeLong(this.total);
                dest.writeStringList(this.addresses);
            } else {
                dest.writeInt(0);
            }
        }

        public static final Creator<ThreadsResult> CREATOR = new Creator<ThreadsResult>() {
            @Override
            public ThreadsResult createFromParcel(Parcel source) {
                return new ThreadsResult(source);
            }

            @Override
            public ThreadsResult[] newArray(int size) {
                return new ThreadsResult[size];
            }
        };

        /**
         * Mirrors writeToParcel. A zero size means nothing else was written, so total is set to 0
         * rather than read.
         */
        public ThreadsResult(Parcel in) {
            int size = in.readInt();
            if (size > 0) {
                this.total = in.readLong();
                this.addresses = new ArrayList<>(size);
                in.readStringList(this.addresses);
            } else {
                this.addresses = new ArrayList<>();
                this.total = 0;
            }
        }
    }
}
