package statusbar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Telephony;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.quadeno.callsmsblocker.Blacklist;
import com.quadeno.mms.R;

/**
 * Default-SMS-app checks and the request to become it, status bar colouring, and the number
 * predicates that the screens ask before offering call or block actions.
 */
public final class StatusBarUtils {

    private StatusBarUtils() {
    }

    /** Whether this app is the default SMS app (always so before KitKat, which has no such role). */
    public static boolean isDefaultSmsApp(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return true;
        }
        return context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
    }

    /** The system dialog that asks the user to make this app the default SMS app. */
    public static Intent getDefaultSmsAppIntent(Activity activity) {
        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, activity.getPackageName());
        return intent;
    }

    public static void setStatusBarColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    /**
     * Makes the layout's toolbar (id toolBar) the action bar when the window has none, and gives
     * the status bar the theme's colorPrimaryDark.
     */
    public static void setupStatusBar(Activity activity) {
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity appCompat = (AppCompatActivity) activity;
            View toolbar = activity.findViewById(R.id.toolBar);
            if (toolbar instanceof Toolbar && appCompat.getSupportActionBar() == null) {
                appCompat.setSupportActionBar((Toolbar) toolbar);
            }
        }
        TypedValue value = new TypedValue();
        if (activity.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorPrimaryDark, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            setStatusBarColor(activity, value.data);
        }
    }

    /** Emergency numbers: the app never offers to block them. */
    public static boolean isSpecialNumber(String number) {
        return !TextUtils.isEmpty(number) && PhoneNumberUtils.isEmergencyNumber(number);
    }

    /** Whether the number is on the user's blacklist. */
    public static boolean isBlocked(String number) {
        return Blacklist.contains(number);
    }
}
