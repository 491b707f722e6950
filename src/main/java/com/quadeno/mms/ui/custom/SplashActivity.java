/*
 * Splash screen that lets the user into MainActivity only when this app is the default SMS app and
 * holds the SMS, contacts and storage permissions, or when PermissionHelper says no request should
 * be shown. run is posted 200 ms after a resume and either opens MainActivity, clearing the task,
 * or shows a dialog that starts the request chain. The chain goes: default SMS prompt, SEND_SMS
 * and READ_SMS (code 9003), contacts (9002), storage (9001), then MainActivity. Each step follows
 * either PermissionHelper's onGranted or onRequestPermissionsResult. A refusal in the system
 * prompt shows a dialog that finishes the splash, and PermissionHelper's onDenied case shows a
 * dialog that leads to the app settings page.
 */
package com.quadeno.mms.ui.custom;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.quadeno.mms.R;

import statusbar.StatusBarUtils;
import app.util.PermissionHelper;

public class SplashActivity extends Activity implements Runnable {
    /**
     * run skips the prompt only when all four are granted; the chain asks for them as the SMS
     * pair, then contacts, then storage.
     */
    String[] permissions= new String[]{
            Manifest.permission.SEND_SMS,
            Manifest.permission.READ_SMS,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Created at field initialization on the main thread, so posted runs of run execute on the UI
     * thread.
     */
    private Handler handler = new Handler();
    private boolean permissionRequestPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted on each resume except the one after a permission prompt, so returning from the
        // default SMS prompt repeats the check. onDestroy removes a pending run.
        if (permissionRequestPending) {
            permissionRequestPending = false;
        } else {
            handler.postDelayed(this, 200);
        }
    }

