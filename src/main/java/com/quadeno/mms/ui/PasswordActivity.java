/*
 * Shows a four-dot keypad that sets, checks or changes the private-box PIN and returns RESULT_OK
 * or RESULT_CANCELED to the activity that started it. Only the MD5 hex of the digits is kept in
 * preferences, and a typed PIN is checked by hashing it and comparing the result with that stored
 * value. The fields inputBuffer, firstEntry, isSetup, isChanging and savedPassword carry the state
 * between digit taps. onCreate picks the mode from the intent action and whether a hash exists,
 * and onClick moves through it. Setup takes the PIN twice and may then show a second page asking
 * for a recovery email. "Forgot password" emails a random four-digit code and stores that code's
 * hash as the new PIN.
 */
package com.quadeno.mms.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.quadeno.callsmsblocker.backend.NetworkUtils;
import com.quadeno.mms.R;
import com.quadeno.mms.ui.custom.MainActivity;
import com.quadeno.mms.ui.custom.ThemableActivity;
import com.quadeno.mms.view.MmsDialog;
import app.logging.ActionLogger;
import app.prefs.PrefUtils;
import statusbar.StatusBarUtils;
import app.util.DeviceUtils;
import app.util.IoUtils;
import app.util.Md5Util;
import app.update.ResetPasswordTask;

import java.lang.reflect.Field;
import java.security.SecureRandom;

public class PasswordActivity extends ThemableActivity implements OnClickListener {
    public static final String ACTION_CHANGE_PASSWORD = "PasswordActivity.ACTION_CHANGE_PASSWORD";

    /**
     * Preference key holding the MD5 hex of the PIN, read by getPassword and written by
     * savePassword.
     */
    private static final String KEY_PASSWORD = "key_password";
    public static final String ACTION_FORCE_SETUP = "PasswordActivity.ACTION_FORCE_SETUP";

    /**
     * True while a new PIN is being chosen. onCreate sets it when no hash is stored, and onClick
     * sets it after the current PIN passes in change mode. onPause finishes the activity while it
     * is true.
     */
    private boolean isSetup = false;

    private TextView warningView;

    private ViewSwitcher viewSwitcher;
    /**
     * Stored hash that typed digits are compared against. It is loaded in onCreate and replaced
     * after a recovery code is sent.
     */
    private String savedPassword;
    /**
     * First of the two setup entries. Null or empty means the next complete entry counts as the
     * first.
     */
    private String firstEntry;
    /**
     * True only from ACTION_CHANGE_PASSWORD until the current PIN has been verified.
     */
    private boolean isChanging = false;
    private EditText emailInput;

    /**
     * Digits typed so far, zero to four characters, cleared after every complete entry.
     */
    private String inputBuffer = "";
    private ImageView dot1, dot2, dot3, dot4;

    /**
     * With this action, backing out of setup goes through promptSetupIfMissing instead of simply
     * closing.
     */
    public static void startForceSetup(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, PasswordActivity.class);
        intent.setAction(ACTION_FORCE_SETUP);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Returns the stored hash, or the default null when none has been saved. Callers treat null
     * and empty alike as "no PIN".
     */
    public static String getPassword(Context context) {
        return PrefUtils.getString(context, KEY_PASSWORD, null);
    }

