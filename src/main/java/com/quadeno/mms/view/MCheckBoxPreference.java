/*
 * Shows a boolean preference in a custom row of title, summary and check box. Tapping the row
 * toggles the box, and the box's change listener then stores the new value, swaps in the matching
 * on or off summary and calls the preference change listener.
 */
package com.quadeno.mms.view;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadeno.mms.R;

public class MCheckBoxPreference extends CheckBoxPreference implements
        CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private TextView          titleView;
    private TextView          summaryView;
    private LinearLayout      itemLayout;
    private CheckBox          checkBox;

    public MCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Stores the value first, so isChecked already returns the new state when the change
        // listener below runs.
        setChecked(isChecked);
        // The summary is swapped only when an on or off text exists, which leaves a plain summary
        // untouched.
        if (!TextUtils.isEmpty(getSummaryOn()) || !TextUtils.isEmpty(getSummaryOff()))
            summaryView.setText(isChecked ? getSummaryOn() : getSummaryOff());

        // Called after the value is stored, with the new state boxed as a Boolean.
        if (getOnPreferenceChangeListener() != null)
            getOnPreferenceChangeListener().onPreferenceChange(this, isChecked);
    }

    @Override
    public void onClick(View v) {
        // The box's own listener stores the value, updates the summary and tells the change listener.
        checkBox.toggle();
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View v = inflater.inflate(R.layout.check_preference, parent, false);

        itemLayout = (LinearLayout) v.findViewById(R.id.Item);
        titleView = (TextView) v.findViewById(R.id.title);
        summaryView = (TextView) v.findViewById(R.id.sum);
        checkBox = (CheckBox) v.findViewById(R.id.check);

        titleView.setText(getTitle());
        // The summary line is hidden only when all three summaries are empty.
        if (TextUtils.isEmpty(getSummary()) && TextUtils.isEmpty(getSummaryOn()) && TextUtils.isEmpty(getSummaryOff())) {
            summaryView.setVisibility(View.GONE);
        } else {
            if (isChecked()) {
                summaryView.setText(getSummaryOn());
            } else {
                summaryView.setText(getSummaryOff());
            }

            // With no on or off text, the plain summary replaces the empty text set just above.
            if (TextUtils.isEmpty(getSummaryOff()) && TextUtils.isEmpty(getSummaryOn())) {
                summaryView.setText(getSummary());
            }
            summaryView.setVisibility(View.VISIBLE);
        }

        itemLayout.setOnClickListener(this);

        // The box is checked before its listener is attached, so restoring the saved state doesn't
        // call onCheckedChanged and store the value again.
        checkBox.setChecked(isChecked());
        checkBox.setOnCheckedChangeListener(this);

        return v;
    }

}
