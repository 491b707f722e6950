package com.quadeno.mms.ui;

import android.content.Context;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;

import com.android.ex.chips.BaseRecipientAdapter;
import com.android.ex.chips.RecipientEditTextView;
import com.android.ex.chips.RecipientEntry;

import app.model.AddressList;
import app.model.Conversation;

import java.util.ArrayList;
import java.util.List;

/**
 * The recipients field of the compose screen: a chips field whose recipients are the chips and
 * the text typed after them, separated by commas or semicolons. It tells valid numbers from
 * invalid ones (e-mail addresses count only for MMS).
 */
public class RecipientsEditor extends RecipientEditTextView {
    private Runnable mOnSelectChipRunnable;

    public RecipientsEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Every recipient in the field, chips and typed text alike, in order. */
    public List<String> getNumbers() {
        List<String> numbers = new ArrayList<>();
        for (String token : getText().toString().split("[,;]")) {
            String number = token.trim();
            if (number.length() > 0) {
                numbers.add(number);
            }
        }
        return numbers;
    }

    /** The addresses of the chips only, in order. */
    public List<String> getRecipientList() {
        List<String> list = new ArrayList<>();
        for (RecipientEntry entry : getRecipientEntries()) {
            list.add(entry.getDestination());
        }
        return list;
    }

    public int getRecipientCount() {
        return getNumbers().size();
    }

    /** The recipients as an AddressList; normalize formats each address as a phone number. */
    public AddressList getContacts(boolean normalize) {
        return AddressList.fromIterable(getNumbers(), normalize);
    }

    private static boolean isValidAddress(String number, boolean isMms) {
        if (isMms && Telephony.Mms.isEmailAddress(number)) {
            return true;
        }
        return PhoneNumberUtils.isWellFormedSmsAddress(number);
    }

    public boolean hasValidRecipient(boolean isMms) {
        for (String number : getNumbers()) {
            if (isValidAddress(number, isMms)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasInvalidRecipient(boolean isMms) {
        for (String number : getNumbers()) {
            if (!isValidAddress(number, isMms)) {
                return true;
            }
        }
        return false;
    }

    /** The invalid recipients, joined with ", ". */
    public String formatInvalidNumbers(boolean isMms) {
        List<String> invalid = new ArrayList<>();
        for (String number : getNumbers()) {
            if (!isValidAddress(number, isMms)) {
                invalid.add(number);
            }
        }
        return TextUtils.join(", ", invalid);
    }

    /** Shows the recipients as chips, named after their contacts where the adapter knows them. */
    public void populate(AddressList list) {
        if (list == null) {
            return;
        }
        ListAdapter adapter = getAdapter();
        for (Conversation recipient : list) {
            String address = recipient.getAddress();
            if (TextUtils.isEmpty(address)) {
                continue;
            }
            RecipientEntry entry = adapter instanceof BaseRecipientAdapter
                    ? ((BaseRecipientAdapter) adapter).getEntry(address)
                    : RecipientEntry.constructFakeEntry(address, true);
            submitItemAtPosition(createValidatedEntry(entry), false);
        }
    }

    /** Runs when the user selects a chip. */
    public void setOnSelectChipRunnable(Runnable runnable) {
        mOnSelectChipRunnable = runnable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ReplacementSpan chip = null;
        if (event.getActionMasked() == MotionEvent.ACTION_UP && getLayout() != null) {
            int offset = getOffsetForPosition(event.getX(), event.getY());
            ReplacementSpan[] spans = getText().getSpans(offset, offset, ReplacementSpan.class);
            if (spans.length > 0) {
                chip = spans[0];
            }
        }
        boolean handled = super.onTouchEvent(event);
        // A tap on a chip selects it; a second tap removes it, and then nothing is selected.
        if (chip != null && ((Spanned) getText()).getSpanStart(chip) >= 0 && mOnSelectChipRunnable != null) {
            mOnSelectChipRunnable.run();
        }
        return handled;
    }
}
