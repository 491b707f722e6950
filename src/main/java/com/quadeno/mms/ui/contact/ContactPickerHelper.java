/*
 * Builds and runs a list of contacts the user can tick. The constructor inflates the list layout
 * and wires a ContactListAdapter, a pinned header, a preview view and, in mode 1, an index bar
 * into PinnedHeaderListView. Callers hand in rows with setContacts and header positions with
 * setSectionPositions. Each keeps a full copy, so the adapter's filter can narrow
 * displayedContacts and sectionPositions and an empty query can restore them. A tap flips a
 * contact's selected flag, keeps selectedContacts in step, logs an action and asks the hosting
 * ContactPickerActivity to refresh its title.
 */
package com.quadeno.mms.ui.contact;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadeno.callsmsblocker.util.StringUtils;
import com.quadeno.mms.R;
import com.quadeno.mms.ui.custom.ContactPickerActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import app.groups.ContactColors;

import app.logging.ActionLogger;

import app.model.Conversation;

import app.util.CharUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Extends ContextWrapper so that getSystemService in hideKeyboard resolves against the
 * constructor's context; it also receives the list's taps and scroll-state changes.
 */
public class ContactPickerHelper extends ContextWrapper implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    /**
     * emptyLayout starts visible and is hidden only by hideEmptyLayout; emptyView becomes the
     * list's empty view only once attachEmptyView is called.
     */
    public View emptyLayout;
    public TextView emptyView;
    public ContactListAdapter adapter;

    /**
     * Indexes into displayedContacts that are header rows. getItemViewType and isEnabled test
     * membership in this list, so it must change together with displayedContacts. The backup is
     * the unfiltered set, restored when the filter query is empty.
     */
    private List<Integer> sectionPositions = new ArrayList<>();
    private List<Integer> sectionPositionsBackup = new ArrayList<>();
    /**
     * displayedContacts is what the adapter shows and may be a filtered list with inserted header
     * rows; allContacts is the unfiltered copy that every filter pass searches.
     */
    private List<SelectableContact> displayedContacts = new ArrayList<>();
    private List<SelectableContact> allContacts = new ArrayList<>();
    /**
     * Contacts in the order they were ticked. List.remove matches by equals, which
     * SelectableContact does not override, so a contact is removed by identity.
     */
    public List<SelectableContact> selectedContacts = new ArrayList<>();

    private PinnedHeaderListView listView;
    private View rootView;
    private LayoutInflater inflater;
    private Activity activity;
    // 1 shows section headers and the index bar, 2 hides the headers
    private int mode;

    /**
     * Created only in mode 1 and null otherwise, so every use checks for null first.
     */
    private IndexBarView indexBar;

    /**
     * Requires activity to be a ContactPickerActivity, because tap handling and hideKeyboard cast
     * it. The layout is inflated with no parent; the caller must place getRootView in its own
     * hierarchy.
     */
    public ContactPickerHelper(Activity activity, Context context, int mode) {
        super(context);
        this.activity = activity;
        inflater = LayoutInflater.from(context);
        rootView = inflater.inflate(R.layout.list_contact_picker, null);
        listView = rootView.findViewById(R.id.listContact);

        if (selectedContacts != null) {
        	selectedContacts.clear();
        }

        emptyView = rootView.findViewById(R.id.empty);
        emptyLayout = rootView.findViewById(R.id.empty2);

        adapter = new ContactListAdapter(context);
        listView.setAdapter(adapter);

        this.mode = mode;
        emptyLayout.setVisibility(View.VISIBLE);
        // The pinned header is set in every mode. The index bar is only inflated here; it reaches
        // the list later, in setSectionPositions.
        listView.setPinnedHeaderView(inflater.inflate(R.layout.item_contact_picker_header, listView, false));
        if (this.mode == 1) {
            indexBar = (IndexBarView) inflater.inflate(R.layout.index_bar_view, listView, false);
        }
        listView.setPreviewView(inflater.inflate(R.layout.preview_view, listView, false));
        // Scroll events come here rather than to the adapter, so that a drag or fling hides the
        // soft keyboard.
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);
    }

    /**
     * Uses the search view's window token; if the activity has no search view, nothing happens.
     */
    private void hideKeyboard() {
        ViewGroup searchView = ((ContactPickerActivity) activity).searchView;
        if (searchView != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        }
    }

    public PinnedHeaderListView getListView() {
        return listView;
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * Keeps the caller's list object as displayedContacts, which publishResults later clears and
     * refills, and a separate copy as allContacts. Call this before setSectionPositions, which
     * hands displayedContacts to the index bar.
     */
    public void setContacts(List<SelectableContact> contacts) {
        displayedContacts = contacts;
        allContacts = new ArrayList<>(displayedContacts);
    }

    public void attachEmptyView() {
        listView.setEmptyView(emptyView);
    }

    /**
     * Position i indexes displayedContacts directly. isEnabled turns header rows off, so taps
     * reach only contact rows. The handler flips the flag, redraws, and then mirrors the new state
     * in selectedContacts.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        SelectableContact contact = displayedContacts.get(i);
        if (contact != null) {
            contact.setSelected(!contact.isSelected());
            adapter.notifyDataSetChanged();
        }

        boolean searching = ((ContactPickerActivity) activity).isSearching();
        if (contact.isSelected()) {
            selectedContacts.add(contact);

            // The count is read from the activity after this contact was added. Outside a search,
            // a different code is logged for the first tick and for later ones. An untick during a
            // search is not logged.
            int count = ((ContactPickerActivity) activity).getSelectedCount();
            if (!searching) {
                ActionLogger.log(activity, count > 1 ? "1060802" : "10608");
            } else {
                ActionLogger.log(activity, "1060903");
            }
        } else {
            selectedContacts.remove(contact);

            if (!searching) {
                ActionLogger.log(activity, "1060801");
            }
        }

        ((ContactPickerActivity) activity).updateTitle();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only touch-driven scrolling and flings hide the keyboard; settling back to idle does
        // not.
        if (scrollState == SCROLL_STATE_FLING || scrollState == SCROLL_STATE_TOUCH_SCROLL) {
            hideKeyboard();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    public void hideEmptyLayout() {
        emptyLayout.setVisibility(View.GONE);
    }

    /**
     * Takes the caller's list as the live set of header positions and a copy as the backup that an
     * empty query restores. In mode 1 this call is also what attaches the index bar, so the bar
     * cannot appear before it. The positions must point at header rows in the list given to
     * setContacts.
     */
    public void setSectionPositions(List<Integer> sectionPositions) {
        this.sectionPositions = sectionPositions;
        sectionPositionsBackup = new ArrayList<>(this.sectionPositions);
        if (indexBar != null) {
            indexBar.setData(listView, displayedContacts, this.sectionPositions);
            listView.setIndexBarView(indexBar);
        }
    }

    /**
     * Holds no rows of its own: every method reads the outer displayedContacts and
     * sectionPositions, so any code that changes those lists must then call notifyDataSetChanged.
     * Its scroll callbacks do nothing.
     */
    public class ContactListAdapter extends BaseAdapter implements AbsListView.OnScrollListener,
            Filterable {

        private Context context;
        private LayoutInflater inflater;

        public ContactListAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // The count includes header rows as well as contacts.
            return displayedContacts.size();
        }

        @Override
        public Filter getFilter() {
            // Returns a new Filter on each call. As android.widget.Filter does, performFiltering
            // runs on a worker thread and only reads allContacts; publishResults runs on the UI
            // thread and rewrites the displayed lists.
            return new Filter() {
                // Passes each character through CharUtils.removeAccent, one at a time. The same
                // mapping is applied to both the query parts and the names, so the second pattern
                // compares like with like.
                private String normalize(String text) {
                    StringBuilder stringBuilder = new StringBuilder();
                    int length = text.length();
                    for (int i = 0; i < length; i++)
                        stringBuilder.append(CharUtils.removeAccent(text.charAt(i)));

                    return stringBuilder.toString();
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    List<SelectableContact> tempContacts = new ArrayList<>();

                    // A null or empty query yields an empty result. publishResults handles that
                    // case by restoring the full list rather than showing nothing.
                    if (!TextUtils.isEmpty(constraint)) {
                        // The query is trimmed, lowercased and split on single whitespace
                        // characters. A run of several spaces gives empty parts; these quote to
                        // empty groups, which match anything.
                        String queryParts[] = constraint.toString().trim().toLowerCase().split("\\s");
                        StringBuilder stringBuilder = new StringBuilder();
                        StringBuilder regex = new StringBuilder();
                        StringBuilder regex2 = new StringBuilder();

                        // Each part becomes a quoted group followed by .*, so the parts must occur
                        // in query order with anything between them. regex keeps the parts as
                        // typed; regex2 uses their removeAccent forms.
                        regex.append(".*");
                        regex2.append(".*");
                        for (int i = 0; i < queryParts.length; i++) {
                            queryParts[i] = queryParts[i].trim();
                            stringBuilder.append(queryParts[i]);
                            if (i < queryParts.length - 1) stringBuilder.append(" ");

                            regex.append("(" + Pattern.quote(queryParts[i]) + ")");
                            regex.append(".*");
                            regex2.append("(" + Pattern.quote(normalize(queryParts[i])) + ")");
                            regex2.append(".*");
                        }
                        // From here on, constraint holds the lowercased, rejoined query. For "Van
                        // An" it is "van an", so the startsWith fallback below compares the raw
                        // name against lowercase text.
                        constraint = stringBuilder.toString();

                        // matches() must cover the whole name, so the leading \b is tested only at
                        // the name's first character. For "van an", pattern2 is
                        // \b.*(\Qvan\E).*(\Qan\E).*, and it matches "Nguyen Van An"
                        // case-insensitively.
                        String matcher = new StringBuilder().append("\\b").append(regex2.toString()).toString();
                        String matcher2 = new StringBuilder().append("\\b").append(regex.toString()).toString();
                        Pattern pattern = Pattern.compile(matcher, Pattern.CASE_INSENSITIVE);
                        Pattern pattern2 = Pattern.compile(matcher2, Pattern.CASE_INSENSITIVE);

                        String phoneSearchString;
                        // Contacts without a phone number are never returned. The tests run in
                        // order: the as-typed pattern on the raw name, the mapped pattern on the
                        // mapped name, a plain name prefix, and then a phone prefix. The first hit
                        // adds the contact once.
                        for (int i = 0, n = allContacts.size(); i < n; i++) {
                            synchronized (this) {
                                SelectableContact contact = allContacts.get(i);
                                String phoneNumber = contact.getPhone();
                                if (!TextUtils.isEmpty(phoneNumber)) {
                                    String contactName = contact.getName();
                                    if (pattern2.matcher(contactName).matches())
                                        tempContacts.add(contact);
                                    else if (pattern.matcher(normalize(contactName)).matches())
                                        tempContacts.add(contact);
                                    else if (contactName.startsWith(constraint.toString()))
                                        tempContacts.add(contact);
                                    else {
                                        // Both the stored number and the query go through the same
                                        // StringUtils helper before the prefix test. A query that
                                        // fits no name pattern can therefore still match on the
                                        // number.
                                        phoneSearchString = StringUtils.processVietnamesePhoneNumber(phoneNumber);
                                        String phoneConstraint = StringUtils.processVietnamesePhoneNumber(constraint.toString());

                                        if (phoneSearchString.startsWith(phoneConstraint)) {
                                            tempContacts.add(contact);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    results.values = tempContacts;
                    results.count = tempContacts.size();

                    return results;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Rebuilds the two displayed lists in place and then notifies. The index bar
                    // holds these same list objects, so the filtered branch updates it without a
                    // new setData call.
                    synchronized (this) {
                        displayedContacts.clear();
                        sectionPositions.clear();

                        // For an empty query, restore fresh copies of the unfiltered rows and
                        // header positions, and rebind the index bar to the new list objects.
                        if (TextUtils.isEmpty(constraint)) {
                            sectionPositions = new ArrayList<>(sectionPositionsBackup);
                            displayedContacts = new ArrayList<>(allContacts);

                            if (indexBar != null) {
                                indexBar.setData(listView, displayedContacts, sectionPositions);
                            }
                        } else {
                            try {
                                List<SelectableContact> contacts = (List<SelectableContact>) results.values;
                                if (contacts != null && !contacts.isEmpty()) {
                                    // A section key is always one character, never empty, so the
                                    // first match always gets a header.
                                    String lastSection = "";

                                    for (SelectableContact contact : contacts) {
                                        // The section key is the name's first character,
                                        // upper-cased and passed through CharUtils.removeAccent.
                                        // Empty names, and keys that CharUtils.isAlphabetic
                                        // rejects, go under '#'. A header is inserted whenever the
                                        // key differs from the previous match's key, so matches
                                        // keep their filtered order. For names An, Anh, Binh with
                                        // keys A, A, B, the rows are [A, An, Anh, B, Binh] and the
                                        // positions are [0, 3].
                                        char c = TextUtils.isEmpty(contact.getName()) ? '#' : CharUtils.toUpperCase(contact.getName().charAt(0));
                                        c = CharUtils.removeAccent(c);
                                        String section = CharUtils.isAlphabetic(c) ? String.valueOf(c) : String.valueOf('#');

                                        if (lastSection.equals(section))
                                            displayedContacts.add(contact);
                                        else {
                                            SelectableContact sectionHeader = new SelectableContact();
                                            sectionHeader.setName(section);

                                            displayedContacts.add(sectionHeader);
                                            displayedContacts.add(contact);

                                            lastSection = section;
                                            // indexOf finds, by identity, the header added just
                                            // before the contact, which is at size minus two.
                                            sectionPositions.add(displayedContacts.indexOf(sectionHeader));
                                        }
                                    }

                                }
                            } catch (ClassCastException cast) {
                                cast.printStackTrace();
                            }
                        }
                        // Header rows exist only as SelectableContact objects with just a name
                        // set; they are recognised by their positions, not by any flag.
                        ContactListAdapter.this.notifyDataSetChanged();
                    }
                }
            };
        }

        @Override
        public Object getItem(int position) {
            return displayedContacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids come from hashCode, which SelectableContact does not override. Header rows are
            // rebuilt on every filter pass, so they get new ids each time.
            return displayedContacts.get(position).hashCode();
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Type 1 marks a header row and type 0 a contact row, decided by membership in
         * sectionPositions.
         */
        @Override
        public int getItemViewType(int position) {
            return sectionPositions.contains(position) ? 1 : 0;
        }

        /**
         * Header rows ignore taps. areAllItemsEnabled must return false so that ListView consults
         * this method.
         */
        @Override
        public boolean isEnabled(int position) {
            return !sectionPositions.contains(position);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * ListView recycles views only within the same view type, so the holder kept in the tag
         * always matches the layout inflated for that type. In mode 2 a header row is a blank View
         * with an empty holder, and case 1 below touches headerTitleView only in mode 1.
         */
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            int type = getItemViewType(position);
            ViewHolder holder;

            if (view == null) {
                holder = new ViewHolder();
                switch (type) {
                    case 0:
                        view = inflater.inflate(R.layout.item_contact_picker, viewGroup, false);
                        holder.titleView = view.findViewById(R.id.title);
                        holder.summaryView = view.findViewById(R.id.sum);
                        holder.avatarTextView = view.findViewById(R.id.text_avatar);
                        holder.avatarImageView = view.findViewById(R.id.avatar);
                        holder.checkImageView = view.findViewById(R.id.avatar_check);
                        break;
                    case 1:
                        if (mode == 2) {
                            view = new View(activity);

                        } else {
                            view = inflater.inflate(R.layout.item_contact_picker_header, viewGroup, false);
                            holder.headerTitleView = view.findViewById(R.id.title);
                        }
                        break;
                }
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final SelectableContact contact = displayedContacts.get(position);
            SelectableContact previousContact = null;
            // previousContact stays null at positions 0 and 1; from position 2 on it is the row
            // above.
            if (position > 1) {
                previousContact = displayedContacts.get(position - 1);
            }

            switch (type) {
                case 0:
                    // The Conversation looked up by phone supplies the avatar and the display name
                    // that tints the letter tile.
                    Conversation conv = Conversation.get(contact.getPhone(), false);

                    // Consecutive rows with the same contact id are drawn as continuation rows: no
                    // title, no avatar and no check mark.
                    boolean sameAsPrevious = previousContact != null && contact.getId() == previousContact.getId();

                    // A ticked row shows the check mark in place of the avatar, on its first row
                    // only.
                    if (contact.isSelected()) {
						view.setBackgroundResource(R.color.color_white_selected);
                        if (!sameAsPrevious) {
                            holder.checkImageView.setVisibility(View.VISIBLE);
                        } else {
                            holder.checkImageView.setVisibility(View.GONE);
                        }
                        holder.avatarImageView.setVisibility(View.GONE);
                        holder.avatarTextView.setVisibility(View.GONE);
                    } else {
						view.setBackgroundResource(R.drawable.selector_conv_list_item);
                        holder.checkImageView.setVisibility(View.GONE);

                        // The avatar is tried in order: the conversation's drawable, then a bitmap
                        // loaded by contact id, then a coloured letter tile.
                        if (!sameAsPrevious) {
                            Drawable contactDrawable = conv.getAvatar(context, null);
                            if (contactDrawable != null) {
                                holder.avatarImageView.setImageDrawable(contactDrawable);
                                holder.avatarImageView.setVisibility(View.VISIBLE);
                                holder.avatarTextView.setVisibility(View.GONE);
                            } else {
                                Bitmap bitmap = Conversation.loadAvatarBitmap(context, contact.getId());
                                if (bitmap != null) {
                                    holder.avatarImageView.setImageBitmap(bitmap);
                                    holder.avatarImageView.setVisibility(View.VISIBLE);
                                    holder.avatarTextView.setVisibility(View.GONE);
                                } else {
                                    holder.avatarImageView.setVisibility(View.GONE);
                                    holder.avatarTextView.setVisibility(View.VISIBLE);
                                    holder.avatarTextView.getBackground().setColorFilter(
											ContactColors.getAvatarColor(context, conv.getDisplayName()),
                                            PorterDuff.Mode.SRC_IN
                                    );
								// The tile shows '#' when the name starts with a digit or '+', and
								// the name's first character otherwise. With an empty name, the
								// tile text is not set here.
								if (!TextUtils.isEmpty(contact.getName())) {
                                    final String specialCharacters = "0123456789+";
									if (specialCharacters.indexOf(contact.getName().charAt(0)) > -1) {
                                        holder.avatarTextView.setText("#");
                                    } else {
										holder.avatarTextView.setText(contact.getName().subSequence(0, 1));
                                    }
                                }
                            }
                        }
                        } else {
                            holder.avatarImageView.setVisibility(View.GONE);
                            holder.avatarTextView.setVisibility(View.GONE);
                        }
                    }

                    // A contact with no name shows its summary as the title and hides the summary
                    // line.
                    if (TextUtils.isEmpty(contact.getName())) {
                        holder.titleView.setText(contact.getSummary());
                        holder.summaryView.setVisibility(View.GONE);
                    } else {
                        holder.titleView.setText(contact.getName());
                        holder.summaryView.setText(contact.getSummary());
                        holder.summaryView.setVisibility(View.VISIBLE);
                    }

                    // Continuation rows hide only the title; the summary stays visible.
                    if (sameAsPrevious) {
                        holder.titleView.setVisibility(View.GONE);
                    } else {
                        holder.titleView.setVisibility(View.VISIBLE);
                    }
                    break;
                case 1:
                    if (mode == 1) {
                        holder.headerTitleView.setText(contact.getName());
                        holder.headerTitleView.setVisibility(View.VISIBLE);
                    }
                    break;
            }
            return view;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) { }

        /**
         * One holder per row view. Contact rows fill the avatar, check, title and summary fields;
         * mode-1 headers fill only headerTitleView; mode-2 headers fill none.
         */
        public class ViewHolder {
            public CircleImageView avatarImageView;
            public ImageView checkImageView;
            public TextView avatarTextView;
            public TextView headerTitleView;
            public TextView titleView;
            public TextView summaryView;

            public ViewHolder() { }
        }
    }
}
