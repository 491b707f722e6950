/*
 * Lets the user pick one or more phone numbers from past message senders and hands them back to
 * the launching activity. start opens it for a result with a title and a bit mask of filters.
 * onCreate starts a background thread that gathers one row per number from the message store and,
 * unless told not to, from spam threads, then passes the list to the UI thread. Taps toggle
 * positions in selectedPositions, which drives the check marks, the Done item and the title. Done
 * packs the numbers at the checked positions into a Parcelable NumberResults under the "numbers"
 * extra.
 */
package com.quadeno.mms.ui.custom;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBar;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.quadeno.callsmsblocker.Blacklist;
import com.quadeno.callsmsblocker.Whitelist;
import com.quadeno.callsmsblocker.util.StringUtils;
import com.quadeno.mms.R;
import com.quadeno.mms.providers.MmsProviderContract;
import com.quadeno.mms.ui.BaseTransitionActivity;
import com.quadeno.mms.ui.DateFormatter;

import app.model.Conversation;
import app.model.SpamThread;
import app.util.IoUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import statusbar.StatusBarUtils;

public class PickNumberFromMessagesActivity extends BaseTransitionActivity implements AdapterView.OnItemClickListener {

    /**
     * Sorts by descending date. Long.signum maps the long difference to -1, 0 or 1, so no int cast
     * can cut it. For example, compare(lhs dated 100, rhs dated 200) returns signum(200 - 100) =
     * 1, so the 200 row sorts first.
     */
    private static Comparator<MessageItem> newestFirst = new Comparator<MessageItem>() {
        @Override
        public int compare(MessageItem lhs, MessageItem rhs) {
            return Long.signum(rhs.date - lhs.date);
        }
    };

    private MessageAdapter adapter;
    private ListView messageList;
    /**
     * Adapter positions of checked rows. getView reads it for each row's look,
     * onPrepareOptionsMenu for the count, and Done to collect numbers.
     */
    private HashSet<Integer> selectedPositions;
    /**
     * Thread running queryMessages, so provider queries stay off the main thread; onStop
     * interrupts it through stopQueryThread.
     */
    private Thread queryThread;

    // Numbers saved in the contacts; only filled when contacts are to be excluded
    private HashSet<String> knownNumbers;


    /**
     * One list row: the number Done returns, the text shown under it, and the date used for
     * display and for newestFirst.
     */
    private class MessageItem {
        String number;
        String body;
        long date;

        public MessageItem(String num, String body, long date, long threadId) {
            this.number = num;
            this.body = body;
            this.date = date;
        }
    }

    private class MessageAdapter extends ArrayAdapter<MessageItem> {

        /**
         * Background for checked rows, resolved once when the adapter is built instead of on every
         * getView.
         */
        private int selectedColor;

        public MessageAdapter(Context context, int layout, List<MessageItem> list) {
            super(context, layout, list);
            selectedColor = context.getResources().getColor(R.color.color_white_selected);
        }

