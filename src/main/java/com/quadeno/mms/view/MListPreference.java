/*
 * Shows a list preference in a custom row with a title and a summary, while choosing from the list
 * is left to the inherited dialog.
 */
package com.quadeno.mms.view;

import android.content.Context;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quadeno.mms.R;

public class MListPreference extends ListPreference {
	private TextView titleView;
	private TextView summaryView;
	private LayoutInflater inflater;

	public MListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	@Override
	protected View onCreateView(ViewGroup parent) {

		inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		View v = inflater.inflate(R.layout.list_preference, parent, false);

		titleView = (TextView) v.findViewById(R.id.title);
		summaryView = (TextView) v.findViewById(R.id.sum);

		titleView.setText(getTitle());
		// An empty or missing summary hides its line instead of leaving a blank line under the
		// title.
		if (getSummary() == null
				|| TextUtils.isEmpty(getSummary())) {
			summaryView.setVisibility(View.GONE);
		} else {
			summaryView.setText(getSummary());
			summaryView.setVisibility(View.VISIBLE);
		}

		return v;
	}

}
