/*
 * Reads one boolean flag, default false, from the app's default shared preferences; the activity
 * start/stop and init hooks just perform that read and discard the result.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

public class AnalyticsPrefs {
    
    public static final String PREF_ENABLE_GOOGLE_ANALYTICS = "pref_key_enable_google_analytics";	

    public static void onActivityStart(Activity activity) {
        isAnalyticsEnabled(activity);
    }

    public static void onActivityStop(Activity activity) {
        isAnalyticsEnabled(activity);
    }
    
	/**
	 * Each call reads the current stored value.
	 */
	public static boolean isAnalyticsEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_ENABLE_GOOGLE_ANALYTICS,false);
	}
	
	public static void initAnalytics(Context context) {
		isAnalyticsEnabled(context);
	}

}