        /**
         * Inflates a row and its ViewHolder only when no convertView is given; otherwise it reuses
         * the holder kept in the view's tag, so the four findViewById lookups run once per view.
         * Check mark and background depend only on whether the position is in selectedPositions,
         * so notifyDataSetChanged after a toggle redraws them.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder viewHolder;
            if (convertView == null) {
                view = getLayoutInflater().inflate(R.layout.adapter_message_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.numberView = (TextView) view.findViewById(R.id.number);
                viewHolder.messageView = (TextView) view.findViewById(R.id.message);
                viewHolder.dateView = (TextView) view.findViewById(R.id.date);
                viewHolder.checkerView = (ImageView) view.findViewById(R.id.checker);
                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            }

            MessageItem msg = getItem(position);

            // Shows the display name that Conversation.get gives for the number; Done still
            // returns msg.number itself.
            viewHolder.numberView.setText(Conversation.get(msg.number, false).getDisplayName());
            viewHolder.messageView.setText(msg.body);
            viewHolder.dateView.setText(DateFormatter.formatDate(getContext(), msg.date));

            // Both branches set the image, the tint and the background, so a recycled view never
            // keeps the other state's look.
            if (selectedPositions.contains(position)) {
                viewHolder.checkerView.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_015);
                viewHolder.checkerView.setColorFilter(getResources().getColor(R.color.color_spam));
                view.setBackgroundColor(selectedColor);
            } else {
                viewHolder.checkerView.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_000);
                viewHolder.checkerView.setColorFilter(0xFFAAAAAA);
                view.setBackgroundResource(R.drawable.selector_conv_list_item);
            }

            return view;
        }

        private class ViewHolder {
            TextView numberView;
            TextView messageView;
            TextView dateView;
            ImageView checkerView;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionbar= getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        if (privateBox){
            actionbar.setBackgroundDrawable(getResources().getDrawable(R.color.color_privatebox));
            StatusBarUtils.setStatusBarColor(PickNumberFromMessagesActivity.this, getResources().getColor(R.color.color_privatebox));//setup color thanh status bar theo từng activity
        }else {
            actionbar.setBackgroundDrawable(getResources().getDrawable(R.color.color_privatebox));
            StatusBarUtils.setStatusBarColor(PickNumberFromMessagesActivity.this,getResources().getColor(R.color.color_privatebox));
        }
        // Set by start. If the activity is launched any other way, this is null.
        String title = getIntent().getStringExtra("PickNumberFromMessagesActivity.EXTRA_TITLE");
        setTitle(title);

        setContentView(R.layout.activity_pick_number_from_messages);

        // Created before the query thread starts, so getView and onPrepareOptionsMenu never find
        // it null.
        selectedPositions = new HashSet<Integer>();

        messageList = (ListView) findViewById(R.id.messages);
        messageList.setEmptyView(findViewById(R.id.empty));
        messageList.setOnItemClickListener(this);

        startQueryThread();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_pick_number_from_messages, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (selectedPositions.contains(position))
            selectedPositions.remove(position);
        else
            selectedPositions.add(position);

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int id = item.getItemId();

        if (id == R.id.done) {

            NumberResults results = new NumberResults();

            for (int position : selectedPositions) {
                MessageItem item2 = adapter.getItem(position);
                if (item2 != null)
                    results.addNumber(item2.number);
            }

            Intent data = new Intent();
            data.putExtra("numbers", results);
            setResult(RESULT_OK, data);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {


        MenuItem done = menu.findItem(R.id.done);
        final int count = selectedPositions.size();
        done.setVisible(count > 0);

        String baseTitle = getIntent().getStringExtra("PickNumberFromMessagesActivity.EXTRA_TITLE");
        String subtitle = (count > 0) ?
                getResources().getQuantityString(
                        R.plurals.multi_number_select,
                        selectedPositions.size(),
                        selectedPositions.size())
                : baseTitle;

        getSupportActionBar().setTitle(subtitle);

        return true;
    }

    /**
     * Bit flags passed to start; the default 0 turns every filter off. This class reads 1 as skip
     * contact numbers, 2 as skip blacklisted numbers, 4 as skip whitelisted numbers, 8 as skip
     * spam threads and 16 as inbox only.
     */
    private int getPickAction() {
        // Reads the mask that start stored; without that extra every filter is off.
        return getIntent().getIntExtra("PickNumberFromMessagesActivity.EXTRA_ACTION", 0);
    }