    @Override
    public void run() {

        // Prompts only when PermissionHelper allows it and either default status or any permission
        // is missing; as the default SMS app with contacts refused, the prompt still appears.
        if (PermissionHelper.shouldShowPermissionRequest() &&
                (!StatusBarUtils.isDefaultSmsApp(SplashActivity.this)||!hasPermissions(permissions))) {
            showPermissionRequest();
        } else {
            final Intent intent = new Intent(this, MainActivity.class);
            // NEW_TASK together with CLEAR_TASK clears the existing task, so the splash is gone
            // from the back stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    /**
     * The dialog text depends on whether this app is already the default SMS app; cancelling it
     * finishes the splash, and its button starts the chain with requestDefaultSms.
     */
    private void showPermissionRequest() {
        // prep dialog
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        View permissionView = LayoutInflater.from(SplashActivity.this).inflate(R.layout.dialog_ask_permission, null);
        if(!StatusBarUtils.isDefaultSmsApp(SplashActivity.this))
            ((TextView)permissionView.findViewById(R.id.text_msg)).setText(R.string.notice_default_sms);
        else{
            ((TextView)permissionView.findViewById(R.id.text_msg)).setText(R.string.permission_desc);
        }
        builder.setView(permissionView);
        final android.app.AlertDialog dialog = builder.create();
        final Window window = dialog.getWindow();
        // A transparent window background leaves only the inflated layout visible.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                SplashActivity.this.finish();
            }
        });
        // show dialog
        View requestButton = permissionView.findViewById(R.id.btn_yes);
        requestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                requestDefaultSms();
            }
        });
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The resume that follows returns from this prompt; the chain goes on from here.
        permissionRequestPending = true;
        try {
            switch (requestCode) {
                case 9001:
                    // Only the first entry is read here; 9003 reads both entries. An empty array, as
                    // for an interrupted request, throws here and is swallowed by the catch,
                    // leaving the screen as it is.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        final Intent intent = new Intent(this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                    } else {
                        // Storage refused: the splash ends through the denial dialog.
                        showPermissionDeniedDialog(getResources().getString(R.string.permission_denied));
                    }
                    break;
                case 9002:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Contacts granted, so the chain moves on to storage.
                        requestStoragePermission();
                    } else {
                        showPermissionDeniedDialog(getResources().getString(R.string.permission_denied));
                    }
                    break;
                case 9003:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                            && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        // Both SMS permissions granted, so the chain moves on to contacts.
                        requestContactsPermission();
                    } else {
                        showPermissionDeniedDialog(getResources().getString(R.string.permission_denied));
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pressing the button and cancelling both finish the splash, so a refusal ends the flow.
     */
    private void showPermissionDeniedDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.PermissionDialogTheme);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        builder.show();
    }


    /**
     * The button opens this app's details page in system settings and finishes the splash, so the
     * user comes back through a fresh launch.
     */
    private void showSettingsDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
        View permissionView = LayoutInflater.from(SplashActivity.this).inflate(R.layout.dialog_permission, null);
        builder.setView(permissionView);
        final android.app.AlertDialog dialog = builder.create();
        TextView tvSum= (TextView) permissionView.findViewById(R.id.tvSum);
        tvSum.setText(message);
        View registerBtn = permissionView.findViewById(R.id.btn_open_settings);
        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getPackageName(), null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                dialog.dismiss();
                finish();
            }
        });

        dialog.show();
    }

    /**
     * A null or empty array counts as granted; the loop returns false at the first permission that
     * is not granted.
     */
    public boolean hasPermissions(String... permissions) {
        if (permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Third step: checks READ_CONTACTS; both the first request and a retry use code 9002, and a
     * grant moves on to storage.
     */
    public void requestContactsPermission() {
        PermissionHelper.checkPermission(this, Manifest.permission.READ_CONTACTS, new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted() {
                requestStoragePermission();
            }

            @Override
            public void onDenied() {
                // The two labels inserted into permission_force are chosen by the system locale's
                // language, one set for vi and English otherwise.
                String language = Resources.getSystem().getConfiguration().locale.getLanguage();
                if (language.equals("vi")) {
                    String message = getResources().getString(R.string.permission_force, "Quyền/Cho phép", "Danh bạ");
                    showSettingsDialog(message);
                } else {
                    String message = getResources().getString(R.string.permission_force, "Permissions", "Contacts");
                    showSettingsDialog(message);
                }
            }

            @Override
            public void onNeedsRequest() {
                ActivityCompat.requestPermissions(SplashActivity.this,
                        new String[]{Manifest.permission.READ_CONTACTS},
                        9002);
            }

            @Override
            public void onRetry() {
                ActivityCompat.requestPermissions(SplashActivity.this,
                        new String[]{Manifest.permission.READ_CONTACTS},
                        9002);
            }
        });
    }

    /**
     * First step: when this app is not the default SMS app, the system change-default prompt
     * opens; coming back resumes the activity, and run, posted again, checks default status anew.
     */
    public void requestDefaultSms(){
        if (!StatusBarUtils.isDefaultSmsApp(SplashActivity.this)) {
            SplashActivity.this.startActivityForResult(StatusBarUtils.getDefaultSmsAppIntent(SplashActivity.this), 1);
        } else {
            requestSmsPermission();
        }
    }
    /**
     * Second step: the helper checks SEND_SMS only, but the request asks for SEND_SMS and READ_SMS
     * together under 9003, and a grant moves on to contacts.
     */
    public void requestSmsPermission() {
        PermissionHelper.checkPermission(this, Manifest.permission.SEND_SMS, new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted() {
                requestContactsPermission();
            }

            @Override
            public void onDenied() {
                String language = Resources.getSystem().getConfiguration().locale.getLanguage();
                if (language.equals("vi")) {
                    String message = getResources().getString(R.string.permission_force, "Quyền/Cho phép", "SMS");
                    showSettingsDialog(message);
                } else {
                    String message = getResources().getString(R.string.permission_force, "Permissions","SMS");
                    showSettingsDialog(message);
                }
            }

            @Override
            public void onNeedsRequest() {
                ActivityCompat.requestPermissions(SplashActivity.this,
                        new String[]{Manifest.permission.SEND_SMS,Manifest.permission.READ_SMS},
                        9003);
            }

            @Override
            public void onRetry() {
                ActivityCompat.requestPermissions(SplashActivity.this,
                        new String[]{Manifest.permission.SEND_SMS,Manifest.permission.READ_SMS},
                        9003);
            }
        });
    }
    /**
     * Last step: with storage granted, MainActivity opens with the same task-clearing flags as
     * run; a request uses code 9001.
     */
    public void requestStoragePermission() {
        PermissionHelper.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted() {
                final Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }

            @Override
            public void onDenied() {
                String language = Resources.getSystem().getConfiguration().locale.getLanguage();
                if (language.equals("vi")) {
                    String message = getResources().getString(R.string.permission_force, "Quyền/Cho phép", "Bộ nhớ");
                    showSettingsDialog(message);
                } else {
                    String message = getResources().getString(R.string.permission_force, "Permissions", "Storage");
                    showSettingsDialog(message);
                }
            }

            @Override
            public void onNeedsRequest() {
                ActivityCompat.requestPermissions(SplashActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        9001);
            }

            @Override
            public void onRetry() {
                ActivityCompat.requestPermissions(SplashActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        9001);
            }
        });
    }

}
