/*
 * Shows a preference in a custom row with title, summary and an optional icon. The row is inflated
 * once in the constructor and returned by every onCreateView call. Icons set through the setters
 * therefore stay on the same view, whether they were set before or after the row was first shown.
 */
package com.quadeno.mms.view;

import android.content.Context;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadeno.mms.R;

import com.squareup.picasso.Picasso;

import java.io.File;

public class MPreference extends Preference {

    private TextView 	titleView, summaryView;
    private ImageView	iconView;

    private View view;

    public MPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent so the same view can be handed to whichever list asks for it
        // later.
        view = inflater.inflate(R.layout.preference, null);

        titleView = (TextView) view.findViewById(R.id.title);
        summaryView = (TextView) view.findViewById(R.id.sum);
        iconView = (ImageView) view.findViewById(R.id.image);
    }

    public void setIconResource(int id) {
        if (iconView != null) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageResource(id);
        }
    }

    public void setIconFile(File file) {
        if (iconView != null) {
            iconView.setVisibility(View.VISIBLE);
            int s = getContext().getResources().getDimensionPixelSize(
                    R.dimen.size_icon_preferences);

            // Dropping the cached image for this file first makes a file replaced at the same path
            // show its new content.
            Picasso.with(getContext()).invalidate(file);
            // Scaled and center cropped to a square s pixels wide, with s read from the icon size
            // dimension.
            Picasso.with(getContext()).load(file).resize(s, s).centerCrop().into(iconView);
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {

        if (view != null) {
            // A view can have only one parent, so it is detached from the list that showed it
            // before being returned again. removeViewInLayout does this without asking for a new
            // layout pass.
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeViewInLayout(view);
            }
            titleView.setText(getTitle());
            if (getSummary() == null || TextUtils.isEmpty(getSummary())) {
                summaryView.setVisibility(View.GONE);
            } else {
                summaryView.setText(getSummary());
                summaryView.setVisibility(View.VISIBLE);
            }

            return view;
        }
        return super.onCreateView(parent);
    }

}
