/*
 * Runs the messaging app's main screen: a drawer-driven switcher between four conversation pages
 * (inbox, private box, archive, spam), plus a search over conversations and message bodies. The
 * four page fragments are added once, and after that they are only shown or hidden. Every page
 * change goes through switchToPage, which recolors the bars, moves the drawer highlight, cancels
 * selection in the old and new fragment and swaps which fragment is visible. Drawer page clicks,
 * back presses on pages 1 to 3, some activity results and the "content_frame" intent extra all
 * call it. Search runs in a background task that queries the messaging provider and fills an
 * adapter shown in a search frame. Lifecycle callbacks keep the default-SMS-app state, sync, the
 * spam-badge observer and the private-box unlock flag current.
 */
package com.quadeno.mms.ui.custom;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SearchView.OnQueryTextListener;
import android.support.v7.widget.SearchView.SearchAutoComplete;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.faizmalkani.floatingactionbutton.FloatingActionButton;
import com.quadeno.callsmsblocker.providers.SpamMetadata;
import com.quadeno.callsmsblocker.util.DatabaseManager;
import com.quadeno.mms.MmsApp;
import com.quadeno.mms.R;
import com.quadeno.mms.backup.sms.BackupActivity;
import com.quadeno.mms.fordevonly.ConversationListActivity;
import com.quadeno.mms.providers.ConversationSyncer;
import com.quadeno.mms.providers.MmsProviderContract;
import com.quadeno.mms.providers.SyncPreferences;
import com.quadeno.mms.transaction.MessagingNotification;
import com.quadeno.mms.ui.BaseTransitionActivity;
import com.quadeno.mms.ui.ComposeMessageActivity;
import com.quadeno.mms.ui.ConversationListFragment;
import com.quadeno.mms.ui.DateFormatter;
import com.quadeno.mms.ui.FirstSyncActivity;
import com.quadeno.mms.ui.MessagingPreferenceActivity;
import com.quadeno.mms.ui.MessagingPreferenceFragment;
import com.quadeno.mms.ui.PrivateBoxSettingActivity;
import com.quadeno.mms.ui.PrivateComposeMessagesActivity;
import com.quadeno.mms.ui.SelectionCallback;
import com.quadeno.mms.view.AvatarView;
import com.quadeno.mms.view.NewRobotoTextView;
import com.quadeno.mms.view.SearchMessagesView;

import util.AddressUtils;
import statusbar.StatusBarUtils;
import drawable.BadgeDrawable;
import app.spam.DrawerController;
import app.logging.ActionLogger;
import app.model.AddressList;
import app.model.Conversation;
import app.model.Conversation2;
import app.model.SpamThread;
import app.util.CharUtils;
import app.util.DeviceUtils;
import app.util.ElapsedTimer;
import app.util.IoUtils;
import app.util.UpdateChecker;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Page numbers are shared by every table here: 0 is inbox, 1 private box, 2 archive and 3 spam.
 * They index pageTitles, pageFragments, getPageColor, menuIdToPage and pageToViewId, and they are
 * the value of the "content_frame" extra.
 */
@SuppressWarnings("SyntheticAccessor")
public class MainActivity extends BaseTransitionActivity implements OnClickListener
{
    /**
     * Read again on every onResume. It decides whether the compose button shows, whether the
     * make-default banner shows and how the action bar elevation is set.
     */
    private boolean isDefaultSmsApp = false;

    private View defaultBanner;
    private FloatingActionButton fab;
    private DrawerController drawerHelper;

    /**
     * -1 means no page has been shown yet. pageFragments.get(-1) then returns null, and that is
     * how the first switchToPage call knows there is no old fragment to hide.
     */
    private int currentPage = -1;
    /**
     * Keyed by page number, not by the order the fragments were created. It is filled in
     * setupFragments.
     */
    private SparseArray<Fragment> pageFragments;
    private SearchMessagesView searchFrame;
    private final int[] pageTitles = {
            R.string.nav_inbox,
            R.string.nav_privatebox,
            R.string.nav_archive,
            R.string.nav_spam
    };
    /**
     * Drawer view id to page number. SparseIntArray.get returns 0 for an id that is not in the
     * map, so an unmapped id behaves like the inbox.
     */
    private final SparseIntArray menuIdToPage = new SparseIntArray();
    /**
     * The inverse of menuIdToPage. updateNavSelection uses it to find the drawer row to highlight
     * for a page.
     */
    private final SparseIntArray pageToViewId = new SparseIntArray();

    /**
     * Kept from onCreateOptionsMenu. Once it is set, both invalidate overrides reapply visibility
     * to this same menu instead of asking the framework to rebuild it.
     */
    private Menu optionsMenu;
    private MenuItem searchMenuItem;
    private SearchView searchView;
    /**
     * Only the most recent search task is kept, so startSearch and onQueryTextChange can cancel it
     * before a newer query runs.
     */
    private FilterTask filterTask;
    private SearchResultAdapter searchAdapter;
    /**
     * The trimmed current query, or null when the search box is empty or loses focus. It is saved
     * across recreation, and the adapter also uses it to highlight matches.
     */
    private String searchText;

    private MessagesObserver messagesObserver;
    private UpdateChecker conversationUpdater;

