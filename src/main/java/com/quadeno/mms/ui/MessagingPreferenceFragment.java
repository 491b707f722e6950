package com.quadeno.mms.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.TextUtils;

import com.quadeno.mms.R;
import com.quadeno.mms.view.MPreference;

import app.prefs.PrefUtils;
import data.theme.Wallpaper;

import java.io.File;

/**
 * The settings screen of MessagingPreferenceActivity, built from R.xml.preferences, and the
 * readers of the settings that the rest of the app consults. The wallpaper entry opens
 * BackgroundActivity through the activity (request 117), which hands the result back through
 * handleResult.
 */
public class MessagingPreferenceFragment extends PreferenceFragment {

    public static final String NOTIFICATION_ENABLED = "pref_key_enable_notifications";
    public static final String SPAM_NOTIFICATION_ENABLED = "pref_key_enable_spam_notifications";
    public static final String SHOW_CONTENT_ENABLED = "pref_key_show_content";
    /**
     * The screen entry that opens BackgroundActivity; declared as an MPreference, its icon shows
     * the current wallpaper.
     */
    public static final String BACKGROUND = "pref_key_background";
    /** The wallpaper that BackgroundActivity sets: a pattern index, or a file path. */
    private static final String DEFAULT_WALL = "pref_key_default_wall";
    /** 0 when DEFAULT_WALL is a pattern index, 1 when it is a file path. */
    private static final String WALL_TYPE = "pref_key_wall_type";
    private static final String TURN_OFF_BLOCKED_GUIDE = "pref_key_turn_off_blocked_guide";

    private static final int REQUEST_BACKGROUND = 117;

    private Preference backgroundPref;

    public static boolean isNotificationsEnabled(Context context) {
        return PrefUtils.getBoolean(context, NOTIFICATION_ENABLED, true);
    }

    public static boolean isSpamNotificationsEnabled(Context context) {
        return PrefUtils.getBoolean(context, SPAM_NOTIFICATION_ENABLED, true);
    }

    /**
     * Whether notifications show the message text rather than only the sender.
     */
    public static boolean isShowContentEnabled(Context context) {
        return PrefUtils.getBoolean(context, SHOW_CONTENT_ENABLED, true);
    }

    /**
     * Pattern "0", the plain background, until a wallpaper is picked.
     */
    public static String getDefaultWall(Context context) {
        return PrefUtils.getString(context, DEFAULT_WALL, "0");
    }

    public static void setDefaultWall(Context context, String wall) {
        PrefUtils.putString(context, DEFAULT_WALL, wall);
    }

    public static int getWallType(Context context) {
        return PrefUtils.getInt(context, WALL_TYPE, 0);
    }

    public static void setWallType(Context context, int type) {
        PrefUtils.putInt(context, WALL_TYPE, type);
    }

    /**
     * Whether the spam box still shows its guide; true until the guide is dismissed.
     */
    public static boolean isTurnOffBlockedGuideShown(Context context) {
        return PrefUtils.getBoolean(context, TURN_OFF_BLOCKED_GUIDE, true);
    }

    public static void resetTurnOffBlockedGuide(Context context) {
        PrefUtils.putBoolean(context, TURN_OFF_BLOCKED_GUIDE, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        backgroundPref = findPreference(BACKGROUND);
        backgroundPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Started from the activity, so that its onActivityResult logs the change and
                // passes the result on to handleResult.
                getActivity().startActivityForResult(new Intent(getActivity(), BackgroundActivity.class),
                        REQUEST_BACKGROUND);
                return true;
            }
        });
        updateBackgroundIcon();
    }

    /**
     * Results of the screens that this one opens, passed on by MessagingPreferenceActivity.
     */
    public void handleResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_BACKGROUND && resultCode == Activity.RESULT_OK) {
            updateBackgroundIcon();
        }
    }

    private void updateBackgroundIcon() {
        if (!(backgroundPref instanceof MPreference)) {
            return;
        }
        final MPreference backgroundPref = (MPreference) this.backgroundPref;
        final Context context = getActivity();
        final String wall = getDefaultWall(context);
        if (getWallType(context) == 0) {
            final int pattern = TextUtils.isEmpty(wall) ? 0 : Integer.parseInt(wall);
            backgroundPref.setIconResource(Wallpaper.patternImages.get(pattern));
        } else {
            backgroundPref.setIconFile(new File(wall));
        }
    }
}
