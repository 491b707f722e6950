/*
 * Alert dialog that wraps a NumberPicker bounded by the given min and max and starting at the
 * current value. Confirming passes the chosen value to the listener. The picked value is saved to
 * and restored from the dialog's instance state under one key, so it survives recreation.
 */
package com.quadeno.mms.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.quadeno.mms.R;

public class NumberPickerDialog extends AlertDialog implements DialogInterface.OnClickListener {
    public interface OnValueSetListener {
        void onValueSet(int value);
    }

    private final NumberPicker mPicker;
    private final OnValueSetListener mListener;

    /**
     * Uses the Holo light theme when the caller gives none.
     */
    public NumberPickerDialog(final Context context, final OnValueSetListener listener, final int current,
                              final int min, final int max, final int title) {
        this(context, AlertDialog.THEME_HOLO_LIGHT, listener, current, min, max, title);
    }

    public NumberPickerDialog(final Context context, final int theme, final OnValueSetListener listener,
                              final int current, final int min, final int max, final int title) {
        super(context, theme);
        mListener = listener;

        setTitle(title);
        setButton(BUTTON_POSITIVE, context.getText(R.string.set), this);
        // The negative button has no listener, so choosing it calls no listener code here.
        setButton(BUTTON_NEGATIVE, context.getText(R.string.no), (DialogInterface.OnClickListener) null);
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.number_picker_dialog, null);
        setView(view);
        mPicker = (NumberPicker) view.findViewById(R.id.number_picker);
        mPicker.setMinValue(min);
        mPicker.setMaxValue(max);
        mPicker.setValue(current);
        // While the picker is long-pressed, the value steps every 100 milliseconds.
        mPicker.setOnLongPressUpdateInterval(100);
        // Turning off wrapping keeps scrolling from jumping from max back to min.
        mPicker.setWrapSelectorWheel(false);
    }

    /**
     * Registered only for the positive button. With a null listener, a tap reports nothing and
     * dismiss is not called here.
     */
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        if (mListener != null) {
            // Clearing focus commits any number typed into the picker's field before the value is
            // read.
            mPicker.clearFocus();
            mListener.onValueSet(mPicker.getValue());
            dialog.dismiss();
        }
    }

    /**
     * Reads the same "number" key that onSaveInstanceState writes.
     */
    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        final int value = savedInstanceState.getInt("number");
        mPicker.setValue(value);
    }

    @Override
    public Bundle onSaveInstanceState() {
        final Bundle state = super.onSaveInstanceState();
        state.putInt("number", mPicker.getValue());
        return state;
    }

}
