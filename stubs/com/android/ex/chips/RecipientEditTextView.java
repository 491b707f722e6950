// Stand-in for com.android.ex.chips (the recipient chips library, in the app's modified form),
// which is not served by Maven here: written from the app's calls, only the members that it uses.
package com.android.ex.chips;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.MultiAutoCompleteTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * A text field of recipients shown as chips. Each chip holds a RecipientEntry (name and number) and
 * stands in the text as "number, ", drawn as a rounded label with the name. Text typed after the
 * last chip becomes a chip when a comma or semicolon is typed or the field loses focus; a picked
 * suggestion replaces it. Deleting into a chip removes the whole chip; tapping a chip selects it and
 * tapping it again removes it.
 */
public class RecipientEditTextView extends MultiAutoCompleteTextView {
    private ChipSpan selectedChip;
    private boolean editing;

    public RecipientEditTextView(Context context) {
        this(context, null);
    }

    public RecipientEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTokenizer(new CommaTokenizer());
        addTextChangedListener(new ChipWatcher());
    }

    /**
     * True for a phone number that can take an SMS, or an e-mail address.
     */
    static boolean isValidAddress(String address) {
        if (TextUtils.isEmpty(address)) {
            return false;
        }
        return PhoneNumberUtils.isWellFormedSmsAddress(address)
                || Patterns.EMAIL_ADDRESS.matcher(address).matches();
    }

    /**
     * The entry as it will be a chip: kept when its destination is a valid address, otherwise an
     * entry of the bare destination marked invalid.
     */
    public RecipientEntry createValidatedEntry(RecipientEntry entry) {
        if (entry == null) {
            return null;
        }
        String destination = entry.getDestination() == null ? "" : entry.getDestination().trim();
        if (entry.isValid() && isValidAddress(destination)) {
            return entry;
        }
        return RecipientEntry.constructFakeEntry(destination, isValidAddress(destination));
    }

    /**
     * Adds the entry as a chip after the last chip. With replaceToken, the text typed there (the
     * search that found the entry) is replaced; otherwise it is kept after the new chip.
     */
    public void submitItemAtPosition(RecipientEntry entry, boolean replaceToken) {
        if (entry == null || TextUtils.isEmpty(entry.getDestination())) {
            return;
        }
        Editable text = getText();
        int tokenStart = tokenStart(text);
        int tokenEnd = replaceToken ? text.length() : tokenStart;
        insertChip(text, tokenStart, tokenEnd, entry);
        setSelection(text.length());
    }

    /**
     * Unselects the selected chip, if any.
     */
    public void clearSelectedChip() {
        if (selectedChip != null) {
            selectedChip.selected = false;
            selectedChip = null;
            invalidate();
        }
    }

    /**
     * Opens the field for typing: all lines of chips are shown and the cursor goes to the end.
     */
    public void expand() {
        setMaxLines(Integer.MAX_VALUE);
        setCursorVisible(true);
        setSelection(getText().length());
    }

    /**
     * The recipients of the chips, in their order in the field.
     */
    public List<RecipientEntry> getRecipientEntries() {
        List<RecipientEntry> entries = new ArrayList<RecipientEntry>();
        for (ChipSpan chip : sortedChips(getText())) {
            entries.add(chip.entry);
        }
        return entries;
    }

    /**
     * A suggestion picked from the drop-down becomes a chip in place of the typed text.
     */
    @Override
    protected void replaceText(CharSequence text) {
        String address = text.toString().trim();
        RecipientEntry entry;
        ListAdapter adapter = getAdapter();
        if (adapter instanceof BaseRecipientAdapter) {
            entry = ((BaseRecipientAdapter) adapter).getEntry(address);
        } else {
            entry = RecipientEntry.constructFakeEntry(address, isValidAddress(address));
        }
        submitItemAtPosition(createValidatedEntry(entry), true);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (!focused) {
            commitTypedText(getText(), getText().length());
            clearSelectedChip();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && getLayout() != null) {
            int offset = getOffsetForPosition(event.getX(), event.getY());
            ChipSpan chip = chipAt(getText(), offset);
            if (chip != null) {
                if (chip == selectedChip) {
                    removeChip(getText(), chip);
                    selectedChip = null;
                } else {
                    clearSelectedChip();
                    chip.selected = true;
                    selectedChip = chip;
                    invalidate();
                }
                return true;
            }
            clearSelectedChip();
        }
        return super.onTouchEvent(event);
    }

    private int tokenStart(Editable text) {
        int end = 0;
        for (ChipSpan chip : sortedChips(text)) {
            end = Math.max(end, text.getSpanEnd(chip));
        }
        while (end < text.length() && text.charAt(end) == ' ') {
            end++;
        }
        return end;
    }

    private void insertChip(Editable text, int start, int end, RecipientEntry entry) {
        String chipText = entry.getDestination() + ", ";
        editing = true;
        try {
            text.replace(start, end, chipText);
            text.setSpan(new ChipSpan(entry, chipText), start, start + chipText.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } finally {
            editing = false;
        }
    }

    private void removeChip(Editable text, ChipSpan chip) {
        int start = text.getSpanStart(chip);
        int end = text.getSpanEnd(chip);
        text.removeSpan(chip);
        if (start < 0) {
            return;
        }
        editing = true;
        try {
            text.delete(start, end);
        } finally {
            editing = false;
        }
    }

    /**
     * Turns the text typed after the last chip, up to end, into a chip.
     */
    private void commitTypedText(Editable text, int end) {
        int start = tokenStart(text);
        if (end <= start) {
            return;
        }
        String typed = text.subSequence(start, end).toString().replace(",", "").replace(";", "").trim();
        if (typed.length() == 0) {
            return;
        }
        ListAdapter adapter = getAdapter();
        RecipientEntry entry = adapter instanceof BaseRecipientAdapter
                ? ((BaseRecipientAdapter) adapter).getEntry(typed)
                : RecipientEntry.constructFakeEntry(typed, isValidAddress(typed));
        insertChip(text, start, end, createValidatedEntry(entry));
    }

    private static ChipSpan[] sortedChips(final Spanned text) {
        ChipSpan[] chips = text.getSpans(0, text.length(), ChipSpan.class);
        Arrays.sort(chips, new Comparator<ChipSpan>() {
            @Override
            public int compare(ChipSpan a, ChipSpan b) {
                return text.getSpanStart(a) - text.getSpanStart(b);
            }
        });
        return chips;
    }

    private static ChipSpan chipAt(Spanned text, int offset) {
        for (ChipSpan chip : text.getSpans(0, text.length(), ChipSpan.class)) {
            if (offset >= text.getSpanStart(chip) && offset < text.getSpanEnd(chip)) {
                return chip;
            }
        }
        return null;
    }

    /**
     * Keeps chips whole (an edit inside one removes it) and commits typed text at a separator.
     */
    private class ChipWatcher implements TextWatcher {
        private int separatorAt = -1;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            separatorAt = -1;
            if (!editing && count == 1 && start < s.length()) {
                char c = s.charAt(start);
                if ((c == ',' || c == ';') && chipAt((Spanned) s, start) == null) {
                    separatorAt = start;
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (editing) {
                return;
            }
            for (ChipSpan chip : s.getSpans(0, s.length(), ChipSpan.class)) {
                int start = s.getSpanStart(chip);
                int end = s.getSpanEnd(chip);
                if (!s.subSequence(start, end).toString().equals(chip.text)) {
                    if (chip == selectedChip) {
                        selectedChip = null;
                    }
                    s.removeSpan(chip);
                    editing = true;
                    try {
                        s.delete(start, end);
                    } finally {
                        editing = false;
                    }
                }
            }
            if (separatorAt >= 0 && separatorAt < s.length()) {
                int at = separatorAt;
                separatorAt = -1;
                editing = true;
                try {
                    s.delete(at, at + 1);
                } finally {
                    editing = false;
                }
                commitTypedText(s, at);
            }
        }
    }

    /**
     * Draws a chip: the recipient's name on a rounded label, darker while selected.
     */
    private static class ChipSpan extends ReplacementSpan {
        final RecipientEntry entry;
        final String text;
        boolean selected;

        ChipSpan(RecipientEntry entry, String text) {
            this.entry = entry;
            this.text = text;
        }

        private String label() {
            String name = entry.getDisplayName();
            return TextUtils.isEmpty(name) ? entry.getDestination() : name;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            if (fm != null) {
                paint.getFontMetricsInt(fm);
            }
            return (int) Math.ceil(paint.measureText(label()) + paint.getTextSize());
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                int bottom, Paint paint) {
            int color = paint.getColor();
            float pad = paint.getTextSize() / 2;
            paint.setColor(selected ? 0xFF757575 : (entry.isValid() ? 0xFFE0E0E0 : 0xFFFFCDD2));
            canvas.drawRoundRect(new RectF(x, top, x + paint.measureText(label()) + 2 * pad, bottom),
                    pad, pad, paint);
            paint.setColor(selected ? 0xFFFFFFFF : 0xFF212121);
            canvas.drawText(label(), x + pad, y, paint);
            paint.setColor(color);
        }
    }
}
