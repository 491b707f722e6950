/*
 * Base fragment for a conversation list hosted by MainActivity. It builds a swipe-menu list backed
 * by ConversationListAdapter; a tap opens a conversation or shows contact options, and a long
 * press starts a multi-select action mode whose spinner shows the selected count and offers select
 * all. Subclasses supply the query, list type, action menu, query token and query handler. Deletes
 * flow from the query handler's check results to showDeleteConfirmDialog, whose OK listener runs
 * the delete, and completion callbacks refresh caches, notifications and the list. The actionMode
 * field is shared, lock-guarded state: it is non-null only while the action mode is open.
 */
package com.quadeno.mms.ui;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuLayout;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.quadeno.mms.MmsApp;
import com.quadeno.mms.R;
import com.quadeno.mms.transaction.MessagingNotification;
import com.quadeno.mms.ui.custom.MainActivity;
import com.quadeno.mms.view.MmsDialog;

import android.support.v7.view.ActionMode;
import app.logging.ActionLogger;
import app.model.Conversation;
import app.model.Conversation2;
import app.util.SharedFlag;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import app.telephony.SmsSimManager;
import util.AddressUtils;
import util.DebugLogger;
import statusbar.StatusBarUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

/**
 * getListType returns 0, 1 or 2 in every switch here, and each value picks its own set of logging
 * codes; any other value logs nothing.
 */
