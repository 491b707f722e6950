package com.quadeno.mms.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListView;

import com.quadeno.callsmsblocker.Blacklist;
import com.quadeno.callsmsblocker.data.BlacklistItem;
import com.quadeno.callsmsblocker.db.SpamDataHandler;
import com.quadeno.callsmsblocker.providers.SpamMetadata;
import com.quadeno.mms.AppRunner;
import com.quadeno.mms.R;
import com.quadeno.mms.providers.MmsProviderContract;
import com.quadeno.mms.ui.ComposeMessageActivity;
import com.quadeno.mms.ui.custom.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Sending and receiving SMS (issue 5): the compose screen's send, PrivilegedSmsReceiver's inbox and
 * spam paths, and the failure, delivery-report, schedule and private-box rules that they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsJobsTest {
    private static final int NEW_MESSAGE_ID = 123;
    private static final int SEND_FAILED_ID = 789;
    private static final int SPAM_NOTIFICATION_ID = 321;
    private static final Uri SYSTEM_SMS = Uri.parse("content://sms");

    private Context app;

    @Before
    public void setUp() throws Exception {
        // The app's caches outlive a test's application; each test starts with the app afresh.
        for (String[] f : new String[][] {{"com.quadeno.mms.providers.ConversationDbHelper", "instance"},
                {"com.quadeno.mms.providers.ConversationSyncer", "instance"},
                {"app.telephony.SmsSimManager", "instance"}, {"app.model.Conversation", "cache"},
                {"app.model.Conversation2", "cache"}}) {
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
        AppRunner.installSystemStores();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        // The block list and the spam store's helper are static: point them at this test's app.
        Field initialized = Blacklist.class.getDeclaredField("sInitialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
        Blacklist.initSynchronous(app);
        Field helper = SpamDataHandler.SpamDatabaseHelper.class.getDeclaredField("sInstance");
        helper.setAccessible(true);
        helper.set(null, null);
        try (ContentProviderClient spam = app.getContentResolver()
                .acquireContentProviderClient(SpamMetadata.AUTHORITY)) {
            spam.getLocalContentProvider().onCreate();
        }
    }

    // ---- the jobs ----

    @Test
    public void typedNumberAndTextAreSentAndTheConversationShowsThemAsSent() throws Exception {
        ComposeMessageActivity compose = newMessage(startMain());
        ((EditText) compose.findViewById(R.id.recipients_editor)).setText("0905551234");
        ((EditText) compose.findViewById(R.id.embedded_text_editor)).setText("See you at noon");
        compose.findViewById(R.id.send_button_sms).performClick();
        waitUntil(() -> lastSent() != null);

        assertEquals("0905551234", lastSent().getDestinationAddress());
        assertEquals("See you at noon", lastSent().getText());
        assertEquals("2 0", row("0905551234", "See you at noon", "type || ' ' || is_scheduled"));
        assertEquals("2", systemRow("0905551234", "See you at noon", "type"));
        waitUntil(() -> AppRunner.visibleTexts(history(compose)).contains("See you at noon"));
        assertTrue(AppRunner.visibleTexts(history(compose)).contains("See you at noon"));
    }

    @Test
    public void deliveredSmsAppearsInTheInboxWithANotification() throws Exception {
        deliver("0905550001", "Dinner at eight?");

        assertEquals("1", row("0905550001", "Dinner at eight?", "type"));
        assertEquals("1", systemRow("0905550001", "Dinner at eight?", "type"));
        Notification n = shadowOf(notifications()).getNotification(NEW_MESSAGE_ID);
        assertNotNull(n);
        assertEquals("0905550001", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Dinner at eight?", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        MainActivity main = startMain();
        waitUntil(() -> AppRunner.visibleTexts(conversationList(main)).contains("Dinner at eight?"));
        assertTrue(AppRunner.visibleTexts(conversationList(main)).contains("0905550001"));
    }

    @Test
    public void smsFromABlacklistedNumberAppearsInTheSpamBoxInstead() throws Exception {
        assertTrue(Blacklist.add(app, new BlacklistItem(0, "0912345678", "tag", 3, 2, 0)));
        deliver("0912345678", "Cheap loans");

        assertNull(row("0912345678", "Cheap loans", "_id"));
        assertEquals(List.of("0912345678: Cheap loans"), spam());
        assertNotNull(shadowOf(notifications()).getNotification(SPAM_NOTIFICATION_ID));
        assertNull(shadowOf(notifications()).getNotification(NEW_MESSAGE_ID));
        MainActivity main = startMain();
        main.findViewById(R.id.nav_spam).performClick();
        ListView spamBox = (ListView) ((Fragment) main.getCurrentFragment()).getView().findViewById(R.id.spam_list);
        waitUntil(() -> AppRunner.visibleTexts(spamBox).contains("Cheap loans"));
        assertTrue(AppRunner.visibleTexts(spamBox).contains("0912345678"));
    }

    // ---- the rules those jobs rest on ----

    @Test
    public void aSendThatSmsManagerRefusesMarksTheMessageFailedWithTheFailedNotification() throws Exception {
        // Robolectric's SmsManager has no SMS service: it refuses to split a text that needs two SMS.
        String longText = "This text is longer than one SMS can hold. ".repeat(5);
        ComposeMessageActivity compose = newMessage(startMain());
        ((EditText) compose.findViewById(R.id.recipients_editor)).setText("0905552222");
        ((EditText) compose.findViewById(R.id.embedded_text_editor)).setText(longText);
        compose.findViewById(R.id.send_button_sms).performClick();
        waitUntil(() -> "5".equals(row("0905552222", longText, "type")));

        assertEquals("5", row("0905552222", longText, "type"));
        assertNull(lastSent());
        assertNotNull(shadowOf(notifications()).getNotification(SEND_FAILED_ID));
    }

    @Test
    public void theDeliveryReportOfASentMessageMarksItDelivered() throws Exception {
        ComposeMessageActivity compose = newMessage(startMain());
        ((EditText) compose.findViewById(R.id.recipients_editor)).setText("0905553333");
        ((EditText) compose.findViewById(R.id.embedded_text_editor)).setText("Did you get this?");
        compose.findViewById(R.id.send_button_sms).performClick();
        waitUntil(() -> lastSent() != null);
        assertEquals("32", row("0905553333", "Did you get this?", "status"));

        // The radio answers through the delivery intent that the send handed to SmsManager.
        Intent report = new Intent().putExtra("pdu", statusReport("0905553333")).putExtra("format", "3gpp");
        lastSent().getDeliveryIntent().send(app, Activity.RESULT_OK, report);
        AppRunner.idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MessageStatusService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(MessageStatusService.class, started).create().get().onHandleIntent(started);

        assertEquals("0", row("0905553333", "Did you get this?", "status"));
    }

    @Test
    public void aScheduledSendIsStoredAsScheduledWithItsAlarm() throws Exception {
        ComposeMessageActivity compose = newMessage(startMain());
        ((EditText) compose.findViewById(R.id.recipients_editor)).setText("0905554444");
        ((EditText) compose.findViewById(R.id.embedded_text_editor)).setText("Happy birthday!");
        compose.findViewById(R.id.ibSchedule).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        compose.findViewById(R.id.send_button_sms).performClick();
        waitUntil(() -> row("0905554444", "Happy birthday!", "_id") != null);

        assertEquals("1", row("0905554444", "Happy birthday!", "is_scheduled"));
        assertNull(lastSent());
        long time = Long.parseLong(row("0905554444", "Happy birthday!", "date"));
        assertTrue(time > System.currentTimeMillis());
        boolean armed = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            armed |= alarm.triggerAtTime == time;
        }
        assertTrue(armed);
    }

    @Test
    public void anSmsFromAPrivateNumberGoesToThePrivateBox() throws Exception {
        MmsProviderContract.PrivateAddresses.addAddress(app, "0905556666");
        deliver("0905556666", "Just between us");

        assertEquals("1", row("0905556666", "Just between us", "is_private"));
        assertEquals(List.of("0905556666"), conversations(MmsProviderContract.Conversations.privateUri, null));
        assertTrue(conversations(MmsProviderContract.Conversations.conversationsUri, "folder=0").isEmpty());
    }

    // ---- helpers ----

    /** Starts the app from its launcher and follows it to MainActivity. */
    private MainActivity startMain() throws Exception {
        Activity top = AppRunner.start(AppRunner.launcherActivity());
        for (int i = 0; i < 300 && !(top instanceof MainActivity && !top.isFinishing()); i++) {
            idleBriefly();
            Intent next = shadowOf(top).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                top = AppRunner.follow(Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup());
            }
        }
        return (MainActivity) top;
    }

    /** MainActivity's compose button, followed to the compose screen. */
    private static ComposeMessageActivity newMessage(MainActivity main) throws Exception {
        main.findViewById(R.id.fabCompose).performClick();
        AppRunner.idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        return (ComposeMessageActivity) AppRunner.follow(
                Robolectric.buildActivity(ComposeMessageActivity.class, next).setup());
    }

    private static ListView history(Activity compose) {
        return (ListView) compose.findViewById(R.id.history);
    }

    private static ListView conversationList(MainActivity main) {
        return (ListView) ((Fragment) main.getCurrentFragment()).getView().findViewById(R.id.conversation_list);
    }

    private static ShadowSmsManager.TextSmsParams lastSent() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    private static void idleBriefly() throws InterruptedException {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        Thread.sleep(10);
    }

    /** Lets the app's background work end, up to 5 s. */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idleBriefly();
        }
        AppRunner.idle();
    }

    /** An SMS from the network: SMS_DELIVER with a GSM SMS-DELIVER PDU (UCS-2 text) to the app's receiver. */
    private void deliver(String from, String body) {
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
        app.sendOrderedBroadcast(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
                .setClass(app, PrivilegedSmsReceiver.class)
                .putExtra("pdus", new Object[] {pdu.toByteArray()})
                .putExtra("format", "3gpp"), null);
        AppRunner.idle();
    }

    /** A column (or expression) of the app's message with that participant and body; null when none. */
    private String row(String address, String body, String column) {
        try (Cursor c = app.getContentResolver().query(MmsProviderContract.Messages.contentUri,
                new String[] {column}, "participant=? AND body=?", new String[] {address, body}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** A column of the system store's copy of that message; null when none. */
    private String systemRow(String address, String body, String column) {
        try (Cursor c = app.getContentResolver().query(SYSTEM_SMS, new String[] {column},
                "address=? AND body=?", new String[] {address, body}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** "address: body" of each message of the spam store. */
    private List<String> spam() {
        List<String> rows = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(SpamMetadata.Messages.CONTENT_URI,
                new String[] {"address", "body"}, null, null, "_id")) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + ": " + c.getString(1));
            }
        }
        return rows;
    }

    /** The participants of the conversations that the uri lists (folder 0 is the inbox). */
    private List<String> conversations(Uri uri, String selection) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(uri, null, selection, null, null)) {
            while (c.moveToNext()) {
                rows.add(c.getString(c.getColumnIndexOrThrow("participants")));
            }
        }
        return rows;
    }

    /** A GSM SMS-STATUS-REPORT PDU for a message to that number: status 0, delivered. */
    private static byte[] statusReport(String to) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);
        pdu.write(0x06);
        pdu.write(0x01);
        pdu.write(to.length());
        pdu.write(0x81);
        for (int i = 0; i < to.length(); i += 2) {
            int high = i + 1 < to.length() ? to.charAt(i + 1) - '0' : 0xF;
            pdu.write((high << 4) | (to.charAt(i) - '0'));
        }
        byte[] time = {0x62, 0x21, 0x61, 0x02, 0x03, 0x00, 0x00};
        pdu.write(time, 0, 7);
        pdu.write(time, 0, 7);
        pdu.write(0x00);
        return pdu.toByteArray();
    }
}
