/*
 * Drives the app's shared helpers end to end under Robolectric. Each test seeds the system SMS
 * store, starts the app or a settings screen, and reads the outcome back through content queries,
 * views, shadows or scheduled alarms. setUp fetches the application and installs the system stores
 * before any test touches them, and tearDown calls AppRunner.resetApp after every test. The
 * folder, systemThread and backupAlarm helpers turn query results into the plain values the
 * assertions compare.
 */
package com.quadeno.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quadeno.mms.backup.sms.BackupStorage;
import com.quadeno.mms.providers.MmsProviderContract;
import com.quadeno.mms.ui.ComposeMessageActivity;
import com.quadeno.mms.ui.PrivateBoxSettingActivity;
import com.quadeno.mms.ui.custom.MainActivity;
import com.quadeno.mms.ui.custom.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony;

import java.util.Calendar;
import java.util.List;

import app.backup.BackupSchedule;

/**
 * The shared helpers as the jobs reach them: private-address keys (CharUtils through
 * ParticipantsProvider), the preferences that the settings screens write (PrefUtils), the default-SMS
 * gate (StatusBarUtils), the system store's threads (SmsContract, SmsThreadUris) and the start-up
 * re-arming of the scheduled backup (StartupRestorer).
 */
@RunWith(RobolectricTestRunner.class)
public class SharedHelpersTest {
    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppRunner.installSystemStores();
    }

    @After
    public void tearDown() throws Exception {
        AppRunner.resetApp();
    }

    @Test
    public void privateNumberIsOneRowWhateverItsFormAndANamedSenderIsKeptWhole() throws Exception {
        // Three senders. The first number is added below as private in two spellings, and the
        // named sender is added as well. The last number is left out, as the control that must
        // stay in the inbox folder.
        AppRunner.insertSms("inbox", "0912345678", "To the private box", 1000000L, 1, 0);
        AppRunner.insertSms("inbox", "VIETTEL", "Your data plan", 2000000L, 1, 0);
        AppRunner.insertSms("inbox", "0901111111", "To the inbox", 3000000L, 1, 0);
        // as the app adds them (PrivateNumberActivity, MoveMessagesTask, RestoreTask)
        MmsProviderContract.PrivateAddresses.addAddress(app, "+84 912-345-678");
        // This is the same number in local form, added after its spaced international form. The
        // expected list below has one entry for both, so the address is stored with its separators
        // removed and this second add creates no row.
        MmsProviderContract.PrivateAddresses.addAddress(app, "0912345678");
        // A sender name with no digits is kept exactly as written.
        MmsProviderContract.PrivateAddresses.addAddress(app, "VIETTEL");
        assertEquals(List.of("+84912345678", "VIETTEL"),
                MmsProviderContract.PrivateAddresses.getAllAddresses(app));

        // Starting the app files the existing conversations. Both private keys must match their
        // senders while the third number keeps its inbox folder.
        AppRunner.startApp();
        assertEquals(3, folder("0912345678"));
        assertEquals(3, folder("VIETTEL"));
        assertEquals(0, folder("0901111111"));
    }

    @Test
    public void privateIconHiddenInThePrivateBoxSettingsLeavesTheDrawer() throws Exception {
        Activity settings = AppRunner.follow(Robolectric.buildActivity(PrivateBoxSettingActivity.class).setup());
        ListView prefs = (ListView) settings.findViewById(android.R.id.list);
        // Clicks every list row whose visible texts include the hide-private-icon title, so the
        // test does not depend on where that row sits in the list.
        for (int i = 0; i < prefs.getChildCount(); i++) {
            if (AppRunner.visibleTexts(prefs.getChildAt(i)).contains(app.getString(R.string.pref_title_hide_private_icon))) {
                shadowOf(prefs).performItemClick(i);
            }
        }
        // Lets the preference write finish before the app is started and reads it.
        AppRunner.idle();

        MainActivity main = AppRunner.startApp();
        assertEquals(android.view.View.GONE, main.findViewById(R.id.nav_privatebox).getVisibility());
    }

    @Test
    public void splashGoesStraightToTheAppOnlyWhenItIsTheDefaultSmsAppWithItsPermissions() throws Exception {
        // First case: the app is the default SMS package and holds all four permissions, so the
        // splash must show no dialog and start MainActivity directly.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS,
                Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppRunner.idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        // Second case: another package is the default, so the splash must show the notice dialog
        // and start nothing until its yes button is pressed.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppRunner.idle();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask != null && ask.isShowing());
        assertEquals(app.getString(R.string.notice_default_sms),
                ((TextView) ask.findViewById(R.id.text_msg)).getText().toString());
        assertNull(shadowOf(splash).getNextStartedActivity());
        ask.findViewById(R.id.btn_yes).performClick();
        // Yes starts the system change-default-SMS request for a result, and that request names
        // this app's package in its extra.
        Intent role = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, role.getAction());
        assertEquals(app.getPackageName(), role.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
    }

    @Test
    public void smsSentToANewNumberIsFiledInThatNumbersSystemThread() throws Exception {
        AppRunner.insertSms("inbox", "0901111111", "Hello from Anna", 1000000L, 1, 0);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        MainActivity main = AppRunner.startApp();
        ComposeMessageActivity compose = AppRunner.newMessage(main);
        ((EditText) compose.findViewById(R.id.recipients_editor)).setText("0905551234");
        ((EditText) compose.findViewById(R.id.embedded_text_editor)).setText("See you at noon");
        compose.findViewById(R.id.send_button_sms).performClick();
        // Sending finishes in the background, so the test polls the system store until a message
        // to the new number has a thread id above 0.
        AppRunner.waitFor(() -> systemThread("0905551234") > 0);

        long thread = systemThread("0905551234");
        // The thread must be the one the platform assigns to that address, and it must differ from
        // the earlier inbox conversation's thread.
        assertEquals(Telephony.Threads.getOrCreateThreadId(app, "0905551234"), thread);
        assertNotEquals(systemThread("0901111111"), thread);
    }

    @Test
    public void appStartRearmsTheScheduledBackup() throws Exception {
        BackupStorage.SchedulePrefs prefs = BackupStorage.SchedulePrefs.getInstance(app);
        BackupSchedule schedule = prefs.getSchedule();
        schedule.setHour(6);
        schedule.setMinute(15);
        prefs.setSchedule(schedule);
        prefs.setScheduleOn(true);
        // Saving the schedule alone arms nothing; the alarm is expected only from the start-up
        // path below.
        assertNull(backupAlarm());

        // The app's process starts again (after an update or a force stop, which clear alarms).
        ((MmsApp) app).onCreate();
        ShadowAlarmManager.ScheduledAlarm alarm = backupAlarm();
        assertNotNull("no backup alarm", alarm);
        Calendar at = Calendar.getInstance();
        // Adding 30 seconds before reading the hour and minute accepts any trigger time from
        // 06:14:30 up to just before 06:15:30. An alarm set exactly on the minute, or a little
        // before it, therefore reads as 6:15.
        at.setTimeInMillis(alarm.triggerAtTime + 30000L);
        assertEquals(List.of(6, 15), List.of(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)));
        // The backup must repeat daily, not fire once.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
    }

    // ---- helpers ----

    /** The folder of the app's conversation with the address (0 inbox, 3 private). */
    private int folder(String address) {
        try (Cursor c = app.getContentResolver().query(MmsProviderContract.Conversations.conversationsUri,
                new String[] {"folder"}, "participants = ?", new String[] {address}, null)) {
            // Fails with the address as the message when the app has no conversation whose
            // participants column equals it exactly.
            assertTrue(address, c.moveToFirst());
            return c.getInt(0);
        }
    }

    /** The system store's thread of the address's message; 0 when it has none. */
    private long systemThread(String address) {
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://sms"), new String[] {"thread_id"},
                "address = ?", new String[] {address}, null)) {
            // A number with no message in the system store gives 0, which the polling in the send
            // test reads as not yet filed.
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    /**
     * Returns the first alarm AppRunner reports for the backup action, or null when none is
     * scheduled; only that first alarm is inspected.
     */
    private static ShadowAlarmManager.ScheduledAlarm backupAlarm() {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = AppRunner.alarms("com.labansms.backup.ACTION_SCHEDULE_BACKUP");
        return alarms.isEmpty() ? null : alarms.get(0);
    }
}
