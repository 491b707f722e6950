/*
 * Drives the SMS backup screens end to end under Robolectric. Each test starts the app and waits
 * for its first sync to copy the seeded system SMS into the app's store, then works
 * BackupActivity, NewBackupActivity and DetailBackupActivity by clicks and by results it hands
 * back itself. Backups go to external storage, to a local DriveServer whose base URL is written
 * into the default preferences, or to a Dropbox folder named by a system property. Checks read
 * back through the app's message provider, the backup folder, the Drive server's files and the
 * scheduled alarms, and tearDown resets the app's statics so the next test opens fresh stores.
 */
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
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dropbox.client2.DropboxAPI;
import com.quadeno.mms.backup.sms.BackupActivity;
import com.quadeno.mms.backup.sms.BackupStorage;
import com.quadeno.mms.backup.sms.DetailBackupActivity;
import com.quadeno.mms.backup.sms.DriveAuthActivity;
import com.quadeno.mms.backup.sms.DropboxAuthActivity;
import com.quadeno.mms.backup.sms.NewBackupActivity;
import com.quadeno.mms.backup.sms.ScheduledBackupService;
import com.quadeno.mms.providers.MmsProviderContract;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import standin.DriveServer;

/**
 * SMS backup from BackupActivity: a backup of chosen conversations to the SD card, Google Drive and
 * Dropbox (stand-ins), listed, restored into an emptied store and deleted; the scheduled backup; and
 * the restore's rules (private numbers behind the PIN, messages already present, Drive's refused index).
 */
@RunWith(RobolectricTestRunner.class)
public class BackupJobsTest {
    /**
     * setUp seeds two messages for ANNA and one each for BINH and CUONG, so a backup of ANNA and
     * BINH holds 3 messages and a backup of all holds 4. DUNG is seeded only by the long-text
     * test.
     */
    private static final String ANNA = "0901111111";
    private static final String BINH = "0902222222";
    private static final String CUONG = "0903333333";
    private static final String DUNG = "0904444444";

    private Context app;
    /**
     * Serves the Drive calls for one test; made in setUp and stopped in tearDown.
     */
    private DriveServer drive;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppRunner.installSystemStores();
        // The card backups write under getExternalStorageDirectory, which is reported as mounted
        // for every test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A fresh temporary folder each time, so the Dropbox files of one test never appear in
        // another test's cloud list.
        System.setProperty("dropbox.standin.dir", Files.createTempDirectory("dropbox").toString());
        drive = new DriveServer();
        // The app takes its Drive base URL from this preference, so its requests reach the local
        // server; commit, not apply, so it is written before any screen reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(DriveUrls.KEY_DRIVE_BASE_URL, drive.baseUrl()).commit();

