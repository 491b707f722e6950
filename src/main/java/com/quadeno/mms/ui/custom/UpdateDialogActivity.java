/*
 * An activity that exists only to show an update prompt. start packs a package name, a message and
 * a mode into extras. onCreate checks them and shows a dialog that is either forced (no cancel) or
 * optional (yes/no). "Yes" opens the store page for the package, and any dismissal finishes the
 * activity.
 */
package com.quadeno.mms.ui.custom;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.quadeno.mms.R;
import com.quadeno.mms.view.MmsDialog;

public class UpdateDialogActivity extends ThemableActivity {
    /**
     * A type above 0 selects the forced mode; these extra keys must match the ones read in
     * onCreate.
     */
    public static void start(Context context, String packageName, String msg, int type){
        Intent intent = new Intent(context, UpdateDialogActivity.class);
        intent.putExtra("packageName", packageName);
        intent.putExtra("message", msg);
        intent.putExtra("forceUpdate", type);
        context.startActivity(intent);
    }

    public void openMarket(Context context, String packageName){
        String strUri = "market://details?id=" + packageName;
        // NEW_TASK lets the link open from any context, including a non-activity one.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app can open the market link; the dialog still closes.
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        // Missing intent, extras, package name or message ends the activity without showing
        // anything.
        if (i == null){
            finish();
            return;
        }

        Bundle bundle = i.getExtras();
        if (bundle == null){
            finish();
            return;
        }

        try{
            String packageName = bundle.getString("packageName");
            String msg = bundle.getString("message");
            // getInt gives 0 when the extra is absent, which selects the optional mode.
            int isForceUpdate = bundle.getInt("forceUpdate");
            if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(msg)){
                finish();
                return;
            }

            final MmsDialog dialog = new MmsDialog(this);
            dialog.show();
            dialog.setTitleText(R.string.app_label);
            dialog.setMessage(msg);
            if (isForceUpdate > 0){
                // In forced mode, the back key and outside touches cannot close the dialog, and
                // only the yes button remains.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOkText(R.string.yes);
                dialog.hideCancelButton();
                dialog.setOkListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        openMarket(UpdateDialogActivity.this, packageName);
                        dialog.dismiss();
                    }
                });
            }else{
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setOkText(R.string.yes);
                dialog.setCancelText(R.string.no);
                dialog.setOkListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        openMarket(UpdateDialogActivity.this, packageName);
                        dialog.dismiss();
                    }
                });
                dialog.setCancelListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        dialog.dismiss();
                    }
                });
            }
            // The dismiss listener finishes the activity on every path that closes the dialog, so
            // the activity never stays open behind it.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialog) {
                    UpdateDialogActivity.this.finish();
                }
            });
        }catch (Exception ex){
            // Any failure while building the dialog just closes the activity.
            finish();
        }
    }
}
