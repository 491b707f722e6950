/*
 * Shows the numbers kept in the private box and lets the user add or remove them, behind a
 * password and with screen capture blocked. refreshList reads every stored private address, turns
 * each into a Conversation and binds them through NumberListAdapter. Each row registers a
 * Conversation listener so it can redraw itself, and that listener is removed when the row is
 * recycled, when the list is rebuilt and on destroy. New numbers from a typed dialog, the contact
 * picker or the messages picker all go through addNumbers. addNumbers stores the numbers and then
 * starts an async lookup whose non-empty cursor is handed to MessageMover2. deleteNumber starts a
 * second async lookup, and its result chooses which confirmation dialog to show before the address
 * is removed.
 */
package com.quadeno.mms.ui.custom;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.faizmalkani.floatingactionbutton.FloatingActionButton;
import com.quadeno.callsmsblocker.Blacklist;
import com.quadeno.callsmsblocker.util.StringUtils;
import com.quadeno.mms.MmsApp;
import com.quadeno.mms.R;
import com.quadeno.mms.providers.MmsProviderContract;
import com.quadeno.mms.ui.BaseTransitionActivity;
import com.quadeno.mms.ui.MessageMover;
import com.quadeno.mms.ui.MessageMover2;
import com.quadeno.mms.ui.PrivateComposeMessagesActivity;
import com.quadeno.mms.ui.contact.SelectableContact;
import com.quadeno.mms.view.MmsDialog;
import app.logging.ActionLogger;
import app.model.Conversation;
import app.model.Conversation2;
import statusbar.StatusBarUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * isPasswordProtected returns true, and onCreate sets FLAG_SECURE, so the window content is kept
 * out of screenshots and the recent-apps preview.
 */
public class PrivateNumberActivity extends BaseTransitionActivity implements View.OnClickListener {
    private ListView listView;
    private FloatingActionButton addButton;
    /**
     * Created in onCreate and used with two tokens, 7001 for deletes and 7002 for adds; before
     * each start the pending operation with the same token is cancelled, so at most one of each is
     * in flight.
     */
    private PrivateQueryHandler queryHandler;
    /**
     * Starts false, so the first tap on the add button expands the menu; only toggleMenu changes
     * it.
     */
    private boolean menuExpanded;
    /**
     * Overlay that is visible only while the add menu is expanded; tapping it (R.id.cover)
     * collapses the menu.
     */
    private View coverView;
    private View addNumberView;
    private View addFromContactsView;
    private View addFromMessagesView;

