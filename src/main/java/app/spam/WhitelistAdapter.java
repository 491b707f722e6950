package app.spam;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.model.Conversation;
import com.quadeno.callsmsblocker.WhitelistItem;
import com.quadeno.mms.R;

import java.util.List;

public class WhitelistAdapter extends ArrayAdapter<WhitelistItem> {

	public WhitelistAdapter(Context context, List<WhitelistItem> data) {
		super(context, R.layout.list_item_single_text_with_remove, data);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// super.getView inflates a layout whose root must be a TextView. Its text is then replaced
		// by the number's display name.
		View view = super.getView(position, convertView, parent);
		TextView item = (TextView) view;
		WhitelistItem info = getItem(position);
		Conversation conv = Conversation.get(info.getNumber(), false);
		item.setText(conv.getDisplayName());
		return view;
	}

}
