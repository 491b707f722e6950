// Stand-in for com.rockerhieu.emojicon (Emojicon library), which is not served by Maven here:
// written from the app's calls, only the members that it uses. Emoji are drawn by the platform.
package com.rockerhieu.emojicon;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.rockerhieu.emojicon.emoji.Emojicon;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid of emoji (the emoticons block, U+1F600 to U+1F64F); tapping one tells the host activity,
 * which must implement OnEmojiconClickedListener.
 */
public class EmojiconGridFragment extends Fragment {

    /**
     * Told the emoji that was tapped.
     */
    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(Emojicon emojicon);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createGrid(getActivity());
    }

    /**
     * The grid of emoji; a tap tells the activity if it is an OnEmojiconClickedListener.
     */
    static GridView createGrid(final Activity activity) {
        final List<Emojicon> emojicons = new ArrayList<Emojicon>();
        for (int codePoint = 0x1F600; codePoint <= 0x1F64F; codePoint++) {
            emojicons.add(Emojicon.fromCodePoint(codePoint));
        }
        GridView grid = new GridView(activity);
        int columnWidth = (int) (48 * activity.getResources().getDisplayMetrics().density);
        grid.setColumnWidth(columnWidth);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setAdapter(new ArrayAdapter<Emojicon>(activity, 0, emojicons) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) convertView;
                if (view == null) {
                    view = new TextView(getContext());
                    view.setGravity(Gravity.CENTER);
                    view.setTextSize(26);
                    view.setMinHeight(parent.getResources().getDimensionPixelSize(
                            android.R.dimen.app_icon_size));
                }
                view.setText(getItem(position).getEmoji());
                return view;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (activity instanceof OnEmojiconClickedListener) {
                    ((OnEmojiconClickedListener) activity).onEmojiconClicked(emojicons.get(position));
                }
            }
        });
        return grid;
    }
}
