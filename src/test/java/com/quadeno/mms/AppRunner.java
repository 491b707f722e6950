package com.quadeno.mms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.providers.contacts.ContactsStoreProvider;
import com.android.providers.telephony.MmsSmsStoreProvider;
import com.android.providers.telephony.SmsStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app under Robolectric as Android would: registers the stand-ins for the system stores,
 * starts an activity and follows each activity that it starts, answering the default-SMS prompt, the
 * permission requests and the app's own "allow" dialogs as a user who accepts.
 */
public final class AppRunner {
    private AppRunner() {
    }

    /** The system SMS and contacts stores (content://sms, content://mms-sms, contacts) that Robolectric lacks. */
    public static void installSystemStores() {
        Robolectric.setupContentProvider(SmsStoreProvider.class, "sms");
        Robolectric.setupContentProvider(MmsSmsStoreProvider.class, "mms-sms");
        Robolectric.setupContentProvider(ContactsStoreProvider.class, "com.android.contacts");
    }

    /** The activity that the launcher starts. */
    public static String launcherActivity() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        return RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)
                .get(0).activityInfo.name;
    }

    /** Starts the activity and follows the app to the screen where it settles; returns that activity. */
    public static Activity start(String className) throws Exception {
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), className);
        return follow(Robolectric.buildActivity(Class.forName(className).asSubclass(Activity.class), intent)
                .setup());
    }

    /** Follows the activities, prompts and requests that the activity of this controller gives rise to. */
    public static Activity follow(ActivityController<? extends Activity> controller) throws Exception {
        Activity activity = controller.get();
        Object lastRequest = null;
        for (int step = 0; step < 30; step++) {
            idle();
            ShadowActivity shadow = shadowOf(activity);
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            if (request != null && request != lastRequest) {
                lastRequest = request;
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                int[] granted = new int[request.requestedPermissions.length];
                java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
                continue;
            }
            ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
            if (started != null) {
                Intent next = started.intent;
                String action = String.valueOf(next.getAction());
                if (action.equals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
                        || action.equals("android.app.role.action.REQUEST_ROLE")) {
                    ShadowTelephony.ShadowSms.setDefaultSmsPackage(activity.getPackageName());
                    shadow.receiveResult(next, Activity.RESULT_OK, null);
                    controller.pause().resume();
                    continue;
                }
                if (next.getComponent() != null
                        && next.getComponent().getPackageName().equals(activity.getPackageName())) {
                    controller = Robolectric.buildActivity(
                            Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                            .setup();
                    activity = controller.get();
                    continue;
                }
                continue;
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && accept(dialog)) {
                continue;
            }
            break;
        }
        idle();
        return activity;
    }

    /** Taps the dialog's "yes": the app's own btn_yes, or an alert's positive button. */
    private static boolean accept(Dialog dialog) {
        int id = dialog.getContext().getResources().getIdentifier("btn_yes", "id",
                RuntimeEnvironment.getApplication().getPackageName());
        View yes = id == 0 ? null : dialog.findViewById(id);
        if (yes == null && dialog instanceof AlertDialog) {
            yes = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
        }
        if (yes == null || !yes.isShown()) {
            return false;
        }
        yes.performClick();
        return true;
    }

    /** Runs what the main looper has due within the next second. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The texts that the view shows, in drawing order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the view into a PNG file. */
    public static void screenshot(View view, File file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
