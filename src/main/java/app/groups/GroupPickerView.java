/*
 * Builds a view listing the device's contact groups and lets the user pick whole groups, adding
 * their phone contacts to selectedContacts. Construction inflates the layout and starts
 * GroupsLoadTask, which queries the groups off the main thread and then attaches a GroupAdapter
 * over the result. Tapping a group either reuses members from membersCache or runs MembersLoadTask
 * behind a progress dialog. Both routes end in toggleGroupSelection, which flips the group's flag,
 * adds or removes its members, and asks the hosting activity to refresh its title.
 */
package app.groups;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quadeno.mms.R;
import com.quadeno.mms.ui.contact.SelectableContact;
import com.quadeno.mms.ui.custom.ContactPickerActivity;
import com.quadeno.mms.view.MmsDialog;

import de.hdodenhof.circleimageview.CircleImageView;

import app.util.IoUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GroupPickerView extends ContextWrapper implements
        AdapterView.OnItemClickListener {

    private LayoutInflater inflater;
    private View groupPickerView;
    private ListView groupListView;
    private TextView emptyView;

    private GroupsLoadTask groupsLoadTask;

    private GroupAdapter adapter;

    private ArrayList<Group> groups = new ArrayList<>();
    /**
     * Public so the hosting activity can read the picked contacts; it is cleared whenever the
     * views are initialized.
     */
    public List<SelectableContact> selectedContacts = new ArrayList<>();
    /**
     * Maps a group id to its fetched members so repeat taps skip the queries; only non-empty
     * member lists are stored.
     */
    private HashMap<String, ArrayList<SelectableContact>> membersCache = new HashMap<>();

    /**
     * Owner used for the progress dialog and the title update; it must be a ContactPickerActivity
     * because toggleGroupSelection casts it.
     */
    private Activity activity;


    private void initViews() {
        if (selectedContacts != null)
            selectedContacts.clear();
        inflater = LayoutInflater.from(getApplicationContext());
        // Inflated with no parent; getGroupPickerView hands it to the caller to attach.
        groupPickerView = inflater.inflate(R.layout.list_contact_group_picker, null);

        emptyView = (TextView) groupPickerView.findViewById(R.id.empty);
        groupListView = (ListView) groupPickerView.findViewById(R.id.listView);
        groupListView.setOnItemClickListener(this);

        loadGroups();
    }

    /**
     * Members added here are the same objects kept in membersCache, so a second tap on a group
     * removes exactly the entries the first tap added.
     */
    private void toggleGroupSelection(Group group, ArrayList<SelectableContact> members) {
        if (group != null) {
            group.setSelected(!group.isSelected());
            // Redraws the rows so the check mark follows the new flag.
            adapter.notifyDataSetChanged();
        }

        if (group.isSelected()) {
            selectedContacts.addAll(members);
        } else {
            selectedContacts.removeAll(members);
        }

        ((ContactPickerActivity) activity).updateTitle();
    }

    private void loadGroups() {
        // Cancels any earlier load before starting another.
        if (groupsLoadTask != null)
            groupsLoadTask.cancel(true);

        groupsLoadTask = new GroupsLoadTask();
        groupsLoadTask.execute();
    }

    public ArrayList<SelectableContact> getGroupMembers(Group group) {
        //fetch group members according to their group id
        String id = ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID;
        String[] projection = new String[]{id};

        // For group-membership rows DATA1 holds the group row id, so this matches the rows that
        // link a contact to this group.
        String selection = ContactsContract.CommonDataKinds.Phone.MIMETYPE + "=? AND " + ContactsContract.Data.DATA1 + "=?";
        String[] selectionArgs = new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, group.getGroupId()};

        // Limits the query to the default contacts directory.
        Uri uri = ContactsContract.Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.DIRECTORY_PARAM_KEY, String.valueOf(ContactsContract.Directory.DEFAULT)).build();
        Cursor cursor = getContentResolver().query(uri, projection, selection, selectionArgs, null);

        ArrayList<SelectableContact> members = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                //get contact Id to fetch other information like name and number
                long contactId = cursor.getLong(0);
                // Runs one extra query per member contact. Each of its phone rows becomes a
                // separate SelectableContact, all pre-marked selected, so a contact with two
                // numbers adds two entries.
                Cursor phoneCursor = getContentResolver().query(ContactPickerActivity.PHONE_CONTENT_URI, new String[]
                        {ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME}, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " =" +
                        contactId, null, null);
                if (phoneCursor != null && phoneCursor.moveToFirst()) {
                    do {
                        SelectableContact member = new SelectableContact();
                        member.setPhone(phoneCursor.getString(0));
                        member.setName(phoneCursor.getString(1));
                        // The contact id is narrowed to int here.
                        member.setId((int) contactId);
                        member.setSelected(true);
                        members.add(member);
                    } while (phoneCursor.moveToNext());
                }
                IoUtils.closeQuietly(phoneCursor);
            } while (cursor.moveToNext());

            // An empty result is not cached, so a group whose members have no phone rows is
            // queried again on every tap.
            if (members.size() > 0)
                membersCache.put(group.getGroupId(), members);
        }
        IoUtils.closeQuietly(cursor);
        return members;
    }

    public View getGroupPickerView() {
        return groupPickerView;
    }

    public ArrayList<Group> getGroups() {

        // SUMMARY_WITH_PHONES counts the group's contacts that have phone numbers, and it is read
        // below as the member count.
        String[] projection = new String[]{ContactsContract.Groups._ID, ContactsContract.Groups.TITLE, ContactsContract.Groups.SUMMARY_WITH_PHONES, ContactsContract.Groups.SYSTEM_ID};

        // Keeps groups tied to an account and drops auto-add, favorites and deleted groups.
        String selection = ContactsContract.Groups.ACCOUNT_TYPE + " NOT NULL" +
                " AND " + ContactsContract.Groups.ACCOUNT_NAME + " NOT NULL" +
                " AND " + ContactsContract.Groups.AUTO_ADD + "=0" +
                " AND " + ContactsContract.Groups.FAVORITES + "=0" +
                " AND " + ContactsContract.Groups.DELETED + "=0";

        Cursor cursor = getContentResolver().query(ContactsContract.Groups.CONTENT_SUMMARY_URI, projection, selection, null, null);
        ArrayList<Group> groups = new ArrayList<>();

        //fetch all the groups available in contacts.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String groupId = cursor.getString(0);
                String title = cursor.getString(1);
                int memberCount = cursor.getInt(2);
                String systemId = cursor.getString(3);

                // Groups with no phone-bearing members are left out of the list.
                if (memberCount == 0)
                    continue;

                Group group = new Group();
                group.setGroupId(groupId);

                // Replace the title with appropriate language
                if ("friends".equalsIgnoreCase(systemId)
                        || title.equalsIgnoreCase("friends")) {
                    group.setTitle(getString(R.string.group_friend));
                } else if ("family".equalsIgnoreCase(systemId)
                        || title.equalsIgnoreCase("family")) {
                    group.setTitle(getString(R.string.group_family));
                } else if ("coworkers".equalsIgnoreCase(systemId)
                        || title.equalsIgnoreCase("coworkers")) {
                    group.setTitle(getString(R.string.group_coworker));
                } else {
                    group.setTitle(title);
                }

                // The summary text is formatted from the member count through the number_people
                // string.
                group.setSummary(getString(R.string.number_people, memberCount));
                group.setMemberCount(memberCount);
                groups.add(group);
            } while (cursor.moveToNext());
        }

        IoUtils.closeQuietly(cursor);
        return groups;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the same groups list the adapter was built on.
        Group group = groups.get(position);

        //Only allow to pick a group of less than 100 members
        if (group.getMemberCount() < 100) {
            ArrayList<SelectableContact> members = membersCache.get(group.getGroupId());

            // The first tap on a group loads its members in the background; later taps toggle
            // straight from the cache.
            if (members == null) {
                MembersLoadTask loadTask = new MembersLoadTask(group);
                loadTask.execute();
            } else
                toggleGroupSelection(group, members);
        } else {
            Toast.makeText(this.getApplicationContext(), getString(R.string.too_many_recipients, group.getMemberCount(), 100), Toast.LENGTH_LONG).show();
        }
    }


    public GroupPickerView(Activity activity, Context base) {
        super(base);
        this.activity = activity;
        // activity is assigned before initViews runs. The base context supplies the strings and
        // content resolver used throughout.
        initViews();
    }

    private class GroupAdapter extends ArrayAdapter<Group> {

        /**
         * Holds the row most recently bound; getView reassigns it on every call.
         */
        private ViewHolder holder;

        public GroupAdapter(Context context) {
            // Backed by the groups field as it stands at construction, which is why the adapter is
            // created only after GroupsLoadTask has replaced that field.
            super(context, R.layout.item_contact_picker, groups);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // New rows look up their child views once and store them in the tag; recycled rows
            // read that holder back.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_contact_picker, parent, false);
                holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.title);
                holder.summaryView = (TextView) convertView.findViewById(R.id.sum);
                holder.initialView = (TextView) convertView.findViewById(R.id.text_avatar);
                holder.avatarView = (CircleImageView) convertView.findViewById(R.id.avatar);
                holder.checkView = (ImageView) convertView.findViewById(R.id.avatar_check);

                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            Group group = getItem(position);
            if (group != null) {
                holder.titleView.setText(group.getTitle());
                holder.summaryView.setText(group.getSummary());

                //hide the text avatar and show the group icon
                holder.initialView.setVisibility(View.GONE);
                holder.avatarView.setImageResource(R.drawable.ic_group);
                // A value of 0 is a transparent background.
                holder.avatarView.setBackgroundColor(0);

                //show selection view according to the value of group.isSelected()
                convertView.setSelected(group.isSelected());
                if (group.isSelected()) {
                    holder.checkView.setVisibility(View.VISIBLE);
                } else {
                    holder.checkView.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

        public class ViewHolder {
            public TextView titleView;
            public TextView summaryView;
            public TextView initialView;
            public CircleImageView avatarView;
            public ImageView checkView;
        }
    }

    /**
     * Swaps the list for a loading message, reads the groups in doInBackground, then binds the
     * adapter and shows the list, or the no_group message if nothing was found.
     */
    private class GroupsLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... arg0) {
            // Runs off the main thread and replaces the field outright rather than filling the
            // existing list.
            groups = getGroups();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            adapter = new GroupAdapter(getApplicationContext());
            groupListView.setAdapter(adapter);
            // When the result is empty, the list stays hidden and the empty view, already visible
            // since onPreExecute, switches to the no-groups text.
            if (groups.size() > 0) {
                groupListView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setText(getString(R.string.no_group));
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            groupListView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(getString(R.string.loading));
        }
    }

    /**
     * Fetches one group's members off the main thread while a dialog covers the screen, then
     * applies the toggle with the results.
     */
    private class MembersLoadTask extends AsyncTask<Void, Void, Void> {

        private ArrayList<SelectableContact> members;
        private Group group;
        private MmsDialog progressDialog;

        public MembersLoadTask(Group group) {
            this.group = group;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            members = getGroupMembers(group);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog is dismissed before the toggle updates the selection and the title.
            progressDialog.dismiss();
            toggleGroupSelection(group, members);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new MmsDialog(activity);
            progressDialog.show();
            // Back presses and outside taps can't dismiss the dialog, so it stays until
            // onPostExecute.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            View view = LayoutInflater.from(activity).inflate(R.layout.content_dialog_progress, null);
            progressDialog.setCustomView(view);
        }
    }
}
