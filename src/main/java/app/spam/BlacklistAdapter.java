package app.spam;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.Conversation;
import com.quadeno.callsmsblocker.data.BlacklistItem;
import com.quadeno.mms.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Expandable list with at most two groups, keyword rules and number rules. A group header exists
 * only while its list is non-empty, and groups are matched by their localized title strings.
 */
public class BlacklistAdapter extends BaseExpandableListAdapter
		implements Conversation.ConversationListener {
	private List<BlacklistItem> keywordItems;
	private List<BlacklistItem> numberItems;
	private List<String> groups;
	private String keywordGroup;
	private String numberGroup;
	private Context context;
	private LayoutInflater inflater;
	private Handler handler = new Handler();

	public BlacklistAdapter(Context context) {
		super();

		this.context = context;
		inflater = LayoutInflater.from(context);

		groups = new ArrayList<String>();
		keywordItems = new ArrayList<BlacklistItem>();
		numberItems = new ArrayList<BlacklistItem>();

		keywordGroup = context.getString(R.string.blacklist_group_keyword);
		numberGroup = context.getString(R.string.blacklist_group_number);
	}

	/**
	 * Type 1 shows the rule text as is. Type 2 treats the rule as a phone number and shows the
	 * conversation's display name. Null items and any other type show empty text.
	 */
	private CharSequence formatItem(Context context, BlacklistItem item) {
		if (item == null) {
			return "";
		}
		// 1 = keyword rule, 2 = number rule
		switch (item.getType()) {
		case 1:
			return item.getRule();
		case 2:
			Conversation conv = Conversation.get(item.getRule(), false);
			return conv.getDisplayName();
		}
		return "";
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {

		// Out-of-range positions and unknown group titles yield null. Index errors from the item
		// lists are swallowed, so callers get null instead of an exception.
		if (groupPosition < getGroupCount()) {
			try {
				String groupStr = groups.get(groupPosition);
				if (keywordGroup.equalsIgnoreCase(groupStr)) {
					return keywordItems.get(childPosition);
				} else if (numberGroup.equalsIgnoreCase(groupStr)) {
					return numberItems.get(childPosition);
				}
			} catch (Exception e) {

			}
		}

		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions; hasStableIds returns false, so they are not relied on across
		// data changes.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.list_item_single_text_with_remove, null);
		}
		// The root of list_item_single_text_with_remove must be a TextView, or this cast throws.
		TextView itemText = (TextView) convertView;
		BlacklistItem item = (BlacklistItem) getChild(groupPosition,
				childPosition);
		// The item may be null here; formatItem then returns empty text.
		CharSequence txt = formatItem(context, item);
		itemText.setText(txt);

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {

		if (groupPosition < getGroupCount()) {
			try {
				String groupStr = groups.get(groupPosition);
				if (keywordGroup.equalsIgnoreCase(groupStr)) {
					return keywordItems.size();
				} else if (numberGroup.equalsIgnoreCase(groupStr)) {
					return numberItems.size();
				}
			} catch (Exception e) {
			}
		}
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded,
			View convertView, final ViewGroup parent) {
		final View view;
		if (convertView == null) {
			view = inflater.inflate(R.layout.blacklist_group,null);
		} else {
			view = convertView;
		}
		
		String header = (String) getGroup(groupPosition);
		final ImageView indicator = (ImageView)view.findViewById(R.id.group_indicator);
		if(isExpanded)
			indicator.setRotation(180);
		else
			indicator.setRotation(0);
		
		view.setBackgroundResource(R.drawable.selector_conv_list_item);
		// The listener is replaced on every bind, so a recycled row captures this group's position
		// and expanded state. The parent must be an ExpandableListView.
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ExpandableListView expandableListView = (ExpandableListView)parent;
				if(isExpanded)
				{
					indicator.setRotation(180);
					expandableListView.collapseGroup(groupPosition);
				}
				else
				{
					indicator.setRotation(0);
					expandableListView.expandGroup(groupPosition,true);
				}
			}
		});
		
		// A group with three items shows as "<title> (3)"; an empty group shows the bare title.
		int childrenCount = getChildrenCount(groupPosition);
		if (childrenCount > 0) {
			header += " ("
					+ childrenCount + ")";
		}
		TextView headerText = ((TextView)view.findViewById(R.id.text_bk_choose));
		headerText.setText(header);
		return view;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public void addItem(BlacklistItem bi) {
		if (bi == null) {
			return;
		} else if (bi.getType() == 1) {
			// New items go to the front, so the newest appears first. The keyword group is always
			// inserted at index 0 and the number group appended, so keywords come first when both
			// exist.
			keywordItems.add(0, bi);
			if (!groups.contains(keywordGroup)) {
				groups.add(0, keywordGroup);
			}
		} else if (bi.getType() == 2) {
			numberItems.add(0, bi);
			if (!groups.contains(numberGroup))
				groups.add(numberGroup);
		}
	}

	public void clear() {
		keywordItems.clear();
		numberItems.clear();
		groups.clear();
	}

	public void removeItem(BlacklistItem bi) {
		if (bi == null) {
			return;
		} else if (bi.getType() == 1) {
			// Removal uses BlacklistItem equality; the group disappears once its last item is
			// removed.
			keywordItems.remove(bi);
			if (keywordItems.isEmpty()) {
				groups.remove(keywordGroup);
			}
		} else if (bi.getType() == 2) {
			numberItems.remove(bi);
			if (numberItems.isEmpty()) {
				groups.remove(numberGroup);
			}
		}

	}

	/**
	 * Change callbacks may arrive on any thread. The handler belongs to the thread that built the
	 * adapter, so the refresh runs on that thread.
	 */
	@Override
	public void onConversationChanged(Conversation c) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}
}
