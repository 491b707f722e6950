/*
 * Shows a preference category header using its own layout, with the category title as its only
 * content.
 */
package com.quadeno.mms.view;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quadeno.mms.R;

public class MPreferenceCategory extends PreferenceCategory {

	private TextView titleView;

	public MPreferenceCategory(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	@Override
	protected View onCreateView(ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated against the parent for layout parameters but not attached, since the preference
		// list attaches the returned row itself.
		View v = inflater.inflate(R.layout.preferencecategory, parent, false);

		titleView = (TextView) v.findViewById(R.id.title);

		titleView.setText(getTitle());

		return v;
	}

}
