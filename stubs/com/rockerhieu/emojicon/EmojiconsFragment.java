// Stand-in for com.rockerhieu.emojicon (Emojicon library), which is not served by Maven here:
// written from the app's calls, only the members that it uses. Emoji are drawn by the platform.
package com.rockerhieu.emojicon;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.rockerhieu.emojicon.emoji.Emojicon;

/**
 * The emoji keyboard: the grid of EmojiconGridFragment above a backspace button. The host
 * activity implements EmojiconGridFragment.OnEmojiconClickedListener and
 * OnEmojiconBackspaceClickedListener, and types with input and backspace.
 */
public class EmojiconsFragment extends Fragment {
    private static final String USE_SYSTEM_DEFAULT = "useSystemDefaults";

    /**
     * Told when the backspace button is tapped.
     */
    public interface OnEmojiconBackspaceClickedListener {
        void onEmojiconBackspaceClicked(View v);
    }

    /**
     * The keyboard; emoji are always drawn by the platform here, so useSystemDefault is only kept
     * in the arguments.
     */
    public static EmojiconsFragment newInstance(boolean useSystemDefault) {
        EmojiconsFragment fragment = new EmojiconsFragment();
        Bundle args = new Bundle();
        args.putBoolean(USE_SYSTEM_DEFAULT, useSystemDefault);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Puts the emoji in place of the editor's selection, or at its cursor.
     */
    public static void input(EditText editText, Emojicon emojicon) {
        if (editText == null || emojicon == null) {
            return;
        }
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        if (start < 0) {
            editText.append(emojicon.getEmoji());
        } else {
            editText.getText().replace(Math.min(start, end), Math.max(start, end),
                    emojicon.getEmoji(), 0, emojicon.getEmoji().length());
        }
    }

    /**
     * Deletes as the keyboard's delete key does: the selection, or the character (or emoji) before
     * the cursor.
     */
    public static void backspace(EditText editText) {
        editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);

        root.addView(EmojiconGridFragment.createGrid(getActivity()),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        ImageButton backspace = new ImageButton(getActivity());
        backspace.setImageResource(android.R.drawable.ic_input_delete);
        backspace.setContentDescription("backspace");
        backspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof OnEmojiconBackspaceClickedListener) {
                    ((OnEmojiconBackspaceClickedListener) getActivity()).onEmojiconBackspaceClicked(v);
                }
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = android.view.Gravity.END;
        root.addView(backspace, params);
        return root;
    }
}