    /**
     * Builds an insert-or-edit contact intent. An email address goes into the email field; any
     * other address goes into the phone field, typed as mobile.
     */
    public static Intent createContactIntent(String address) {
        final Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);

        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        if (AddressUtils.isEmailAddress(address)) {
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, address);
        } else {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, address);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE,
                    ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        return intent;
    }

    /**
     * Each call cancels the previous task with interruption and starts a new one, so only the
     * newest query can deliver results. The task is run with the searchText field, which every
     * caller sets to the same value just before calling.
     */
    private void startSearch(String searchTextLocal)
    {
        // cancel filter thread
        if (filterTask != null) {
            filterTask.cancel(true);
        }
        // filter now
        filterTask = new FilterTask();
        filterTask.execute(searchText);
    }

    /**
     * One row of search results. It describes a thread, not a single message; messageId stays -1
     * when the thread matched only by participant.
     */
    private static class SearchResult
    {
        public AddressList participants;
        public String snippet;
        public long threadId;
        public long date;
        public long messageId;

        @Override
        public boolean equals(final Object o) {
            return hashCode() == o.hashCode();
        }

        /**
         * Narrows the thread id to an int, so thread 42 hashes to 42.
         */
        @Override
        public int hashCode() {
            return (int) threadId;
        }
    }

    /**
     * Searches in two passes, participants first and then message bodies, and merges the hits by
     * thread id into a LinkedHashMap. Each pass checks isCancelled() between rows, so cancelling
     * stops the work early and the partial map is thrown away.
     */
    private class FilterTask extends AsyncTask<CharSequence, SearchResult, List<SearchResult>>
    {
        private final String[] projection = {
            "_id",
            "conversation_id",
            "participant",
            "body",
            "date"
        };

        /**
         * Passes every character through CharUtils.removeAccent. Both the query and the
         * participant names go through it, so they are compared in the same form.
         */
        private String toSearchKey(final String s) {
            final StringBuilder ss = new StringBuilder();
            for (int i = 0, n = s.length(); i < n; i++) {
                ss.append(CharUtils.removeAccent(s.charAt(i)));
            }
            return ss.toString();
        }

        @Override
        protected List<SearchResult> doInBackground(final CharSequence... searchText)
        {
            // AsyncTask hands a null result to onPostExecute only when the task was not cancelled.
            // Here that happens only for empty or blank text, and the empty view is then shown.
            if (isCancelled()) {
                return null;
            }

            // check search text
            String txt = searchText[0].toString();
            if (TextUtils.isEmpty(txt)) {
                return null;
            }
            txt = txt.trim();
            if (TextUtils.isEmpty(txt)) {
                return null;
            }

            // Lower-casing here and on participant names makes the participant match
            // case-insensitive. The message pass reuses this lowered text in its LIKE pattern.
            final String textToSearch = txt.toLowerCase();
            final String searchKey = toSearchKey(textToSearch);

            // prepare cursor
            Cursor c = null;
            final Map<Long, SearchResult> searchResults = new LinkedHashMap<Long, SearchResult>();
            final ContentResolver cr = getContentResolver();

            // Searching conversation title
            if (!isCancelled()) {
                try {
                    // Reads conversation summaries newest first, skipping folder 3, so participant
                    // matches enter the map in date order.
                    c = cr.query(MmsProviderContract.Conversations.conversationsUri,
                            MmsProviderContract.Conversations.summaryProjection,
                            "folder!=3", null,
                            "date DESC");

                    if (c != null && c.moveToFirst()) {
                        do {
                            final Conversation2 conversation = Conversation2.from(getApplicationContext(), c);
                            final String participants = conversation.getRecipients().join(", ").toLowerCase();
                            final String participantsKey = toSearchKey(participants);

                            // Four tests: the raw text, the accent key, and each with whitespace
                            // removed from the participants only. For example, the query "0123456"
                            // matches a participant shown as "012 3456", but the query "012 3456"
                            // does not match a participant "0123456", because the query keeps its
                            // spaces.
                            if (participants.contains(textToSearch) || participantsKey.contains(searchKey)
                                    || participants.replaceAll("\\s", "").contains(textToSearch)
                                    || participantsKey.replaceAll("\\s", "").contains(searchKey)) {
                                final SearchResult result = new SearchResult();
                                result.threadId = conversation.getThreadId();
                                result.participants = conversation.getRecipients();
                                result.snippet = conversation.getSnippet();
                                result.date = conversation.getDate();
                                // -1 marks a participant-only match. The message pass uses it to
                                // fill in a matching message, and the click handler uses it to
                                // decide whether to pass select_id.
                                result.messageId = -1;

                                searchResults.put(result.threadId, result);
                            }
                        } while (c.moveToNext() && !isCancelled());
                    }
                } catch (final Exception ex) {
                    Log.e("MainActivity.FilterTask", ex.toString());
                }
                // Closes the cursor on both success and failure. The same variable is then reused
                // for the second query.
                IoUtils.closeQuietly(c);
            }

            // Search message content
            if (!isCancelled()) {
                try {
                    // Query; the search text is passed as an argument, not spliced into the SQL
                    final String sql = "body LIKE ? AND is_private = 0";
                    // Rows come newest first, so the first row seen for a thread is its latest
                    // matching message. Private messages are excluded by is_private = 0.
                    c = cr.query(MmsProviderContract.Messages.contentUri, projection, sql,
                            new String[] { "%" + textToSearch + "%" }, "date DESC");
                    if (c != null && c.moveToFirst()) {
                        do {
                            // Column 1 is conversation_id in the projection above; columns 0, 3
                            // and 4 are _id, body and date.
                            final long threadId = c.getLong(1);
                            SearchResult result = searchResults.get(threadId);
                            if (result == null) {
                                // A thread found only by body text is loaded here, to get its id
                                // and recipients for display.
                                final Conversation2 conversation = Conversation2.get(getApplicationContext(), threadId, true);
                                result = new SearchResult();
                                result.messageId = c.getLong(0);
                                result.snippet = c.getString(3);
                                result.date = c.getLong(4);
                                result.threadId = conversation.getThreadId();
                                result.participants = conversation.getRecipients();
                                searchResults.put(threadId, result);
                            } else if (result.messageId < 0) {
                                result.messageId = c.getLong(0);
                                result.snippet = c.getString(3);
                                result.date = c.getLong(4);
                            }
                        } while (c.moveToNext() && !isCancelled());
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
                IoUtils.closeQuietly(c);
            }

            // Keeps the map order: participant matches by conversation date, then body-only
            // threads in the order of their newest match. Results without participants are
            // dropped.
            final List<SearchResult> finalResult = new LinkedList<SearchResult>();
            for (final Long threadId : searchResults.keySet()) {
                final SearchResult result = searchResults.get(threadId);
                if (result.participants != null && result.participants.size() > 0) {
                    finalResult.add(result);
                }
            }

            // A cancel that arrives after the loops still discards the list.
            return !isCancelled() ? finalResult : null;
        }

        @Override
        protected void onPostExecute(final List<SearchResult> result)
        {
            // Clears first, so a search with no hits leaves an empty list with the empty view
            // showing, not the previous results.
            searchAdapter.clear();
            if (result != null && !result.isEmpty()) {
                // Stops the adapter from refreshing on each add; the single notifyDataSetChanged
                // below refreshes once for the whole batch.
                searchAdapter.setNotifyOnChange(false);
                for (final SearchResult r : result) {
                    searchAdapter.add(r);
                }
                searchAdapter.setNotifyOnChange(true);

                // hide empty view
                searchFrame.hideEmptyView();
            } else {
                // show empty view
                searchFrame.showEmptyView();
            }
            searchAdapter.notifyDataSetChanged();
            searchFrame.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts with an empty list and no layout resource; getView inflates its own row layout.
     */
    private class SearchResultAdapter extends ArrayAdapter<SearchResult>
    {
        public SearchResultAdapter(final Context context) {
            super(context, 0, new ArrayList<SearchResult>());
        }

        @Override
        public View getView(final int position, View view, final ViewGroup parent)
        {
            ViewHolder holder;
            // Rows are recycled. A new row is inflated and given a ViewHolder in its tag; a reused
            // row gets its holder back from the tag, so findViewById runs only once per row.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.sms_search_result_list_item, parent, false);

                holder = new ViewHolder();
                holder.numberView = (TextViewSnippet) view.findViewById(R.id.number);
                holder.subjectView = (TextViewSnippet) view.findViewById(R.id.subject);
                holder.dateView = (NewRobotoTextView) view.findViewById(R.id.date);
                holder.avatarView = (AvatarView) view.findViewById(R.id.avatar_layout);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // Trims the shared searchText field in place. The same text is then used for
            // highlighting in both snippets and for the "highlight" extra on click.
            if (!TextUtils.isEmpty(searchText)) {
                searchText = searchText.trim();
            }
            final SearchResult result = getItem(position);
            holder.numberView.setSnippet(result.participants.join(", "), searchText);
            holder.subjectView.setSnippet(result.snippet, searchText);
            holder.dateView.setText(DateFormatter.formatDate(MainActivity.this, result.date));
            holder.avatarView.setContacts(result.participants);

            // Add click listener
            view.setOnClickListener(new OnClickListener() {
                public void onClick(final View v)
                {
                    ActionLogger.log(MainActivity.this, "1020303");

                    final Intent intent = new Intent(MainActivity.this, ComposeMessageActivity.class);
                    intent.putExtra("thread_id", result.threadId);
                    intent.putExtra("highlight", searchText);
                    // Only body matches have a positive messageId. A participant-only result (-1)
                    // opens the thread without asking it to select a message.
                    if (result.messageId > 0) {
                        intent.putExtra("select_id", result.messageId);
                    }
                    startActivity(intent);
                }
            });

            return view;
        }

        private class ViewHolder
        {
            public TextViewSnippet numberView;
            public TextViewSnippet subjectView;
            public NewRobotoTextView dateView;
            public AvatarView avatarView;
        }
    }

    /**
     * Maps a page to its theme color. Any value outside 0 to 3 falls back to the inbox color.
     */
    private int getPageColor(final int page) {
        switch (page) {
        case 0:
            return getResources().getColor(R.color.color_blue_laban_sms);
        case 1:
            return getResources().getColor(R.color.color_privatebox);
        case 2:
            return getResources().getColor(R.color.color_archive);
        case 3:
            return getResources().getColor(R.color.color_spam);
        }
        return getResources().getColor(R.color.color_blue_laban_sms);
    }

    /**
     * Closes the drawer after 320 ms rather than at once, so the drawer is still on screen while
     * the next screen starts.
     */
    private void closeDrawerDelayed()
    {
        new Handler().postDelayed(new Runnable() {
            public void run()
            {
                drawerHelper.closeDrawer();
            }
        }, 320);
    }

    private void hideKeyboard() {
        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * The tag is what pairs a restored fragment with its page, so both branches must keep the same
     * pairing. Created fresh, the pairing is: page 0 is PrimaryInboxFragment tagged
     * "Fragment/Inbox", page 1 is PrivateBoxFragment tagged "Fragment/Archive", page 2 is
     * ArchiveFragment tagged "Fragment/PrivateBox", and page 3 is SpamBoxFragment tagged
     * "Fragment/Spam".
     */
    private void setupFragments() {
        // After a recreate the fragment manager has restored the four fragments: reuse them.
        final Fragment found = getSupportFragmentManager().findFragmentByTag("Fragment/Inbox");
        final Fragment f1 = found != null ? found : new PrimaryInboxFragment();
        final Fragment f2 = found != null ? getSupportFragmentManager().findFragmentByTag("Fragment/Spam") : new SpamBoxFragment();
        final Fragment f3 = found != null ? getSupportFragmentManager().findFragmentByTag("Fragment/PrivateBox") : new ArchiveFragment();
        final Fragment f4 = found != null ? getSupportFragmentManager().findFragmentByTag("Fragment/Archive") : new PrivateBoxFragment();
        pageFragments = new SparseArray<>();
        pageFragments.put(0, f1);
        pageFragments.put(2, f3);
        pageFragments.put(3, f2);
        pageFragments.put(1, f4);

        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Fragments are added only on a fresh start; re-adding restored ones would duplicate them.
        // In both cases the inbox is shown and the rest are hidden, and switchToPage then changes
        // visibility.
        if (found == null) {
            transaction.add(R.id.content_frame, f1, "Fragment/Inbox");
            transaction.add(R.id.content_frame, f4, "Fragment/Archive");
            transaction.add(R.id.content_frame, f2, "Fragment/Spam");
            transaction.add(R.id.content_frame, f3, "Fragment/PrivateBox");
        }
        transaction.show(f1);
        transaction.hide(f4);
        transaction.hide(f2);
        transaction.hide(f3);
        transaction.commit();
    }

    /**
     * Only the inbox fragment takes part. On other pages both helpers do nothing.
     */
    private void setInboxSearchActive(final boolean active) {
        final Fragment f = getCurrentFragment();
        if (f instanceof PrimaryInboxFragment) {
            final PrimaryInboxFragment pif = (PrimaryInboxFragment) f;
            pif.setSelectionAllowed(active);
        }
    }

    private void setInboxFilterActive(final boolean active) {
        final Fragment f = getCurrentFragment();
        if (f instanceof PrimaryInboxFragment) {
            final PrimaryInboxFragment pif = (PrimaryInboxFragment) f;
            pif.setSwipeMenuEnabled(active);
        }
    }

    /**
     * Called from onCreate and again on each onResume, so a change made on the private-box
     * settings screen takes effect on return. The long-click listener is removed again when the
     * icon is visible.
     */
    private void updatePrivateBoxVisibility() {
        if (PrivateBoxSettingActivity.isPrivateIconHidden(this)) {
            // private box entry is hidden; a long click on the inbox opens it instead
            findViewById(R.id.nav_privatebox).setVisibility(View.GONE);
            findViewById(R.id.nav_inbox).setOnLongClickListener(new OnLongClickListener() {
                public boolean onLongClick(final View v)
                {
                    requirePasswordUnlock();
                    ActionLogger.log(MainActivity.this, "1010303");
                    return true;
                }
            });
        } else {
            findViewById(R.id.nav_privatebox).setVisibility(View.VISIBLE);
            findViewById(R.id.nav_inbox).setOnLongClickListener(null);
        }
    }

    /**
     * Menu items that are not found are skipped, so the same calls work on any inflated menu.
     */
    private static void setMenuItemVisible(final Menu menu, final int id, final boolean visible) {
        //noinspection ConstantConditions
        final MenuItem item = menu.findItem(id);
        if (item != null) {
            item.setVisible(visible);
        }
    }

    /**
     * When search is expanded, the query box is refilled from searchText without submitting it.
     * The results frame is shown only when there is text.
     */
    private void setSearchItemVisible(final boolean visible)
    {
        if (searchMenuItem != null) {
            searchMenuItem.setVisible(visible);
            if (searchMenuItem.isActionViewExpanded()) {
                searchView.setQuery(searchText, false);
                if (TextUtils.isEmpty(searchText)) {
                    searchFrame.setVisibility(View.INVISIBLE);
                } else {
                    searchFrame.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public static void start(final Activity from)
    {
        startAtPage(from, 0);
    }

    /**
     * CLEAR_TOP brings an existing instance to the front. The page extra then arrives through
     * onNewIntent instead of onCreate.
     */
    public static void startAtPage(final Activity from, final int page)
    {
        final Intent intent = new Intent(from, MainActivity.class);
        intent.putExtra("content_frame", page);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        from.startActivity(intent);
    }

    /**
     * Keeps the row's left icon and puts the badge on the right, or removes the badge when
     * inactive. Top and bottom drawables are cleared in both cases.
     */
    private void setNavBadge(final int id, final int number, final boolean active) {
        final TextView textView = (TextView) findViewById(id);
        if (active) {
            final BadgeDrawable badgeDrawable = new BadgeDrawable(this);
            badgeDrawable.setCount(number);
            final Drawable[] drawables = textView.getCompoundDrawables();
            textView.setCompoundDrawablesWithIntrinsicBounds(drawables[0], null, badgeDrawable, null);
        } else {
            final Drawable[] drawables = textView.getCompoundDrawables();
            textView.setCompoundDrawablesWithIntrinsicBounds(drawables[0], null, null, null);
        }
    }

    /**
     * Each drawer row must have a left compound drawable, because index 0 is tinted without a null
     * check. An oldPage of -1 (first switch) skips the reset step.
     */
    private void updateNavSelection(final int oldPage, final int newPage)
    {
        // handle new page
        final TextView newTextView = (TextView) findViewById(pageToViewId.get(newPage));
        if (newTextView != null) {
            newTextView.setSelected(true);
            newTextView.setTypeface(NewRobotoTextView.getTypeface(this, "medium"));
            final int color = getPageColor(newPage);
            newTextView.setTextColor(color);
            // change icon color
            final Drawable[] drawables = newTextView.getCompoundDrawables();
            drawables[0].setColorFilter(color, Mode.SRC_IN);
        }

        // handle old page
        if (oldPage >= 0) {
            final TextView oldTextView = (TextView) findViewById(pageToViewId.get(oldPage));
            if (oldTextView != null) {
                oldTextView.setSelected(false);
                oldTextView.setTypeface(NewRobotoTextView.getTypeface(this, "normal"));
                oldTextView.setTextColor(getResources().getColor(R.color.text_color_primary));
                // change icon color
                final Drawable[] drawables = oldTextView.getCompoundDrawables();
                drawables[0].setColorFilter(getResources().getColor(R.color.color_slide_menu_icon), Mode.SRC_IN);
            }
        }
    }

    /**
     * Counts on a new background thread, then posts the badge update to the UI thread. Each call
     * starts its own thread.
     */
    public void refreshSpamBadge() {
        new Thread(new Runnable() {
            public void run() {
                final int count = SpamThread.getUnreadCount(MainActivity.this);
                runOnUiThread(new Runnable() {
                    public void run() {
                        setSpamBadge(count);
                    }
                });
            }
        }).start();
    }

    public void collapseSearch()
    {
        if (searchMenuItem != null) {
            searchMenuItem.collapseActionView();
        }
    }

    /**
     * Returns null until the first successful switchToPage, because currentPage is -1 before that.
     */
    public Fragment getCurrentFragment() {
        return pageFragments.get(getCurrentPage());
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * The compose button is shown only on the inbox and only while this is the default SMS app.
     * Otherwise it is hidden, with a second argument that is false only on the private box page.
     */
    public void updateFabVisibility() {
        if (0 == currentPage && isDefaultSmsApp) {
            fab.show(false);
        } else {
            fab.hide(true, 1 != currentPage);
        }
    }

    public boolean isDefaultSmsAppActive()
    {
        return isDefaultSmsApp;
    }

    /**
     * Once the menu exists, visibility is reapplied directly through onPrepareOptionsMenu on the
     * cached menu. The framework path is used only before the menu has been created.
     */
    @Override
    public void invalidateOptionsMenu()
    {
        if (optionsMenu != null) {
            onPrepareOptionsMenu(optionsMenu);
        } else {
            super.invalidateOptionsMenu();
        }
    }

    /**
     * Returns false, and changes nothing else, when page is negative or already current. Even then
     * the secure flag is updated and the drawer is closed first, so calling it with the current
     * page still reapplies both.
     */
    public boolean switchToPage(final int page)
    {
        // block screenshots while the private box is shown
        if (1 == page) {
            getWindow().addFlags(LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(LayoutParams.FLAG_SECURE);
        }
        drawerHelper.closeDrawer();
        // Also sets the status bar, the action bar and the make-default banner to the page color,
        // so all three match the drawer highlight.
        if (page >= 0 && currentPage != page) {
            final int color = getPageColor(page);
            StatusBarUtils.setStatusBarColor(this, color);
            final ColorDrawable d2 = new ColorDrawable(color);
            getSupportActionBar().setBackgroundDrawable(d2);

            defaultBanner.setBackgroundColor(color);

            updateNavSelection(currentPage, page);

            // Selection off
            final Fragment oldFragment = pageFragments.get(currentPage);
            final Fragment newFragment = pageFragments.get(page);
            // Both fragments must implement SelectionCallback. Calling onCancel on both leaves
            // neither the old nor the new page in selection mode.
            if (oldFragment != null) {
                ((SelectionCallback) oldFragment).onCancel();
            }
            if (newFragment != null) {
                ((SelectionCallback) newFragment).onCancel();

                // While this is the default SMS app, the spam page loses its action bar elevation
                // once the blocked-guide flag is set; every other page gets the standard
                // elevation. When this is not the default app, elevation is left as onResume set
                // it.
                if (isDefaultSmsApp) {
                    if (newFragment instanceof SpamBoxFragment) {
                        if (MessagingPreferenceFragment.isTurnOffBlockedGuideShown(this)) {
                            getSupportActionBar().setElevation(0);
                        } else {
                            getSupportActionBar().setElevation(getResources().getDimensionPixelSize(R.dimen.elevation));
                        }
                    } else {
                        getSupportActionBar().setElevation(getResources().getDimensionPixelSize(R.dimen.elevation));
                    }
                }
            }

            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.fragment_fade_in, R.anim.fragment_fade_out);
            transaction.show(newFragment);
            if (oldFragment != null) {
                transaction.hide(oldFragment);
            }
            transaction.commit();

            // currentPage is updated only after the transaction. Until then,
            // pageFragments.get(currentPage) above still refers to the old page.
            getSupportActionBar().setTitle(pageTitles[page]);
            currentPage = page;
            privateBox = false;
            // The privateBox flag is reset on every successful switch and set again only for page
            // 1. On the spam page a pending move task is resumed, and any failure from it is
            // swallowed.
            if (page == 3) {
                try {
                    ((SpamBoxFragment) newFragment).resumeMoveTask();
                } catch (final Exception e) {
                    // do nothing
                }
            } else if (page == 1) {
                privateBox = true;
            }
            // The options menu is refreshed last, because onPrepareOptionsMenu decides which items
            // show from the new currentPage.
            supportInvalidateOptionsMenu();

            return true;
        }
        return false;
    }

    @Override
    protected void overridePopTransition() {
    }

    /**
     * Registered in onResume and unregistered in onPause, so spam-message changes are handled only
     * while the screen is in front. Each change refreshes the spam badge and, when the drawer is
     * closed, its swipe state.
     */
    private class MessagesObserver extends ContentObserver
    {
        public MessagesObserver(final Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(final boolean selfChange, final Uri uri) {
            refreshSpamBadge();
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if (!drawerHelper.isDrawerOpen()) {
                        drawerHelper.refreshSwipeState();
                    }
                }
            });
        }
    }

    /**
     * Each badge setter shows the badge only for a positive count; zero or a negative count
     * removes it.
     */
    public void setInboxBadge(int count) {
        setNavBadge(R.id.nav_inbox, count, count > 0);
    }

    public void setArchiveBadge(int count) {
        setNavBadge(R.id.nav_archive, count, count > 0);
    }

    public void setSpamBadge(int count) {
        setNavBadge(R.id.nav_spam, count, count > 0);
    }

    public void setPrivateBoxBadge(int count) {
        setNavBadge(R.id.nav_privatebox, count, count > 0);
    }

    /**
     * Only refreshes the drawer's swipe state, and only when a drawer exists and is closed.
     * Nothing else is called on the drawer.
     */
    public void openDrawer() {
        if (drawerHelper != null && !drawerHelper.isDrawerOpen()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    drawerHelper.refreshSwipeState();
                }
            });
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // onActivityResult runs before onResume. The unlocked = true set here therefore survives
        // the reset in onPause that happened when the other screen opened.
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        // Request 167 is used whenever backup, settings or rules are opened from the private box,
        // so returning from them always lands on the inbox.
        case 167: // returned from backup, rules or settings opened in the private box
            switchToPage(0);
            break;
        case 9000: // returned from a private box screen
            // When the private box is already current, this call returns false, but it still
            // re-applies the secure flag and closes the drawer.
            if (currentPage == 1) {
                switchToPage(1);
            }
            unlocked = true;
            break;
        case 9001: // result of the unlock request
            if (resultCode == Activity.RESULT_OK) {
                unlocked = true;
                if (currentPage != 1) {
                    switchToPage(1);
                }
            } else if (this.currentPage == 1) {
                switchToPage(0);
            }
            drawerHelper.closeDrawer();
            break;
        }
    }

    /**
     * Back first closes an open drawer, then cancels selection when the current fragment reports
     * isReady, then collapses an open search on the inbox. Only after all of these does it leave
     * the inbox or the activity.
     */
    @Override
    public void onBackPressed()
    {
        if (drawerHelper != null) {
            if (drawerHelper.closeDrawerIfOpen()) {
                ActionLogger.log(this, "1010301");
                return;
            }
        }

        // Assumes a page has been shown already, because getCurrentFragment is null before that
        // and would fail here.
        final SelectionCallback fg = (SelectionCallback) getCurrentFragment();
        if (fg.isReady()) {
            fg.onCancel();
        } else {
            switch (currentPage) {
            case 0:
                if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
                    collapseSearch();
                    ActionLogger.log(this, "1020302");
                } else {
                    super.onBackPressed();
                }
                break;
            case 1:
                ActionLogger.log(this, "10710");
                switchToPage(0);
                updateFabVisibility();
                break;
            case 2:
                ActionLogger.log(this, "10806");
                switchToPage(0);
                updateFabVisibility();
                break;
            case 3:
                ActionLogger.log(this, "10906");
                switchToPage(0);
                updateFabVisibility();
                break;
            default:
                switchToPage(0);
                updateFabVisibility();
                break;
            }
        }
    }

    /**
     * Every drawer entry reports its clicks to onClick, which tells them apart by view id.
     */
    private void initNavigation()
    {
        final int[] navIds = {
                R.id.nav_inbox,
                R.id.nav_privatebox,
                R.id.nav_archive,
                R.id.nav_spam,
                R.id.nav_backup_sms,
                R.id.nav_settings,
                R.id.nav_rule,
                R.id.nav_view
        };
        // Every id in the list must exist in the layout, because the result of findViewById is
        // used without a null check.
        for (final int navId : navIds) {
            final View item = findViewById(navId);
            item.setOnClickListener(this);
        }
    }

    public void onClick(final View v)
    {
        final int id = v.getId();
        switch (id) {
        // Request code 1 has no case in onActivityResult. The new default-app state is read again
        // in onResume on return.
        case R.id.make_default_button:
            if (!isDefaultSmsApp) {
                startActivityForResult(StatusBarUtils.getDefaultSmsAppIntent(MainActivity.this), 1);
                ActionLogger.log(this, "10101");
            }
            break;
        case R.id.nav_view:
            startActivity(new Intent(this, ConversationListActivity.class));
            break;
        case R.id.fabCompose:
            // From the private box, compose is started for result 9000, so the unlock flag is set
            // again when it returns. Other pages open the normal composer for thread 0.
            if (currentPage == 1) {
                final Intent intent = PrivateComposeMessagesActivity.createIntentForThread(this, 0);
                startActivityForResult(intent, 9000);
            } else {
                startActivity(ComposeMessageActivity.createIntent(this, 0));

                // Casts the inbox fragment to ConversationListFragment to choose between two log
                // codes. This branch is only reached when the current page is 0.
                if (currentPage == 0 && ((ConversationListFragment) getCurrentFragment()).isReady()) {
                    ActionLogger.log(this, "1020607");
                } else {
                    ActionLogger.log(this, "10207");
                }
            }
            break;
        // drawer menu
        case R.id.nav_backup_sms:
            final Intent intent = new Intent(this, BackupActivity.class);
            if (currentPage == 1) {
                startActivityForResult(intent, 167);
            } else {
                startActivity(intent);
            }
            closeDrawerDelayed();
            ActionLogger.log(this, "1010308");
            break;
        case R.id.nav_settings:
            final Intent it = new Intent(this, MessagingPreferenceActivity.class);
            if (currentPage == 1) {
                startActivityForResult(it, 167);
            } else {
                // Request code -1 asks for no result. startActivityIfNeeded starts the settings
                // screen only if it is not already on top.
                startActivityIfNeeded(it, -1);
            }
            overridePendingTransition(R.anim.activity_go_on, R.anim.activity_go_out);
            closeDrawerDelayed();
            ActionLogger.log(this, "1010309");
            break;
        case R.id.nav_rule:
            final Intent itn = SpamRulesActivity.createIntent(this);
            if (currentPage == 1) {
                startActivityForResult(itn, 167);
            } else {
                startActivity(itn);
            }
            closeDrawerDelayed();
            break;
        default:
            // Picking the private box from another page asks for an unlock rather than switching;
            // the page changes when the unlock result arrives. Ids that are not in menuIdToPage
            // read as page 0.
            if (menuIdToPage.get(id) == 1 && currentPage != 1) {
                requirePasswordUnlock();
                ActionLogger.log(this, "1010305");
            } else {
                final int page = menuIdToPage.get(id);
                switch (page) {
                case 0:
                    ActionLogger.log(this, "1010302");
                    break;
                case 2:
                    ActionLogger.log(this, "1010304");
                    break;
                case 3:
                    ActionLogger.log(this, "1010306");
                    break;
                }
                switchToPage(page);
            }
            closeDrawerDelayed();
            break;
        }
    }

    /**
     * The order of setup matters. The search views, the banner and pageToViewId must exist, and
     * drawerHelper must be built, before the first switchToPage, which uses all of them. The
     * fragments must be set up before any page switch.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        final ElapsedTimer t = ElapsedTimer.start();
        t.disable();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        t.logElapsed(">>>>>>>>>> SET CONTENT VIEW");

        // Toolbar
        setSupportActionBar((Toolbar) findViewById(R.id.toolBar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        searchFrame = (SearchMessagesView) findViewById(R.id.search_frame);
        searchFrame.setListViewOnScrollListener(new SearchScrollListener());
        searchAdapter = new SearchResultAdapter(this);
        searchFrame.setListViewAdapter(searchAdapter);

        defaultBanner = findViewById(R.id.make_default);

        fab = (FloatingActionButton) findViewById(R.id.fabCompose);
        fab.setOnClickListener(this);

        // Fills the two page maps as exact inverses of each other. The drawer's id-to-page lookups
        // and the page-to-row highlight both depend on these entries.
        menuIdToPage.put(R.id.nav_inbox, 0);
        menuIdToPage.put(R.id.nav_privatebox, 1);
        menuIdToPage.put(R.id.nav_archive, 2);
        menuIdToPage.put(R.id.nav_spam, 3);

        pageToViewId.put(0, R.id.nav_inbox);
        pageToViewId.put(1, R.id.nav_privatebox);
        pageToViewId.put(2, R.id.nav_archive);
        pageToViewId.put(3, R.id.nav_spam);

        setupFragments();

        drawerHelper = new DrawerController(this);
        drawerHelper.setup((DrawerLayout) findViewById(R.id.drawer_layout));
        drawerHelper.setDrawerView(findViewById(R.id.slider));
        drawerHelper.syncState();

        updatePrivateBoxVisibility();

        t.logElapsed("Setup stuff");

        // An intent with extras but no "content_frame" key also opens the inbox (page 0).
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            switchToPage(0);
        } else {
            switchToPage(bundle.getInt("content_frame", 0));
        }

        t.logElapsed("Switch content");

        // The Handler is created on the main thread, so observer callbacks arrive on the UI
        // looper.
        messagesObserver = new MessagesObserver(new Handler());
        conversationUpdater = new UpdateChecker(this);
        initNavigation();

        t.logElapsed("CREATE ACTIVITY - REMAIN");

        findViewById(R.id.make_default_button).setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        searchMenuItem = menu.findItem(R.id.search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        // On platform versions before Lollipop, the search text field is set to the app's normal
        // Roboto typeface.
        final SearchAutoComplete editText = (SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        if (VERSION.SDK_INT < VERSION_CODES.LOLLIPOP) {
            editText.setTypeface(NewRobotoTextView.getTypeface(this, "normal"));
        }
        searchView.setOnQueryTextFocusChangeListener(new OnFocusChangeListener()
        {
            public void onFocusChange(final View v, final boolean hasFocus)
            {
                // While the search box has focus, the inbox's swipe menu and selection are turned
                // off. Losing focus clears the query and turns them back on.
                if (hasFocus) {
                    ActionLogger.log(MainActivity.this, "10203");
                    setInboxFilterActive(false);
                    setInboxSearchActive(false);
                } else {
                    ActionLogger.log(MainActivity.this, "1020301");

                    searchText = null;
                    setInboxFilterActive(true);
                    setInboxSearchActive(true);
                }
            }
        });

        searchView.setOnQueryTextListener(new OnQueryTextListener() {
            private long lastSubmitTime = 0;

            @Override
            public boolean onQueryTextChange(String query) {
                // ignore a call within 800 ms of the last ignored one
                final long now = System.currentTimeMillis();
                if (now - lastSubmitTime < 800) {
                    lastSubmitTime = now;
                    return false;
                }
                // cancel old filter before query changed
                if (filterTask != null) {
                    filterTask.cancel(true);
                }

                // check query
                if (TextUtils.isEmpty(query)) {
                    // hide filter view
                    searchText = null;
                    searchAdapter.clear();
                    searchAdapter.notifyDataSetChanged();
                    searchFrame.setVisibility(View.INVISIBLE);
                } else {
                    query = query.trim();
                    if (!TextUtils.isEmpty(query)) {
                        // perform filtering
                        searchText = query;
                        startSearch(searchText);
                    } else {
                        // hide filter view
                        searchText = null;
                        searchAdapter.clear();
                        searchAdapter.notifyDataSetChanged();
                        searchFrame.setVisibility(View.INVISIBLE);
                    }
                }
                return true;
            }

            // Results are already produced as the text changes, so submit only hides the keyboard.
            @Override
            public boolean onQueryTextSubmit(String newText) {
                hideKeyboard();
                return true;
            }
        });

        // Stored last, so the invalidate overrides keep using the framework path until this method
        // has fully finished.
        optionsMenu = menu;
        return true;
    }

    public boolean onOptionsItemSelected(final MenuItem item)
    {
        switch (item.getItemId()) {
        // The spam menu items are visible only on page 3, so the current fragment here is the
        // SpamBoxFragment.
        case R.id.delete_all_spams:
            SpamBoxFragment spbox = (SpamBoxFragment) pageFragments.get(currentPage);
            spbox.confirmDeleteAll();
            ActionLogger.log(this, "10904");
            break;

        case R.id.mark_all_spams_read:
            spbox = (SpamBoxFragment) pageFragments.get(currentPage);
            spbox.markAllRead();
            ActionLogger.log(this, "10907");
            break;

        // Both private-box screens are opened with request 9000, so the unlock flag is set again
        // when they return.
        case R.id.privatebox_pref:
            final Intent prefIntent = new Intent(this, PrivateBoxSettingActivity.class);
            startActivityForResult(prefIntent, 9000);
            ActionLogger.log(this, "1071202");
            break;

        case R.id.manage_privatebox_numbers:
            final Intent numbersIntent = new Intent(this, PrivateNumberActivity.class);
            startActivityForResult(numbersIntent, 9000);
            ActionLogger.log(this, "10713");
            break;

        case R.id.manage_blocked_rules:
            startActivity(SpamRulesActivity.createIntent(this));
            ActionLogger.log(this, "1090501");
            break;

        case android.R.id.home:
            if (drawerHelper != null) {
                drawerHelper.toggleDrawer();
            }
            break;

        default:
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * getIntent() is not replaced here, so onResume still reads the extras of the intent that
     * created the activity. The page switches only when the new intent carries "content_frame".
     */
    @Override
    protected void onNewIntent(final Intent intent)
    {
        super.onNewIntent(intent);
        refreshSpamBadge();
        final Bundle bundle = intent.getExtras();
        if (bundle != null) {
            if (intent.hasExtra("content_frame")) {
                switchToPage(bundle.getInt("content_frame", 0));
            }
        }
    }

    /**
     * Clearing unlocked on every pause means the private box needs a new unlock after leaving the
     * screen, unless an activity result sets the flag again.
     */
    @Override
    protected void onPause() {
        if (messagesObserver != null) {
            getContentResolver().unregisterContentObserver(messagesObserver);
        }
        unlocked = false;
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        // Page-specific items are shown only while the drawer is closed; while it is open they are
        // hidden. On page 3, delete-all and mark-read also need at least one spam thread or unread
        // message.
        final boolean atRootMenu = !drawerHelper.isDrawerOpen();
        switch (currentPage) {
        case 0:
            setSearchItemVisible(atRootMenu);

            setMenuItemVisible(menu, R.id.manage_privatebox_numbers, false);
            setMenuItemVisible(menu, R.id.privatebox_pref, false);

            setMenuItemVisible(menu, R.id.delete_all_spams, false);
            setMenuItemVisible(menu, R.id.mark_all_spams_read, false);
            setMenuItemVisible(menu, R.id.manage_blocked_rules, false);
            break;

        case 2:
            setSearchItemVisible(false);
            setMenuItemVisible(menu, R.id.delete_all_spams, false);
            setMenuItemVisible(menu, R.id.mark_all_spams_read, false);
            setMenuItemVisible(menu, R.id.manage_blocked_rules, false);
            setMenuItemVisible(menu, R.id.manage_privatebox_numbers, false);
            setMenuItemVisible(menu, R.id.privatebox_pref, false);
            break;

        case 3:
            setSearchItemVisible(false);
            setMenuItemVisible(menu, R.id.manage_blocked_rules, atRootMenu);
            setMenuItemVisible(menu, R.id.manage_privatebox_numbers, false);
            setMenuItemVisible(menu, R.id.privatebox_pref, false);

            if (atRootMenu) {
                setMenuItemVisible(menu, R.id.delete_all_spams, SpamThread.getThreadCount(this) > 0);
                setMenuItemVisible(menu, R.id.mark_all_spams_read, SpamThread.getUnreadCount(this) > 0);
                setMenuItemVisible(menu, R.id.manage_blocked_rules, true);
            } else {
                setMenuItemVisible(menu, R.id.delete_all_spams, false);
                setMenuItemVisible(menu, R.id.mark_all_spams_read, false);
                setMenuItemVisible(menu, R.id.manage_blocked_rules, false);
            }
            break;

        case 1:
            setSearchItemVisible(false);
            setMenuItemVisible(menu, R.id.manage_blocked_rules, false);
            setMenuItemVisible(menu, R.id.delete_all_spams, false);
            setMenuItemVisible(menu, R.id.mark_all_spams_read, false);
            setMenuItemVisible(menu, R.id.manage_blocked_rules, false);
            setMenuItemVisible(menu, R.id.manage_privatebox_numbers, true);
            setMenuItemVisible(menu, R.id.privatebox_pref, true);
            break;
        }

        return true;
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);

        // Only the query text is restored here. onResume starts the search again if the search
        // view is expanded.
        if (state != null) {
            searchText = state.getString("searchText");
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        isDefaultSmsApp = StatusBarUtils.isDefaultSmsApp(this);

        // Before KitKat, or when this is not the default SMS app, the sync-done flag is cleared,
        // so a sync starts on every resume in those cases.
        if (!DeviceUtils.isKitKatOrLater() || !isDefaultSmsApp) {
            // reset sync status
            SyncPreferences.setSyncDone(MainActivity.this, false);
        }

        if (!SyncPreferences.isSyncDone(this)) {
            ConversationSyncer.getInstance(this).startSync();
        }

        // During a first sync, this screen hands over to FirstSyncActivity and finishes. The
        // remaining steps of this method still run.
        if (SyncPreferences.isFirstSync(this) || SyncPreferences.isFirstSyncRunning(this)) {
            startActivity(new Intent(getApplicationContext(), FirstSyncActivity.class));
            finish();
            overridePendingTransition(0, 0);
        }

        if (!isDefaultSmsApp) {
            getSupportActionBar().setElevation(0);
            defaultBanner.setVisibility(View.VISIBLE);
        } else {
            getSupportActionBar().setElevation(getResources().getDimensionPixelSize(R.dimen.elevation));
            defaultBanner.setVisibility(View.GONE);
        }

        // A spam-page launch saves the spam unread count through DrawerController. This reads the
        // creating intent, because onNewIntent does not replace it.
        final Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.getInt("content_frame", 0) == 3) {
                DrawerController.saveUnreadCount(this);
            }
        }
        if (!drawerHelper.isDrawerOpen()) {
            drawerHelper.refreshSwipeState();
        }

        conversationUpdater.checkUpdate();

        // Passes true only when the search view is expanded; otherwise the inbox swipe menu is
        // disabled.
        setInboxFilterActive(searchMenuItem != null && MenuItemCompat.isActionViewExpanded(searchMenuItem));

        // watch spam messages to refresh the spam badge
        if (messagesObserver != null) {
            getContentResolver().registerContentObserver(SpamMetadata.Messages.CONTENT_URI, true, messagesObserver);
        }

        updateFabVisibility();
        updatePrivateBoxVisibility();

        // Runs the query again after returning or being recreated, so the results match the
        // current data.
        if (searchMenuItem != null && MenuItemCompat.isActionViewExpanded(searchMenuItem) && !TextUtils.isEmpty(searchText)) {
            startSearch(searchText);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("searchText", searchText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Clears notification 239 and refreshes the spam badge each time the screen becomes
        // visible. If Conversation2 reports it is not loaded, Conversation.loadAll is called.
        MessagingNotification.cancelNotification(this, 239);
        refreshSpamBadge();

        if (!Conversation2.isLoaded()) {
            Conversation.loadAll();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Backup database
        DatabaseManager.backupDatabase(getApplicationContext(), 9);
    }

    /**
     * Same caching as invalidateOptionsMenu; switchToPage relies on this one to reapply menu
     * visibility for the new page.
     */
    @Override
    public void supportInvalidateOptionsMenu()
    {
        if (optionsMenu != null) {
            onPrepareOptionsMenu(optionsMenu);
        } else {
            super.supportInvalidateOptionsMenu();
        }
    }

    /**
     * Static, so it keeps no reference to the activity. It gets the input method manager from the
     * application instance on first use and reuses it afterwards.
     */
    public static class SearchScrollListener implements OnScrollListener
    {
        private InputMethodManager inputMethodManager;

        public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount)
        {
        }

        /**
         * Hides the keyboard on every scroll-state change, including the change back to idle, so
         * touching the result list dismisses it.
         */
        public void onScrollStateChanged(final AbsListView view, final int scrollState)
        {
            if (inputMethodManager == null) {
                inputMethodManager = (InputMethodManager) MmsApp.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
            }
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