    /**
     * Reached from onBackPressed in force-setup mode. If a PIN now exists the screen finishes with
     * OK. Otherwise the dialog's confirm button finishes with RESULT_CANCELED, and its cancel
     * button only closes the dialog and leaves the keypad open.
     */
    private void promptSetupIfMissing() {

        if (TextUtils.isEmpty(PasswordActivity.getPassword(this))) {
            // ve trang thai ban dau nguoi dung phai tao mat khau
            // nen hien thong bao bat buoc tao mat khau
            final MmsDialog dialog = new MmsDialog(this);
            dialog.show();
            dialog.setTitleText(R.string.restore);
            dialog.setMessage(R.string.warning_setup_private_msg);
            dialog.setCancelText(R.string.no_no);
            dialog.setCancelListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setOkText(R.string.sure);
            dialog.setOkListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            });
        } else {
            finishWithOk();
        }
    }

    private void finishWithOk() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * The buffer is cleared at once, but the dots stay filled for 250 ms so the fourth dot can be
     * seen before the reset.
     */
    private void showWrongPassword() {
        warningView.setText(getString(R.string.wrong_password));
        Animation shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shaking);
        warningView.startAnimation(shake);
        inputBuffer = "";
        resetDotsDelayed();
    }

    /**
     * The Handler is created on the UI thread from onClick, so the reset runs on the main looper
     * after the delay.
     */
    private void resetDotsDelayed() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showDots(0);
            }
        }, 250);
    }

    /**
     * Builds a random four-digit code and sends it to ResetPasswordTask with the recovery email,
     * the device name and the language. The code's hash becomes the stored PIN only in onSuccess,
     * so afterwards the emailed digits unlock this keypad.
     */
    private void sendRecoveryEmail() {

        String email = PrivateBoxSettingActivity.getRecoveringEmailAddress(this);
        String device = DeviceUtils.getManufacturer() + " " + DeviceUtils.getModel();

        String lang = getResources().getConfiguration().locale.getLanguage();
        // Only "vi" is passed through; any other locale language is sent as "en".
        if (!lang.equals("vi")) {
            lang = "en";
        }

        final StringBuilder codeBuilder = new StringBuilder();
        SecureRandom rand = new SecureRandom();
        // rand.nextInt() % 10 lies in -9..9 and Math.abs folds it to 0..9. For example -37 % 10 =
        // -7, which becomes 7. Four passes give a string such as "0472", which keeps its leading
        // zero.
        for (int i = 0; i < 4; i++) {
            codeBuilder.append(Math.abs(rand.nextInt() % 10));
        }

        new ResetPasswordTask() {
            ProgressDialog progressDialog;
            // Hash stored before the request, captured in onPreExecute.
            String previousPassword;

            @Override
            public void onSuccess(Void result) {
                String password = codeBuilder.toString();
                String saveThisPassword = Md5Util.md5Hex(password);
                savePassword(PasswordActivity.this, saveThisPassword);
                // Updates the in-memory hash as well, so the open keypad accepts the new code
                // without a restart.
                savedPassword = saveThisPassword;
                progressDialog.dismiss();
                Toast.makeText(PasswordActivity.this, R.string.sending_email_success,
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(Throwable error) {
                progressDialog.dismiss();
                // Writes back the hash captured before the request, so the stored PIN keeps its
                // earlier value.
                savePassword(PasswordActivity.this, previousPassword);
                MmsDialog.createMessageDialog(PasswordActivity.this, getString(R.string.connect_failed),
                        getString(R.string.app_label));
            }

            @Override
            protected void onPreExecute() {
                progressDialog = ProgressDialog.show(PasswordActivity.this, null,
                        getString(R.string.sending_email));
                previousPassword = PasswordActivity.getPassword(PasswordActivity.this);
            }
        }.sendRequest(email, codeBuilder.toString(), device, lang);
    }

    private void showDots(int length) {
        setDots(length, false);
    }

    /**
     * length fills that many dots from the left and, when animating, pops only the newest one. Any
     * value outside 1 to 4, including 0, clears all four.
     */
    private void setDots(int length, boolean showAnimation) {
        switch (length) {
        default:
            dot1.setSelected(false);
            dot2.setSelected(false);
            dot3.setSelected(false);
            dot4.setSelected(false);
            break;
        case 1:
            dot1.setSelected(true);
            dot2.setSelected(false);
            dot3.setSelected(false);
            dot4.setSelected(false);
            if (showAnimation) {
                ViewAnimationUtils.popView(this, dot1);
            }
            break;
        case 2:
            dot1.setSelected(true);
            dot2.setSelected(true);
            dot3.setSelected(false);
            dot4.setSelected(false);
            if (showAnimation) {
                ViewAnimationUtils.popView(this, dot2);
            }
            break;
        case 3:
            dot1.setSelected(true);
            dot2.setSelected(true);
            dot3.setSelected(true);
            dot4.setSelected(false);
            if (showAnimation) {
                ViewAnimationUtils.popView(this, dot3);
            }
            break;
        case 4:
            dot1.setSelected(true);
            dot2.setSelected(true);
            dot3.setSelected(true);
            dot4.setSelected(true);
            if (showAnimation) {
                ViewAnimationUtils.popView(this, dot4);
            }
            break;
        }
    }

    public static void savePassword(Context context, String password) {
        PrefUtils.putString(context, KEY_PASSWORD, password);
    }

    /**
     * The result comes back to the caller with request code 9002.
     */
    public static void startChangePassword(Activity activity) {
        Intent intent = new Intent(activity, PasswordActivity.class);
        intent.setAction(ACTION_CHANGE_PASSWORD);
        activity.startActivityForResult(intent, 9002);
    }

    // Makes the overflow menu show even on devices with a hardware menu key
    @Override
    protected void disablePermanentMenuKey() {
        // Clears the private static field through reflection; for a static field, setBoolean
        // ignores the config instance. Any exception, such as the field being absent, is swallowed
        // and the default menu behaviour stays.
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");

            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            // Ignore
        }
    }

    /**
     * Every exit path goes through here, so each one gets the fast fade-out transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.fragment_fade_out_fast);
    }

    @Override
    public void onBackPressed() {
        // Child 1 is the recovery-email page, shown only after a new PIN has been saved. Leaving
        // it therefore counts as success.
        int diplayedChild = viewSwitcher.getDisplayedChild();
        if (diplayedChild == 1) {
            finishWithOk();
            return;
        }

        boolean isSetupAfterAddedFromNonCompose = isSetup || isChanging;
        // Halfway through setup, back discards the first entry and restarts setup instead of
        // leaving the screen.
        if (!TextUtils.isEmpty(firstEntry)) {
            ActionLogger.log(this, "1070301");
            showDots(0);
            firstEntry = "";
            inputBuffer = "";
            warningView.setText(isSetupAfterAddedFromNonCompose ? R.string.setup_new_password
                    : R.string.enter_password);
        } else {
            if (isSetupAfterAddedFromNonCompose) {
                ActionLogger.log(this, "10703");
            }

            // In force-setup mode, control passes to promptSetupIfMissing, which may keep the
            // screen open.
            if (isSetupAfterAddedFromNonCompose) {
                String action = getIntent().getAction();
                if (ACTION_FORCE_SETUP.equals(action)) {
                    promptSetupIfMissing();
                    return;
                }
            }

            // Back returns to the caller only during setup, when opened with the compose extra, or
            // with finish_on_back set. Otherwise it opens MainActivity at page 0 and then
            // finishes.
            if (isSetup
                    || getIntent().hasExtra(
                            "PasswordActivity.EXTRA_SETUP_PASSWORD_FROM_COMPOSE")
                    || getIntent().getBooleanExtra("finish_on_back", false)) {
                // While change mode is still unverified, back reports RESULT_OK.
                if (isChanging) {
                    setResult(Activity.RESULT_OK);

                }
                finish();
            } else {
                MainActivity.startAtPage(this, 0);
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnDel) {
            // Delete removes the last digit; on an empty buffer it does nothing.
            if (!TextUtils.isEmpty(inputBuffer)) {
                inputBuffer = inputBuffer.substring(0, inputBuffer.length() - 1);
                showDots(inputBuffer.length());
            }
        } else if (v.getId() == R.id.btnBack) {
            onBackPressed();
        } else if (v.getId() == R.id.btn_email_ok) {
            String email = emailInput.getText().toString();
            // An invalid address shows and shakes the error text and keeps the email page open.
            if (!IoUtils.isValidEmail(email)) {
                findViewById(R.id.text_error).setVisibility(View.VISIBLE);
                Animation shake = AnimationUtils.loadAnimation(this, R.anim.shaking);
                findViewById(R.id.text_error).startAnimation(shake);
                return;
            }

            PrivateBoxSettingActivity.setRecoveringEmailAddress(this, email);
            ActionLogger.log(this, "1070401");
            finishWithOk();
        } else if (v.getId() == R.id.btn_email_later) {
            ActionLogger.log(this, "1070402");
            finishWithOk();
        } else if (v.getId() == R.id.btn_forget_password) {
            ActionLogger.log(this, "10701");
            final MmsDialog dialog = new MmsDialog(this);
            dialog.show();
            dialog.setTitleText(R.string.forget_password);
            dialog.setMessage(R.string.recovering_email_msg);
            dialog.setOkText(R.string.send);
            dialog.setCancelText(R.string.no);
            dialog.setOkListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (NetworkUtils.isNetworkConnected(PasswordActivity.this)) {
                        sendRecoveryEmail();
                    } else {
                        MmsDialog.createMessageDialog(PasswordActivity.this,
                                getString(R.string.network_not_available_content),
                                getString(R.string.network_not_available_title))
                                .setOkText(R.string.ok_accept);
                    }
                }
            });
            dialog.setCancelListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        } else {
            // All remaining registered ids are the digit buttons btn0 to btn9, so the button label
            // is the digit to append.
            Button b = (Button) v;
            inputBuffer += b.getText().toString();
            int length = inputBuffer.length();
            setDots(length, true);

            // Nothing is checked until the fourth digit arrives.
            if (length < 4) {
                return;
            }

            if (isSetup) {
                // The first full entry is kept and the user is asked to confirm. For example, 1234
                // then 1234 saves md5Hex("1234"). 1234 then 4321 shows the mismatch text, clears
                // both entries and restores the setup prompt after 1500 ms.
                if (TextUtils.isEmpty(firstEntry)) {
                    firstEntry = inputBuffer;
                    inputBuffer = "";
                    warningView.setText(getString(R.string.confirm_password));
                    resetDotsDelayed();
                } else {
                    if (firstEntry.equals(inputBuffer)) {
                        ActionLogger.log(this, "10704");

                        if (ACTION_CHANGE_PASSWORD.equals(getIntent().getAction())) {
                            ActionLogger.log(this, "1071501");
                        }

                        String saveThisPassword = Md5Util.md5Hex(inputBuffer);
                        savePassword(this, saveThisPassword);

                        String address = PrivateBoxSettingActivity
                                .getRecoveringEmailAddress(this);
                        // With a recovery address already set the screen finishes; otherwise it
                        // switches to the email page.
                        if (!TextUtils.isEmpty(address)) {
                            finishWithOk();
                        } else {
                            viewSwitcher.setDisplayedChild(1);
                        }
                    } else {
                        warningView.setText(getString(R.string.wrong_confirm));

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                warningView.setText(getString(R.string.setup_new_password));
                            }
                        }, 1500);
                        firstEntry = "";
                        inputBuffer = "";

                        resetDotsDelayed();
                    }
                }
            } else {
                // Compares hashes only; the plain digits are never stored.
                String enteredPassword = Md5Util.md5Hex(inputBuffer);
                if (enteredPassword.equals(savedPassword)) {
                    // In change mode, a correct current PIN turns the same screen into the setup
                    // flow. Clearing isChanging makes the next four digits go through the isSetup
                    // branch.
                    if (isChanging) {
                        inputBuffer = "";
                        isSetup = true;
                        warningView.setText(getString(R.string.setup_new_password));
                        isChanging = false;
                        resetDotsDelayed();
                    } else {
                        finishWithOk();
                    }
                } else {
                    showWrongPassword();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE blocks screenshots and hides the keypad's contents in the recent-apps view.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.nav_privatebox);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.color_privatebox));
        StatusBarUtils.setStatusBarColor(this, getResources().getColor(R.color.color_privatebox));
        setContentView(R.layout.password_activity);

        warningView = (TextView) findViewById(R.id.textWarning);
        viewSwitcher = (ViewSwitcher) findViewById(R.id.switcher_password);
        emailInput = (EditText) findViewById(R.id.edittext_email);

        dot1 = (ImageView) findViewById(R.id.check1);
        dot2 = (ImageView) findViewById(R.id.check2);
        dot3 = (ImageView) findViewById(R.id.check3);
        dot4 = (ImageView) findViewById(R.id.check4);

        findViewById(R.id.btn0).setOnClickListener(this);
        findViewById(R.id.btn1).setOnClickListener(this);
        findViewById(R.id.btn2).setOnClickListener(this);
        findViewById(R.id.btn3).setOnClickListener(this);
        findViewById(R.id.btn4).setOnClickListener(this);
        findViewById(R.id.btn5).setOnClickListener(this);
        findViewById(R.id.btn6).setOnClickListener(this);
        findViewById(R.id.btn7).setOnClickListener(this);
        findViewById(R.id.btn8).setOnClickListener(this);
        findViewById(R.id.btn9).setOnClickListener(this);
        findViewById(R.id.btnDel).setOnClickListener(this);
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btn_forget_password).setOnClickListener(this);
        findViewById(R.id.btn_email_later).setOnClickListener(this);
        findViewById(R.id.btn_email_ok).setOnClickListener(this);

        Intent intent = getIntent();
        String action = intent.getAction();

        if (ACTION_CHANGE_PASSWORD.equals(action)) {
            // The forget button is hidden in change mode.
            findViewById(R.id.btn_forget_password).setVisibility(View.GONE);
            warningView.setText(getString(R.string.enter_current_password));
            isChanging = true;
            savedPassword = getPassword(this);
        } else {
            String email = PrivateBoxSettingActivity
                    .getRecoveringEmailAddress(this);
            // Outside change mode, "forgot password" is offered only when a recovery email is
            // stored.
            if (TextUtils.isEmpty(email)) {
                findViewById(R.id.btn_forget_password).setVisibility(View.GONE);
            }

            savedPassword = getPassword(this);
        }

        // Setup mode follows from the stored hash being null or empty. In change mode with no PIN
        // both flags are true, and onClick tests isSetup first, so the setup flow runs.
        isSetup = TextUtils.isEmpty(savedPassword);
        if (isSetup && !ACTION_CHANGE_PASSWORD.equals(action)) {
            ActionLogger.log(this, "10702");
        }

        // Change mode without setup keeps the "enter current password" text set above.
        if (isSetup) {
            warningView.setText(getString(R.string.setup_new_password));
        } else if (!isChanging) {
            warningView.setText(getString(R.string.enter_password));
        }

        disablePermanentMenuKey();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen mid-setup finishes it, so a half-entered PIN is discarded.
        if (isSetup) {
            finish();
        }
    }

}
