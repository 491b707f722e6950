package com.quadeno.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.dropbox.client2.DropboxAPI;
import com.quadeno.mms.backup.sms.BackupActivity;
import com.quadeno.mms.backup.sms.BackupStorage;
import com.quadeno.mms.backup.sms.DetailBackupActivity;
import com.quadeno.mms.backup.sms.DriveAuthActivity;
import com.quadeno.mms.backup.sms.DropboxAuthActivity;
import com.quadeno.mms.backup.sms.NewBackupActivity;
import com.quadeno.mms.backup.sms.ScheduledBackupService;
import com.quadeno.mms.providers.MmsProviderContract;
import com.quadeno.mms.providers.ParticipantsProvider;
import com.quadeno.mms.providers.SmsProvider;
import com.quadeno.mms.ui.custom.MainActivity;

import app.backup2.BackupRepository;
import app.backup3.DriveBackupStore;
import app.backup3.DriveUrls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.DriveServer;

/**
 * SMS backup from BackupActivity: a backup of chosen conversations to the SD card, Google Drive and
 * Dropbox (stand-ins), listed, restored into an emptied store and deleted; the scheduled backup; and
 * the restore's rules (private numbers behind the PIN, messages already present, Drive's refused index).
 */
@RunWith(RobolectricTestRunner.class)
public class BackupJobsTest {
    private static final String ANNA = "0901111111";
    private static final String BINH = "0902222222";
    private static final String CUONG = "0903333333";

    private Context app;
    private DriveServer drive;

    @Before
    public void setUp() throws Exception {
        // The app's singletons outlive a test's application; each test starts the app afresh.
        for (String[] f : new String[][] {{"com.quadeno.mms.providers.ConversationDbHelper", "instance"},
                {"com.quadeno.mms.providers.ConversationSyncer", "instance"},
                {"data.theme.PersonalDataHandler", "instance"}, {"app.telephony.SmsSimManager", "instance"},
                {"app.logging.LogDatabase", "instance"}, {"app.model.Conversation", "cache"},
                {"app.model.Conversation2", "cache"}, {"app.groups.ContactColors", "colorCache"},
                {"app.backup4.BackupDatabase", "instance"},
                {"com.quadeno.mms.backup.sms.BackupStorage$SchedulePrefs", "instance"}}) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            Object value = field.get(null);
            if (value instanceof Map) {
                ((Map<?, ?>) value).clear();
            } else {
                field.set(null, null);
            }
        }
        app = RuntimeEnvironment.getApplication();
        DriveBackupStore.reset(app);
        BackupRepository.resetInstance();
        Robolectric.setupContentProvider(SmsProvider.class, "com.quadeno.mms.providers");
        Robolectric.setupContentProvider(ParticipantsProvider.class, "participants");
        AppRunner.installSystemStores();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        System.setProperty("dropbox.standin.dir", Files.createTempDirectory("dropbox").toString());
        drive = new DriveServer();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(DriveUrls.KEY_DRIVE_BASE_URL, drive.baseUrl()).commit();

