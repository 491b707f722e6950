/*
 * Settings screen for the password-protected private box, plus static accessors that read and
 * write the same preference keys the screen edits. The activity secures its window, tints the
 * action bar and status bar with the private box colour, and places a preference fragment in
 * R.id.frame. The fragment inflates private_preferences, logs changes to the notification and
 * hide-icon switches, edits the recovery email through an input dialog, and opens the password
 * change flow.
 */
package com.quadeno.mms.ui;

import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.PreferenceFragment;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.quadeno.mms.R;
import com.quadeno.mms.view.MmsDialog;

import app.logging.ActionLogger;
import app.prefs.PrefUtils;
import statusbar.StatusBarUtils;

public class PrivateBoxSettingActivity extends BaseTransitionActivity {

    private PrivateBoxPreferenceFragment preferenceFragment;

    /**
     * Returns null when no address has been stored, because null is the default passed to
     * PrefUtils.
     */
    public static String getRecoveringEmailAddress(Context context) {
        return PrefUtils.getString(context, "pref_recovering_email_address", null);
    }

    public static void setRecoveringEmailAddress(Context context, String recoveringEmail) {
        PrefUtils.putString(context, "pref_recovering_email_address", recoveringEmail);
    }

    /**
     * Defaults to false, so the icon counts as shown until the switch under the same key is turned
     * on.
     */
    public static boolean isPrivateIconHidden(Context context) {
        return PrefUtils.getBoolean(context, "pref_hide_private_icon", false);
    }

    /**
     * Defaults to true, so private notifications count as enabled until the switch is turned off.
     */
    public static boolean isPrivateNotificationEnabled(Context context) {
        return PrefUtils.getBoolean(context, "pref_private_notification", true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added before the content view is set, so the window is secure from its first frame;
        // Android keeps secure windows out of screenshots and non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.messaging_preference);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setElevation(getResources().getDimensionPixelSize(R.dimen.elevation));
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.color_privatebox));
        StatusBarUtils.setStatusBarColor(this, getResources().getColor(R.color.color_privatebox));

        preferenceFragment = new PrivateBoxPreferenceFragment();
        // Using replace rather than add means a fragment restored by the framework after
        // recreation is swapped out instead of stacked under the new one.
        getFragmentManager().beginTransaction().replace(R.id.frame, preferenceFragment).commit();
        disablePermanentMenuKey();
    }

    @Override
    protected boolean isPasswordProtected() {
        return true;
    }

    /**
     * Listens for changes only on the notification and hide-icon preferences; the email and
     * password entries are handled as clicks in onPreferenceTreeClick.
     */
    public static class PrivateBoxPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

        private Preference recoveringEmailPref;
        private Preference changePasswordPref;

        private void initPreferences() {

            // Every key looked up below must exist in private_preferences, since the results are
            // used without null checks.
            addPreferencesFromResource(R.xml.private_preferences);

            // These two instances are kept because onPreferenceTreeClick matches clicks by
            // identity against them.
            changePasswordPref = findPreference("pref_change_password");
            recoveringEmailPref = findPreference("pref_recovering_email");

            Preference privateNotificationPref = findPreference("pref_private_notification");
            privateNotificationPref.setOnPreferenceChangeListener(this);

            Preference hidePrivateIconPref = findPreference("pref_hide_private_icon");
            hidePrivateIconPref.setOnPreferenceChangeListener(this);

        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            initPreferences();
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if ("pref_private_notification".equals(preference.getKey())) {
                ActionLogger.log(getActivity(), "1071504");
            } else if ("pref_hide_private_icon".equals(preference.getKey())) {
                ActionLogger.log(getActivity(), "1071503");
            }
            return true;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Refreshed on every resume so the summary shows the stored address; with none stored
            // the summary is null.
            recoveringEmailPref.setSummary(getRecoveringEmailAddress(getActivity()));
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            // Divider settings are applied before super, giving rows a transparent divider of zero
            // height.
            ListView listView = getListView();
            listView.setDivider(getResources().getDrawable(android.R.color.transparent));
            listView.setDividerHeight(0);
            super.onViewCreated(view, savedInstanceState);
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            if (preference == recoveringEmailPref) {
                MmsDialog.createEmailInputDialog(getActivity(), getString(R.string.recovering_email), new MmsDialog.DialogListener() {

                    @Override
                    public void onCancel(MmsDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onOk(MmsDialog dialog, String email) {
                        String currentEmail = getRecoveringEmailAddress(getActivity());
                        if (TextUtils.isEmpty(currentEmail) || !currentEmail.equalsIgnoreCase(email)) {
                            ActionLogger.log(getActivity(), "1071502");
                        }
                        // Saved every time, even when unchanged, and the summary is set directly
                        // because onResume does not run while the dialog is open.
                        setRecoveringEmailAddress(getActivity(), email);
                        recoveringEmailPref.setSummary(email);
                        dialog.dismiss();
                    }

                }, getString(R.string.enter_email), getRecoveringEmailAddress(getActivity()));
                return true;
            } else if (preference == changePasswordPref) {
                PasswordActivity.startChangePassword(getActivity());
                return true;
            }
            // Any other preference falls through to the default click handling.
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }
    }
}
