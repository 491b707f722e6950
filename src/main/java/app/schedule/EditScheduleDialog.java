/*
 * Extends the time picker into an editor for a scheduled message's time and text. The OK button is
 * enabled only when the time is in the future and the text is non-empty. Text edits update content
 * and run updateSaveState, while picker changes run the overridden refreshWarning, and OK passes
 * both values to a ScheduleListener.
 */
package app.schedule;

import android.app.Activity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import com.quadeno.mms.R;
import com.quadeno.mms.view.MmsDialog;

public class EditScheduleDialog extends DateTimePicker {

    private String content;

    private EditScheduleDialog(final Activity activity, MmsDialog dialog, long scheduledTime, String content) {
        // The superclass constructor already calls the overridden refreshWarning while content is
        // still null, so a future time starts out with the content warning shown.
        super(activity, dialog, scheduledTime);

        this.content = content;

        // Added before setText below, so pre-filling the field fires afterTextChanged, which
        // copies the text into content and recomputes the OK state.
        contentField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                EditScheduleDialog.this.content = s.toString();
                updateSaveState();
            }
        });
        // A visible content field also switches off the superclass's per-picker logging.
        contentField.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(content)) {
            contentField.setText(content);
            contentField.setSelection(content.length());
        }
    }

    private void updateSaveState() {
        // Checks content first, unlike refreshWarning, so empty text shows the content warning
        // even when the time is past.
        if (!TextUtils.isEmpty(content)) {
            if (scheduledTime > System.currentTimeMillis()) {
                setContentWarning( false);
            } else {
                setTimeWarning(true);
            }
        } else {
            setContentWarning(true);
        }
    }

    public static void showEditor(final Activity activity, long scheduledTime, String content, final ScheduleListener listener) {
        // Unlike DateTimePicker.show, this dialog is not stored in currentDialog, so
        // dismissCurrent does not close it.
        final MmsDialog dialog = new MmsDialog(activity);
        dialog.show();
        final EditScheduleDialog editor = new EditScheduleDialog(activity, dialog, scheduledTime, content);
        dialog.setCustomView(editor.view);
        dialog.setCancelText(android.R.string.cancel);
        dialog.setOkText(R.string.done);
        dialog.setTitleText(R.string.edit_scheduled_sms);
        dialog.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismissal, with the latest time and text.
                if (listener != null) {
                    listener.onScheduled(editor.scheduledTime, editor.content);
                }
                dialog.dismiss();
            }
        });
        dialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void refreshWarning() {
        if (scheduledTime > System.currentTimeMillis()) {
            if (!TextUtils.isEmpty(content)) {
                setContentWarning(false);
            } else {
                setContentWarning(true);
            }
        } else {
            setTimeWarning(true);
        }
    }

    protected void setContentWarning(boolean isWarning) {
        if (isWarning) {
            warningView.setVisibility(View.VISIBLE);
            warningView.setText(R.string.schedule_content_warning);
            dialog.setOkEnabled(false);
        } else {
            warningView.setVisibility(View.GONE);
            dialog.setOkEnabled(true);
        }
    }

    public interface ScheduleListener {
        void onScheduled(long time, String content);
    }
}
