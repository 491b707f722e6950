package app.spam;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import app.model.SpamMessage;
import com.quadeno.mms.R;
import com.quadeno.mms.view.SpamMessageItemView;

public class SpamMessageCursorAdapter extends CursorAdapter {

	private static final String TAG = SpamMessageCursorAdapter.class
			.getSimpleName();
	private LayoutInflater inflater;

	public SpamMessageCursorAdapter(Context context, Cursor c,
			boolean autoRequery) {
		super(context, c, autoRequery);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// A view of any other type is logged and left without new content.
		if (!(view instanceof SpamMessageItemView)) {
			Log.e(TAG,
					"view is not an instance of SpamMessageItemView --> Cannot bind view");
			return;
		}
		SpamMessage message = SpamMessage.fromCursor(cursor);
		((SpamMessageItemView) view).bind(message, cursor.getPosition());
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflating with a null parent means the layout root's own layout parameters are not
		// applied.
		return inflater.inflate(R.layout.spam_message_list_item, null);
	}

}
