/*
 * Asks the user to pick a cloud service in a dialog whose own OK and Cancel buttons are hidden,
 * and reports the choice through a CloudChoiceListener. One click handler serves both service
 * buttons and the dialog's cancel listener: it calls the matching callback, if any, and then
 * always dismisses.
 */
package app.backupdialog;

import android.app.Activity;
import android.view.View;

import com.quadeno.mms.R;
import com.quadeno.mms.view.MmsDialog;

public class CloudServiceDialog {

    public interface CloudChoiceListener {
        void onDropboxSelected();
        void onGoogleDriveSelected();
    }

    public static void showOptions(Activity activity, final CloudChoiceListener listener){
        final MmsDialog dialog = new MmsDialog(activity);
        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_backup_service_option_dialog, null);

        dialog.show();

        dialog.setCustomView(view);
        dialog.setTitleText(R.string.choose_cloud_service);
        dialog.hideOkButton();
        dialog.hideCancelButton();

        dialog.setContentLayout(activity.getApplicationContext().getResources()
                .getColor(R.color.color_backup_restore));

        // A click from the cancel control matches neither id, so it only dismisses the dialog and
        // no callback runs.
        View.OnClickListener dialogClickListener = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.btDropbox) {
                    listener.onDropboxSelected();
                } else if (v.getId() == R.id.btGoogleDrive) {
                    listener.onGoogleDriveSelected();
                }
                dialog.dismiss();
            }
        };

        view.findViewById(R.id.btDropbox).setOnClickListener(dialogClickListener);
        view.findViewById(R.id.btGoogleDrive).setOnClickListener(dialogClickListener);

        dialog.setCancelListener(dialogClickListener);
    }
}