    /**
     * Called from the query thread. Adapter and view changes are posted to the UI thread, which
     * then shows the second child of content_switcher in place of the first.
     */
    private void showResults(final List<MessageItem> result) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter = new MessageAdapter(PickNumberFromMessagesActivity.this, 0, result);
                messageList.setAdapter(adapter);
                ViewSwitcher viewSwitcher = (ViewSwitcher) findViewById(R.id.content_switcher);
                viewSwitcher.setDisplayedChild(1);
            }
        });


    }

    /**
     * Returns true at the first enabled filter that matches: flag 2 checks Blacklist, flag 4
     * Whitelist, flag 1 the contact set. For example, action 3 with a blacklisted number stops at
     * the first check. The contact check is a plain set lookup on knownNumbers, so
     * loadContactNumbers must have run first.
     */
    private boolean isExcluded(String number, int action) {
        if (IoUtils.hasFlag(action, 2)) {
            if (Blacklist.contains(number)) return true;
        }

        if (IoUtils.hasFlag(action, 4)) {
            if (Whitelist.contains(number)) return true;
        }

        if (IoUtils.hasFlag(action, 1)) {
            if (knownNumbers.contains(number)) return true;
        }

        return false;
    }

    /**
     * Scans every kept number instead of doing a set lookup, because the same number can be
     * written in several formats. PhoneNumberUtils.compare treats such variants as equal. Cost
     * grows with the number of entries already kept.
     */
    private static boolean containsNumber(HashSet<String> numbers, String number) {
        for (String number2 : numbers) {
            if (number2.equals(number) || PhoneNumberUtils.compare(number2, number))
                return true;
        }

        return false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopQueryThread();
    }

    private void stopQueryThread() {
        // Skips a missing or finished thread, and the calling thread itself, so queryMessages can
        // call this on its own thread without interrupting itself.
        if (queryThread != null && queryThread != Thread.currentThread() && queryThread.isAlive()) {
            try {
                queryThread.interrupt();
                queryThread = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void startQueryThread() {
        // The thread is named so it can be identified in thread dumps.
        queryThread = new Thread(new Runnable() {
            @Override
            public void run() {
                queryMessages();
            }
        }, "PickNumberFromMessagesActivity.startAsyncQueryMessages");
        queryThread.start();
    }


    /**
     * Always leaves knownNumbers non-null, even when flag 1 is off and the set stays empty, so
     * isExcluded can use it and queryMessages loads it only once. Each contact number goes through
     * StringUtils.processVietnamesePhoneNumber before it is stored, and empty results are skipped.
     * If the query throws, the trace is printed and the numbers read so far are kept.
     */
    private void loadContactNumbers() {
        knownNumbers = new HashSet<String>();

        if (!IoUtils.hasFlag(getPickAction(), 1))
            return;

        final ContentResolver cr = getContentResolver();
        Cursor cursor = null;
        try {
            Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            String[] projection = new String[]{
                    ContactsContract.CommonDataKinds.Phone.NUMBER
            };
            cursor = cr.query(uri, projection, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String number = StringUtils.processVietnamesePhoneNumber(cursor.getString(0));
                    if (!TextUtils.isEmpty(number)) {
                        knownNumbers.add(number);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Placed after the catch, so the cursor is closed on success and on failure alike.
        IoUtils.closeQuietly(cursor);
    }

    /**
     * Runs on the query thread and builds the whole list before one call to showResults. numbers
     * holds every kept number, across messages and spam threads, so each number appears once.
     */
    private void queryMessages() {

        // On the query thread this does nothing, because stopQueryThread skips the current thread.
        stopQueryThread();

        if (knownNumbers == null) {
            loadContactNumbers();
        }

        final int action = getPickAction();
        final ArrayList<MessageItem> result1 = new ArrayList<MessageItem>();
        HashSet<String> numbers = new HashSet<String>();
        Cursor cursor = null;


        // Conversation ids already handled. Rows come newest first, so only each conversation's
        // latest message is kept. For example, conversation 7 with rows dated 300 and 200 keeps
        // the 300 row and skips the 200 one.
        HashSet threadIds = new HashSet();

        try {
            // Flag 16 limits the query to the inbox URI; otherwise every non-private message is
            // read.
            Uri uri = IoUtils.hasFlag(getPickAction(), 16) ? MmsProviderContract.Messages.inboxUri : MmsProviderContract.Messages.contentUri;
            cursor = getContentResolver().query(
                    uri,
                    new String[]{"participant", "body", "date", "conversation_id"},
                    "is_private=0",
                    null,
                    "date desc");


            // The number shown is taken from the conversation's participants when available
            if ((cursor != null) && (cursor.moveToFirst())) {
                do {
                    String number = cursor.getString(0);
                    long threadId = cursor.getLong(3);

                    if (threadIds.contains(threadId)) {
                        continue;
                    }
                    threadIds.add(threadId);

                    // When the conversation has a participants value, it replaces the message's
                    // participant column as the number to show.
                    Cursor mcursor = getContentResolver().query(MmsProviderContract.Conversations.getConversationUri(threadId),
                            new String[]{"participants"}, null, null, null);

                    if (mcursor != null) {
                        try {
                            if (mcursor.moveToFirst()) {
                                number = mcursor.getString(0);
                            }
                        } finally {
                            mcursor.close();
                        }
                    }

                    // Values containing ';' are skipped, so only single-number entries can be
                    // picked.
                    if (number.contains(";")) {
                        continue;
                    }

                    if (isExcluded(number, action)) {
                        continue;
                    }

                    if (containsNumber(numbers, number)) {
                        continue;
                    }

                    MessageItem item = new MessageItem(number, cursor.getString(1), cursor.getLong(2), threadId);
                    result1.add(item);

                    numbers.add(number);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        IoUtils.closeQuietly(cursor);

        // Flag 8 leaves out spam threads. The message rows are already newest first from the
        // query's sort order.
        if (IoUtils.hasFlag(action, 8)) {
            showResults(result1);
            return;
        }


        // Spam threads go through the same exclusion and duplicate checks, sharing the numbers set
        // with the message rows.
        cursor = SpamThread.getAllThreadsCursor(this);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                SpamThread spamThread = SpamThread.fromCursor(cursor);
                String number = spamThread.getAddress();

                if (isExcluded(number, action)) {
                    continue;
                }

                if (containsNumber(numbers, number)) {
                    continue;
                }

                // Spam rows have no conversation id here, so 0 is passed.
                MessageItem item = new MessageItem(number, spamThread.getSnippet(), spamThread.getDate(), 0);
                result1.add(item);
                numbers.add(number);
            } while (cursor.moveToNext());

            // Spam rows were added after all message rows, so the combined list is sorted again.
            // This runs only when at least one spam row was read.
            Collections.sort(result1, newestFirst);
        }

        IoUtils.closeQuietly(cursor);
        showResults(result1);

    }


    /**
     * Opens the picker for a result. The caller's onActivityResult gets requestCode, and on Done a
     * NumberResults under "numbers". For example, action 1 | 2 = 3 hides contact and blacklisted
     * numbers.
     */
    public static void start(Activity activity, String title, int action, int requestCode) {

        Intent intent = new Intent(activity, PickNumberFromMessagesActivity.class);
        intent.putExtra("PickNumberFromMessagesActivity.EXTRA_ACTION", action);
        intent.putExtra("PickNumberFromMessagesActivity.EXTRA_TITLE", title);
        activity.startActivityForResult(intent, requestCode);

    }


    /**
     * Picked numbers carried in the result Intent; parceled as a count followed by that many
     * strings.
     */
    public static class NumberResults implements Parcelable {

        private List<String> numbers;

        public NumberResults() {
            numbers = new ArrayList<String>();
        }

        /**
         * Null or empty numbers are ignored, so the list never holds them.
         */
        public void addNumber(String number) {
            if (TextUtils.isEmpty(number))
                return;

            numbers.add(number);
        }

        /**
         * The explicit check puts the size and the index in the exception message.
         */
        public String getNumber(int index) {
            if (index < 0 || index >= numbers.size())
                throw new IndexOutOfBoundsException("size: " + numbers.size() + " -- index: " + index);

            return numbers.get(index);
        }

        /**
         * Returns the internal list itself, so changes to it change this object.
         */
        public List<String> getNumbers() {
            return numbers;
        }

        public int getSize() {
            return numbers.size();
        }

        public boolean isEmpty() {
            return getSize() <= 0;
        }

        // region PARCELABLE
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Must write in the same order the Parcel constructor reads: count first, then the
            // strings.
            final int size = numbers.size();
            dest.writeInt(size);
            for (int i = 0; i < size; i++) {
                dest.writeString(numbers.get(i));
            }
        }

        /**
         * Parcelable requires this static CREATOR field to rebuild the object from a Parcel.
         */
        public static final Creator<NumberResults> CREATOR = new Creator<NumberResults>() {
            @Override
            public NumberResults createFromParcel(Parcel source) {
                return new NumberResults(source);
            }


            @Override
            public NumberResults[] newArray(int size) {
                return new NumberResults[size];
            }
        };

        /**
         * Reads the count, then that many strings, and drops empty or null ones, so the list can
         * end up shorter than the written count. A count of 0 or less gives an empty list.
         */
        public NumberResults(Parcel in) {
            final int size = in.readInt();
            if (size > 0) {
                numbers = new ArrayList<String>(size);

                String number;
                for (int i = 0; i < size; i++) {
                    number = in.readString();
                    if (!TextUtils.isEmpty(number)) {
                        numbers.add(number);
                    }
                }
            } else {
                numbers = new ArrayList<String>();
            }
        }

        // endregion
    }
}