    /**
     * One row per private Conversation; the adapter is also the click handler for both tappable
     * parts of a row and the recycler listener that unhooks rows leaving the screen.
     */
    private class NumberListAdapter extends ArrayAdapter<Conversation>
            implements View.OnClickListener, AbsListView.RecyclerListener {
        public NumberListAdapter(Context context, List<Conversation> objects) {
            // Resource id 0 is passed because getView inflates its own layout, so ArrayAdapter
            // never creates the views itself.
            super(context, 0, objects);
        }

        /**
         * describe at {@link View.OnClickListener#onClick(View)}.
         *
         * @param v a view
         */
        @Override
        public void onClick(View v) {
            // The tag is set in bindContact to the row's current Conversation, so a click acts on
            // whatever contact the reused row shows now.
            Conversation contact = (Conversation) v.getTag();
            String address = contact.getAddress();
            if (v.getId() == R.id.layout_contact) {
                // onActivityResult has no case for request code 9000, so nothing special happens
                // with the result of the compose screen.
                startActivityForResult(PrivateComposeMessagesActivity.createIntentForAddress(PrivateNumberActivity.this, address), 9000);
                ActionLogger.log(getContext(), "1071302");
            } else if (v.getId() == R.id.img_delete) {
                // The number is not removed here; deleteNumber only starts the lookup that leads
                // to the confirmation dialog in PrivateQueryHandler.
                deleteNumber(address);
                ActionLogger.log(PrivateNumberActivity.this, "1071301");
            }
        }

        /**
         * describe at {@link AbsListView.RecyclerListener#
         * onMovedToScrapHeap(View)}.
         *
         * @param view the recycled view
         */
        @Override
        public void onMovedToScrapHeap(View view) {
            // Clearing contact and unregistering stops a scrapped row from receiving change
            // callbacks; getView registers it again when the view is reused.
            NumberViewHolder holder = (NumberViewHolder) view.getTag();
            holder.contact = null;
            Conversation.removeListener(holder);
        }

        /**
         * describe at {@link ArrayAdapter#getView(int, View, ViewGroup)}.
         *
         * @param pos    the position of view at list adapter
         * @param view   the recycled view, maybe null
         * @param vGroup the parent view group
         */
        @Override
        public View getView(int pos, View view, ViewGroup vGroup) {
            NumberViewHolder viewHolder;
            // On a fresh view the holder is built once and stored as the tag; recycled views get
            // their holder back from the tag.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.list_item_private_numbers, vGroup, false);
                viewHolder = new NumberViewHolder();
                viewHolder.contactLayout = view.findViewById(R.id.layout_contact);
                viewHolder.nameText = (TextView) view.findViewById(R.id.text_name);
                viewHolder.numberText = (TextView) view.findViewById(R.id.text_number);
                viewHolder.deleteButton = view.findViewById(R.id.img_delete);

                // Both listeners are the adapter itself, and onClick tells the two apart by view
                // id.
                viewHolder.contactLayout.setOnClickListener(this);
                viewHolder.deleteButton.setOnClickListener(this);

                view.setTag(viewHolder);
            } else {
                viewHolder = (NumberViewHolder) view.getTag();
            }

            Conversation contact = getItem(pos);
            // The holder is bound before it is registered, so any change callback it receives can
            // compare against the contact it shows.
            viewHolder.bindContact(contact);
            Conversation.addListener(viewHolder);
            return view;
        }
    }

    /**
     * Caches one row's views and the Conversation shown in it, and redraws the row when that
     * conversation changes.
     */
    private class NumberViewHolder implements Conversation.ConversationListener {
        View contactLayout;
        TextView nameText;
        TextView numberText;
        View deleteButton;
        Conversation contact;

        /**
         * Shows the contact's name and number in this row.
         *
         * @param contact a contact
         */
        private void bindContact(Conversation contact) {
            String displayName = contact.getFullName();
            String displayNumber = contact.getAddress();
            // Example: with full name "Alice" and address "12345" the name and the number are
            // shown on two lines; with an empty name, or a name equal to the address ignoring
            // case, only the address is shown and the second line is hidden.
            if (!TextUtils.isEmpty(displayName) && !displayName.equalsIgnoreCase(displayNumber)) {
                numberText.setVisibility(View.VISIBLE);
                nameText.setText(displayName);
                numberText.setText(displayNumber);
            } else {
                numberText.setVisibility(View.GONE);
                nameText.setText(displayNumber);
            }
            this.contact = contact;
            // for callbacks
            contactLayout.setTag(contact);
            deleteButton.setTag(contact);
        }

        /**
         * describe at {@link Conversation.ConversationListener#
         * onConversationChanged(Conversation)}.
         *
         * @param conversation the changed conversation
         */
        @Override
        public void onConversationChanged(Conversation conversation) {
            // Every registered holder hears about every conversation; PhoneNumberUtils.compare
            // matches addresses that differ only in formatting, and any other conversation is
            // ignored.
            if (!PhoneNumberUtils.compare(conversation.getAddress(), contact.getAddress())) {
                return;
            }
            // Rebinding is posted with runOnUiThread, so the views are touched on the UI thread
            // whatever thread delivers the callback.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bindContact(contact);
                }
            });
        }
    }

    /**
     * Runs provider queries in the background; AsyncQueryHandler delivers onQueryComplete on the
     * thread that created it, which is the UI thread because it is built in onCreate.
     */
    private class PrivateQueryHandler extends AsyncQueryHandler {

        public PrivateQueryHandler(ContentResolver cr) {
            super(cr);
        }

        /**
         * Called when an asynchronous query is completed.
         *
         * @param token  the token to identify the query, passed in from
         *               {@link #startQuery}.
         * @param cookie the cookie object that's passed in from
         *               {@link #startQuery}.
         * @param cursor The cursor holding the results from the query.
         */
        @Override
        protected void onQueryComplete(final int token, Object cookie, Cursor cursor) {
            super.onQueryComplete(token, cookie, cursor);
            // Token 7002 comes from addNumbers and token 7001 from deleteNumber; the cookie is a
            // different type for each, a Set for 7002 and a String for 7001.
            switch (token) {
                case 7002:
                    // A null cursor means there is nothing to move and no dialog to show.
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            // The cursor has at least one row and is handed on to
                            // MessageMover2 without being closed here. Only an empty cursor
                            // is closed in this branch.
                            MessageMover2.start(PrivateNumberActivity.this, cursor);
                        } else {
                            cursor.close();
                        }
                    }
                    break;
                case 7001:
                    // moved is true when the private query for the address returned at least one
                    // row; only that matters, so the cursor is closed at once.
                    final boolean moved = (cursor != null && cursor.moveToFirst());
                    if (cursor != null) {
                        cursor.close();
                    }
                    // The cookie is the number that deleteNumber passed to startQuery.
                    final String address = (String) cookie;
                    // Ask for confirmation
                    final MmsDialog dialog = new MmsDialog(PrivateNumberActivity.this);
                    dialog.show();
                    // With messages present, the dialog warns that the conversation will go back
                    // to the inbox; otherwise it only asks whether to remove the contact.
                    if (moved) {
                        dialog.setMessage(R.string.conv_of_this_contact_be_moved_to_inbox);
                        dialog.setTitleText(R.string.remove_contact_out_of_private);
                    } else {
                        dialog.setTitleText(R.string.title_activity_privatebox_number);
                        dialog.setMessage(R.string.remove_contact_out_of_private);
                    }
                    dialog.setOkListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (moved) {
                                // The list refresh waits for onDone, after MessageMover finishes,
                                // and Conversation2 is refreshed before it.
                                MessageMover.start(PrivateNumberActivity.this, address, new MessageMover.MoveListener() {
                                    @Override
                                    public void onDone() {
                                        Conversation2.refresh(MmsApp.getInstance());
                                        refreshList();
                                    }
                                });
                            } else {
                                // With no messages to move, the address is deleted directly and
                                // the list is reloaded at once.
                                MmsProviderContract.PrivateAddresses.deleteAddress(getApplicationContext(), address);
                                refreshList();
                            }
                            dialog.dismiss();
                        }
                    });
                    dialog.setCancelListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    break;
            }
        }
    }

    @Override
    protected boolean isPasswordProtected() {
        return true;
    }

    /**
     * describe at {@link android.app.Activity#onCreate(Bundle)}.
     *
     * @param savedInstanceState the previous data
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE is added before setContentView, so the screen is protected from its first
        // frame.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_privatebox_numbers);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setElevation(0);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.color_privatebox));
        StatusBarUtils.setStatusBarColor(this, getResources().getColor(R.color.color_privatebox));
        // The elevation is given in dp and turned into pixels; for example, density 2.0 gives 4 *
        // 2.0 = 8 px.
        actionBar.setElevation(4 * getResources().getDisplayMetrics().density);
        // The handler must exist before any add or delete, because addNumbers and deleteNumber
        // both use it.
        queryHandler = new PrivateQueryHandler(getContentResolver());
        listView = (ListView) findViewById(R.id.list_privatebox_numbers);
        // When the adapter has no rows, the list shows text_empty instead.
        listView.setEmptyView(findViewById(R.id.text_empty));
        coverView = findViewById(R.id.cover);
        addButton = (FloatingActionButton) findViewById(R.id.add);
        addButton.setColor(getResources().getColor(R.color.color_privatebox));
        addNumberView = findViewById(R.id.add_number);
        addFromContactsView = findViewById(R.id.add_from_contacts);
        addFromMessagesView = findViewById(R.id.add_from_messages);
    }

    /**
     * describe at {@link android.app.Activity#onStart()}.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The list is reloaded each time the activity becomes visible again, for example after
        // returning from the compose screen or a picker.
        refreshList();
    }

    @Override
    protected void onDestroy() {
        // Conversation keeps its listeners in a static registry reached through
        // Conversation.addListener, so the visible rows are removed before the activity goes away.
        releaseRowListeners();
        super.onDestroy();
    }

    /**
     * Only the rows attached to the list are walked; rows already sent to the scrap heap were
     * unregistered in onMovedToScrapHeap.
     */
    private void releaseRowListeners() {
        for (int i = 0; i < listView.getChildCount(); i++) {
            Object tag = listView.getChildAt(i).getTag();
            if (tag instanceof NumberViewHolder) {
                Conversation.removeListener((NumberViewHolder) tag);
            }
        }
    }


    /**
     * Stores every new number in the private address list and builds a query URI with one
     * participant parameter for each number actually added. The 7002 lookup then returns the
     * existing messages that MessageMover2 should move.
     */
    private void addNumbers(Set<String> numbers) {
        Uri.Builder uriBuilder = MmsProviderContract.Conversations.conversationsMessagesUri.buildUpon();
        boolean addNumberExisted = false;
        boolean addNumberFromBlacklist = false;
        for (String number : numbers) {
            // Each number is first passed through StringUtils.processVietnamesePhoneNumber, so the
            // duplicate check, the blacklist check and the stored value all use the same processed
            // string.
            number = StringUtils.processVietnamesePhoneNumber(number);
            // A number already in the private list is skipped and only sets the flag used by the
            // toast below.
            if (MmsProviderContract.PrivateAddresses.containsAddress(this, number)) {
                addNumberExisted = true;
                continue;
            }
            // Blacklisted numbers are never made private; they are skipped the same way.
            if (Blacklist.contains(number)) {
                addNumberFromBlacklist = true;
                continue;
            }
            MmsProviderContract.PrivateAddresses.addAddress(getApplicationContext(), number);
            uriBuilder.appendQueryParameter("participant", number);
        }
        // The list is reloaded straight after the inserts, before the message lookup finishes.
        refreshList();

        // Any pending lookup from an earlier batch is dropped, so only the latest batch reaches
        // MessageMover2.
        queryHandler.cancelOperation(7002);
        // The whole input set goes along as the cookie; in onQueryComplete a cursor with rows goes
        // to MessageMover2, and an empty one is closed.
        queryHandler.startQuery(7002, numbers, uriBuilder.build(),
                null, null, null, null);
        // Each check ends in continue, so a batch of one number can set at most one flag; for
        // larger batches, skipped numbers are dropped without a message.
        if (numbers.size() == 1) {
            if (addNumberFromBlacklist)
                Toast.makeText(this, R.string.can_not_add_private_from_blacklist, Toast.LENGTH_LONG).show();
            else if (addNumberExisted)
                Toast.makeText(this, R.string.can_not_add_private_from_existed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * describe at {@link BaseTransitionActivity#onActivityResult(int, int, Intent)}.
     *
     * @param reqCode        the request code, for the result
     * @param resultCode     the result from require activity
     * @param returnedIntent the returned data
     */
    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(reqCode, resultCode, returnedIntent);
        switch (reqCode) {
            case 9001:
                // Both picker results set the inherited unlocked flag, whatever the result code.
                unlocked = true;
                if (resultCode == Activity.RESULT_OK && returnedIntent != null
                        && returnedIntent.hasExtra("numbers")) {
                    PickNumberFromMessagesActivity.NumberResults results = returnedIntent.getParcelableExtra("numbers");
                    // The HashSet drops repeated numbers before they reach addNumbers.
                    Set<String> numbers = new HashSet<>();
                    for (String n : results.getNumbers())
                        numbers.add(n);
                    addNumbers(numbers);
                }
                break;
            case 9002:
                unlocked = true;
                if (resultCode == Activity.RESULT_OK && returnedIntent != null
                        && returnedIntent.hasExtra("extra_contact_picker")) {
                    ArrayList<SelectableContact> contactSelected =
                            returnedIntent.getParcelableArrayListExtra("extra_contact_picker");
                    // Each picked contact gives its phone through getPhone; two contacts with the
                    // same phone end up as one entry.
                    Set<String> numbers = new HashSet<>();
                    for (SelectableContact sc : contactSelected) {
                        numbers.add(sc.getPhone());
                    }
                    addNumbers(numbers);
                }
                break;
        }
    }

    /**
     * describe at {@link View.OnClickListener#onClick(View)}.
     *
     * @param v #View at onClick
     */
    @Override
    public void onClick(View v) {
        // The three add options each have a button id and a text id that share one case, so
        // tapping either part does the same thing.
        switch (v.getId()) {
            case R.id.add:
                toggleMenu(v);
                break;
            case R.id.btn_add_phone_number:
            case R.id.add_number_textview:
                // addButton.performClick() first collapses the menu through the R.id.add case,
                // then the chosen action starts.
                addButton.performClick();
                MmsDialog.createNumberInputDialog(PrivateNumberActivity.this, getString(R.string.add_new_private_number),
                        new MmsDialog.DialogListener() {
                            @Override
                            public void onCancel(MmsDialog dialog) {
                                dialog.dismiss();
                            }

                            @Override
                            public void onOk(MmsDialog dialog, String number) {
                                dialog.dismiss();
                                Set<String> numbers = new HashSet<String>();
                                // The typed number is wrapped in a set of one, so it goes through
                                // the same checks and toasts as picked numbers.
                                numbers.add(number);
                                addNumbers(numbers);
                            }
                        });
                ActionLogger.log(PrivateNumberActivity.this, "1071402");
                break;
            case R.id.btn_add_from_contact:
            case R.id.add_from_contacts_textview:
                addButton.performClick();
                // The picked contacts come back in onActivityResult under request code 9002.
                ContactPickerActivity.start(this, 7, 9002);
                ActionLogger.log(PrivateNumberActivity.this, "1071401");
                break;
            case R.id.btn_add_from_sms:
            case R.id.add_from_messages_textview:
                addButton.performClick();
                // The picked numbers come back in onActivityResult under request code 9001.
                PickNumberFromMessagesActivity.start(this,
                        getString(R.string.title_activity_privatebox_number), 10, 9001);
                ActionLogger.log(PrivateNumberActivity.this, "1071403");
                break;
            case R.id.cover:
                addButton.performClick();
                break;
            default:
                break;
        }
    }

    private void toggleMenu(View v) {
        // The same three option views, in this order, slide in when the menu expands and slide out
        // when it collapses.
        View arr[] = {addFromMessagesView, addNumberView, addFromContactsView};
        if (menuExpanded) {
            // On collapse the cover fades out and is set to GONE only when the fade ends, so it
            // keeps catching taps until then.
            AlphaAnimation a = new AlphaAnimation(1, 0);
            a.setDuration(200);
            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    coverView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            coverView.startAnimation(a);
            for (int i = 0; i < 3; i++)
            {
                final View target = arr[i];
                // Each option slides down by its distance from the add button; for example, an
                // option at top 300 with the button at top 700 moves 400 px, ending over the
                // button.
                TranslateAnimation a1 = new TranslateAnimation(0, 0, 0, Math.abs(target.getTop() - v.getTop()));
                a1.setInterpolator(new AccelerateDecelerateInterpolator());
                a1.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The animation does not change the view's real position, so hiding it
                        // when the animation ends stops it from jumping back into view.
                        target.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                a1.setDuration(250);
                target.startAnimation(a1);
            }
            // The add button rotates back to 0 on collapse and to -45 on expand, so its angle
            // shows the menu state.
            v.animate().rotation(0).setDuration(150).start();
            menuExpanded = false;
        } else {
            ActionLogger.log(this, "1071303");
            AlphaAnimation a = new AlphaAnimation(0, 1);
            a.setDuration(200);
            // The cover is made visible before its fade-in starts, because an alpha animation has
            // no effect on a GONE view.
            coverView.setVisibility(View.VISIBLE);
            coverView.startAnimation(a);
            for (int i = 0; i < 3; i++) {
                final View target = arr[i];
                // Expanding plays the collapse slide in reverse: each option starts at the
                // button's offset and slides up to its place.
                TranslateAnimation a1 = new TranslateAnimation(0, 0, Math.abs(target.getTop() - v.getTop()), 0);
                a1.setInterpolator(new AccelerateDecelerateInterpolator());
                a1.setDuration(250);
                target.setVisibility(View.VISIBLE);
                target.startAnimation(a1);
            }
            v.animate().rotation(-45).setDuration(150).start();
            menuExpanded = true;
        }
    }

    /**
     * refresh cursor and fresh data
     */
    private void refreshList() {
        // A stored address whose Conversation.get returns null is left out, so the list can have
        // fewer rows than stored addresses.
        List<String> conversationAddress = MmsProviderContract.PrivateAddresses.getAllAddresses(this);
        List<Conversation> conversations = new ArrayList<>();
        for (String address : conversationAddress) {
            Conversation c = Conversation.get(address, false);
            if (c != null) {
                conversations.add(c);
            }
        }

        // prepare adapter
        NumberListAdapter adapter = new NumberListAdapter(this, conversations);
        // the adapter also releases the listeners of recycled rows
        releaseRowListeners();
        // Setting the new adapter replaces every row, so the old rows are unhooked just before it;
        // the recycler listener then unhooks the new adapter's rows as they are scrapped.
        listView.setAdapter(adapter);
        listView.setRecyclerListener(adapter);
    }

    /**
     * delete Number at #Private
     *
     * @param number number to delete
     */
    private void deleteNumber(String number) {
        // An empty or null number starts no lookup and shows no dialog.
        if (TextUtils.isEmpty(number))
            return;
        // The number is appended to privateUri and only _id is asked for; onQueryComplete only
        // checks whether any row came back.
        Uri uri = Uri.withAppendedPath(MmsProviderContract.Conversations.privateUri, number);
        // Cancelling the pending 7001 lookup means that quick taps on several delete icons lead to
        // a dialog for the last number only.
        queryHandler.cancelOperation(7001);
        queryHandler.startQuery(7001, number, uri,
                new String[]{"_id"},
                null, null, null);
    }
}
