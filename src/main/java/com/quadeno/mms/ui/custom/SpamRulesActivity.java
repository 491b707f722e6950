/*
 * Shows blacklist and whitelist spam rules on two pager tabs, lets the user add keyword or number
 * rules from a floating add menu, and can rescan inbox messages for newly added keywords, copying
 * matches into the spam list. On each start a background thread reads both rule lists and posts
 * them to the adapters on the UI thread. One shared listener then keeps the adapters in step with
 * later additions and removals until the activity stops. New keywords lead to a confirmation
 * dialog that either feeds a scan task that is still running or starts a new one. A progress
 * dialog covers the scan, is dismissed on pause and is shown again on resume while the task still
 * runs.
 */
package com.quadeno.mms.ui.custom;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.faizmalkani.floatingactionbutton.FloatingActionButton;
import com.quadeno.callsmsblocker.Blacklist;
import com.quadeno.callsmsblocker.SpamList;
import com.quadeno.callsmsblocker.Whitelist;
import com.quadeno.callsmsblocker.WhitelistItem;
import com.quadeno.callsmsblocker.data.BlacklistItem;
import com.quadeno.callsmsblocker.util.DatabaseManager;
import com.quadeno.callsmsblocker.util.StringUtils;
import com.quadeno.mms.MmsApp;
import com.quadeno.mms.R;
import com.quadeno.mms.providers.MmsProviderContract;
import com.quadeno.mms.ui.BaseTransitionActivity;
import com.quadeno.mms.view.MmsDialog;
import com.quadeno.mms.view.PagerSlidingTabStrip;

import app.logging.ActionLogger;
import app.logging.StatLogger;

import app.spam.BlacklistAdapter;
import app.spam.DrawerController;
import app.spam.WhitelistAdapter;

import app.groups.ContactColors;

import app.model.Conversation;
import app.model.Conversation2;

import telephony.SmsContract;
import statusbar.StatusBarUtils;

import app.backupdialog.BackupLoadingDialog;

import app.telephony.SmsSimManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
 * onCreate builds the views once, and onStart and onStop are paired. onStart loads the rules and
 * registers listeners, and onStop stops the load thread and unregisters them, so rule callbacks
 * only reach the adapters while the activity is started.
 */
public class SpamRulesActivity extends BaseTransitionActivity {
    /**
     * Joins both update interfaces so that a single object can be registered with Blacklist and
     * Whitelist and removed from both in one place.
     */
    public interface RuleUpdateListener extends Blacklist.UpdateListener, Whitelist.UpdateListener {
    }

    /**
     * Scans inbox messages on a background thread for each queued keyword and returns how many
     * matches it moved across all keywords. Keywords live on a stack, so the most recently pushed
     * keyword is scanned first.
     */
    public class SpamScanTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Normalized contact numbers whose messages are always skipped, whatever their body
         * contains.
         */
        private HashSet<String> numbers;

        /**
         * Pending keywords, which the worker pops. The stack object also serves as the lock that
         * guards the closed flag.
         */
        private Stack<String> keywords;

        /**
         * Becomes true once the worker finds the stack empty or finishes. After that,
         * offerKeywords refuses new keywords and the caller must start a fresh task.
         */
        private boolean closed;

        /**
         * Pushes the keywords in list order, so the last element is scanned first. A null or empty
         * list leaves the stack empty, and doInBackground then returns 0 without querying
         * anything.
         */
        public SpamScanTask(HashSet<String> numbers, List<String> keywords) {
            this.numbers = numbers;
            this.keywords = new Stack<String>();
            if (keywords != null && !keywords.isEmpty()) {
                for (String keyword : keywords) {
                    this.keywords.push(keyword);
                }
            }
        }

        /**
         * For each SMS id, first removes this app's provider rows that reference that id through
         * sms_msg_id, then the system SMS row itself. Each id has its own try block, so one failed
         * delete does not stop the rest. A null resolver deletes nothing.
         */
        private void deleteMessages(ContentResolver resolver, ArrayList<Long> ids) {
            if (resolver != null) {
                for (Long id : ids) {
                    try {
                        Uri smsUri = ContentUris.withAppendedId(SmsContract.CONTENT_URI, id);
                        resolver.delete(MmsProviderContract.Messages.contentUri, "sms_msg_id=?", new String[]{
                                String.valueOf(id)
                        });
                        resolver.delete(smsUri, null, null);
                    } catch (Exception e) {
                        logError("", e);
                    }
                }
            }
        }

        /**
         * This method takes no lock of its own. Inside the task it is reached through
         * offerKeywords, which already holds the stack's lock.
         */
        public void addKeywords(List<String> keywords) {
            if (this.keywords != null && keywords != null && !keywords.isEmpty()) {
                for (String keyword : keywords) {
                    this.keywords.push(keyword);
                }
            }
        }

