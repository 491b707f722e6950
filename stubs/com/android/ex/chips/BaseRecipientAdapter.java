// Stand-in for com.android.ex.chips (the recipient chips library, in the app's modified form),
// which is not served by Maven here: written from the app's calls, only the members that it uses.
package com.android.ex.chips;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Recipient suggestions from the contacts' phone numbers: those whose name or number holds the
 * typed text (all of them, by name, for no text), at most preferredMaxResultCount, leaving out the
 * recipients that the editor already holds. Private numbers (the app's private list,
 * content://participants/private) are suggested only by a private adapter, and only those there.
 */
public class BaseRecipientAdapter extends BaseAdapter implements Filterable {
    private static final Uri PRIVATE_ADDRESSES_URI = Uri.parse("content://participants/private");

    private final Context context;
    private final int preferredMaxResultCount;
    private boolean privateContacts;
    private RecipientEditTextView recipientsEditor;
    private CharSequence currentFilter;
    private List<RecipientEntry> entries = Collections.emptyList();

    /**
     * queryMode is the library's query type; only phone numbers (1) are looked up here.
     */
    public BaseRecipientAdapter(Context context, int preferredMaxResultCount, int queryMode) {
        this.context = context;
        this.preferredMaxResultCount = preferredMaxResultCount;
    }

    public void setPrivate(boolean privateContacts) {
        this.privateContacts = privateContacts;
    }

    /**
     * The editor whose recipients are left out of the suggestions.
     */
    public void setRecipientsEditor(RecipientEditTextView recipientsEditor) {
        this.recipientsEditor = recipientsEditor;
    }

    /**
     * The text that the shown suggestions were filtered by.
     */
    public CharSequence getCurrentFilter() {
        return currentFilter;
    }

    /**
     * The recipient for a number: with the name of the contact holding it, else the number itself.
     */
    public RecipientEntry getEntry(String number) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, new String[] {
                    ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            if (c != null && c.moveToFirst()) {
                return RecipientEntry.constructEntry(c.getString(1), number, c.getLong(0));
            }
        } catch (RuntimeException e) {
            // No contacts store to ask: the number stands alone.
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return RecipientEntry.constructFakeEntry(number, RecipientEditTextView.isValidAddress(number));
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        RecipientEntry entry = entries.get(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(entry.getDisplayName());
        ((TextView) view.findViewById(android.R.id.text2)).setText(entry.getDestination());
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<RecipientEntry> found = query(constraint);
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                currentFilter = constraint;
                List<RecipientEntry> found = results.values == null
                        ? new ArrayList<RecipientEntry>() : (List<RecipientEntry>) results.values;
                entries = withoutChosen(found);
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return ((RecipientEntry) resultValue).getDestination();
            }
        };
    }

    private List<RecipientEntry> query(CharSequence constraint) {
        List<RecipientEntry> found = new ArrayList<RecipientEntry>();
        String selection = null;
        String[] args = null;
        if (constraint != null && constraint.toString().trim().length() > 0) {
            String like = "%" + constraint.toString().trim() + "%";
            selection = Phone.DISPLAY_NAME + " LIKE ? OR " + Phone.NUMBER + " LIKE ?";
            args = new String[] {like, like};
        }
        List<String> privateNumbers = loadPrivateNumbers();
        Cursor c = null;
        try {
            c = context.getContentResolver().query(Phone.CONTENT_URI,
                    new String[] {Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER}, selection, args,
                    Phone.DISPLAY_NAME);
            while (c != null && c.moveToNext() && found.size() < preferredMaxResultCount) {
                String number = c.getString(2);
                if (number == null || contains(privateNumbers, number) != privateContacts) {
                    continue;
                }
                found.add(RecipientEntry.constructEntry(c.getString(1), number, c.getLong(0)));
            }
        } catch (RuntimeException e) {
            // No contacts store to ask: no suggestions.
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return found;
    }

    private List<String> loadPrivateNumbers() {
        List<String> numbers = new ArrayList<String>();
        Cursor c = null;
        try {
            c = context.getContentResolver().query(PRIVATE_ADDRESSES_URI, new String[] {"address"},
                    null, null, null);
            while (c != null && c.moveToNext()) {
                numbers.add(c.getString(0));
            }
        } catch (RuntimeException e) {
            // No private list: no number is private.
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return numbers;
    }

    private boolean contains(List<String> numbers, String number) {
        for (String n : numbers) {
            if (n != null && PhoneNumberUtils.compare(context, n, number)) {
                return true;
            }
        }
        return false;
    }

    private List<RecipientEntry> withoutChosen(List<RecipientEntry> found) {
        if (recipientsEditor == null) {
            return found;
        }
        List<String> chosen = new ArrayList<String>();
        for (RecipientEntry entry : recipientsEditor.getRecipientEntries()) {
            chosen.add(entry.getDestination());
        }
        List<RecipientEntry> left = new ArrayList<RecipientEntry>();
        for (RecipientEntry entry : found) {
            if (!contains(chosen, entry.getDestination())) {
                left.add(entry);
            }
        }
        return left;
    }
}
