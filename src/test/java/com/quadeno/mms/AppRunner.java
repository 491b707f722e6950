package com.quadeno.mms;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.contacts.ContactsStoreProvider;
import com.android.providers.telephony.MmsSmsStoreProvider;
import com.android.providers.telephony.SmsStoreProvider;
import com.quadeno.mms.providers.MmsProviderContract;
import com.quadeno.mms.providers.SyncPreferences;
import com.quadeno.mms.transaction.PrivilegedSmsReceiver;
import com.quadeno.mms.ui.ComposeMessageActivity;
import com.quadeno.mms.ui.custom.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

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

    /**
     * Forgets the app's singletons and caches, which live in static fields and so outlive a test's
     * application: called after each test, it lets the next test's app open its own databases.
     */
    public static void resetApp() throws Exception {
        // The test's AsyncTasks and every other thread that runs the app's code, whatever its name, end
        // first, so that none finishes in, or recreates a singleton for, the next test's app.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && appThreadsEnded());
        String[][] fields = {
                {"com.quadeno.mms.providers.ConversationDbHelper", "instance"},
                {"com.quadeno.mms.providers.ConversationSyncer", "instance"},
                {"data.theme.PersonalDataHandler", "instance"}, {"app.telephony.SmsSimManager", "instance"},
                {"app.logging.LogDatabase", "instance"}, {"app.backup4.BackupDatabase", "instance"},
                {"com.quadeno.mms.backup.sms.BackupStorage$SchedulePrefs", "instance"},
                {"app.backup3.DriveBackupStore", "instance"}, {"app.backup2.BackupRepository", "instance"},
                {"com.quadeno.callsmsblocker.db.SpamDataHandler$SpamDatabaseHelper", "sInstance"},
                {"com.quadeno.callsmsblocker.GlobalBlacklist", "sInstance"},
                {"com.quadeno.callsmsblocker.Blacklist", "sInitialized"},
                {"com.quadeno.callsmsblocker.Whitelist", "sInitialized"},
                {"com.quadeno.callsmsblocker.GlobalTrustlist", "sInitialized"},
                {"app.model.Conversation", "cache"}, {"app.model.Conversation2", "cache"},
                {"app.model.Conversation2", "loaded"}, {"app.groups.ContactColors", "colorCache"},
                {"com.quadeno.mms.transaction.MessagingNotification", "suppressedThreadId"},
                {"app.spam.SpamNotifier", "lastThreadId"},
                {"com.quadeno.callsmsblocker.backend.Token", "sToken"}};
        for (String[] f : fields) {
            java.lang.reflect.Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            Object value = field.get(null);
            if (value instanceof java.util.Map) {
                ((java.util.Map<?, ?>) value).clear();
            } else if (field.getType() == boolean.class) {
                field.setBoolean(null, false);
            } else if (field.getType() == long.class || field.getType() == int.class) {
                field.set(null, f[1].equals("sToken") ? -1 : 0);
            } else {
                field.set(null, null);
            }
        }
    }

    /** Whether no thread but this one has the app's code on its stack. */
    private static boolean appThreadsEnded() {
        Thread self = Thread.currentThread();
        return Thread.getAllStackTraces().entrySet().stream().noneMatch(e -> e.getKey() != self
                && e.getKey().isAlive() && java.util.Arrays.stream(e.getValue()).anyMatch(frame -> frame.getClassName()
                        .matches("(app|b2|com\\.quadeno|data|drawable|media|model|statusbar|styleable|telephony|ui"
                                + "|util|workers)\\..*")));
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
                // As the platform's answer does, this ends the request in progress.
                ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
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

    /** Starts the activity that the intent names and follows it as {@link #follow} does. */
    public static Activity open(Intent intent) throws Exception {
        return follow(Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
    }

    /** Starts the app from its launcher and follows it through the first sync to the conversation list. */
    public static MainActivity startApp() throws Exception {
        Activity top = start(launcherActivity());
        for (int i = 0; i < 300 && !(top instanceof MainActivity && !top.isFinishing()); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() != null) {
                top = open(next.intent);
            }
            Thread.sleep(10);
        }
        Context app = RuntimeEnvironment.getApplication();
        assertFalse(SyncPreferences.isFirstSync(app) || SyncPreferences.isFirstSyncRunning(app));
        idle();
        return (MainActivity) top;
    }

    /** Taps the conversation list's compose button and follows the compose screen that it opens. */
    public static ComposeMessageActivity newMessage(MainActivity main) throws Exception {
        main.findViewById(R.id.fabCompose).performClick();
        idle();
        return (ComposeMessageActivity) open(shadowOf(main).getNextStartedActivityForResult().intent);
    }

    /** The conversation list of MainActivity's current page. */
    public static ListView conversationList(MainActivity main) {
        return (ListView) main.getCurrentFragment().getView().findViewById(R.id.conversation_list);
    }

    /**
     * Idles the main looper in 50 ms steps, with short real pauses for the app's background threads,
     * until the condition holds or 2000 steps (about 20 s of real time on a loaded machine) have
     * passed; then runs what is due within a second. Returns whether the condition held.
     */
    public static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        boolean held = done.getAsBoolean();
        for (int i = 0; i < 2000 && !held; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
            held = done.getAsBoolean();
        }
        idle();
        return held;
    }

    /** Puts an SMS into a box ("inbox", "sent", ...) of the system SMS store, as the phone held it. */
    public static void insertSms(String box, String address, String body, long date, int read, int locked) {
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("body", body);
        v.put("date", date);
        v.put("read", read);
        v.put("locked", locked);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms/" + box), v);
    }

    /**
     * An SMS from the network, as the platform delivers it: SMS_DELIVER, ordered, to PrivilegedSmsReceiver
     * with a GSM SMS-DELIVER PDU (UCS-2 text).
     */
    public static void deliverSms(String from, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);
        pdu.write(0x04);
        pdu.write(from.length());
        pdu.write(0x81);
        for (int i = 0; i < from.length(); i += 2) {
            int high = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
            pdu.write((high << 4) | (from.charAt(i) - '0'));
        }
        pdu.write(0x00);
        pdu.write(0x08);
        pdu.write(new byte[] {0x62, 0x21, 0x61, 0x02, 0x03, 0x00, 0x00}, 0, 7);
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(text.length);
        pdu.write(text, 0, text.length);
        Context app = RuntimeEnvironment.getApplication();
        app.sendOrderedBroadcast(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
                .setClass(app, PrivilegedSmsReceiver.class)
                .putExtra("pdus", new Object[] {pdu.toByteArray()})
                .putExtra("format", "3gpp"), null);
        idle();
    }

    /** The bodies of the app's messages with this participant, oldest first. */
    public static List<String> bodies(String address) {
        List<String> bodies = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MmsProviderContract.Messages.contentUri, new String[] {"body"}, "participant = ?",
                new String[] {address}, "date ASC")) {
            while (c != null && c.moveToNext()) {
                bodies.add(c.getString(0));
            }
        }
        return bodies;
    }

    /** The id of the app's conversation with this participant; fails when there is none. */
    public static long conversationId(String address) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MmsProviderContract.Messages.contentUri, new String[] {"conversation_id"}, "participant = ?",
                new String[] {address}, null)) {
            assertTrue(address, c.moveToFirst() && c.getLong(0) > 0);
            return c.getLong(0);
        }
    }

    /** The next intent that the app started for this service, the others skipped; null when none. */
    public static Intent nextStartedService(Class<?> cls) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Runs the intent in a new instance of the IntentService, as the platform runs a started one. */
    public static <T extends IntentService> T runIntentService(Class<T> cls, Intent intent) {
        T service = Robolectric.buildIntentService(cls, intent).create().get();
        ReflectionHelpers.callInstanceMethod(IntentService.class, service, "onHandleIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, intent));
        return service;
    }

    /** The alarms set whose intent's action starts with this text. */
    public static List<ShadowAlarmManager.ScheduledAlarm> alarms(String actionPrefix) {
        AlarmManager manager = (AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            if (String.valueOf(shadowOf(alarm.operation).getSavedIntent().getAction()).startsWith(actionPrefix)) {
                found.add(alarm);
            }
        }
        return found;
    }

    /** Whether the latest dialog is showing and shows this text. */
    public static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && visibleTexts(dialog.getWindow().getDecorView()).contains(text);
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