        /**
         * Checking closed and pushing under the same lock means keywords can never land on a stack
         * the worker has already given up on. A false result tells startScan to create a new task
         * instead.
         */
        private boolean offerKeywords(List<String> keywords) {
            synchronized (this.keywords) {
                if (closed) {
                    return false;
                }
                addKeywords(keywords);
                return true;
            }
        }

        /**
         * Sets closed in the same locked step as the emptiness check. A concurrent offer is
         * therefore either pushed before this check, and gets scanned, or refused after it.
         */
        private boolean hasMoreKeywords() {
            synchronized (keywords) {
                closed = keywords.isEmpty();
                return !closed;
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Cursor cursor = null;
            try {
                int scannedQuantity = 0;
                ContentResolver resolver = getContentResolver();
                // Every keyword triggers a complete query of the inbox. Three keywords mean three
                // full passes over all non-private inbox rows.
                while (hasMoreKeywords()) {
                    String keyword = keywords.pop();

                    // An empty keyword ends the whole loop, not only this pass. Keywords still on
                    // the stack are not scanned, and the finally block then marks the task closed.
                    if (TextUtils.isEmpty(keyword)) {
                        break;
                    }

                    // Stays at 0, so the offsets +1 to +6 below address participant, body, date,
                    // read, sim_slot and sms_msg_id in the projection order.
                    int columnIndex = 0;

                    // release the cursor of the previous keyword
                    if (cursor != null) {
                        cursor.close();
                    }

                    // The selection only excludes private rows. Keyword matching is done
                    // afterwards in Java on each body.
                    cursor = resolver.query(MmsProviderContract.Messages.inboxUri,
                            new String[]{
                                    "_id",
                                    "participant",
                                    "body",
                                    "date",
                                    "read",
                                    "sim_slot",
                                    "sms_msg_id"
                            },
                            "is_private=0",
                            null, null);

                    // When this is true, the message's SIM slot is copied into the spam row as
                    // sim_id; otherwise that column is left unset.
                    boolean isMultiSim = SmsSimManager.getInstance(SpamRulesActivity.this).isMultiSim();

                    if (cursor != null && cursor.moveToFirst()) {
                        ArrayList<Long> messageIdsList = new ArrayList<Long>();

                        Context context = MmsApp.getInstance().getApplicationContext();
                        ContentResolver context_resolver = context.getContentResolver();

                        do {
                            String address = cursor.getString(columnIndex + 1);
                            // The address is normalized before it is compared with the protected
                            // set and the whitelist, so those lookups see the same form that gets
                            // stored in the spam row.
                            address = StringUtils.processVietnamesePhoneNumber(address);

                            // bypass protected numbers and trusted numbers
                            if (numbers.contains(address) || Whitelist.contains(address)) {
                                continue;
                            }

                            for (String number : numbers) {
                                PhoneNumberUtils.compare(address, number);
                            }

                            String body = cursor.getString(columnIndex + 2);
                            // Matching is a case-insensitive substring test. For example, the
                            // keyword "Loan" matches the body "Cheap LOAN offer". An empty body
                            // never matches.
                            if (!TextUtils.isEmpty(body) && body.toLowerCase().contains(keyword.toLowerCase())) {
                                // Defaults to 0 when the date column cannot be read, so the
                                // message is still moved.
                                long date = 0L;
                                try {
                                    date = cursor.getLong(columnIndex + 3);
                                } catch (Exception e) {
                                    logError("", e);
                                }

                                int read = cursor.getInt(columnIndex + 4);

                                ContentValues values = new ContentValues();
                                values.put("address", address);
                                values.put("body", body);
                                values.put("date", date);
                                values.put("read", read);

                                if (isMultiSim) {
                                    int simSlot = cursor.getInt(columnIndex + 5);
                                    Log.e("SpamRules", "SIM SLOT: " + simSlot);
                                    values.put("sim_id", simSlot);
                                }

                                // move to spam
                                SpamList.insertMessage(context_resolver, values);

                                // delete message and conversation messages
                                messageIdsList.add(cursor.getLong(columnIndex + 6));
                            }
                        } while (cursor.moveToNext());

                        // Only the default SMS app may write to the system SMS provider. When this
                        // app is not the default, matches are copied into the spam list but stay
                        // in the inbox.
                        if (StatusBarUtils.isDefaultSmsApp(getApplicationContext())) {
                            deleteMessages(resolver, messageIdsList);
                        }

                        // Adds this keyword's matches to the total whether or not the deletion
                        // step ran.
                        scannedQuantity += messageIdsList.size();
                    }
                }
                return scannedQuantity;
            } catch (Exception e) {
                logError("", e);
            } finally {
                // Closing here, including after an exception, guarantees that a later offer is
                // refused and a new task is started instead.
                synchronized (keywords) {
                    closed = true;
                }
                if (cursor != null) {
                    cursor.close();
                }
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer scannedQuality) {
            super.onPostExecute(scannedQuality);

            // Only the current task may dismiss the dialog. A newer task that replaced scanTask
            // shares the same progress dialog and still needs it.
            if (scanTask == this) {
                dismissProgressDialog();
            }

            // Picks the plural form from the count and also passes the count as the format
            // argument. For example, 3 yields the "several messages" wording with 3 filled in.
            if (scannedQuality > 0) {
                Resources res = getResources();
                Toast.makeText(getApplicationContext(),
                        res.getQuantityString(R.plurals.spam_rule_notify_moving_message, scannedQuality, scannedQuality),
                        Toast.LENGTH_SHORT)
                        .show();
            }

            // Runs even when nothing matched, so the stored unread count always follows a scan.
            DrawerController.saveUnreadCount(getApplicationContext());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showScanProgress();
        }
    }

    /**
     * Both pages are views that already exist in the activity layout, so instantiateItem only
     * looks them up and never inflates anything. Position 0 is the blacklist and position 1 is the
     * whitelist, and isWhitelistTabSelected depends on that order.
     */
    public class RulesPagerAdapter extends PagerAdapter {
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0: return getString(R.string.blacklist);
                case 1: return getString(R.string.whitelist);
                default: return super.getPageTitle(position);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            switch (position) {
                case 0: return findViewById(R.id.frame_blacklist);
                case 1: return findViewById(R.id.frame_whitelist);
                default: return super.instantiateItem(container, position);
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so comparing by identity is enough.
            return view == object;
        }
    }

    /**
     * Long.signum maps the long difference to -1, 0 or 1 instead of narrowing it to an int. For
     * example, ids 5 and 9 give -4, which becomes -1, so 5 sorts first.
     */
    public static Comparator<BlacklistItem> ID_COMPARATOR = new Comparator<BlacklistItem>() {
        @Override
        public int compare(BlacklistItem lhs, BlacklistItem rhs) {
            return Long.signum(lhs.getId() - rhs.getId());
        }
    };

    private BlacklistAdapter blacklistAdapter;
    private ExpandableListView blacklistView;

    private FloatingActionButton fab;

    private View cover;
    private View addKeywordView;
    private View addNumberView;
    private View addFromMessagesView;
    /**
     * True while the add menu is open. Only toggleAddMenu changes it, and it flips at the start of
     * the animations rather than when they end.
     */
    private boolean fabExpanded;

    /**
     * Holds the scan progress dialog, or null when none is showing.
     */
    private BackupLoadingDialog progressDialog;
    private WhitelistAdapter whitelistAdapter;

    private ListView whitelistView;
    private ViewPager pager;

    /**
     * Each callback posts its adapter change to the UI thread before touching the adapter. A new
     * whitelist item is inserted at the top, while a new blacklist item goes through addItem and
     * then re-expands the first group. The bulk-load callbacks are left empty because loadRules
     * fills both adapters itself.
     */
    private RuleUpdateListener ruleListener = new RuleUpdateListener() {
        @Override
        public void onAdded(final WhitelistItem item) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    whitelistAdapter.insert(item, 0);
                    whitelistAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onRemoved(final WhitelistItem item) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    whitelistAdapter.remove(item);
                    whitelistAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onLoadedWhiteList(List<WhitelistItem> whitelist) {

        }

        @Override
        public void onAdded(final BlacklistItem item) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    blacklistAdapter.addItem(item);
                    blacklistAdapter.notifyDataSetChanged();
                    expandFirstGroup();
                }
            });
        }

        @Override
        public void onRemoved(final BlacklistItem item) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    blacklistAdapter.removeItem(item);
                    blacklistAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onLoadedBlacklist(List<BlacklistItem> blacklist) {

        }
    };

    private Thread loadThread;
    private SpamScanTask scanTask;

    /**
     * Contact phone numbers, fetched on the first scan and then reused by every later task of this
     * activity instance.
     */
    private HashSet<String> protectedNumbers;

    /**
     * Called on every start. It reads both rule lists off the UI thread, and loadBlacklist and
     * loadWhitelist post the results back.
     */
    private void startLoadingThread() {
        loadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                loadRules();
            }
        });
        loadThread.setPriority(Thread.NORM_PRIORITY);
        loadThread.start();
    }

    /**
     * Clearing the reference lets the next onStart create a fresh thread. The interrupt only sets
     * the thread's flag.
     */
    private void stopLoadingThread() {
        if (loadThread != null) {
            loadThread.interrupt();
            loadThread = null;
        }
    }

    /**
     * Callers pass option 1 with type 1 for keywords and type 2 for numbers, and those values go
     * straight into the item. A false result is treated by every caller as "rule already exists".
     * The stat event is logged whether or not the rule was added.
     */
    private boolean addBlacklistRule(String rule, int option, int type) {
        BlacklistItem item = new BlacklistItem();
        item.setOptions(option);
        item.setRule(rule);
        item.setTag("");
        item.setType(type);

        boolean result = Blacklist.add(getApplicationContext(), item);
        if (result) {
            expandFirstGroup();
        }

        StatLogger.log(SpamRulesActivity.this, "2301");

        return result;
    }

    /**
     * Mirrors registerListeners. The adapter's Conversation listener is only removed if the
     * adapter was ever created.
     */
    private void unregisterListeners() {
        Blacklist.unregisterListener(ruleListener);
        Whitelist.unregisterListener(ruleListener);
        if (blacklistAdapter != null) {
            Conversation.removeListener(blacklistAdapter);
        }
    }

    /**
     * A purely informational dialog: OK simply closes it, and it can also be cancelled by back or
     * by tapping outside.
     */
    private void showAlreadyExistsDialog(String number, int titleId, int contentId) {
        final MmsDialog dialog = new MmsDialog(this);
        dialog.show();
        dialog.setTitleText(titleId);
        dialog.setMessage(getString(contentId, number));
        dialog.setOkText(android.R.string.ok);
        dialog.setCancelText(R.string.empty_cancel_btn);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Cannot be cancelled, so the user has to press OK, which goes on to the
     * apply-to-existing-messages prompt for the keywords that were newly added. If none were new,
     * that prompt returns without showing.
     */
    private void showKeywordExistsDialog(String keyword, final List<String> keywordList, int titleId, int contentId) {
        final MmsDialog dialog = new MmsDialog(this);
        dialog.show();
        dialog.setTitleText(titleId);
        dialog.setMessage(getString(contentId, keyword));
        dialog.setOkText(android.R.string.ok);
        dialog.setCancelText(R.string.empty_cancel_btn);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showConfirmApplyDialog(keywordList);
            }
        });
    }

    /**
     * Same informational dialog as showAlreadyExistsDialog, used for number conflicts in either
     * list.
     */
    private void showNumberExistsDialog(String number, int titleId, int contentId) {
        final MmsDialog dialog = new MmsDialog(this);
        dialog.show();
        dialog.setTitleText(titleId);
        dialog.setMessage(getString(contentId, number));
        dialog.setOkText(android.R.string.ok);
        dialog.setCancelText(R.string.empty_cancel_btn);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * If a task is running and still accepts keywords, they join its stack. Otherwise a new task
     * starts on the serial executor, so it only runs after any older task has finished.
     */
    private void startScan(List<String> keywords) {
        if (protectedNumbers == null) {
            protectedNumbers = ContactColors.getContactPhoneNumbers(this);
        }

        // The if-branch is intentionally empty. Queuing the keywords happens as a side effect of
        // offerKeywords inside the condition, and that call only runs when the task is RUNNING.
        if (scanTask != null && scanTask.getStatus() == AsyncTask.Status.RUNNING
                && scanTask.offerKeywords(keywords)) {
        } else {
            scanTask = new SpamScanTask(protectedNumbers, keywords);
            scanTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    /**
     * The rescan is only offered when this app is the default SMS app, which is the only case
     * where matched messages can also be deleted. A null or empty list shows nothing.
     */
    private void showConfirmApplyDialog(final List<String> keywords) {
        if (!StatusBarUtils.isDefaultSmsApp(this)) {
            return;
        }

        if (keywords == null || keywords.isEmpty()) {
            return;
        }

        final MmsDialog dialog = new MmsDialog(this);
        dialog.show();
        dialog.setTitleText(getResources().getString(R.string.confirm_apply_keyword_rule_title));
        dialog.setMessage(getResources().getString(R.string.confirm_apply_keyword_rule_content));
        dialog.setOkText(R.string.confirm_yes);
        dialog.setCancelText(R.string.confirm_no);
        dialog.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                startScan(keywords);

                ActionLogger.log(SpamRulesActivity.this, "1100801");
            }
        });
        dialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ActionLogger.log(SpamRulesActivity.this, "1100802");
            }
        });
    }

    /**
     * Replaces any dialog that is already showing, then shows a fresh one in the spam color.
     */
    private void showScanProgress() {
        dismissProgressDialog();
        progressDialog = BackupLoadingDialog.showWithMessage(this, getResources().getString(R.string.filter_spam_keyword_content));
        progressDialog.setWheelColor(getResources().getColor(R.color.color_spam));
    }

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, SpamRulesActivity.class);
        return intent;
    }

    /**
     * Expands the first group only when the adapter has at least one group.
     */
    private void expandFirstGroup() {
        if (blacklistAdapter.getGroupCount() > 0) {
            blacklistView.expandGroup(0);
        }
    }

    /**
     * A child click passes its group and child positions to the delete dialog. Returning false
     * means the click is not reported as consumed.
     */
    private void initBlacklistView() {
        blacklistAdapter = new BlacklistAdapter(this);
        blacklistView = (ExpandableListView) findViewById(R.id.blacklist);
        blacklistView.setEmptyView(findViewById(R.id.blacklist_empty));
        blacklistView.setAdapter(blacklistAdapter);
        blacklistView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                showDeleteDialog(groupPosition, childPosition);
                ActionLogger.log(SpamRulesActivity.this, "11006");
                return false;
            }
        });
    }

    /**
     * With two pages, an offscreen limit of 1 keeps both of them attached. That means the pager
     * never has to destroy a page, which matters because the pages are layout views rather than
     * created ones.
     */
    private void initTabs() {
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setOffscreenPageLimit(1);
        pager.setAdapter(new RulesPagerAdapter());

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setAllCaps(true);
        tabs.setShouldExpand(true);
        tabs.setViewPager(pager);
        tabs.setBackgroundResource(R.drawable.spam_rules_tab_background);
        tabs.setIndicatorColor(Color.WHITE);

        Resources res = getResources();
        tabs.setIndicatorHeight(res.getDimensionPixelSize(R.dimen.tab_indicator_height));
        tabs.setTextSize(res.getDimensionPixelSize(R.dimen.tab_text_size));
        tabs.setDeactivateTextColor(res.getColor(R.color.text_tab_selector));
        tabs.setTabSwitch(true);

        try {
            // Any failure while creating or applying the typeface is logged, and the tabs keep
            // their default font.
            Typeface robotoTypeface = Typeface.create("sans-serif", Typeface.NORMAL);
            tabs.setTypeface(robotoTypeface, 0);
        } catch (Exception e) {
            logError("initTabs", e);
        }
    }

    private void initViews() {
        cover = findViewById(R.id.cover);
        fab = (FloatingActionButton) findViewById(R.id.add);
        addKeywordView = findViewById(R.id.add_keyword);
        addNumberView = findViewById(R.id.add_number);
        addFromMessagesView = findViewById(R.id.add_from_messages);
    }

    /**
     * The whitelist is a flat list, so 0 is passed as the group position. showDeleteDialog ignores
     * the group on the whitelist tab.
     */
    private void initWhitelistView() {
        whitelistAdapter = new WhitelistAdapter(this, new ArrayList<WhitelistItem>());
        whitelistView = (ListView) findViewById(R.id.whitelist);
        whitelistView.setEmptyView(findViewById(R.id.whitelist_empty));
        whitelistView.setAdapter(whitelistAdapter);
        whitelistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showDeleteDialog(0, position);
                ActionLogger.log(SpamRulesActivity.this, "11006");
            }
        });
    }

    private boolean isWhitelistTabSelected() {
        return pager.getCurrentItem() == 1;
    }

    /**
     * Reads the list on the calling thread, which is the load thread, then sorts it by id and
     * refills the adapter on the UI thread. The returned list is sorted in place.
     */
    private void loadBlacklist() {
        final List<BlacklistItem> items = Blacklist.getList();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                blacklistAdapter.clear();
                Collections.sort(items, ID_COMPARATOR);
                for (BlacklistItem item : items) {
                    blacklistAdapter.addItem(item);
                }

                blacklistAdapter.notifyDataSetChanged();

                expandFirstGroup();
            }
        });
    }

    /**
     * Runs on the load thread. Each part posts its own refill to the UI thread, so the blacklist
     * refill is always queued before the whitelist refill.
     */
    private void loadRules() {
        loadBlacklist();
        loadWhitelist();
    }

    /**
     * Keeps the order returned by Whitelist, unlike the blacklist, which is sorted by id.
     */
    private void loadWhitelist() {
        final List<WhitelistItem> items = Whitelist.getList();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                whitelistAdapter.clear();
                for (WhitelistItem item : items) {
                    whitelistAdapter.add(item);
                }

                whitelistAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * The keyword entry only appears on the blacklist tab, because whitelist rules are numbers
     * only. Each entry slides vertically over its distance from the FAB; for example, an entry
     * whose top is at 400 px, with the FAB top at 700 px, travels 300 px.
     */
    private void toggleAddMenu(View fab) {
        View[] items;
        if (isWhitelistTabSelected()) {
            items = new View[] {
                    addFromMessagesView,
                    addNumberView
            };
        } else {
            items = new View[] {
                    addFromMessagesView,
                    addNumberView,
                    addKeywordView
            };
        }

        // Closing the menu fades the cover out and sets it to GONE when the fade ends. The entries
        // slide down and become INVISIBLE rather than GONE, so they keep their layout positions
        // for the next getTop.
        if (fabExpanded) {
            // Hide cover
            AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
            alphaAnimation.setDuration(200);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    cover.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            cover.startAnimation(alphaAnimation);

            // Hide items
            for (int i = 0, count = items.length; i < count; i++) {
                final View view = items[i];
                TranslateAnimation anim = new TranslateAnimation(0, 0, 0, Math.abs(view.getTop() - fab.getTop()));
                anim.setInterpolator(new AccelerateDecelerateInterpolator());
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        view.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                anim.setDuration(250);
                view.startAnimation(anim);
            }

            // Rotate FAB back to 0
            fab.animate().rotation(0).setDuration(150).start();

            fabExpanded = false;

            // The event that is logged depends on which tab was active when the menu closed.
            if(isWhitelistTabSelected())
                ActionLogger.log(SpamRulesActivity.this, "1100903");
            else
                ActionLogger.log(SpamRulesActivity.this, "1100704");
        } else {
            // Show cover
            AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
            alphaAnimation.setDuration(200);
            // The cover must be visible before its fade-in starts, or the animation would not be
            // seen.
            cover.setVisibility(View.VISIBLE);
            cover.startAnimation(alphaAnimation);

            // Show items
            for (int i = 0, N = items.length; i < N; i++) {
                View view = items[i];
                TranslateAnimation anim = new TranslateAnimation(0, 0, Math.abs(view.getTop() - fab.getTop()), 0);
                anim.setInterpolator(new AccelerateDecelerateInterpolator());
                anim.setDuration(250);
                // Each entry is made visible before its slide starts, so it appears at the FAB and
                // moves up into place.
                view.setVisibility(View.VISIBLE);
                view.startAnimation(anim);
            }

            // Rotate FAB to -45
            fab.animate().rotation(-45).setDuration(150).start();
            fabExpanded = true;
            if(isWhitelistTabSelected())
                ActionLogger.log(SpamRulesActivity.this, "11009");
            else
                ActionLogger.log(SpamRulesActivity.this, "11007");
        }
    }

    private void showAddKeywordDialog(View view) {
        // Triggers the FAB's click, the same route the cover uses, so the add menu closes before
        // the dialog opens.
        fab.performClick();

        View layout = getLayoutInflater().inflate(R.layout.simple_input_dialog_layout, null);
        final EditText editText = (EditText) layout.findViewById(R.id.input_field);
        editText.setHint(R.string.add_blacklist_keyword_hint);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        // At most 60 characters. Several keywords can be entered at once, separated by semicolons.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(60)});
        editText.requestFocus();
        final TextView errorView = (TextView) layout.findViewById(R.id.error_field);
        errorView.setText(R.string.alert_empty_keyword_title);
        final MmsDialog dialog = new MmsDialog(this);
        dialog.show();
        dialog.setCustomView(layout);
        dialog.setTitleText(R.string.add_blacklist_keyword_dialog_title);
        dialog.setOkText(R.string.yes);
        dialog.setCancelText(R.string.no);
        dialog.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = editText.getText().toString();
                // Empty input shows the error text and keeps the dialog open.
                if (TextUtils.isEmpty(content)) {
                    errorView.setVisibility(View.VISIBLE);
                    return;
                }
                dialog.dismiss();
                // Each keyword is tried as a blacklist rule. Ones that already exist are removed
                // from the list and collected, so the later rescan only covers keywords that were
                // actually added.
                List<String> keywords = splitKeywords(content);
                List<String> existedKeywords = new ArrayList<String>();
                final Iterator<String> iterator = keywords.iterator();
                while (iterator.hasNext()) {
                    String keyword = iterator.next();
                    if (!addBlacklistRule(keyword, 1, 1)) {
                        iterator.remove();
                        existedKeywords.add(keyword);
                    }
                }

                if (!existedKeywords.isEmpty()) {
                    // For example, entering "win;prize" when "win" already exists lists "win" in
                    // this dialog, and its OK button offers a rescan for "prize" only.
                    showKeywordExistsDialog(joinKeywords(existedKeywords), keywords, R.string.keyword_rule_exist_title, R.string.keyword_rule_exist_content);
                } else {
                    showConfirmApplyDialog(keywords);
                }
            }
        });
        dialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        if (!isWhitelistTabSelected()) {
            ActionLogger.log(SpamRulesActivity.this, "1100701");
        }

    }

    /**
     * Opens the same input dialog for either list. The active tab at confirmation time decides
     * whether the number is trusted or blocked.
     */
    private void showAddNumberDialog(View view) {
        fab.performClick();

        View layout = getLayoutInflater().inflate(R.layout.simple_input_dialog_layout, null);
        final EditText editText = (EditText) layout.findViewById(R.id.input_field);
        editText.setHint(R.string.add_blacklist_number_hint);
        editText.setInputType(InputType.TYPE_CLASS_PHONE);
        // Phone keyboard input, capped at 15 characters.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
        final TextView errorView = (TextView) layout.findViewById(R.id.error_field);
        errorView.setText(R.string.alert_empty_number_title);
        final MmsDialog dialog = new MmsDialog(this);
        dialog.show();
        dialog.setTitleText(isWhitelistTabSelected() ?
                R.string.add_whitelist_number_dialog_title :
                R.string.add_blacklist_number_dialog_title);
        dialog.setCancelable(true);
        dialog.setOkText(R.string.yes);
        dialog.setCancelText(R.string.no);
        dialog.setCustomView(layout);
        dialog.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = editText.getText().toString();
                // For example, "12" shows the error and keeps the dialog open, while "123" is
                // accepted.
                if (TextUtils.isEmpty(content) || content.length() < 3) {
                    errorView.setVisibility(View.VISIBLE);
                    return;
                }

                dialog.dismiss();

                // Numbers stored as private addresses are refused on both tabs with a toast.
                if (MmsProviderContract.PrivateAddresses.containsAddress(getApplicationContext(), content)) {
                    Toast.makeText(getApplicationContext(), R.string.can_not_add_private_number, Toast.LENGTH_SHORT).show();
                    return;
                }

                // A number is never added to one list while the other list already holds it; the
                // user is told which list holds it instead.
                if (isWhitelistTabSelected()) {
                    // check if exists in blacklist
                    if (Blacklist.contains(content)) {
                        showNumberExistsDialog(content, R.string.number_rule_exist_title, R.string.number_rule_existed_in_block_rule_content);
                    } else {
                        int result = Whitelist.add(content);
                        // Only -2 is treated as "already in the whitelist"; every other result is
                        // counted as an addition.
                        if (-2 == result) {
                            showNumberExistsDialog(content, R.string.number_rule_exist_title, R.string.number_rule_exist_content);
                        } else {
                            StatLogger.log(SpamRulesActivity.this, "2201");
                        }
                    }
                } else {
                    // check if exists in whitelist
                    if (Whitelist.contains(content)) {
                        showNumberExistsDialog(content, R.string.number_rule_exist_title, R.string.number_rule_existed_in_trust_rule_content);
                    } else {
                        boolean result = addBlacklistRule(content, 1, 2);
                        if (!result) {
                            showAlreadyExistsDialog(content, R.string.number_rule_exist_title, R.string.number_rule_exist_content);
                        }
                    }
                }

            }
        });
        dialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        if (isWhitelistTabSelected()) {
            ActionLogger.log(SpamRulesActivity.this, "1100901");
        } else {
            ActionLogger.log(SpamRulesActivity.this, "1100702");
        }
    }

    /**
     * Closes the menu, then opens the picker. Its result comes back through onActivityResult under
     * request code 9000.
     */
    private void openPickNumberFromMessages(View view) {
        fab.performClick();
        PickNumberFromMessagesActivity.start(this, getString(R.string.messages_from_unknown_numbers), 23, 9000);
        if (isWhitelistTabSelected()) {
            ActionLogger.log(SpamRulesActivity.this, "1100902");
        } else {
            ActionLogger.log(SpamRulesActivity.this, "1100703");
        }
    }

    /**
     * Joins the keywords with a comma and a space. For example, ["win", "prize"] gives "win,
     * prize", and a null or empty list gives "".
     */
    private String joinKeywords(List<String> keywords) {
        if (keywords == null || keywords.isEmpty()) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < keywords.size(); i++) {
            if (i == 0) {
                builder.append(keywords.get(i));
            } else {
                builder.append(", ").append(keywords.get(i));
            }
        }

        return builder.toString();
    }

    /**
     * Splits on semicolons and drops empty pieces, without trimming. For example, "win;;prize;"
     * gives ["win", "prize"], while " prize" would keep its leading space.
     */
    private List<String> splitKeywords(String original) {
        List<String> result = new ArrayList<String>();

        String[] items = original.split(";");
        if (items != null && items.length > 0) {
            for (String item : items) {
                if (!TextUtils.isEmpty(item)) {
                    result.add(item);
                }
            }
        }

        return result;
    }

    /**
     * Runs from onStart, after onCreate has created the adapters, so the adapter is normally
     * present and gets registered as a Conversation listener.
     */
    private void registerListeners() {
        Whitelist.registerListener(ruleListener);
        Blacklist.registerListener(ruleListener);
        if (blacklistAdapter != null) {
            Conversation.addListener(blacklistAdapter);
        }
    }

    /**
     * The tab is read again when OK is pressed, and the positions are checked against the current
     * adapter sizes because the lists can change while the dialog is open. The removal goes
     * through Blacklist or Whitelist, and the adapter then updates through ruleListener.
     */
    private void showDeleteDialog(final int groupPosition, final int childPosition) {
        final MmsDialog dialog = new MmsDialog(SpamRulesActivity.this);
        dialog.show();
        dialog.setTitleText(isWhitelistTabSelected() ? R.string.confirm_delete_whitelist_item_title : R.string.confirm_delete_blacklist_item_title);
        dialog.setCancelable(true);
        dialog.setOkText(android.R.string.ok);
        dialog.setCancelText(R.string.no);
        dialog.setMessage(isWhitelistTabSelected() ? R.string.confirm_delete_whitelist_item_msg : R.string.confirm_delete_blacklist_item_msg);
        dialog.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ActionLogger.log(SpamRulesActivity.this, "1100601");
                try {
                    if (isWhitelistTabSelected()) {
                        if (childPosition < whitelistAdapter.getCount()) {
                            Whitelist.remove(whitelistAdapter.getItem(childPosition).getNumber());
                        }
                    } else {
                        if (groupPosition < blacklistAdapter.getGroupCount()
                                && blacklistAdapter.getGroup(groupPosition) != null
                                && childPosition < blacklistAdapter.getChildrenCount(groupPosition)) {
                            Blacklist.remove(getApplicationContext(),
                                    (BlacklistItem) blacklistAdapter.getChild(groupPosition, childPosition));
                        }
                    }
                } catch (Exception e) {
                    logError("", e);
                }
            }
        });
        dialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ActionLogger.log(SpamRulesActivity.this, "1100602");
            }
        });
    }

    /**
     * Clears the reference only when the dialog was actually showing.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Picked numbers go into the list of the active tab. Blacklist duplicates are skipped
        // silently here, with no exists dialog, because the result of addBlacklistRule is ignored.
        if (requestCode == 9000) {
            if (resultCode == RESULT_OK) {
                PickNumberFromMessagesActivity.NumberResults numbers = data.getParcelableExtra("numbers");
                if (numbers == null || numbers.isEmpty()) {
                    return;
                }

                if (isWhitelistTabSelected()) {
                    for (int i = 0, N = numbers.getSize(); i < N; i++) {
                        Whitelist.add(numbers.getNumber(i));
                        StatLogger.log(SpamRulesActivity.this, "2201");
                    }
                } else {
                    for (int i = 0, N = numbers.getSize(); i < N; i++) {
                        addBlacklistRule(numbers.getNumber(i), 1, 2);
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ActionLogger.log(this, "11005");
    }

    /**
     * Several view ids lead to the same action. The cover id routes through the FAB's click, so
     * tapping outside the open menu closes it.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add: {
                toggleAddMenu(view);
                break;
            }
            case R.id.keyword:
            case R.id.add_keyword_textview: {
                showAddKeywordDialog(view);
                break;
            }
            case R.id.phone_number:
            case R.id.add_number_textview: {
                showAddNumberDialog(view);
                break;
            }
            case R.id.cover: {
                fab.performClick();
                break;
            }
            case R.id.sms_logs:
            case R.id.add_from_messages_textview: {
                openPickNumberFromMessages(view);
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spam_rules);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setElevation(0F);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.color_spam));
        StatusBarUtils.setStatusBarColor(this,getResources().getColor(R.color.color_spam));

        initViews();
        initTabs();
        initBlacklistView();
        initWhitelistView();
        privateBox = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.spam_rules_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                ActionLogger.log(this, "11005");
                return true;
            }
            default: {
                return false;
            }
        }
    }

    @Override
    protected void onPause() {
        dismissProgressDialog();
        DatabaseManager.backupDatabase(getApplicationContext(), 6);
        super.onPause();
    }

    /**
     * Refreshes the blacklist rows in case data they show changed while the activity was paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (scanTask != null && scanTask.getStatus() == AsyncTask.Status.RUNNING) {
            showScanProgress();
        }

        if (blacklistAdapter != null) {
            blacklistAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Starts a fresh rule load on every start, loads conversations if they are not yet loaded, and
     * then registers the rule and conversation listeners.
     */
    @Override
    protected void onStart() {
        super.onStart();
        startLoadingThread();

        if (!Conversation2.isLoaded()) {
            Conversation.loadAll();
        }

        registerListeners();
    }

    /**
     * Undoes everything onStart set up, so no rule callbacks reach the adapters while the activity
     * is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopLoadingThread();
        unregisterListeners();
    }


    private static void logError(String message, Exception exception) {
    }
}
