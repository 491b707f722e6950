/*
 * Drives the app's receivers, services and screens inside Robolectric and checks what they leave
 * behind: notifications read back by id, launcher-badge broadcasts, overlay windows, started
 * activities and services, and rows in the app's providers or database files. Each test starts
 * from stores set up by AppRunner, with the app registered as default SMS package, and ends with
 * AppRunner.resetApp. Nothing runs on its own: a test sends the intent, fires the alarm or
 * PendingIntent, then calls AppRunner.idle or runIntentService before it asserts. The private
 * helpers read titles, badge counts, overlay views, database rules and scheduled alarms.
 */
package com.quadeno.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.provider.Telephony;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;

import com.quadeno.callsmsblocker.util.BackupDatabaseIntentService;
import com.quadeno.mms.providers.MmsProviderContract;
import com.quadeno.mms.schedule.ScheduleSmsService;
import com.quadeno.mms.transaction.SmsReceiver;
import com.quadeno.mms.ui.ManageSimMessages;
import com.quadeno.mms.ui.QuickReplyComposeMessageActivity;
import com.quadeno.mms.ui.custom.SpamRulesActivity;
import com.quadeno.mms.ui.floatnotification.FloatingNotification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowWindowManagerImpl;


import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Notifications and background parts: the new-message notification with its badge and floating heads-up,
 * its actions, the send-failed and scheduled-failed notifications, the SIM notifications, and the backup
 * and restore of the blocker databases.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {
    /**
     * Ids the posting code is expected to use; a lookup by id returns null when nothing is posted
     * under it, which the tests read as "not shown".
     */
    private static final int NEW_MESSAGE_ID = 123;
    private static final int SEND_FAILED_ID = 789;
    private static final int SCHEDULED_FAILED_ID = 4429;

    private Application app;
    private NotificationManager nm;

    @Before
    public void setUp() {
        // The stores are set up before the application or its content resolver is used.
        AppRunner.installSystemStores();
        app = RuntimeEnvironment.getApplication();
        // Registers the app as default SMS package in the Telephony shadow, the role in which
        // these tests expect it to handle sending and receiving.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, pass or fail, so notifications, preferences and messages from one
        // test are reset through AppRunner.
        AppRunner.resetApp();
    }

    @Test
    public void incomingSmsPostsNotificationBadgeAndHeadsUpWhoseTapOpensQuickReply() throws Exception {
        // With overlay permission granted, the floating heads-up is expected to start next to the
        // notification.
        ShadowSettings.setCanDrawOverlays(true);
        // No contact exists, so the title is the raw sender number and the badge counts this one
        // unread message.
        AppRunner.deliverSms("0901234567", "Hello there");

        Notification n = shadowOf(nm).getNotification(NEW_MESSAGE_ID);
        assertNotNull(n);
        assertEquals("0901234567", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Hello there", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(Integer.valueOf(1), lastBadge());

        // The service start is only recorded; the test builds the service itself and runs
        // onStartCommand with flags 0 and start id 1 so that it adds its overlay.
        Intent floating = AppRunner.nextStartedService(FloatingNotification.class);
        assertNotNull(floating);
        Robolectric.buildService(FloatingNotification.class, floating).create().startCommand(0, 1);
        List<View> overlays = overlayViews();
        // Exactly one overlay window, carrying the message body.
        assertEquals(1, overlays.size());
        assertTrue(AppRunner.visibleTexts(overlays.get(0)).contains("Hello there"));

        // The tap goes through dispatchTouchEvent rather than performClick, so the overlay's own
        // touch handling sees a down and an up.
        tap(overlays.get(0).findViewById(R.id.view));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(QuickReplyComposeMessageActivity.class.getName(), started.getComponent().getClassName());
        // The quick-reply screen opens on the messages URI of the sender's conversation, and
        // opening it also clears the new-message notification.
        assertEquals(MmsProviderContract.Conversations.getMessagesUri(AppRunner.conversationId("0901234567")),
                started.getData());
        assertNull(shadowOf(nm).getNotification(NEW_MESSAGE_ID));
    }

    @Test
    public void markAsReadFromTheNotificationMarksTheConversationRead() throws Exception {
        AppRunner.deliverSms("0901234567", "Read me");
        Notification n = shadowOf(nm).getNotification(NEW_MESSAGE_ID);
        assertNotNull(n);

        // actions[0] is taken as the mark-as-read action; sending its PendingIntent and idling
        // lets the receiver run.
        n.actions[0].actionIntent.send();
        AppRunner.idle();

        assertNull(shadowOf(nm).getNotification(NEW_MESSAGE_ID));
        // The row is found by its body; both read and seen must become 1, unlike the swipe-away
        // case below where only seen changes.
        try (Cursor c = app.getContentResolver().query(MmsProviderContract.Messages.contentUri,
                new String[] {"read", "seen"}, "body=?", new String[] {"Read me"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(0));
            assertEquals(1, c.getInt(1));
        }
    }

    @Test
    public void failedSendPostsOneNotification() throws Exception {
        // An empty text is refused by SmsManager: the queued message fails.
        ContentValues values = new ContentValues();
        values.put("participant", "0907654321");
        values.put("body", "");
        // Only a queued row is stored; nothing is sent until the broadcast below.
        app.getContentResolver().insert(MmsProviderContract.Messages.queuedUri, values);

        // An explicit intent, so only SmsReceiver handles the send run.
        app.sendBroadcast(new Intent(SmsReceiver.ACTION_SEND_MESSAGE, null, app, SmsReceiver.class));
        AppRunner.idle();

        Notification n = shadowOf(nm).getNotification(SEND_FAILED_ID);
        assertNotNull(n);
        assertEquals(app.getString(R.string.message_send_failed_title),
                String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        // size() of 1 checks that the failure posted nothing else besides this notification.
        assertEquals(1, shadowOf(nm).size());

        // The failed message has left the queue: the next send run does not fail it again.
        nm.cancelAll();
        // Because all notifications were cleared first, anything posted now can only come from
        // this second run.
        app.sendBroadcast(new Intent(SmsReceiver.ACTION_SEND_MESSAGE, null, app, SmsReceiver.class));
        AppRunner.idle();
        assertNull(shadowOf(nm).getNotification(SEND_FAILED_ID));
    }

    @Test
    public void failedScheduledSmsIsNotifiedOnce() throws Exception {
        // Airplane mode is on, so every scheduled send in this test is expected to fail.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        // Offsets of 10 and 20 ms give the two plans different due times, which runScheduledSend
        // needs to tell their alarms apart.
        runScheduledSend(schedule("0907654321", "First plan", 10));
        Notification first = shadowOf(nm).getNotification(SCHEDULED_FAILED_ID);
        assertNotNull(first);
        assertTrue(String.valueOf(first.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("First plan"));

        // The user swipes it away; a later failure posts only the new one.
        nm.cancelAll();
        runScheduledSend(schedule("0907654321", "Second plan", 20));
        Notification second = shadowOf(nm).getNotification(SCHEDULED_FAILED_ID);
        assertNotNull(second);
        String text = String.valueOf(second.extras.getCharSequence(Notification.EXTRA_TEXT));
        // The notification text is passed as the assertion message so a failure shows what was
        // posted.
        assertTrue(text, text.contains("Second plan"));
        assertFalse(text, text.contains("First plan"));
    }

    @Test
    public void simFullPostsItsNotificationThatOpensManageSimMessages() throws Exception {
        // The device is marked provisioned; the later test shows that without this no SIM
        // notification is posted.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.DEVICE_PROVISIONED, 1);
        app.sendBroadcast(new Intent("android.provider.Telephony.SIM_FULL"));
        AppRunner.idle();

        // Reads the notification under id 234 and checks that the saved intent of its content
        // PendingIntent targets ManageSimMessages.
        Notification n = shadowOf(nm).getNotification(234);
        assertNotNull(n);
        Intent opened = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ManageSimMessages.class.getName(), opened.getComponent().getClassName());

        // the screen lists the SIM's message alone, not the phone's, and deletes it from the SIM
        AppRunner.insertSms("inbox", "0901234567", "On the phone", 1000L, 1, 0);
        ContentValues onSim = new ContentValues();
        onSim.put("index_on_icc", 7);
        onSim.put("address", "0907654321");
        onSim.put("body", "On the SIM");
        app.getContentResolver().insert(Uri.parse("content://sms/icc"), onSim);
        View screen = AppRunner.open(opened).getWindow().getDecorView();
        // visibleTexts yields the address, then the body, then the screen title.
        assertEquals(List.of("0907654321", "On the SIM", "SIM card messages"), AppRunner.visibleTexts(screen));
        ListView list = screen.findViewById(R.id.messages);
        // A long click on the first row opens an AlertDialog; clickOnItem(0) picks its first
        // entry, after which only the empty-SIM text and the title remain.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertEquals(List.of(app.getString(R.string.sim_empty), "SIM card messages"), AppRunner.visibleTexts(screen));
    }

    @Test
    public void blockerDatabasesAreBackedUpAfterARuleChangeAndRestoredIntoAnEmptiedApp() throws Exception {
        // External storage is mounted so the backup can write its copy.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<SpamRulesActivity> controller = Robolectric.buildActivity(SpamRulesActivity.class).setup();
        AppRunner.idle();
        addNumberRule(controller.get(), "0912345678");
        // Pausing the rules screen is the step after which the test expects a backup service
        // start.
        controller.pause();

        Intent backup = AppRunner.nextStartedService(BackupDatabaseIntentService.class);
        assertNotNull(backup);
        // The service runs synchronously; its copy is read from a blacklist.db under the external
        // storage directory.
        AppRunner.runIntentService(BackupDatabaseIntentService.class, backup);
        File copy = new File(Environment.getExternalStorageDirectory(), "LabanSms/blacklist.db");
        assertEquals(Collections.singletonList("0912345678"), rulesIn(copy));

        // a rule added while the card is out is copied over the older copy once the card is back
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // The screen resumes with storage removed, and a second rule is added.
        controller.resume();
        addNumberRule(controller.get(), "0987654321");
        controller.pause();
        // This backup run happens while storage is removed.
        AppRunner.runIntentService(BackupDatabaseIntentService.class,
                AppRunner.nextStartedService(BackupDatabaseIntentService.class));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Rerunning the first backup intent after the remount must bring the copy up to both
        // rules, in the order they were added.
        AppRunner.runIntentService(BackupDatabaseIntentService.class, backup);
        assertEquals(Arrays.asList("0912345678", "0987654321"), rulesIn(copy));

        // An emptied app: no database and no restore mark; its start restores the copy.
        app.deleteDatabase("blacklist.db");
        // The default preferences file is named after the package plus "_preferences"; removing
        // RESTORED_DATABASE along with the database makes the app look freshly emptied.
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .remove("RESTORED_DATABASE").commit();
        // Calling onCreate again re-runs the application start, which must restore the database
        // from the external copy.
        app.onCreate();
        assertEquals(Arrays.asList("0912345678", "0987654321"), rulesIn(app.getDatabasePath("blacklist.db")));
    }

    /**
     * Adds one number rule through the rules screen: the add button, the number option, then the
     * input dialog taken as the latest dialog; idling after each step lets the dialog appear and
     * the save finish.
     */
    private static void addNumberRule(SpamRulesActivity activity, String number) {
        activity.findViewById(R.id.add).performClick();
        activity.findViewById(R.id.add_number_textview).performClick();
        AppRunner.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_field)).setText(number);
        dialog.findViewById(R.id.btnOk).performClick();
        AppRunner.idle();
    }

    @Test
    public void badgeLeavesOutArchivedConversations() throws Exception {
        // After the first conversation is archived, a second delivery still gives a badge of 1,
        // not 2: archived unread messages are left out of the count.
        AppRunner.deliverSms("0901111111", "First");
        assertEquals(Integer.valueOf(1), lastBadge());
        MmsProviderContract.Conversations.archiveConversation(app,
                MmsProviderContract.Conversations.getConversationUri(AppRunner.conversationId("0901111111")));

        AppRunner.deliverSms("0902222222", "Second");
        assertEquals(Integer.valueOf(1), lastBadge());
    }

    @Test
    public void privateConversationsAreNotifiedOnlyWhenPrivateNotificationsAreOn() throws Exception {
        // The number is made private before any delivery, with private notifications switched off.
        MmsProviderContract.PrivateAddresses.addAddress(app, "0905555555");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_private_notification", false).commit();
        AppRunner.deliverSms("0905555555", "Secret one");
        // A private sender's message posts nothing while the setting is off, but an ordinary
        // sender is still notified.
        assertNull(shadowOf(nm).getNotification(NEW_MESSAGE_ID));
        AppRunner.deliverSms("0906666666", "Plain");
        assertEquals("0906666666", titleOf(NEW_MESSAGE_ID));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_private_notification", true).commit();
        AppRunner.deliverSms("0905555555", "Secret two");
        Notification n = shadowOf(nm).getNotification(NEW_MESSAGE_ID);
        // With the setting on, the title counts 3 messages: the plain one and both private ones,
        // including the first that posted nothing.
        assertEquals(app.getString(R.string.message_count_notification, 3), titleOf(NEW_MESSAGE_ID));
        // The private sender's text is not shown.
        String shown = n.extras.getCharSequence(Notification.EXTRA_TEXT) + " "
                + Arrays.toString(n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
        // EXTRA_TEXT and the EXTRA_TEXT_LINES array are joined so the check covers both layouts:
        // the generic new_message text must appear and no private body.
        assertTrue(shown, shown.contains(app.getString(R.string.new_message)));
        assertFalse(shown, shown.contains("Secret"));
    }

    @Test
    public void withoutOverlayPermissionNoHeadsUpAndSwipingTheNotificationAwayMarksSeenNotRead() throws Exception {
        // Without overlay permission, no FloatingNotification start may be recorded.
        ShadowSettings.setCanDrawOverlays(false);
        AppRunner.deliverSms("0903333333", "Swipe me");
        Notification n = shadowOf(nm).getNotification(NEW_MESSAGE_ID);
        assertNotNull(n);
        assertNull(AppRunner.nextStartedService(FloatingNotification.class));

        // deleteIntent is what Android sends on swipe-away; here it must leave read at 0 and set
        // seen to 1.
        n.deleteIntent.send();
        AppRunner.idle();
        try (Cursor c = app.getContentResolver().query(MmsProviderContract.Messages.contentUri,
                new String[] {"read", "seen"}, "body=?", new String[] {"Swipe me"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getInt(0));
            assertEquals(1, c.getInt(1));
        }
    }

    @Test
    public void simNotificationsNeedAProvisionedDeviceAndRejectionsSayWhy() throws Exception {
        // The device is not provisioned yet, so the SIM-full broadcast posts nothing.
        app.sendBroadcast(new Intent("android.provider.Telephony.SIM_FULL"));
        AppRunner.idle();
        assertEquals(0, shadowOf(nm).size());

        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.DEVICE_PROVISIONED, 1);
        // Both rejections post under id 239, the second replacing the first; the title follows the
        // result extra: generic error gives sms_rejected_title, out of memory gives
        // sms_full_title.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_REJECTED").putExtra("result",
                Telephony.Sms.Intents.RESULT_SMS_GENERIC_ERROR));
        AppRunner.idle();
        assertEquals(app.getString(R.string.sms_rejected_title), titleOf(239));

        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_REJECTED").putExtra("result",
                Telephony.Sms.Intents.RESULT_SMS_OUT_OF_MEMORY));
        AppRunner.idle();
        assertEquals(app.getString(R.string.sms_full_title), titleOf(239));
    }

    // --- helpers ---

    private String titleOf(int id) {
        // Null when nothing is posted under the id, otherwise the title as a String.
        Notification n = shadowOf(nm).getNotification(id);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /** The rules stored in a blacklist database file. */
    private static List<String> rulesIn(File file) {
        // Opened read-only and closed by try-with-resources; with no ORDER BY, rules come in the
        // order SQLite returns them, which the tests compare against the order they were added.
        List<String> rules = new ArrayList<>();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT rule FROM BlacklistTable", null)) {
            while (c.moveToNext()) {
                rules.add(c.getString(0));
            }
        }
        return rules;
    }

    /** The count of the last launcher-badge broadcast. */
    private Integer lastBadge() {
        Integer count = null;
        // Scans every broadcast so far and keeps the last badge update's count: null if none was
        // sent, -1 if one lacked the badge_count extra.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())) {
                count = i.getIntExtra("badge_count", -1);
            }
        }
        return count;
    }

    private List<View> overlayViews() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Views added through the WindowManager, read from its shadow; the floating heads-up shows
        // up here.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    private static void tap(View view) {
        // Down and up at the same point (5, 5), 50 ms apart, short enough to count as a tap.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** Stores a scheduled SMS due in a few ms and returns its due time. */
    private long schedule(String to, String body, long offset) {
        // The due time is wall-clock now plus the offset; the same value goes into the row's date
        // and the alarm, so runScheduledSend can find that alarm by its trigger time.
        long due = System.currentTimeMillis() + offset;
        ContentValues values = new ContentValues();
        values.put("participant", to);
        values.put("body", body);
        values.put("date", due);
        app.getContentResolver().insert(MmsProviderContract.Messages.scheduledUri, values);
        ScheduleSmsService.scheduleSend(app, due);
        return due;
    }

    /** Fires the send alarm of that time and runs the service that it starts. */
    private void runScheduledSend(long due) throws Exception {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        // The last alarm whose trigger equals due wins if several match.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            if (a.getTriggerAtMs() == due) {
                alarm = a;
            }
        }
        assertNotNull(alarm);
        // Sending the alarm's PendingIntent only records the service start; the service is then
        // run synchronously and the looper idled so its notification is posted before the test
        // asserts.
        alarm.operation.send();
        Intent intent = AppRunner.nextStartedService(ScheduleSmsService.class);
        assertNotNull(intent);
        AppRunner.runIntentService(ScheduleSmsService.class, intent);
        AppRunner.idle();
    }
}