        sms("inbox", ANNA, "Hello from Anna", 1000000L);
        sms("sent", ANNA, "Hi Anna", 2000000L);
        sms("inbox", BINH, "Lunch tomorrow?", 3000000L);
        sms("inbox", CUONG, "Call me", 4000000L);
        startAndSync();
    }

    @After
    public void tearDown() {
        drive.stop();
    }

    // ---- the jobs ----

    @Test
    public void sdCardBackupOfTwoConversationsIsListedRestoredIntoAnEmptiedStoreAndDeleted() throws Exception {
        ActivityController<BackupActivity> screen = Robolectric.buildActivity(BackupActivity.class).setup();
        ListView local = screen.get().findViewById(R.id.list_backups);

        backUp(screen, true, false, ANNA, BINH);
        File[] files = new File(Environment.getExternalStorageDirectory(), "LabanSms")
                .listFiles((dir, name) -> name.endsWith(".bckup"));
        assertEquals(1, files.length);
        waitUntil(() -> local.getCount() == 1);
        assertEquals("3", rowCount(local, 0));

        restoreAndCheck(screen.get(), local);

        delete(local, 0);
        waitUntil(() -> local.getCount() == 0);
        assertEquals(0, local.getCount());
        assertFalse(files[0].exists());
    }

    @Test
    public void driveBackupOfTwoConversationsIsListedRestoredIntoAnEmptiedStoreAndDeleted() throws Exception {
        ActivityController<BackupActivity> screen = Robolectric.buildActivity(BackupActivity.class).setup();
        shadowOf(AccountManager.get(app)).addAccount(new Account("anna@gmail.com", "com.google"));
        screen.get().findViewById(R.id.btn_cloud_setup).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btGoogleDrive).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(screen.get()).getNextStartedActivityForResult();
        DriveAuthActivity auth = Robolectric.buildActivity(DriveAuthActivity.class, signIn.intent).setup().get();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        waitUntil(auth::isFinishing);
        assertEquals("GOOGLEDRIVE", pref("KEY_CLOUD_SETUP"));
        assertEquals("anna@gmail.com", pref("KEY_AUTH_INFO"));
        shadowOf(screen.get()).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        AppRunner.idle();

        ListView cloud = screen.get().findViewById(R.id.list_cloud_backup);
        backUp(screen, false, true, ANNA, BINH);
        assertEquals(2, drive.titles().size());
        assertTrue(drive.content("laban.bckup"), drive.content("laban.bckup").contains("\"msg_count\":3"));
        waitUntil(() -> cloud.getCount() == 2); // the backup and the footer
        assertEquals("3", rowCount(cloud, 0));
        assertEquals(0, ((ListView) screen.get().findViewById(R.id.list_backups)).getCount());

        restoreAndCheck(screen.get(), cloud);

        delete(cloud, 0);
        waitUntil(() -> cloud.getCount() == 1);
        assertEquals(1, cloud.getCount());
        assertEquals(List.of("laban.bckup"), drive.titles());
        assertFalse(drive.content("laban.bckup").contains("msg_count"));
    }

    @Test
    public void dropboxBackupOfTwoConversationsIsListedRestoredIntoAnEmptiedStoreAndDeleted() throws Exception {
        ActivityController<BackupActivity> screen = Robolectric.buildActivity(BackupActivity.class).setup();
        screen.get().findViewById(R.id.btn_cloud_setup).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btDropbox).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(screen.get()).getNextStartedActivityForResult();
        ActivityController<DropboxAuthActivity> auth =
                Robolectric.buildActivity(DropboxAuthActivity.class, signIn.intent).setup();
        auth.pause().resume();
        assertTrue(auth.get().isFinishing());
        assertEquals("DROPBOX", pref("KEY_CLOUD_SETUP"));
        shadowOf(screen.get()).receiveResult(signIn.intent, shadowOf(auth.get()).getResultCode(), null);
        AppRunner.idle();

        ListView cloud = screen.get().findViewById(R.id.list_cloud_backup);
        backUp(screen, false, true, ANNA, BINH);
        List<String> stored = Arrays.asList(DropboxAPI.folder().list());
        assertEquals(stored.toString(), 2, stored.size());
        assertTrue(stored.contains("laban_sms.bckup"));
        waitUntil(() -> cloud.getCount() == 2); // the backup and the footer
        assertEquals("3", rowCount(cloud, 0));

        restoreAndCheck(screen.get(), cloud);

        delete(cloud, 0);
        waitUntil(() -> cloud.getCount() == 1);
        assertEquals(1, cloud.getCount());
        assertEquals(List.of("laban_sms.bckup"), Arrays.asList(DropboxAPI.folder().list()));
    }

    @Test
    public void scheduledBackupSetInThePickerRunsWhenItsAlarmFires() throws Exception {
        ActivityController<BackupActivity> screen = Robolectric.buildActivity(BackupActivity.class).setup();
        screen.get().findViewById(R.id.view_schedule_stage).performClick();
        assertTrue(((CompoundButton) screen.get().findViewById(R.id.swSchedule)).isChecked());

        Dialog picker = pickSchedule(screen.get(), 7, 30, -1);
        ok(picker).performClick();
        ShadowAlarmManager.ScheduledAlarm alarm = backupAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(List.of(7, 30), List.of(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals(7, BackupStorage.SchedulePrefs.getInstance(app).getSchedule().getHour());

        fire(alarm);
        waitUntil(() -> BackupStorage.SchedulePrefs.getInstance(app).getLastScheduleRuntime() > 0);
        assertTrue(BackupStorage.SchedulePrefs.getInstance(app).getLastScheduleRuntime() > 0);
        screen.pause().stop().restart().resume();
        ListView local = screen.get().findViewById(R.id.list_backups);
        waitUntil(() -> local.getCount() == 1);
        assertEquals("4", rowCount(local, 0)); // all messages
    }

    // ---- the rules ----

    @Test
    public void scheduledBackupDoesNothingOnADayThatIsNotPicked() throws Exception {
        ActivityController<BackupActivity> screen = Robolectric.buildActivity(BackupActivity.class).setup();
        screen.get().findViewById(R.id.view_schedule_stage).performClick();
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        ok(pickSchedule(screen.get(), 0, 0, today)).performClick();
        assertFalse(BackupStorage.SchedulePrefs.getInstance(app).getSchedule().isDayEnabled(today));

        fire(backupAlarm());
        AppRunner.idle();
        assertEquals(0, BackupStorage.SchedulePrefs.getInstance(app).getLastScheduleRuntime());
        assertEquals(0, new File(Environment.getExternalStorageDirectory(), "LabanSms")
                .listFiles((dir, name) -> name.endsWith(".bckup")).length);
    }

    @Test
    public void privateNumbersOfABackupAreRestoredOnlyOnceAPinIsSet() throws Exception {
        MmsProviderContract.PrivateAddresses.addAddress(app, CUONG);
        ActivityController<BackupActivity> screen = Robolectric.buildActivity(BackupActivity.class).setup();
        ListView local = screen.get().findViewById(R.id.list_backups);
        backUp(screen, true, false);
        waitUntil(() -> local.getCount() == 1);
        MmsProviderContract.PrivateAddresses.deleteAddress(app, CUONG);

        // without a PIN (its setup cancelled) the backup's private numbers are skipped
        restore(screen.get(), local, false, Activity.RESULT_CANCELED);
        assertFalse(MmsProviderContract.PrivateAddresses.containsAddress(app, CUONG));
        assertEquals(List.of("Call me"), bodies(CUONG));
        // once a PIN is set they are private again, with their messages
        restore(screen.get(), local, false, Activity.RESULT_OK);
        assertTrue(MmsProviderContract.PrivateAddresses.containsAddress(app, CUONG));
        assertEquals(1, column(CUONG, "is_private"));
    }

    @Test
    public void restoreKeepsMessagesAlreadyPresentOnceAndBringsBackTheDeletedOne() throws Exception {
        ActivityController<BackupActivity> screen = Robolectric.buildActivity(BackupActivity.class).setup();
        ListView local = screen.get().findViewById(R.id.list_backups);
        backUp(screen, true, false, ANNA, BINH);
        waitUntil(() -> local.getCount() == 1);
        app.getContentResolver().delete(MmsProviderContract.Messages.contentUri, "body = ?",
                new String[] {"Hi Anna"});
        assertEquals(List.of("Hello from Anna"), bodies(ANNA));

        restore(screen.get(), local, false, Activity.RESULT_OK);
        assertEquals(List.of("Hello from Anna", "Hi Anna"), bodies(ANNA));
        assertEquals(List.of("Lunch tomorrow?"), bodies(BINH));
        assertEquals(List.of("Call me"), bodies(CUONG));
    }

    // ---- steps on the screens ----

    /** Backs up the conversations of these addresses (all when none) from BackupActivity's button. */
    private void backUp(ActivityController<BackupActivity> screen, boolean toCard, boolean toCloud,
            String... addresses) throws Exception {
        screen.get().findViewById(R.id.btn_backup).performClick();
        Intent next = shadowOf(screen.get()).getNextStartedActivity();
        NewBackupActivity form = Robolectric.buildActivity(NewBackupActivity.class, next).setup().get();
        AppRunner.idle();
        if (addresses.length == 0) {
            form.findViewById(R.id.v_choose_backup_all_message).performClick();
        } else {
            form.findViewById(R.id.v_choose_backup_chosen_message).performClick();
            ShadowActivity.IntentForResult choose = shadowOf(form).getNextStartedActivityForResult();
            DetailBackupActivity chooser =
                    Robolectric.buildActivity(DetailBackupActivity.class, choose.intent).setup().get();
            ListView threads = chooser.findViewById(R.id.messages);
            waitUntil(() -> threads.getAdapter() != null && threads.getChildCount() > 0);
            for (String address : addresses) {
                for (int i = 0; i < threads.getChildCount(); i++) {
                    if (AppRunner.visibleTexts(threads.getChildAt(i)).toString().contains(address)) {
                        threads.performItemClick(threads.getChildAt(i), i, threads.getItemIdAtPosition(i));
                    }
                }
            }
            assertTrue(shadowOf(chooser).clickMenuItem(R.id.done));
            shadowOf(form).receiveResult(choose.intent, shadowOf(chooser).getResultCode(),
                    shadowOf(chooser).getResultIntent());
        }
        CheckBox card = form.findViewById(R.id.check_upload_local);
        if (card.isChecked() != toCard) {
            card.performClick();
        }
        CheckBox cloud = form.findViewById(R.id.check_upload_cloud);
        if (cloud.isChecked() != toCloud) {
            form.findViewById(R.id.v_upload_cloud).performClick();
        }
        assertEquals(toCloud, cloud.isChecked());
        form.findViewById(R.id.btn_backup).performClick();
        Dialog done = waitForText(app.getString(R.string.backed_up_success));
        ok(done).performClick();
        assertTrue(form.isFinishing());
        screen.pause().stop().restart().resume();
        AppRunner.idle();
    }

    /** Restores the list's first backup into an emptied store: the two conversations come back alone. */
    private void restoreAndCheck(BackupActivity screen, ListView list) throws Exception {
        restore(screen, list, true, Activity.RESULT_OK);
        assertEquals(List.of("Hello from Anna", "Hi Anna"), bodies(ANNA));
        assertEquals(List.of("Lunch tomorrow?"), bodies(BINH));
        assertEquals(List.of(), bodies(CUONG));
    }

    /** Taps the list's first backup and confirms the restore; a PIN prompt gets this answer. */
    private void restore(BackupActivity screen, ListView list, boolean clear, int pinAnswer) throws Exception {
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Dialog confirm = ShadowDialog.getLatestDialog();
        CheckBox clearBox = confirm.findViewById(R.id.check_clear_current_data);
        if (clearBox.isChecked() != clear) {
            confirm.findViewById(R.id.v_clear_current_data).performClick();
        }
        ok(confirm).performClick();
        ShadowActivity.IntentForResult pin = shadowOf(screen).getNextStartedActivityForResult();
        if (pin != null) {
            assertEquals(3003, pin.requestCode);
            shadowOf(screen).receiveResult(pin.intent, pinAnswer, null);
        }
        ok(waitForText(app.getString(R.string.restored_success_))).performClick();
    }

    private void delete(ListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position,
                list.getItemIdAtPosition(position));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
    }

    /** Opens the schedule picker, sets its time and, when day > 0, unpicks that day; returns it. */
    private static Dialog pickSchedule(BackupActivity screen, int hour, int minute, int day) {
        screen.findViewById(R.id.llCycle).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        TimePicker time = picker.findViewById(R.id.timepicker);
        time.setHour(hour);
        time.setMinute(minute);
        if (day > 0) {
            for (int group : new int[] {R.id.weekGroup, R.id.weekGroup2}) {
                View toggle = picker.findViewById(group).findViewWithTag(day);
                if (toggle != null) {
                    ((ToggleButton) toggle).setChecked(false);
                }
            }
        }
        return picker;
    }

    private ShadowAlarmManager.ScheduledAlarm backupAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if ("com.labansms.backup.ACTION_SCHEDULE_BACKUP"
                    .equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        throw new AssertionError("no backup alarm");
    }

    /** Starts the alarm's service as the platform does when it fires. */
    private static void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ScheduledBackupService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(ScheduledBackupService.class, intent).create().startCommand(0, 1);
    }

    /** The dialog's own OK button (a message dialog's content holds another, hidden one before it). */
    private static View ok(Dialog dialog) {
        List<View> found = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), found);
        return found.get(found.size() - 1);
    }

    private static void collect(View view, List<View> found) {
        if (view.getId() == R.id.btnOk) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** The message count that the backup row shows. */
    private static String rowCount(ListView list, int position) {
        return AppRunner.visibleTexts(list.getChildAt(position).findViewById(R.id.text_backup_msg)).get(0);
    }

    private static Dialog waitForText(String text) throws InterruptedException {
        BooleanSupplier shown = () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && AppRunner.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text);
        waitUntil(shown);
        assertTrue(text, shown.getAsBoolean());
        return ShadowDialog.getLatestDialog();
    }

    /** Starts the app from its launcher and follows it through the first sync back to MainActivity. */
    private void startAndSync() throws Exception {
        Activity top = AppRunner.start(AppRunner.launcherActivity());
        for (int i = 0; i < 300 && !(top instanceof MainActivity && !top.isFinishing()); i++) {
            idleBriefly();
            Intent next = shadowOf(top).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                top = AppRunner.follow(Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup());
            }
        }
        waitUntil(() -> bodies(CUONG).size() == 1);
        assertEquals(List.of("Lunch tomorrow?"), bodies(BINH));
    }

    private static void idleBriefly() throws InterruptedException {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        Thread.sleep(10);
    }

    /** Lets the app's background work (sync, tasks, stand-in calls) end, up to 5 s. */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idleBriefly();
        }
        AppRunner.idle();
    }

    // ---- the stores ----

    private void sms(String box, String address, String body, long date) {
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("body", body);
        v.put("date", date);
        v.put("read", 1);
        app.getContentResolver().insert(Uri.parse("content://sms/" + box), v);
    }

    private String pref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(app).getString(key, null);
    }

    private List<String> bodies(String address) {
        List<String> bodies = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(MmsProviderContract.Messages.contentUri,
                new String[] {"body"}, "participant = ?", new String[] {address}, "date ASC")) {
            while (c != null && c.moveToNext()) {
                bodies.add(c.getString(0));
            }
        }
        return bodies;
    }

    private long column(String address, String column) {
        try (Cursor c = app.getContentResolver().query(MmsProviderContract.Messages.contentUri,
                new String[] {column}, "participant = ?", new String[] {address}, null)) {
            assertNotNull(c);
            assertTrue(address, c.moveToFirst());
            return c.getLong(0);
        }
    }
}