        // Dates rise from ANNA's first message to CUONG's, so bodies(ANNA), which sorts by date,
        // gives "Hello from Anna" then "Hi Anna".
        AppRunner.insertSms("inbox", ANNA, "Hello from Anna", 1000000L, 1, 0);
        AppRunner.insertSms("sent", ANNA, "Hi Anna", 2000000L, 1, 0);
        AppRunner.insertSms("inbox", BINH, "Lunch tomorrow?", 3000000L, 1, 0);
        AppRunner.insertSms("inbox", CUONG, "Call me", 4000000L, 1, 0);
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, pass or fail; resetApp first waits for the app's background
        // threads, so no task of this test writes into the next test's stores.
        drive.stop();
        AppRunner.resetApp();
    }

    // ---- the jobs ----

    @Test
    public void sdCardBackupOfTwoConversationsIsListedRestoredIntoAnEmptiedStoreAndDeleted() throws Exception {
        // The sync must finish first, or the chooser in backUp would list no threads to pick.
        startAndSync();
        ActivityController<BackupActivity> screen = Robolectric.buildActivity(BackupActivity.class).setup();
        // list_backups is the card list; the cloud list is list_cloud_backup.
        ListView local = screen.get().findViewById(R.id.list_backups);

        backUp(screen, true, false, ANNA, BINH);
        // The two chosen conversations go into a single .bckup file, hence exactly one.
        File[] files = new File(Environment.getExternalStorageDirectory(), "LabanSms")
                .listFiles((dir, name) -> name.endsWith(".bckup"));
        assertEquals(1, files.length);
        AppRunner.waitFor(() -> local.getCount() == 1);
        // "3" is ANNA's two messages plus BINH's one; CUONG was not chosen.
        assertEquals("3", rowCount(local, 0));

        restoreAndCheck(screen.get(), local);

        // Deleting from the list must also remove the file itself, which the last assert checks.
        delete(local, 0);
        AppRunner.waitFor(() -> local.getCount() == 0);
        assertEquals(0, local.getCount());
        assertFalse(files[0].exists());
    }

    @Test
    public void sdCardBackupWorksOverAnEmptyIndexFileLeftByAFailedCopy() throws Exception {
        startAndSync();
        // An empty backupDb.db is created in the backup folder before the screen opens; the backup
        // must still succeed and be listed over it.
        File dir = new File(Environment.getExternalStorageDirectory(), "LabanSms");
        dir.mkdirs();
        assertTrue(new File(dir, "backupDb.db").createNewFile());
        ActivityController<BackupActivity> screen = Robolectric.buildActivity(BackupActivity.class).setup();
        ListView local = screen.get().findViewById(R.id.list_backups);

        backUp(screen, true, false, ANNA);
        AppRunner.waitFor(() -> local.getCount() == 1);
        assertEquals(1, local.getCount());
    }

    @Test
    public void driveBackupOfTwoConversationsIsListedRestoredIntoAnEmptiedStoreAndDeleted() throws Exception {
        startAndSync();
        ActivityController<BackupActivity> screen = signInToDrive();
        // The cloud choice and the picked account are stored in the default preferences under
        // these keys.
        assertEquals("GOOGLEDRIVE", pref("KEY_CLOUD_SETUP"));
        assertEquals("anna@gmail.com", pref("KEY_AUTH_INFO"));

        ListView cloud = screen.get().findViewById(R.id.list_cloud_backup);
        backUp(screen, false, true, ANNA, BINH);
        // Drive then holds two files: the backup and the index laban.bckup, whose JSON records a
        // msg_count of 3 for it.
        assertEquals(2, drive.titles().size());
        assertTrue(drive.content("laban.bckup"), drive.content("laban.bckup").contains("\"msg_count\":3"));
        AppRunner.waitFor(() -> cloud.getCount() == 2); // the backup and the footer
        assertEquals("3", rowCount(cloud, 0));
        // A backup sent only to the cloud must not appear in the card list as well.
        assertEquals(0, ((ListView) screen.get().findViewById(R.id.list_backups)).getCount());
        assertFalse(cloud.getAdapter().isEnabled(1)); // no tap or key on the footer reaches the restore

        restoreAndCheck(screen.get(), cloud);

        delete(cloud, 0);
        // After the delete only the footer row is left, Drive keeps only the index, and the index
        // no longer carries a msg_count entry.
        AppRunner.waitFor(() -> cloud.getCount() == 1);
        assertEquals(1, cloud.getCount());
        assertEquals(List.of("laban.bckup"), drive.titles());
        assertFalse(drive.content("laban.bckup").contains("msg_count"));
    }

    @Test
    public void dropboxBackupOfTwoConversationsIsListedRestoredIntoAnEmptiedStoreAndDeleted() throws Exception {
        startAndSync();
        ActivityController<BackupActivity> screen = Robolectric.buildActivity(BackupActivity.class).setup();
        // The Dropbox choice in the setup dialog starts DropboxAuthActivity for a result; the test
        // builds that activity itself from the started intent.
        screen.get().findViewById(R.id.btn_cloud_setup).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btDropbox).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(screen.get()).getNextStartedActivityForResult();
        ActivityController<DropboxAuthActivity> auth =
                Robolectric.buildActivity(DropboxAuthActivity.class, signIn.intent).setup();
        // A pause and resume of the auth screen is enough for it to finish and store DROPBOX as
        // the cloud choice; its result code is then handed back to BackupActivity by hand.
        auth.pause().resume();
        assertTrue(auth.get().isFinishing());
        assertEquals("DROPBOX", pref("KEY_CLOUD_SETUP"));
        shadowOf(screen.get()).receiveResult(signIn.intent, shadowOf(auth.get()).getResultCode(), null);
        waitForCloudList(screen.get());

        ListView cloud = screen.get().findViewById(R.id.list_cloud_backup);
        backUp(screen, false, true, ANNA, BINH);
        // The Dropbox folder holds the backup and the index laban_sms.bckup, two files in all.
        List<String> stored = Arrays.asList(DropboxAPI.folder().list());
        assertEquals(stored.toString(), 2, stored.size());
        assertTrue(stored.contains("laban_sms.bckup"));
        AppRunner.waitFor(() -> cloud.getCount() == 2); // the backup and the footer
        assertEquals("3", rowCount(cloud, 0));

        restoreAndCheck(screen.get(), cloud);

        delete(cloud, 0);
        AppRunner.waitFor(() -> cloud.getCount() == 1);
        assertEquals(1, cloud.getCount());
        assertEquals(List.of("laban_sms.bckup"), Arrays.asList(DropboxAPI.folder().list()));

        // An index that cannot be read lists nothing, and the next backup keeps the earlier one.
        backUp(screen, false, true, ANNA);
        // Overwrites the index with a lone "{", which no JSON parser accepts.
        Files.write(new File(DropboxAPI.folder(), "laban_sms.bckup").toPath(), "{".getBytes());
        // The screen is stopped and restarted so that it loads the cloud list again from the
        // broken index.
        screen.pause().stop().restart().resume();
        waitForCloudList(screen.get());
        backUp(screen, false, true, BINH);
        // 3 rows = ANNA's earlier backup, the new BINH backup and the footer.
        AppRunner.waitFor(() -> cloud.getCount() == 3);
        assertEquals(3, cloud.getCount()); // two backups and the footer
    }

    @Test
    public void scheduledBackupSetInThePickerRunsWhenItsAlarmFires() throws Exception {
        startAndSync();
        ActivityController<BackupActivity> screen = Robolectric.buildActivity(BackupActivity.class).setup();
        // Tapping the schedule stage turns the schedule switch on, which the next assert checks.
        screen.get().findViewById(R.id.view_schedule_stage).performClick();
        assertTrue(((CompoundButton) screen.get().findViewById(R.id.swSchedule)).isChecked());

        // A day of -1 leaves every weekday as it is; only the time is set to 07:30.
        Dialog picker = pickSchedule(screen.get(), 7, 30, -1);
        ok(picker).performClick();
        // The first alarm whose action starts with the backup action; the test fails if none was
        // set.
        ShadowAlarmManager.ScheduledAlarm alarm = backupAlarm();
        Calendar at = Calendar.getInstance();
        // to the minute: the app reads the clock twice (time of day, then now)
        at.setTimeInMillis(alarm.triggerAtTime + 30000L);
        assertEquals(List.of(7, 30), List.of(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)));
        // The alarm repeats once a day.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals(7, BackupStorage.SchedulePrefs.getInstance(app).getSchedule().getHour());

        // fire starts ScheduledBackupService from the alarm's own intent, as the platform would.
        ScheduledBackupService service = fire(alarm);
        // The last run time stays 0 until a scheduled backup runs, as the next test shows, so the
        // test waits for it to change.
        AppRunner.waitFor(() -> BackupStorage.SchedulePrefs.getInstance(app).getLastScheduleRuntime() > 0);
        assertTrue(BackupStorage.SchedulePrefs.getInstance(app).getLastScheduleRuntime() > 0);
        assertTrue(shadowOf(service).isStoppedBySelf()); // once its backup task has ended
        // Stopping and restarting the screen makes it list the card backups again, now including
        // the scheduled one.
        screen.pause().stop().restart().resume();
        ListView local = screen.get().findViewById(R.id.list_backups);
        AppRunner.waitFor(() -> local.getCount() == 1);
        assertEquals("4", rowCount(local, 0)); // all messages
    }

    // ---- the rules ----

    @Test
    public void scheduledBackupDoesNothingOnADayThatIsNotPicked() throws Exception {
        startAndSync();
        ActivityController<BackupActivity> screen = Robolectric.buildActivity(BackupActivity.class).setup();
        screen.get().findViewById(R.id.view_schedule_stage).performClick();
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; pickSchedule uses this number as
        // the tag of the day's toggle.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        ok(pickSchedule(screen.get(), 0, 0, today)).performClick();
        // The stored schedule must no longer include today.
        assertFalse(BackupStorage.SchedulePrefs.getInstance(app).getSchedule().isDayEnabled(today));

        // the service stops at once, without a backup task
        assertTrue(shadowOf(fire(backupAlarm())).isStoppedBySelf());
        AppRunner.idle();
        // No run time was recorded and no .bckup file was written.
        assertEquals(0, BackupStorage.SchedulePrefs.getInstance(app).getLastScheduleRuntime());
        assertEquals(0, new File(Environment.getExternalStorageDirectory(), "LabanSms")
                .listFiles((dir, name) -> name.endsWith(".bckup")).length);
    }

    @Test
    public void privateNumbersOfABackupAreRestoredOnlyOnceAPinIsSet() throws Exception {
        startAndSync();
        // CUONG is private when the backup is made, so the backup records the number as private.
        MmsProviderContract.PrivateAddresses.addAddress(app, CUONG);
        ActivityController<BackupActivity> screen = Robolectric.buildActivity(BackupActivity.class).setup();
        ListView local = screen.get().findViewById(R.id.list_backups);
        // With no addresses backUp picks all conversations, CUONG's included.
        backUp(screen, true, false);
        AppRunner.waitFor(() -> local.getCount() == 1);
        // The private mark is removed again, so only the restore can bring it back.
        MmsProviderContract.PrivateAddresses.deleteAddress(app, CUONG);

        // without a PIN (its setup cancelled) the backup's private numbers are skipped
        restore(screen.get(), local, false, Activity.RESULT_CANCELED);
        // The store was not cleared, so CUONG's message is still there; only the private mark was
        // withheld.
        assertFalse(MmsProviderContract.PrivateAddresses.containsAddress(app, CUONG));
        assertEquals(List.of("Call me"), AppRunner.bodies(CUONG));
        // once a PIN is set they are private again, with their messages
        restore(screen.get(), local, false, Activity.RESULT_OK);
        assertTrue(MmsProviderContract.PrivateAddresses.containsAddress(app, CUONG));
        // CUONG's message row has is_private 1 again.
        assertEquals(1, column(CUONG, "is_private"));
    }

    @Test
    public void restoreKeepsMessagesAlreadyPresentOnceAndBringsBackTheDeletedOne() throws Exception {
        startAndSync();
        ActivityController<BackupActivity> screen = Robolectric.buildActivity(BackupActivity.class).setup();
        ListView local = screen.get().findViewById(R.id.list_backups);
        backUp(screen, true, false, ANNA, BINH);
        AppRunner.waitFor(() -> local.getCount() == 1);
        // The message is deleted straight through the app's provider, leaving the backup as its
        // only copy.
        app.getContentResolver().delete(MmsProviderContract.Messages.contentUri, "body = ?",
                new String[] {"Hi Anna"});
        assertEquals(List.of("Hello from Anna"), AppRunner.bodies(ANNA));

        // clear is false, so the backup is merged into the messages that remain.
        restore(screen.get(), local, false, Activity.RESULT_OK);
        // Each message appears once: the one still present is not duplicated and the deleted one
        // returns in date order.
        assertEquals(List.of("Hello from Anna", "Hi Anna"), AppRunner.bodies(ANNA));
        assertEquals(List.of("Lunch tomorrow?"), AppRunner.bodies(BINH));
        assertEquals(List.of("Call me"), AppRunner.bodies(CUONG));
    }

    @Test
    public void driveListLooksItsIndexUpAgainWithANewTokenWhenItsTokenIsRefused() throws Exception {
        startAndSync();
        ActivityController<BackupActivity> first = signInToDrive();
        backUp(first, false, true, ANNA, BINH);
        waitForCloudList(first.get()); // its list ends before the token is refused
        // The tokens issued so far are refused from here on; the test's name says the list must
        // look the index up again with a new token.
        drive.revokeTokens();

        BackupActivity screen = Robolectric.buildActivity(BackupActivity.class).setup().get();
        waitForCloudList(screen);
        ListView cloud = screen.findViewById(R.id.list_cloud_backup);
        // The second screen still lists the backup with its count of 3 after getting the new
        // token.
        assertEquals(2, cloud.getCount()); // the backup and the footer
        assertEquals("3", rowCount(cloud, 0));
        // Still two files on Drive: the refused token did not lead to a new index being made.
        assertEquals(2, drive.titles().size()); // the same index, none made anew

        // with the app's access withdrawn, each new token is refused too: the list ends in an error
        drive.revokeAccess();
        BackupActivity refused = Robolectric.buildActivity(BackupActivity.class).setup().get();
        waitForCloudList(refused);
        // The server's refusal text reaches the empty-list message of the cloud page.
        assertTrue(((TextView) refused.findViewById(R.id.text_empty_cloud)).getText().toString()
                .contains("Invalid Credentials"));
    }

    @Test
    public void restoreOfABackupLargerThanOneReadKeepsVietnameseTextWhole() throws Exception {
        // 60 long messages with accented letters outside ASCII, a second apart, so date order
        // equals insertion order.
        List<String> sent = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            sent.add("Tin nhắn " + i + ": Chúc mừng năm mới, hẹn gặp lại ở Hà Nội nhé!");
            AppRunner.insertSms("sent", DUNG, sent.get(i), 5000000L + i * 1000L, 1, 0);
        }
        startAndSync();
        // All 60 must be synced before the backup, or it would hold fewer.
        AppRunner.waitFor(() -> AppRunner.bodies(DUNG).size() == 60);
        ActivityController<BackupActivity> screen = Robolectric.buildActivity(BackupActivity.class).setup();
        ListView local = screen.get().findViewById(R.id.list_backups);
        backUp(screen, true, false, DUNG);
        AppRunner.waitFor(() -> local.getCount() == 1);
        File file = new File(Environment.getExternalStorageDirectory(), "LabanSms")
                .listFiles((dir, name) -> name.endsWith(".bckup"))[0];
        // The backup must exceed 2 × 4096 = 8192 bytes; otherwise the test would not cover a file
        // larger than one read, as its name requires.
        assertTrue(file.length() > 2 * 4096);

        // clear is true, so the restored bodies must equal the sent list exactly and in order,
        // with no character broken.
        restore(screen.get(), local, true, Activity.RESULT_OK);
        assertEquals(sent, AppRunner.bodies(DUNG));
    }

    // ---- steps on the screens ----

    /** Signs in to Drive from BackupActivity's cloud page, picking the phone's Google account. */
    private ActivityController<BackupActivity> signInToDrive() throws Exception {
        ActivityController<BackupActivity> screen = Robolectric.buildActivity(BackupActivity.class).setup();
        // The phone account is added before the picker opens, so it appears in the picker.
        shadowOf(AccountManager.get(app)).addAccount(new Account("anna@gmail.com", "com.google"));
        screen.get().findViewById(R.id.btn_cloud_setup).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btGoogleDrive).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(screen.get()).getNextStartedActivityForResult();
        // The screen is paused before the auth activity is built, in the order the platform uses.
        screen.pause();
        DriveAuthActivity auth = Robolectric.buildActivity(DriveAuthActivity.class, signIn.intent).setup().get();
        // as Android does, the screen is stopped under an opaque activity and started again after it
        boolean opaque = !auth.obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent})
                .getBoolean(0, false);
        if (opaque) {
            screen.stop();
        }
        // Picks the first item of the account picker, which is the only account added.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // The auth screen fetches its token off the main thread, so the test waits until it
        // finishes.
        AppRunner.waitFor(auth::isFinishing);
        if (opaque) {
            screen.restart();
        }
        // The result handed back is RESULT_CANCELED whatever the sign-in did; the cloud choice and
        // account are checked through the preferences instead.
        shadowOf(screen.get()).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        screen.resume();
        // The screen is returned only once its cloud list has loaded.
        waitForCloudList(screen.get());
        return screen;
    }

    /** Backs up the conversations of these addresses (all when none) from BackupActivity's button. */
    private void backUp(ActivityController<BackupActivity> screen, boolean toCard, boolean toCloud,
            String... addresses) throws Exception {
        screen.get().findViewById(R.id.btn_backup).performClick();
        // NewBackupActivity is started without a result request, so it is taken from the started
        // activities, not from those started for a result.
        Intent next = shadowOf(screen.get()).getNextStartedActivity();
        NewBackupActivity form = Robolectric.buildActivity(NewBackupActivity.class, next).setup().get();
        // Lets the form finish loading before its options are tapped.
        AppRunner.idle();
        if (addresses.length == 0) {
            form.findViewById(R.id.v_choose_backup_all_message).performClick();
        } else {
            form.findViewById(R.id.v_choose_backup_chosen_message).performClick();
            // The chooser is started for a result; the test builds it from that intent and later
            // hands its result back to the form.
            ShadowActivity.IntentForResult choose = shadowOf(form).getNextStartedActivityForResult();
            DetailBackupActivity chooser =
                    Robolectric.buildActivity(DetailBackupActivity.class, choose.intent).setup().get();
            ListView threads = chooser.findViewById(R.id.messages);
            // Waits until the chooser's adapter exists and at least one thread row has been laid
            // out.
            AppRunner.waitFor(() -> threads.getAdapter() != null && threads.getChildCount() > 0);
            for (String address : addresses) {
                for (int i = 0; i < threads.getChildCount(); i++) {
                    // A row is chosen when any of its visible texts contains the address; each
                    // matching row is clicked once per address.
                    if (AppRunner.visibleTexts(threads.getChildAt(i)).toString().contains(address)) {
                        threads.performItemClick(threads.getChildAt(i), i, threads.getItemIdAtPosition(i));
                    }
                }
            }
            // The done menu item sets the chooser's result, which is passed on to the form.
            assertTrue(shadowOf(chooser).clickMenuItem(R.id.done));
            shadowOf(form).receiveResult(choose.intent, shadowOf(chooser).getResultCode(),
                    shadowOf(chooser).getResultIntent());
        }
        CheckBox card = form.findViewById(R.id.check_upload_local);
        // The card box is clicked only when it differs from the wanted state, since each click
        // flips it.
        if (card.isChecked() != toCard) {
            card.performClick();
        }
        CheckBox cloud = form.findViewById(R.id.check_upload_cloud);
        if (cloud.isChecked() != toCloud) {
            // The cloud box is flipped through its row view, v_upload_cloud; the assert after it
            // checks that the row did switch the box.
            form.findViewById(R.id.v_upload_cloud).performClick();
        }
        assertEquals(toCloud, cloud.isChecked());
        form.findViewById(R.id.btn_backup).performClick();
        // The success dialog appears only after the backup has been written, which may take a
        // while off the main thread.
        Dialog done = waitForText(app.getString(R.string.backed_up_success));
        ok(done).performClick();
        assertTrue(form.isFinishing());
        // Stopping and restarting BackupActivity, as on returning from the form, makes it reload
        // its lists.
        screen.pause().stop().restart().resume();
        AppRunner.idle();
    }

    /** Restores the list's first backup into an emptied store: the two conversations come back alone. */
    private void restoreAndCheck(BackupActivity screen, ListView list) throws Exception {
        // clear is true, so CUONG, absent from the backup, has no messages afterwards.
        restore(screen, list, true, Activity.RESULT_OK);
        assertEquals(List.of("Hello from Anna", "Hi Anna"), AppRunner.bodies(ANNA));
        assertEquals(List.of("Lunch tomorrow?"), AppRunner.bodies(BINH));
        assertEquals(List.of(), AppRunner.bodies(CUONG));
    }

    /** Taps the list's first backup and confirms the restore; a PIN prompt gets this answer. */
    private void restore(BackupActivity screen, ListView list, boolean clear, int pinAnswer) throws Exception {
        // Restores always use the first row of the list.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Dialog confirm = ShadowDialog.getLatestDialog();
        CheckBox clearBox = confirm.findViewById(R.id.check_clear_current_data);
        // Clicked only when the box differs from the wanted clear option, since each click flips
        // it.
        if (clearBox.isChecked() != clear) {
            confirm.findViewById(R.id.v_clear_current_data).performClick();
        }
        ok(confirm).performClick();
        ShadowActivity.IntentForResult pin;
        // Skips started activities until the one with request code 3003; none is left when the
        // backup has no private numbers.
        do {
            pin = shadowOf(screen).getNextStartedActivityForResult();
        } while (pin != null && pin.requestCode != 3003);
        if (pin != null) {
            // The given answer decides whether the backup's private numbers are restored as
            // private.
            shadowOf(screen).receiveResult(pin.intent, pinAnswer, null);
        }
        // Waits for the restore's success dialog and closes it.
        ok(waitForText(app.getString(R.string.restored_success_))).performClick();
    }

    /** Waits until the cloud page has loaded its list (or its error). */
    private static void waitForCloudList(BackupActivity screen) throws InterruptedException {
        View loading = screen.findViewById(R.id.layout_loading_cloud);
        // The loading view is hidden once the list or its error is shown; the assert fails the
        // test if that did not happen within waitFor's limit.
        AppRunner.waitFor(() -> loading.getVisibility() == View.GONE);
        assertEquals(View.GONE, loading.getVisibility());
    }

    private void delete(ListView list, int position) {
        // The long-click listener is called directly with the row's view, position and id, as a
        // long press on that row would.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position,
                list.getItemIdAtPosition(position));
        // Picks the first item of the row's menu, which removes the backup in these tests.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
    }

    /** Opens the schedule picker, sets its time and, when day > 0, unpicks that day; returns it. */
    private static Dialog pickSchedule(BackupActivity screen, int hour, int minute, int day) {
        // Tapping llCycle opens the picker dialog.
        screen.findViewById(R.id.llCycle).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        TimePicker time = picker.findViewById(R.id.timepicker);
        time.setHour(hour);
        time.setMinute(minute);
        if (day > 0) {
            // The weekday toggles are split over two groups, so both are searched for the day.
            for (int group : new int[] {R.id.weekGroup, R.id.weekGroup2}) {
                // findViewWithTag compares with equals and day is boxed to Integer, so only a
                // toggle tagged with that Integer matches.
                View toggle = picker.findViewById(group).findViewWithTag(day);
                if (toggle != null) {
                    // Each click flips the toggle; the callers expect this one click to unpick the
                    // day.
                    toggle.performClick();
                }
            }
        }
        return picker;
    }

    private ShadowAlarmManager.ScheduledAlarm backupAlarm() {
        // Alarms are matched by the start of their intent's action.
        List<ShadowAlarmManager.ScheduledAlarm> alarms = AppRunner.alarms("com.labansms.backup.ACTION_SCHEDULE_BACKUP");
        assertFalse("no backup alarm", alarms.isEmpty());
        return alarms.get(0);
    }

    /** Starts the alarm's service as the platform does when it fires. */
    private static ScheduledBackupService fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        // The alarm's PendingIntent holds the intent that the platform would start.
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ScheduledBackupService.class.getName(), intent.getComponent().getClassName());
        // startCommand with flags 0 and start id 1 runs onStartCommand once, as the first start
        // would.
        return Robolectric.buildService(ScheduledBackupService.class, intent).create().startCommand(0, 1).get();
    }

    /** The dialog's own OK button (a message dialog's content holds another, hidden one before it). */
    private static View ok(Dialog dialog) {
        // Collects every view with id btnOk, depth first; the last one found is the dialog's own
        // OK button.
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
        // The first visible text of the row's count view, such as "3".
        return AppRunner.visibleTexts(list.getChildAt(position).findViewById(R.id.text_backup_msg)).get(0);
    }

    private static Dialog waitForText(String text) throws InterruptedException {
        // waitFor gives up after about 20 s; the assert then fails with the awaited text as its
        // message.
        AppRunner.waitFor(() -> AppRunner.dialogShows(text));
        assertTrue(text, AppRunner.dialogShows(text));
        return ShadowDialog.getLatestDialog();
    }

    /** Starts the app and waits until the first sync has brought the conversations into the app's store. */
    private void startAndSync() throws Exception {
        AppRunner.startApp();
        // Waits for CUONG's message, the latest seeded date, then checks BINH's as well.
        AppRunner.waitFor(() -> AppRunner.bodies(CUONG).size() == 1);
        assertEquals(List.of("Lunch tomorrow?"), AppRunner.bodies(BINH));
    }

    // ---- the stores ----

    private String pref(String key) {
        // null when the key was never written.
        return PreferenceManager.getDefaultSharedPreferences(app).getString(key, null);
    }

    /**
     * Reads the column from the first message row of the participant; the test fails when there is
     * none.
     */
    private long column(String address, String column) {
        try (Cursor c = app.getContentResolver().query(MmsProviderContract.Messages.contentUri,
                new String[] {column}, "participant = ?", new String[] {address}, null)) {
            assertNotNull(c);
            assertTrue(address, c.moveToFirst());
            return c.getLong(0);
        }
    }
}
