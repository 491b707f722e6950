/*
 * A title-less modal dialog that shows a progress wheel and a status line while a backup or
 * restore runs; callers get one from showWithMessage and can update its text or wheel colour while
 * it stays open.
 */
package app.backupdialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.TextView;

import com.pnikosis.materialishprogress.ProgressWheel;
import com.quadeno.mms.R;

public class BackupLoadingDialog extends Dialog
{
    private TextView loadingText;
    private ProgressWheel progressWheel;

    /**
     * The views are looked up once here, after setContentView, so the setters below work only
     * while the layout holds both ids.
     */
    public BackupLoadingDialog(Activity activity)
    {
        super(activity);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.setContentView(R.layout.dialog_backup_loading);

        loadingText = (TextView)this.findViewById(R.id.text_loading);
        progressWheel = (ProgressWheel)this.findViewById(R.id.progress_wheel);
    }

    public static BackupLoadingDialog showWithMessage(Activity activity, String msg)
    {
        BackupLoadingDialog dialog = new BackupLoadingDialog(activity);
        // Back presses and outside touches leave it open, so the caller must dismiss it when the
        // work ends.
        dialog.setCancelable(false);
        dialog.show();
        dialog.setLoadingText(msg);
        return dialog;
    }

    public void setLoadingText(String text)
    {
        loadingText.setText(text);
    }

    public void setWheelColor(int color) {
        if (progressWheel != null) {
            progressWheel.setBarColor(color);
        }
    }
}
