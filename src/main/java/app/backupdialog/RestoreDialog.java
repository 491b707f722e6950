/*
 * Shows a confirm dialog for restoring one backup: it fills in the record count, backup time and
 * device name from the BackupItem, and offers a checkbox to clear the current data. Pressing OK
 * passes a mode to RestoreListener.apply, but only once the app is the default SMS app; otherwise
 * it asks the user to make it so and leaves the dialog open.
 */
package app.backupdialog;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import statusbar.StatusBarUtils;
import app.backup.BackupItem;
import app.util.IoUtils;

import com.quadeno.mms.R;
import com.quadeno.mms.view.MmsDialog;

public class RestoreDialog {
    public interface RestoreListener {
        void apply(int mode);
    }

    public static void showRestoreConfirm(
            final Activity activity,
            final BackupItem backupItem,
            final RestoreListener listener)
    {
        final View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_restore_backup, null);

        TextView tvMessageCount = (TextView)dialogView.findViewById(R.id.text_msg_count);
        // The count both picks the plural form and fills its placeholder, so 1 gives the singular
        // text and 5 the plural one.
        int messageCount = backupItem.getMessageCount();
        tvMessageCount.setText(activity.getResources()
                .getQuantityString(R.plurals.num_of_records, messageCount, messageCount));

        TextView tvBackupTime = (TextView)dialogView.findViewById(R.id.text_backup_time);
        tvBackupTime.setText(IoUtils.formatTimestamp(activity, backupItem.getTime()));

        ((TextView)dialogView.findViewById(R.id.text_backup_device)).setText(backupItem.getName());

        final CheckBox clearDataBox = (CheckBox)dialogView.findViewById(R.id.check_clear_current_data);
        // Tapping anywhere on the row toggles the checkbox, so the whole row acts as its label.
        dialogView.findViewById(R.id.v_clear_current_data).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clearDataBox.setChecked(!clearDataBox.isChecked());
            }
        });

        final MmsDialog dialog = new MmsDialog(activity);

        dialog.show();

        dialog.setCustomView(dialogView);
        dialog.setTitleText(R.string.restore);
        dialog.setOkText(R.string.dialog_restore_button);
        dialog.setContentLayout(activity.getResources()
                .getColor(R.color.color_backup_restore));

        dialog.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restoring needs the default SMS role; without it the dialog stays up and the
                // system prompt starts with request code 1, so the activity's result handler sees
                // the outcome and the user must press OK again.
                if (StatusBarUtils.isDefaultSmsApp(activity)) {
                    dialog.dismiss();
                    // 16 asks the restore to clear the current data first
                    int flags = ((CheckBox)dialogView.findViewById(R.id.check_clear_current_data)).isChecked()
                            ? 16 : 0;
                    listener.apply(flags);
                } else {
                    activity.startActivityForResult(StatusBarUtils.getDefaultSmsAppIntent(activity), 1);
                }
            }
        });

        dialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.btnOk).setEnabled(true);
    }
}