public abstract class ConversationListFragment extends Fragment implements AdapterView.OnItemClickListener,
    AdapterView.OnItemLongClickListener,
    ConversationListAdapter.OnItemClickListener,
    SelectionCallback,
    ConversationListAdapter.SelectionChangeListener,
    SwipeMenuCreator,
    SwipeMenuListView.OnMenuItemClickListener,
    ConversationListAdapter.ContentChangeListener {

    protected ConversationListAdapter adapter;
    /**
     * Set by onConversationLongClick so that the single list item click that follows an
     * adapter-level long press is swallowed; onItemClick clears it on that next click.
     */
    private boolean suppressItemClick = false;
    protected SwipeMenuListView listView;
    protected ActionMode actionMode;
    /**
     * Gates both long-press paths; when false, no selection or action mode can start from a long
     * press.
     */
    private boolean selectionAllowed = true;

    /**
     * Selection anchor for logging: -1 means no anchor, a position of 0 or more is the item whose
     * long press opened the action mode, and -2 means another item has since been toggled.
     * Example: a long press on row 3 sets 3; tapping row 3 again logs the same-item code; tapping
     * row 5 logs the other-item code and sets -2, after which nothing more is logged.
     */
    private int lastSelectedPosition = -1;

    private void resetSelectedPosition() {
        lastSelectedPosition = -1;
    }

    /**
     * Shows a dialog for an address that is not in contacts, offering to add it as a contact or to
     * call it. The dialog is shown first, and its view, title and listeners are filled in
     * afterwards.
     */
    private void showNoContactDialog(final String address) {
        Context context = getContext();
        final MmsDialog mmsDialog = new MmsDialog(context);
        mmsDialog.show();
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mmsDialog.dismiss();
                // Both dialog rows share one listener, so the clicked view id picks the action;
                // the dialog is dismissed first in either case.
                if(v.getId()==R.id.item_add_contact){
                    Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                    intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                    // An email address goes into the email extra; anything else is treated as a
                    // phone number and tagged as mobile.
                    if (AddressUtils.isEmailAddress(address)) {
                        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, address);
                    } else {
                        intent.putExtra(ContactsContract.Intents.Insert.PHONE, address);
                        intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE,
                                ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

                    getContext().startActivity(intent);
                    switch (getListType()){
                        case 0:
                            ActionLogger.log(getContext(), "1020501");
                            break;
                        case 2:
                            ActionLogger.log(getContext(), "1080401");
                            break;
                        case 1:
                            ActionLogger.log(getContext(), "1070801");
                            break;
                    }


                }
                else if(v.getId() == R.id.item_call){
                    SmsSimManager mgr = SmsSimManager.getInstance(getActivity());
                    // With dual SIM ready, ACTION_DIAL only opens the dialer with the number
                    // filled in; otherwise ACTION_CALL places the call directly.
                    if(mgr.isDualSimReady()){
                        Intent callVia = new Intent(Intent.ACTION_DIAL);
                        callVia.setData(Uri.parse("tel:" + address));
                        startActivity(callVia);
                    }
                    else{
                        Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + address));
                        startActivity(i);
                    }
                }
            }
        };
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_nocontact_action, null);
        view.findViewById(R.id.item_add_contact).setOnClickListener(listener);
        view.findViewById(R.id.item_call).setOnClickListener(listener);
        ((TextView)view.findViewById(R.id.item_call)).setText(getString(R.string.call_, address));

        // The call row is hidden for blocked addresses and for addresses that are not all digits
        // after removing spaces and parentheses. Example: "(555) 123 4567" becomes "5551234567"
        // and keeps the row, while "+15551234567" fails on the '+' and hides it.
        if(StatusBarUtils.isBlocked(address) || !TextUtils.isDigitsOnly(address.replace(" ","").replace("(","").replace(")",""))) {
            view.findViewById(R.id.item_call).setVisibility(View.GONE);
        }

        mmsDialog.setCustomView(view);
        mmsDialog.setTitleText(address);
        mmsDialog.setCancelable(true);
    }

    /**
     * Deletes obsolete threads once the shared flag is off, checking again every second while it
     * is on; each retry posts a new Handler on the current thread's Looper, and the delete runs
     * through queryHandler with token 1803.
     */
    protected final Runnable deleteObsoleteRunnable = new Runnable() {
        @Override
        public void run() {
            if (Log.isLoggable("Mms:app", Log.VERBOSE)) {
                DebugLogger.log("mDeleteObsoleteThreadsRunnable getSavingDraft(): "
                        + SharedFlag.getInstance().isEnabled());
            }
            if (SharedFlag.getInstance().isEnabled()) {
                // try again in 1 second
                new Handler().postDelayed(deleteObsoleteRunnable, 1000);
            }
            else
                Conversation2.startDeleteObsolete(queryHandler, 1803);
        }
    };
    /**
     * Logs only while an anchor exists (value above -1). Re-tapping the anchor logs a same-item
     * code each time, while the first tap on a different item logs once and sets -2, which stops
     * further logging until the anchor is reset.
     */
    private void logSelectionAction(int position) {
        if (lastSelectedPosition > -1) {
            if (position == lastSelectedPosition) {
                switch (getListType()) {
                    case 0:
                        ActionLogger.log(getActivity(), "1020601");
                        break;
                    case 1:
                        ActionLogger.log(getActivity(), "1070901");
                        break;
                    case 2:
                        ActionLogger.log(getActivity(), "1080501");
                        break;
                }
            } else if (lastSelectedPosition != -2) {
                switch (getListType()) {
                    case 0:
                        ActionLogger.log(getActivity(), "1020602");
                        break;
                    case 1:
                        ActionLogger.log(getActivity(), "1070902");
                        break;
                    case 2:
                        ActionLogger.log(getActivity(), "1080502");
                        break;
                }
                lastSelectedPosition = -2;
            }
        }
    }
    /**
     * Static helper, so callers outside the fragment can start a delete on any handler; the ids
     * may be null, as deleteThread(-1) passes.
     */
    public static void deleteThreads(Collection<Long> ids, AsyncQueryHandler handler, int token) {
        Conversation2.startDelete(handler, ids, token);
    }

    /**
     * Synchronized with startActionMode, onCancel and isReady, so the null check and invalidate
     * see a consistent actionMode. Invalidating calls onPrepareActionMode, which redraws the
     * spinner's count and label.
     */
    public synchronized void invalidateActionMode() {
        if (actionMode != null)
            actionMode.invalidate();
    }

    protected abstract void onCountLoaded(int count);

    /**
     * The selected ids are copied into a new set before being handed off, so later selection
     * changes don't reach the delete. It returns true even when nothing is selected and nothing is
     * deleted.
     */
    protected boolean deleteSelectedThreads(ActionMode mode) {
        if (adapter.getSelectedCount() > 0) {
            HashSet<Long> ids = new HashSet<>(adapter.getSelectedIds());
            deleteThreads(ids, queryHandler, getQueryToken());
        }
        return true;
    }

    public void onActionModeFinished() {
    }

    public abstract boolean onActionItemClicked(ActionMode mode, MenuItem item);

    public abstract void startQuery();

    protected abstract void stopQuery();

    protected void openConversation(long id) {
        getActivity().startActivity(ComposeMessageActivity.createIntent(getActivity(), id));
    }

    public abstract int getActionMenuResId();

    /**
     * If Conversation2 is busy, startQuery runs once after 100 ms without checking again;
     * otherwise it runs right away. The Handler is bound to the calling thread's Looper.
     */
    protected void reloadConversationsDelayed() {
        if (Conversation2.isBusy()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startQuery();
                }
            }, 100);
        } else {
            startQuery();
        }
    }

    public void setSelectionAllowed(boolean allowed) {
        selectionAllowed = allowed;
    }

    protected abstract int getListType();

    public void setSwipeMenuEnabled(boolean enabled) {
        listView.setSwipeEnabled(enabled);
    }

    /**
     * The cast requires the host to be an AppCompatActivity.
     */
    public synchronized void startActionMode() {
        // The stored handle is what isReady checks; the callback's onDestroyActionMode clears it again.
        actionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(new ActionModeCallback());
    }

    /**
     * Only rows currently laid out as children are visited, and each child is cast to
     * SwipeMenuLayout. A null collection refreshes every visible conversation row; otherwise only
     * rows whose thread id is in it. Example: ids {7} with visible threads 5, 7 and 9 refreshes
     * only the row for 7.
     */
    protected void refreshConversationItems(Collection<Long> ids) {
        int childItemCount = listView.getChildCount();
        View view;
        for (int i = 0; i < childItemCount; i++) {
            view = ((SwipeMenuLayout) listView.getChildAt(i)).getContentView();
            if (view instanceof ConversationListItem) {
                ConversationListItem conversationItem = (ConversationListItem) view;
                if (ids == null) {
                    conversationItem.refresh();
                } else {
                    if (ids.contains(conversationItem.getConversation().getThreadId())) {
                        conversationItem.refresh();
                    }
                }
            }
        }
    }

    /**
     * finish() leads to onDestroyActionMode, which also clears the field; clearing it here as well
     * means isReady returns false as soon as this returns.
     */
    @Override
    public synchronized void onCancel() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    @Override
    public synchronized boolean isReady() {
        return actionMode != null;
    }

    @Override
    public void onConversationClick(ConversationListAdapter adapter, View view, Conversation2 conversation) {
        // In selection mode a tap only toggles that conversation's selection, and the contact
        // actions below are skipped.
        if (adapter.isSelectionMode()) {
            if (adapter.isSelected(conversation)) {
                adapter.deselect(conversation.getThreadId());
            } else {
                adapter.select(conversation.getThreadId());
            }
            return;
        }

        final ArrayList<Conversation> messages = conversation.getRecipients();
        // Contact actions apply only to conversations with exactly one recipient; null, empty and
        // group recipient lists do nothing.
        if (messages == null || messages.isEmpty() || messages.size() > 1)
            return;

        Conversation message = messages.get(0);
        // A known contact opens the large QuickContact card. Any exception from it is swallowed,
        // and the log call is skipped with it.
        if (message.isInContacts()) {
            try {
                ContactsContract.QuickContact.showQuickContact(
                        getContext(),
                        view,
                        message.getContactUri(),
                        ContactsContract.QuickContact.MODE_LARGE,
                        null);
                switch (getListType()) {
                    case 0:
                        ActionLogger.log(getContext(), "10204");
                        break;
                    case 1:
                        ActionLogger.log(getContext(), "10707");
                        break;
                    case 2:
                        ActionLogger.log(getContext(), "10803");
                        break;
                }
            } catch (Exception e) {
                // Something went wrong with QuickContacts
            }
        } else {
            showNoContactDialog(message.getAddress());
            switch (getListType()) {
                case 0:
                    ActionLogger.log(getContext(), "10205");
                    break;
                case 1:
                    ActionLogger.log(getContext(), "10708");
                    break;
                case 2:
                    ActionLogger.log(getContext(), "10804");
                    break;
            }
        }
    }

    @Override
    public void onSelectionChanged() {
        if (adapter.getSelectedCount() == 0) {
            onCancel();
        }
        else {
            invalidateActionMode();
        }
    }

    @Override
    public void onConversationLongClick(ConversationListAdapter adapter, View view, Conversation2 conversation) {
        // A long press selects only when selection is allowed and the app is the default SMS app;
        // otherwise it is ignored.
        if (!selectionAllowed || !getMainActivity().isDefaultSmsAppActive())
            return;

        suppressItemClick = true;

        long id = conversation.getThreadId();
        if (adapter.isSelected(conversation))
            adapter.deselect(id);
        else
            adapter.select(id);

        // The count is read from the fragment's own adapter field, not from the adapter parameter;
        // an empty selection closes the mode, a non-empty one refreshes an open mode or starts a
        // new one.
        if (this.adapter.getSelectedCount() > 0) {
            if (isReady())
                invalidateActionMode();
            else
                startActionMode();
        } else
            onCancel();
    }

    @Override
    public void onAdapterContentChanged(ConversationListAdapter adapter) {
        startQuery();
    }

    /**
     * One-row spinner adapter for the action mode bar. The closed view shows the selected count,
     * and the single dropdown row toggles between selecting all and leaving selection mode.
     */
    private class SelectAllSpinnerAdapter extends ArrayAdapter<String> {
        public SelectAllSpinnerAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public String getItem(int position) {
            // The label is computed again on every call from the adapter's current state, so it is
            // never stored; the position is ignored.
            if (adapter.isAllSelected()) {
                return getString(R.string.unselect_all);
            } else {
                return getString(R.string.select_all);
            }
        }

        @Override
        public View getDropDownView(int position, View convertView, final ViewGroup parent) {
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(
                        R.layout.simple_spinner_dropdown_item, null);
            }

            // The listener is set again on every bind, so a recycled row always acts on the
            // current select-all state.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When everything is already selected, the row ends the action mode instead of
                    // deselecting items; otherwise it selects all and invalidates the mode so the
                    // count redraws.
                    if (adapter.isAllSelected()) {
                        onCancel();
                        switch (getListType()){
                            case 0:
                                ActionLogger.log(getActivity(), "1020604"); break;
                            case 1:
                                ActionLogger.log(getActivity(), "1070904"); break;
                            case 2:
                                ActionLogger.log(getActivity(), "1080504"); break;
                        }
                    } else {
                        adapter.selectAll();
                        invalidateActionMode();
                        switch (getListType()){
                            case 0:
                                ActionLogger.log(getActivity(), "1020603"); break;
                            case 1:
                                ActionLogger.log(getActivity(), "1070903"); break;
                            case 2:
                                ActionLogger.log(getActivity(), "1080503"); break;
                        }
                    }
                    // Close the dropdown by simulating a back key press
                    View root = parent.getRootView();
                    // A down and an up event are both sent so the root view receives a full back
                    // key press.
                    root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
                            KeyEvent.KEYCODE_BACK));
                    root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,
                            KeyEvent.KEYCODE_BACK));
                }
            });

            ((TextView) convertView).setText(getItem(position));
            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(
                        R.layout.simple_spinner_item, null);
            }
            int count = adapter.getSelectedCount();
            // The number is prepended to the plural string chosen for the same count; for example,
            // a count of 3 gives "3 " followed by the plural form for 3.
            String desc = count + " " + getResources().getQuantityString(R.plurals.selected_conversations, count);
            ((TextView) convertView).setText(desc);
            return convertView;
        }

        @Override
        public int getCount() {
            // The spinner always has exactly one row, whatever the adapter's contents.
            return 1;
        }
    }

    /**
     * Action mode callback that links the mode's lifetime to the adapter's selection mode and to
     * swiping in the list.
     */
    private class ActionModeCallback implements ActionMode.Callback {
        private SelectAllSpinnerAdapter selectAllAdapter;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The menu comes from the subclass; item clicks are forwarded to the subclass's
            // onActionItemClicked.
            getActivity().getMenuInflater().inflate(getActionMenuResId(), menu);
            View customView = LayoutInflater.from(getActivity()).
                    inflate(R.layout.conversation_list_action_mode, null);
            selectAllAdapter = new SelectAllSpinnerAdapter(getActivity());
            Spinner spinner = (Spinner) customView.findViewById(R.id.multiselect_spinner);
            spinner.setAdapter(selectAllAdapter);
            mode.setCustomView(customView);

            // Swiping is off while the action mode is open, and onDestroyActionMode turns it back on.
            listView.setSwipeEnabled(false);

            // Entering selection mode here is what makes onItemClick and onConversationClick
            // toggle selections instead of opening conversations.
            adapter.enterSelectionMode();

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The adapter is null only if preparation runs before creation; refreshing it redraws
            // the count and the select-all label.
            if (selectAllAdapter != null)
                selectAllAdapter.notifyDataSetChanged();
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return ConversationListFragment.this.onActionItemClicked(mode, item);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The field is cleared here because the mode can also end through the bar's own close
            // control or back, not only through onCancel.
            ConversationListFragment.this.actionMode = null;
            adapter.exitSelectionMode();
            listView.setSwipeEnabled(true);

            // Hook for subclasses; the base version does nothing.
            onActionModeFinished();
        }
    }

    /**
     * The cast holds because onAttach rejects any other host activity.
     */
    protected MainActivity getMainActivity() {
        return (MainActivity)getActivity();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Attaching to any other activity throws, so getMainActivity's cast cannot fail while the
        // fragment is attached.
        if (!(activity instanceof MainActivity)) {
            throw new IllegalArgumentException("MUST ATTACH TO MAINACTIVITY!!!!!!!");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentLayout = inflater.inflate(R.layout.inbox_fragment, container, false);

        // The adapter starts without a cursor, and the list stays empty until a query fills it.
        adapter = new ConversationListAdapter(getActivity(), inflater, null);
        adapter.setContentChangeListener(this);
        adapter.setSelectionChangeListener(this);
        adapter.setOnItemClickListener(this);

        listView = (SwipeMenuListView) fragmentLayout.findViewById(R.id.conversation_list);
        listView.setEmptyView(fragmentLayout.findViewById(R.id.layout_empty));

        // Clicks are wired at two levels: the adapter reports conversation clicks and long clicks,
        // and the list reports item clicks; suppressItemClick keeps one long press from also
        // counting as a click.
        listView.setOnScrollListener(new MainActivity.SearchScrollListener());
        listView.setAdapter(adapter);
        listView.setRecyclerListener(adapter);
        listView.setMenuCreator(this);
        listView.setOnMenuItemClickListener(this);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        return fragmentLayout;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Consumes the click that follows an adapter-level long press, so that press does not also
        // toggle the item or open the conversation.
        if (suppressItemClick) {
            suppressItemClick = false;
            return;
        }

        if (adapter.isSelectionMode()) {
            // Logging runs before the toggle, so it sees the anchor as it was before this tap.
            logSelectionAction(position);
            adapter.toggleSelection(position);
            if (adapter.getSelectedCount() > 0) {
                if (isReady())
                    invalidateActionMode();
                else
                    startActionMode();
            } else {
                onCancel();
                resetSelectedPosition();
            }
        } else {
            // Outside selection mode, the row's cursor is turned into a Conversation2 and its
            // thread is opened.
            Cursor c = (Cursor) listView.getItemAtPosition(position);
            Conversation2 conversation = Conversation2.from(getActivity(), c);
            openConversation(conversation.getThreadId());

            switch(getListType()){
                case 0:
                    ActionLogger.log(getActivity(), "10201");
                    break;
                case 2:
                    ActionLogger.log(getActivity(), "10801");
                    break;
                case 1:
                    ActionLogger.log(getActivity(), "10705");
                    break;
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning false leaves the long press unconsumed when selection is not allowed or the
        // app is not the default SMS app.
        if (!selectionAllowed || !getMainActivity().isDefaultSmsAppActive())
            return false;

        logSelectionAction(position);
        adapter.toggleSelection(position);
        if (adapter.getSelectedCount() > 0) {
            if (isReady())
                invalidateActionMode();
            else {
                startActionMode();

                // The anchor is set only when this press starts a new action mode and no anchor
                // exists yet, so logSelectionAction above saw -1 and logged nothing for this
                // press.
                if (lastSelectedPosition == -1) {
                    lastSelectedPosition = position;
                }

                switch(getListType()){
                    case 0:
                        ActionLogger.log(getActivity(), "10206");
                        break;
                    case 2:
                        ActionLogger.log(getActivity(), "10805");
                        break;
                    case 1:
                        ActionLogger.log(getActivity(), "10709");
                        break;
                }
            }
        } else {
            // Deselecting the last item closes the mode and clears the anchor so the next long
            // press can set a new one.
            onCancel();
            resetSelectedPosition();
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Swipe menus are enabled on resume only when the app is the default SMS app.
        listView.setSwipeEnabled(getMainActivity().isDefaultSmsAppActive());
    }

    @Override
    public void onStart() {
        super.onStart();

        // The list is queried again on every start; onStop stops the query, refreshes all visible
        // rows and detaches the cursor.
        startQuery();
    }

    @Override
    public void onStop() {
        super.onStop();

        stopQuery();
        refreshConversationItems(null);
        adapter.changeCursor(null);
    }

    protected abstract int getQueryToken();

    /**
     * Handler for the list's queries and deletes; it is used by deleteObsoleteRunnable,
     * deleteSelectedThreads, deleteThread and onDeleteQueryComplete.
     */
    protected Conversation2.ConversationListener queryHandler;

    /**
     * Query handler base whose callbacks close each cursor they receive and drive the delete and
     * count steps of the fragment.
     */
    public abstract class ThreadQueryHandler extends Conversation2.ConversationListener {

        public ThreadQueryHandler(ContentResolver contentResolver) {
            super(contentResolver);
        }

        /**
         * A null cookie is treated as thread id -1 and refreshes every conversation via
         * Conversation.refreshAll. Any other id only invalidates that thread's recipients, and
         * nothing is invalidated if the thread is not found. Both cases then refresh the
         * conversation cache, notifications and badge, and reload the list.
         */
        protected void onDeleteThreadsComplete(int token, Object cookie, int result) {
            long threadId = -1L;
            if (cookie != null) {
                // The cookie must be a Long here; any other type throws on the cast.
                threadId = (long) cookie;
            }

            if (threadId == -1L) {
                Conversation.refreshAll(MmsApp.getInstance());
            } else {
                Conversation2 conversation = Conversation2.get(
                        MmsApp.getInstance(),
                        threadId,
                        false);
                if (conversation != null) {
                    for (Conversation recipient : conversation.getRecipients())
                        recipient.invalidate();
                }
            }

            Conversation2.refresh(MmsApp.getInstance());
            MessagingNotification.updateNotificationsAsync(MmsApp.getInstance(), -2L, false);

            MessagingNotification.refreshBadgeAsync(MmsApp.getInstance());

            reloadConversationsDelayed();
        }

        protected void onCountComplete(int token, Object cookie, Cursor cursor) {
            if (cursor != null) {
                // With no rows the count is 0; otherwise the first column of the first row is
                // used. A null cursor skips onCountLoaded entirely.
                cursor.moveToFirst();
                int count = cursor.getCount() > 0 ? cursor.getInt(0) : 0;
                cursor.close();
                onCountLoaded(count);
            }
        }

        /**
         * A cursor with at least one row means locked messages are among the ids, so the
         * confirmation dialog is shown with the locked-messages option; otherwise the ids go to
         * Conversation2.startDeleteCheck with the same token, and no dialog is shown here.
         */
        protected void onDeleteQueryComplete(int token, Object cookie, Cursor cursor) {
            final Activity activity = getActivity();

            // With no live activity, the cursor is still closed and nothing else happens.
            if (activity == null || activity.isFinishing()) {
                // The activity is finishing, so don't bother processing the query results.
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }

            // The cookie carries the ids being deleted; null stands for all conversations and
            // reaches the dialog unchanged.
            Collection<Long> conversationIds = (Collection<Long>) cookie;
            boolean locked = false;

            if (cursor != null) {
                try {
                    // moveToFirst is true only when the cursor has a row; the cursor is closed
                    // even if the move throws.
                    locked = cursor.moveToFirst();
                } finally {
                    cursor.close();
                }
            }

            if (locked) {
                showDeleteConfirmDialog(conversationIds, true, activity, ConversationListFragment.this);
            } else {
                Conversation2.startDeleteCheck(queryHandler, conversationIds, token);
            }
        }

        /**
         * Unlike onDeleteQueryComplete, this always shows the dialog, and the cursor decides only
         * whether the locked-messages option appears.
         */
        protected void onConfirmQueryComplete(Object cookie, Cursor cursor) {
            final Activity activity = getActivity();

            if (activity == null || activity.isFinishing()) {
                // The activity is finishing, so don't bother processing the query results.
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }

            Collection<Long> conversationIds = (Collection<Long>) cookie;
            boolean locked = false;

            if (cursor != null) {
                try {
                    locked = cursor.moveToFirst();
                } finally {
                    cursor.close();
                }
            }

            showDeleteConfirmDialog(conversationIds, locked, activity, ConversationListFragment.this);
        }
    }

    /**
     * -1 means every thread and is passed on as null ids; any other id becomes a one-element list,
     * for example 42 becomes [42].
     */
    public void deleteThread(long threadId) {
        Collection<Long> ids = null;
        if (threadId != -1) {
            ids = new ArrayList<>();
            ids.add(threadId);
        }
        deleteThreads(ids, queryHandler, getQueryToken());
    }

    /**
     * Builds the confirmation dialog. Null ids get the delete-all text, and otherwise a count such
     * as 3 is passed twice, once to choose the plural form and once as the format argument. The
     * locked-messages row is hidden unless locked is true. OK hands off to
     * ConfirmDeleteClickListener; Cancel only dismisses and logs.
     */
    public void showDeleteConfirmDialog(final Collection<Long> conversationIds, boolean locked, final Context context, final SelectionCallback selectionCallback) {
        LayoutInflater inflater = LayoutInflater.from(context);
        final View contents = inflater.inflate(R.layout.delete_thread_dialog_view, null);
        TextView msg = (TextView) contents.findViewById(R.id.message);

        if (conversationIds == null) {
            msg.setText(R.string.confirm_delete_all_conversations);
        } else {
            // Show the number of threads getting deleted in the confirmation dialog.
            int cnt = conversationIds.size();
            msg.setText(context.getResources().getQuantityString(R.plurals.confirm_delete_conversation, cnt, cnt));
        }

        final CheckBox checkbox = (CheckBox) contents.findViewById(R.id.delete_locked);

        if (!locked) {
            contents.findViewById(R.id.layout_delete_locked).setVisibility(View.GONE);
        } else {
            // The whole row toggles the checkbox, so a tap anywhere on it changes the locked
            // choice that the OK listener reads.
            contents.findViewById(R.id.layout_delete_locked).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkbox.setChecked(!checkbox.isChecked());
                }
            });
        }

        final MmsDialog alertDialog = new MmsDialog(context);
        alertDialog.show();
        alertDialog.setTitleText(R.string.confirm_dialog_title);
        alertDialog.setCustomView(contents);
        alertDialog.setCancelable(true);
        alertDialog.setOkText(R.string.delete);
        alertDialog.setCancelText(R.string.no);
        // The OK listener ends the selection callback's action mode only if that mode is open,
        // then dismisses and starts the delete.
        alertDialog.setOkListener(new ConfirmDeleteClickListener(this, selectionCallback, alertDialog, checkbox, conversationIds));
        alertDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel does not end selection mode, so the current selection stays for another
                // attempt.
                alertDialog.dismiss();

                switch (getListType()){
                    case 0:
                        ActionLogger.log(getActivity(), "1020803");
                        break;
                    case 2:
                        ActionLogger.log(getActivity(), "1080703");
                        break;
                    case 1:
                        ActionLogger.log(getActivity(), "1071103");
                        break;
                }
            }
        });


    }
}
