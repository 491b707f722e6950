/*
 * Holds one conversation's preferences: background, color, notification, sound, vibrate, group
 * flag, local flag, thread id and address. PersonalDataHandler reads and writes these values. The
 * field initialisers read the current global wallpaper, wallpaper type and ringtone through the
 * MmsApp instance, so that instance must exist before this class is constructed. A new object
 * therefore starts out matching the app-wide settings.
 */
package data.theme;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quadeno.mms.MmsApp;
import com.quadeno.mms.R;
import com.quadeno.mms.ui.MessagingPreferenceFragment;

public class ConversationSettings {
    /**
     * Evaluated once per construction, so a later change to the global wallpaper does not reach an
     * object that already exists.
     */
    private String background = MessagingPreferenceFragment.getDefaultWall(MmsApp.getInstance().getApplicationContext());
    /**
     * -1 is the same value that PersonalDataHandler.getColor returns when no row matches, so
     * "unset" looks the same on both paths.
     */
    private int color = -1;
    private int notification = 1;
    private String sound = defaultSound();
    private int vibrate = 1;
    private int isGroup = 1;
    private int local = MessagingPreferenceFragment.getWallType(MmsApp.getInstance().getApplicationContext());
    private long threadId;
    private String address;


    /**
     * Returns the user's "pref_key_ringtone" preference, or the default_sound string resource when
     * that key has never been stored.
     */
    public static String defaultSound() {
        Context context = MmsApp.getInstance().getApplicationContext();
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        return p.getString("pref_key_ringtone", context.getString(R.string.default_sound));
    }

    public String getAddress() {

        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    // The id is not kept.
    public void setId(int id) {

    }

    /**
     * Returns an int, not a boolean, because it mirrors the INTEGER isGroup column; the default is
     * 1.
     */
    public int isGroup() {
        return isGroup;
    }

    public void setGroup(int group) {
        isGroup = group;
    }

    public int getLocal() {
        return local;
    }

    public void setLocal(int local) {
        this.local = local;
    }

    public int getNotification() {
        return notification;
    }

    public void setNotification(int notification) {
        this.notification = notification;
    }

    public long getThreadId() {
        return threadId;
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public int getVibrate() {
        return vibrate;
    }

    public void setVibrate(int vibrate) {
        this.vibrate = vibrate;
    }

}
