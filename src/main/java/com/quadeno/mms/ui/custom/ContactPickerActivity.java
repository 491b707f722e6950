/*
 * Lets the user pick phone contacts from tabbed pages and returns the chosen ones to the caller.
 * onCreate builds three pages (all phone numbers, starred contacts, a group picker) and starts
 * background ContactLoadTask instances. Each task groups its contacts by initial letter, flattens
 * them with section headers into the shared sectionedContacts and sectionOffsets maps, and on
 * completion refreshSection copies that page's list into its ContactPickerHelper. Bit flags in the
 * launch intent decide which numbers are skipped and whether the last tab shows, and the done
 * action gathers selected contacts from all three pages into the result.
 */
package com.quadeno.mms.ui.custom;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.quadeno.callsmsblocker.Blacklist;
import com.quadeno.mms.R;
import com.quadeno.mms.providers.MmsProviderContract;
import com.quadeno.mms.ui.BaseTransitionActivity;
import com.quadeno.mms.ui.contact.ContactPickerHelper;
import com.quadeno.mms.ui.contact.SelectableContact;
import com.quadeno.mms.view.NewRobotoTextView;
import com.quadeno.mms.view.PagerSlidingTabStrip;

import app.util.CharUtils;
import app.util.IoUtils;
import app.logging.ActionLogger;
import app.model.Conversation;
import app.groups.GroupPickerView;
import statusbar.StatusBarUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ContactPickerActivity extends BaseTransitionActivity
        implements TextWatcher, OnFocusChangeListener, Conversation.ConversationListener, SearchView.OnQueryTextListener,
        SearchView.OnSuggestionListener, OnClickListener, ViewPager.OnPageChangeListener {

    public static final String[] PHONE_PROJECTION = {Phone.NUMBER, Phone.DISPLAY_NAME, Phone.LABEL,
            Phone.CONTACT_ID};
    public static final String[] STARRED_PROJECTION = {Contacts._ID, Contacts.DISPLAY_NAME, Contacts.STARRED};

    public static final Uri PHONE_CONTENT_URI = Phone.CONTENT_URI;

    /**
     * Item id given to the search entry that onPrepareOptionsMenu adds by hand.
     */
    private static int MENU_SEARCH_ID = 100;
    /**
     * Keyed by "key_people" or "key_favorite"; each value is a flattened list in which section
     * header entries sit in front of their contacts.
     */
    public HashMap<String, ArrayList<SelectableContact>> sectionedContacts;
    /**
     * Same keys as sectionedContacts; each value holds the list positions of the header entries.
     */
    public HashMap<String, ArrayList<Integer>> sectionOffsets;
    private String[] tabTitles;
    private ViewPager viewPager;
    /**
     * Page views in tab order (people, favorites, recent group picker), so a pager position
     * indexes straight into this list.
     */
    private ArrayList<View> pageViews;
    private ContactLoadTask peopleLoader, favoriteLoader, otherLoader;
    private ContactPagerAdapter pagerAdapter;
    private ContactPickerHelper peopleAdapter, favoriteAdapter;
    private GroupPickerView recentAdapter;
    public SearchView searchView;
    public boolean isSearching = false;
    /**
     * Runs on the main thread from onPostExecute. It refreshes a page only once both shared maps
     * exist and hold at least one stored result.
     */
    private ContactLoadListener loadListener = new ContactLoadListener() {
        @Override
        public void onContactsLoaded(int loadType) {
            if (sectionedContacts != null && !sectionedContacts.isEmpty() &&
                    sectionOffsets != null && !sectionOffsets.isEmpty()) {

                refreshSection(sectionedContacts, sectionOffsets, loadType);
            }
        }
    };

    private Typeface typeface;
    private boolean skipSearchLog = false;

    /**
     * Flags read from the launch extra; with no extra the value is 0, so no number is skipped and
     * every tab shows.
     */
    private int getPickAction() {
        return getIntent().getIntExtra("PickNumberFromMessagesActivity.EXTRA_ACTION", 0);
    }

    /**
     * Hands the adapters shallow copies of the stored lists, so a later put into the shared maps
     * does not change the list an adapter already holds. Any pickType other than PEOPLE or
     * FAVORITES, such as OTHER_NUMBERS, matches no branch and changes nothing.
     */
    private void refreshSection(HashMap<String, ArrayList<SelectableContact>> sectContacts,
                                HashMap<String, ArrayList<Integer>> sectOffsets, int pickType) {
        if (pickType == ContactLoadTask.PEOPLE) {
            ArrayList<SelectableContact> contacts = (ArrayList<SelectableContact>) sectContacts.get(
                    "key_people").clone();
            ArrayList<Integer> offsets = (ArrayList<Integer>) sectOffsets.get(
                    "key_people").clone();

            peopleAdapter.setContacts(contacts);
            peopleAdapter.setSectionPositions(offsets);
            peopleAdapter.adapter.notifyDataSetChanged();
            peopleAdapter.hideEmptyLayout();

            peopleAdapter.attachEmptyView();
        } else if (pickType == ContactLoadTask.FAVORITES) {
            ArrayList<SelectableContact> contacts = (ArrayList<SelectableContact>) sectContacts.get(
                    "key_favorite").clone();
            ArrayList<Integer> offsets = (ArrayList<Integer>) sectOffsets.get(
                    "key_favorite").clone();

            favoriteAdapter.setContacts(contacts);
            favoriteAdapter.setSectionPositions(offsets);

            favoriteAdapter.adapter.notifyDataSetChanged();
            favoriteAdapter.hideEmptyLayout();
            favoriteAdapter.attachEmptyView();
        }
    }

    /**
     * Called from the loaders on their background threads. The checks are independent bits:
     * pickAction 3 runs both checks, while 4 runs neither.
     */
    private boolean shouldSkipContact(String number, int pickAction) {
        // Flag 1: numbers in the blacklist are skipped
        if (IoUtils.hasFlag(pickAction, 1)) {
            if (Blacklist.contains(number)) {
                return true;
            }
        }

        // Flag 2: private box numbers are skipped
        if (IoUtils.hasFlag(pickAction, 2)) {
            if (MmsProviderContract.PrivateAddresses.containsAddress(this, number)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Launches the picker for a result; the chosen contacts come back in "extra_contact_picker"
     * when RESULT_OK is set.
     */
    public static void start(Activity context, int pickAction, int requestCode) {
        Intent intent = new Intent(context, ContactPickerActivity.class);
        intent.putExtra("PickNumberFromMessagesActivity.EXTRA_ACTION", pickAction);
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * Sums the sizes of the three pages' selection lists, or returns 0 when either contact helper
     * has no selection list.
     */
    public int getSelectedCount() {
        if (peopleAdapter.selectedContacts == null
                || favoriteAdapter.selectedContacts == null) {

            return 0;
        }

        int count = peopleAdapter.selectedContacts.size() + favoriteAdapter.selectedContacts.size() +
                recentAdapter.selectedContacts.size();

        return count;
    }

    public boolean isSearching() {
        return isSearching;
    }

    /**
     * Shows the plain picker title at zero, otherwise the formatted "selected" string with the
     * count filled in.
     */
    public void updateTitle() {
        int count = getSelectedCount();
        if (count == 0) {
            getSupportActionBar().setTitle(R.string.contact_picker);
        } else {
            getSupportActionBar().setTitle(String.format(getString(R.string.selected), count));
        }
    }

    @Override
    public boolean onQueryTextChange(String search) {
        peopleAdapter.adapter.getFilter().filter(search);
        favoriteAdapter.adapter.getFilter().filter(search);
        return true;
    }

    @Override
    public void onBackPressed() {
        // While searching, back only leaves search mode. skipSearchLog is set before the collapse
        // so that the focus listener, on losing focus, does not log its own event as well;
        // rebuilding the menu then creates a fresh search view.
        if (isSearching && searchView != null) {
            skipSearchLog = true;
            searchView.onActionViewCollapsed();
            searchView.setQuery("", false);
            isSearching = false;
            supportInvalidateOptionsMenu();
            ActionLogger.log(ContactPickerActivity.this, "1060902");
            return;
        }
        super.onBackPressed();
        ActionLogger.log(ContactPickerActivity.this, "10607");
    }

    @Override
    public void onClick(View view) {
        // Registered in onPrepareOptionsMenu as the search view's click listener, so tapping the
        // search icon enters search mode.
        isSearching = true;
    }

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_contact_picker);
        ActionBar bar = getSupportActionBar();
        bar.setTitle(R.string.contact_picker);
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setElevation(0);

        // Paired with removeListener in onDestroy.
        Conversation.addListener(this);
        StatusBarUtils.setupStatusBar(this);

        typeface = NewRobotoTextView.getTypeface(this, "normal");

        tabTitles = getResources().getStringArray(R.array.tabPicker);
        viewPager = (ViewPager) findViewById(R.id.pager);
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);

        pageViews = new ArrayList<>();

        peopleAdapter = new ContactPickerHelper(this, getApplicationContext(), 1);
        pageViews.add(peopleAdapter.getRootView());

        favoriteAdapter = new ContactPickerHelper(this, getApplicationContext(), 2);
        pageViews.add(favoriteAdapter.getRootView());

        recentAdapter = new GroupPickerView(this, getApplicationContext());
        pageViews.add(recentAdapter.getGroupPickerView());

        // Must exist before viewPager.setAdapter, since the pager asks it for the page count right
        // away.
        pagerAdapter = new ContactPagerAdapter();

        // Flag 4 hides the last tab
        int pickAction = getPickAction();
        pagerAdapter.hideLastPage = IoUtils.hasFlag(pickAction, 4);

        viewPager.setAdapter(pagerAdapter);

        tabs.setShouldExpand(true);
        tabs.setViewPager(viewPager);
        tabs.setIndicatorColor(getResources().getColor(android.R.color.white));

        tabs.setTypeface(typeface, 0);
        tabs.setTextSize(IoUtils.dpToPx(14));
        tabs.setDeactivateTextColor(getResources().getColor(R.color.text_tab_selector));
        tabs.setOnPageChangeListener(this);

        // The loads run in parallel on the thread pool, which is why storeResults writes into the
        // shared maps under a lock.
        peopleLoader = new ContactLoadTask(getApplicationContext(), loadListener, ContactLoadTask.PEOPLE);
        peopleLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        if (favoriteLoader != null) {
            favoriteLoader.cancel(true);
        }
        favoriteLoader = new ContactLoadTask(getApplicationContext(), loadListener, ContactLoadTask.FAVORITES);
        favoriteLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        otherLoader = new ContactLoadTask(getApplicationContext(), loadListener, ContactLoadTask.OTHER_NUMBERS);
        otherLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Recolors the action bar, status bar and tab strip when privateBox is set.
        if (privateBox) {
            Drawable colorDrawable = getResources().getDrawable(R.color.color_privatebox);
            bar.setBackgroundDrawable(colorDrawable);
            StatusBarUtils.setStatusBarColor(this, getResources().getColor(R.color.color_privatebox));
            tabs.setBackgroundColor(getResources().getColor(R.color.color_privatebox));
        }

    }

    @Override
    protected void onDestroy() {
        Conversation.removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onFocusChange(View view, boolean focus) {
        if (focus) {
            favoriteAdapter.getListView().setIndexBarVisibility(false);
            peopleAdapter.getListView().setIndexBarVisibility(false);
        } else {
            favoriteAdapter.getListView().setIndexBarVisibility(true);
            peopleAdapter.getListView().setIndexBarVisibility(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:

                finish();
                ActionLogger.log(ContactPickerActivity.this, "10607");
                break;

            case R.id.action_done:

                // The result holds people first, then favorites, then recent selections, and each
                // taken contact's selected flag is cleared as it is added.
                ArrayList<SelectableContact> contacts = new ArrayList<SelectableContact>();
                SelectableContact contact;
                for (int i = 0; i < peopleAdapter.selectedContacts.size(); i++) {
                    contact = peopleAdapter.selectedContacts.get(i);
                    if (contact != null && contact.isSelected()) {
                        contacts.add(contact);
                        contact.setSelected(false);
                    }
                }

                for (int i = 0; i < favoriteAdapter.selectedContacts.size(); i++) {
                    contact = favoriteAdapter.selectedContacts.get(i);
                    if (contact != null && contact.isSelected()) {
                        contacts.add(contact);
                        contact.setSelected(false);
                    }
                }

                for (int i = 0; i < recentAdapter.selectedContacts.size(); i++) {
                    contact = recentAdapter.selectedContacts.get(i);
                    if (contact != null && contact.isSelected()) {
                        contacts.add(contact);
                        contact.setSelected(false);
                    }
                }

                // With nothing selected, a toast asks for a selection and the activity stays open;
                // the event is logged in both cases.
                if (contacts.size() > 0) {
                    Intent returnIntent = new Intent();
                    returnIntent.putParcelableArrayListExtra("extra_contact_picker", contacts);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.please_select_contact), Toast.LENGTH_SHORT)
                            .show();
                }
                if (isSearching) {
                    ActionLogger.log(ContactPickerActivity.this, "1060904");
                } else {
                    ActionLogger.log(ContactPickerActivity.this, "1060803");
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt from scratch on every prepare, so each call makes a new SearchView
        // and the searchView field always points at the current one.
        menu.clear();

        searchView = new SearchView(getSupportActionBar().getThemedContext());
        SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) searchView.findViewById(
                R.id.search_src_text);
        searchAutoComplete.setTypeface(typeface);

        // Replace the cursor drawable of the search field
        try {
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchAutoComplete, R.drawable.cursor_search);
        } catch (Exception e) {
            e.printStackTrace();
        }

        searchView.setQueryHint(getString(R.string.search_contacts));
        searchView.setOnQueryTextListener(this);
        searchView.setOnSuggestionListener(this);
        searchView.setOnSearchClickListener(this);

        MenuItem searchItem = menu.add(Menu.FIRST, MENU_SEARCH_ID, Menu.NONE,
                getString(R.string.search_contacts))
                .setIcon(getResources().getDrawable(R.drawable.ic_back_white));
        if (searchItem != null) {
            // 10 is SHOW_AS_ACTION_ALWAYS (2) combined with SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW
            // (8), so the item always shows and expands into the search view.
            MenuItemCompat.setShowAsAction(searchItem, 10);

            searchView.setOnQueryTextFocusChangeListener(new OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        isSearching = true;
                        peopleAdapter.getListView().setIndexBarVisibility(false);
                        skipSearchLog = false;
                    } else {
                        isSearching = false;
                        if (searchView != null) {
                            searchView.onActionViewCollapsed();
                            searchView.setQuery("", false);
                        }
                        peopleAdapter.adapter.notifyDataSetChanged();
                        favoriteAdapter.adapter.notifyDataSetChanged();
                        peopleAdapter.getListView().setIndexBarVisibility(true);
                        if (!skipSearchLog)
                            ActionLogger.log(getApplicationContext(), "1060901");
                    }
                }
            });

            MenuItemCompat.setActionView(searchItem, searchView);
        }
        getMenuInflater().inflate(R.menu.contact_picker, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only loaders that onStop cancelled and cleared are restarted; after onCreate both are
        // non-null, so the first resume starts nothing twice.
        if (peopleLoader == null) {
            peopleLoader = new ContactLoadTask(getApplicationContext(), loadListener, ContactLoadTask.PEOPLE);
            peopleLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        if (favoriteLoader == null) {
            favoriteLoader = new ContactLoadTask(getApplicationContext(), loadListener, ContactLoadTask.FAVORITES);
            favoriteLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A task cancelled before it finishes runs onCancelled rather than onPostExecute, so no
        // section refresh follows, and onResume starts it again.
        if (peopleLoader != null && peopleLoader.getStatus() != AsyncTask.Status.FINISHED) {
            peopleLoader.cancel(true);
            peopleLoader = null;
        }

        if (favoriteLoader != null && favoriteLoader.getStatus() != AsyncTask.Status.FINISHED) {
            favoriteLoader.cancel(true);
            favoriteLoader = null;
        }
    }

    @Override
    public boolean onSuggestionSelect(int suggestionPosition) {
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onConversationChanged(Conversation conv) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Page 0 filters the people list; any other page, the recent page included, filters the
        // favorites list.
        if (viewPager.getCurrentItem() == 0) {
            peopleAdapter.adapter.getFilter().filter(s);
        } else {
            favoriteAdapter.adapter.getFilter().filter(s);
        }
    }

    @Override
    public boolean onSuggestionClick(int pos) {
        return false;
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Serves the prebuilt views in pageViews instead of inflating pages.
     */
    private class ContactPagerAdapter extends PagerAdapter {

        boolean hideLastPage = false;

        @Override
        public int getCount() {
            // Drops the last tab by reporting one page fewer: with three titles only two pages
            // exist, and the recent group picker page is never added.
            return hideLastPage ? (tabTitles.length - 1) : tabTitles.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // The page object returned is the view itself, which isViewFromObject relies on.
            View view = pageViews.get(position);
            ((ViewPager) container).addView(view, 0);

            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // Nothing is saved, so the pager keeps no page state across recreation.
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public int getItemPosition(Object object) {
            // Tells the pager that every page has moved on a data change, so notifyDataSetChanged
            // destroys and re-adds all pages.
            return POSITION_NONE;
        }

    }

    public interface ContactLoadListener {
        void onContactsLoaded(int loadType);
    }

    /**
     * An inner class, so it reaches the activity's shared maps, pick flags and skip check.
     * onPreExecute and onPostExecute run on the main thread; doInBackground runs on a worker.
     */
    public class ContactLoadTask extends AsyncTask<Void, Void, Void> {

        public static final int PEOPLE = 1;
        public static final int FAVORITES = 2;
        /**
         * Loads nothing in doInBackground; its completion still reaches the listener, where
         * refreshSection ignores it.
         */
        public static final int OTHER_NUMBERS = 3;

        private Context context;
        private ContactLoadListener listener;
        private int loadType;
        private ContentResolver resolver;

        public ContactLoadTask(Context con, ContactLoadListener listener, int type) {
            this.listener = listener;
            this.context = con;
            this.loadType = type;
            resolver = con.getContentResolver();
        }

        /**
         * The first character goes through CharUtils.removeAccent; if CharUtils.isAlphabetic
         * accepts the result it is upper-cased and used as the section key, otherwise the contact
         * goes under '#'. A missing list for a key is created on first use.
         */
        private void addToSection(SelectableContact contact, Map<Character, List<SelectableContact>> contacts) {
            List<SelectableContact> contactList = null;
            // An empty name goes into the '#' section.
            char c = TextUtils.isEmpty(contact.getName()) ? '#' : contact.getName().charAt(0);
            c = CharUtils.removeAccent(c);

            if (CharUtils.isAlphabetic(c)) {
                c = CharUtils.toUpperCase(c);
                contactList = contacts.get(c);
                if (contactList == null) {
                    contactList = new ArrayList<SelectableContact>();
                }
                contactList.add(contact);
                contacts.put(c, contactList);
            } else {
                contactList = contacts.get('#');
                if (contactList == null) {
                    contactList = new ArrayList<SelectableContact>();
                }
                contactList.add(contact);
                contacts.put('#', contactList);
            }
        }


        @Override
        protected Void doInBackground(Void... params) {
            if (loadType == PEOPLE) {
                Map<Character, List<SelectableContact>> contacts = loadPhoneContacts();
                storeResults(contacts, "key_people");

            } else if (loadType == FAVORITES) {
                Map<Character, List<SelectableContact>> contacts = loadFavoriteContacts();
                storeResults(contacts, "key_favorite");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            listener.onContactsLoaded(loadType);
        }

        @Override
        protected void onPreExecute() {
            // The first task makes both shared maps. The later ones keep them, so a load that
            // has already stored its results is not dropped.
            if (sectionedContacts != null) return;
            sectionedContacts = new HashMap<String, ArrayList<SelectableContact>>();
            sectionOffsets = new HashMap<String, ArrayList<Integer>>();
        }

        private Map<Character, List<SelectableContact>> loadPhoneContacts() {
            // A TreeMap keeps the sections ordered by character when storeResults walks them.
            Map<Character, List<SelectableContact>> contacts = new TreeMap<Character, List<SelectableContact>>();
            Cursor cur = null;
            int pickAction = getPickAction();

            try {
                // Phone rows come in PROJECTION order: 0 number, 1 display name, 2 label (used as
                // summary), 3 contact id. Each row becomes its own entry, so a contact with two
                // numbers appears twice.
                cur = resolver.query(PHONE_CONTENT_URI, PHONE_PROJECTION, null, null, Phone.DISPLAY_NAME
                        + " COLLATE UNICODE");

                if (cur != null && cur.moveToFirst()) {

                    do {
                        SelectableContact contact;
                        String number = cur.getString(0);

                        // skip numbers excluded by the pick action flags
                        if (shouldSkipContact(number, pickAction)) continue;

                        contact = new SelectableContact();
                        contact.setPhone(number);
                        // Each contact also gets the address of the conversation for its number,
                        // or an empty string when there is no number.
                        contact.setUsernameNumber(TextUtils.isEmpty(number) ? "" : Conversation.get(number, false).getAddress());
                        contact.setName(cur.getString(1));

                        contact.setSummary(cur.getString(2));
                        contact.setId(cur.getInt(3));
                        addToSection(contact, contacts);

                    } while (cur.moveToNext());
                }


            } catch (Exception e) {
                // On a failed query or read, the contacts grouped so far are still returned and
                // the cursor is closed in finally.
                e.printStackTrace();
            } finally {
                if (cur != null)
                    cur.close();
            }

            return contacts;
        }

        private Map<Character, List<SelectableContact>> loadFavoriteContacts() {
            Map<Character, List<SelectableContact>> contacts = new TreeMap<Character, List<SelectableContact>>();

            Cursor contactsCusor = null;
            Cursor cursorPhone;
            try {
                // Selects only contacts whose STARRED column equals 1, ordered by display name.
                contactsCusor = resolver.query(Contacts.CONTENT_URI, STARRED_PROJECTION, Contacts.STARRED + "=?",
                        new String[]{"1"}, Contacts.DISPLAY_NAME + " ASC");

                if (contactsCusor != null) {
                    if (contactsCusor.moveToFirst()) {
                        do {
                            SelectableContact contact;
                            int id = contactsCusor.getInt(0);
                            int pickAction = getPickAction();

                            // A second query per starred contact fetches its phone rows; the
                            // projection is null, so columns are looked up by name.
                            cursorPhone = resolver.query(CommonDataKinds.Phone.CONTENT_URI, null,
                                    CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);

                            if (cursorPhone != null && cursorPhone.getCount() > 0) {
                                // Removes exact repeats of the same number string within one
                                // contact; numbers that differ only in formatting both stay.
                                Set<String> setNumbers = new HashSet<>();
                                while (cursorPhone.moveToNext()) {
                                    String number = cursorPhone.getString(cursorPhone
                                            .getColumnIndex(CommonDataKinds.Phone.NUMBER));

                                    if (setNumbers.contains(number))
                                        continue;

                                    // skip numbers excluded by the pick action flags
                                    if (shouldSkipContact(number, pickAction)) continue;

                                    setNumbers.add(number);
                                    int contactId = cursorPhone.getInt(cursorPhone
                                            .getColumnIndex(CommonDataKinds.Phone.CONTACT_ID));

                                    // An empty number is marked as seen but makes no entry; a kept
                                    // number takes its name from the starred contact row.
                                    if (!TextUtils.isEmpty(number)) {
                                        contact = new SelectableContact();
                                        contact.setPhone(TextUtils.isEmpty(number) ? "" : number);
                                        contact.setUsernameNumber(TextUtils.isEmpty(number) ? "" : Conversation.get(number, false).getAddress());
                                        contact.setName(contactsCusor.getString(1));
                                        contact.setId(contactId);
                                        addToSection(contact, contacts);
                                    }
                                }
                            }
                            // Each per-contact phone cursor is closed before moving to the next
                            // contact.
                            IoUtils.closeQuietly(cursorPhone);
                        } while (contactsCusor.moveToNext());
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reached after a caught exception too, so the starred cursor is closed on both paths.
            IoUtils.closeQuietly(contactsCusor);
            return contacts;
        }

        // Flattens the sections into one list with a header entry per section and records header positions
        private void storeResults(Map<Character, List<SelectableContact>> contacts, String key) {

            ArrayList<Integer> offsets = new ArrayList<Integer>();
            ArrayList<SelectableContact> contactsWithSection = new ArrayList<SelectableContact>();
            int index = 0;

            // The '#' section is written first, before the letter sections.
            List<SelectableContact> listContacts = contacts.get('#');

            if (listContacts != null && !listContacts.isEmpty()) {
                SelectableContact newContact = new SelectableContact(String.valueOf('#'));
                contactsWithSection.add(newContact);
                offsets.add(0);
                index++;
                for (SelectableContact c : listContacts) {
                    contactsWithSection.add(c);
                    index++;
                }
            }

            // Example: '#' holds x, 'A' holds a1 and a2, 'B' holds b1. The list becomes [#, x, A,
            // a1, a2, B, b1] and offsets becomes [0, 2, 5], since index is 2 after the '#' block
            // and 5 after the 'A' block.
            for (Map.Entry<Character, List<SelectableContact>> entry : contacts.entrySet()) {
                char c = entry.getKey();
                if ('#' != c) {
                    listContacts = entry.getValue();
                    if (listContacts != null && !listContacts.isEmpty()) {
                        SelectableContact newContact = new SelectableContact(String.valueOf(c));
                        contactsWithSection.add(newContact);
                        offsets.add(index++);
                        for (SelectableContact contact : listContacts) {
                            contactsWithSection.add(contact);
                            index++;
                        }
                    }
                }
            }

            // The people and favourite loads store into the same maps from two threads.
            synchronized (ContactPickerActivity.this) {
                sectionedContacts.put(key, contactsWithSection);
                sectionOffsets.put(key, offsets);
            }
        }
    }

}
