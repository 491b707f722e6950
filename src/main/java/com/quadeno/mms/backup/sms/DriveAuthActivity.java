/*
 * Obtains a Drive app-data token for a chosen device account and, once that succeeds, records
 * Drive as the backup target in preferences. With no accounts, onCreate shows a one-button message
 * and finishes. Otherwise each pick in the list starts startAuthTask, which requests the token on
 * a background thread. Failures that need user action open a Play services dialog or a consent
 * screen under REQUEST_CODE_AUTHORIZATION, and onActivityResult runs the task again when that
 * screen returns RESULT_OK.
 */
package com.quadeno.mms.backup.sms;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;

import app.task.ErrorAwareTask;

import com.quadeno.mms.R;
import com.quadeno.mms.ui.BaseTransitionActivity;
import com.quadeno.mms.view.MmsDialog;

import app.prefs.PrefUtils;

/**
 * Activity which displays Accounts picker and requests Drive access for the chosen account.
 */
public class DriveAuthActivity extends BaseTransitionActivity {


    /**
     * Shared by the Play services error dialog and the consent intent, so onActivityResult handles
     * both returns the same way.
     */
    private static final int REQUEST_CODE_AUTHORIZATION = 9001;

    /**
     * Name of the picked account. The picker sets it before startAuthTask reads it in the
     * background.
     */
    private String selectedAccount;
    /**
     * Set once an account is picked. The picker's cancel listener finishes the screen only while
     * this is false.
     */
    private boolean accountChosen = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, or a cancelled recovery, finishes the activity.
        if (requestCode == REQUEST_CODE_AUTHORIZATION) {
            if (resultCode == RESULT_OK) {
                startAuthTask();
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    private void startAuthTask() {
        new ErrorAwareTask<Void, Void, Void>() {
            ProgressDialog progressDialog;

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // The drive.appdata scope limits access to the app's own data folder on Drive.
                    final String SCOPE = "oauth2:https://www.googleapis.com/auth/drive.appdata";
                    // Prevent the progress screen from showing
                    Bundle extras = new Bundle();
                    extras.putBoolean("suppressProgressScreen", true);

                    Context context = DriveAuthActivity.this;
                    String googleAccount = selectedAccount;
                    // A blocking call, kept off the UI thread. The returned token is not kept;
                    // only whether the call throws matters, and any exception goes to setError.
                    GoogleAuthUtil.getToken(context, googleAccount, SCOPE, extras);

                    // Reached only when getToken returned without throwing.
                    PrefUtils.putString(context, "KEY_CLOUD_SETUP", "GOOGLEDRIVE");
                    PrefUtils.putString(context, "KEY_AUTH_INFO", selectedAccount);
                } catch (Exception e) {
                    setError(e);
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                progressDialog = ProgressDialog.show(DriveAuthActivity.this, null, getString(R.string.signing_in_));
            }

            @Override
            public void onSuccess(Void b) {
                progressDialog.dismiss();
                // Finishes without setting a result code.
                finish();
            }

            @Override
            public void onError(Throwable e) {
                progressDialog.dismiss();

                // Play services is unavailable or needs an update, so its error dialog is shown,
                // and its outcome comes back to onActivityResult.
                if (e instanceof GooglePlayServicesAvailabilityException) {
                    GooglePlayServicesAvailabilityException rae = (GooglePlayServicesAvailabilityException) e;
                    int errorCode = rae.getConnectionStatusCode();
                    com.google.android.gms.common.GooglePlayServicesUtil.getErrorDialog(errorCode, DriveAuthActivity.this, REQUEST_CODE_AUTHORIZATION).show();
                } else if (e instanceof UserRecoverableAuthException) {
                    UserRecoverableAuthException ie = (UserRecoverableAuthException) e;
                    Intent intent = ie.getIntent();
                    startActivityForResult(intent, REQUEST_CODE_AUTHORIZATION);
                } else {
                    // Any other failure shows its message and ends the screen.
                    Toast.makeText(DriveAuthActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }.start(new Void[0]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AccountManager am = AccountManager.get(this);
        // Attempt to get the account from the AccountManger
        final Account[] accounts = am.getAccountsByType("com.google");
        int length = accounts.length;
        // No accounts: a message dialog explains this, and either OK or cancelling it finishes the
        // screen.
        if (length == 0) {
            final MmsDialog dialog = MmsDialog.createMessageDialog(
                    this,
                    getString(R.string.google_account_not_found),
                    getString(R.string.backup_restore));

            dialog.setOkListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    finish();
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    finish();
                }
            });
            // Hides the cancel button so that OK is the only button.
            View mCancelButton = dialog.findViewById(R.id.btnCancel);
            mCancelButton.setVisibility(View.GONE);
            return;
        } else {
            // Names keep the order of accounts, so the tapped index maps back to the right
            // account.
            String[] names = new String[length];
            for (int i = 0; i < length; i++) {
                names[i] = accounts[i].name;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.choose_account);
            builder.setItems(names, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    selectedAccount = accounts[which].name;
                    startAuthTask();
                    accountChosen = true;
                }
            });

            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (!accountChosen) {
                        finish();
                    }
                }
            });

            builder.show();
        }
    }
}
