package com.quadeno.mms.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListView;

import com.quadeno.callsmsblocker.Blacklist;
import com.quadeno.callsmsblocker.data.BlacklistItem;
import com.quadeno.callsmsblocker.providers.SpamMetadata;
import com.quadeno.mms.AppRunner;
import com.quadeno.mms.R;
import com.quadeno.mms.providers.MmsProviderContract;
import com.quadeno.mms.ui.ComposeMessageActivity;
import com.quadeno.mms.ui.PrivateComposeMessagesActivity;
import com.quadeno.mms.ui.custom.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import app.util.MessageUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Sending and receiving SMS: the compose screen's send, PrivilegedSmsReceiver's inbox and
 * spam paths, and the failure, delivery-report, schedule and private-box rules that they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsJobsTest {
    /**
     * Notification ids the tests expect for a new message, a failed send and a spam arrival.
     */
    private static final int NEW_MESSAGE_ID = 123;
    private static final int SEND_FAILED_ID = 789;
    private static final int SPAM_NOTIFICATION_ID = 321;
    /**
     * The system SMS provider; systemRow reads the app's copy of a message from it.
     */
    private static final Uri SYSTEM_SMS = Uri.parse("content://sms");

    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppRunner.installSystemStores();
        // Makes the app the default SMS package for these tests.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        // SmsManager's default instance keeps the last send of an earlier test.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    @After
    public void tearDown() throws Exception {
        AppRunner.resetApp();
    }

    // ---- the jobs ----

    @Test
    public void typedNumberAndTextAreSentAndTheConversationShowsThemAsSent() throws Exception {
        ComposeMessageActivity compose = AppRunner.newMessage(AppRunner.startApp());
        ((EditText) compose.findViewById(R.id.recipients_editor)).setText("0905551234");
        ((EditText) compose.findViewById(R.id.embedded_text_editor)).setText("See you at noon");
        compose.findViewById(R.id.send_button_sms).performClick();
        // Sending finishes off the main thread, so the checks wait until SmsManager has recorded a
        // send.
        AppRunner.waitFor(() -> lastSent() != null);

        assertEquals("0905551234", lastSent().getDestinationAddress());
        assertEquals("See you at noon", lastSent().getText());
        // The expression joins type and is_scheduled with a space: type 2 is the platform's sent
        // type and is_scheduled 0 marks an immediate send.
        assertEquals("2 0", row("0905551234", "See you at noon", "type || ' ' || is_scheduled"));
        assertEquals("2", systemRow("0905551234", "See you at noon", "type"));
        AppRunner.waitFor(() -> AppRunner.visibleTexts(history(compose)).contains("See you at noon"));
        // Sent: its time is shown, not "Sending…", and no failed mark.
        List<String> shown = AppRunner.visibleTexts(history(compose));
        assertTrue(shown.contains("See you at noon"));
        assertFalse(shown.contains(compose.getString(R.string.sending_message)));
        // The first history row's indicator stays hidden for a plain sent message.
        assertFalse(history(compose).getChildAt(0).findViewById(R.id.delivered_indicator).isShown());
    }

    @Test
    public void deliveredSmsAppearsInTheInboxWithANotification() throws Exception {
        AppRunner.deliverSms("0905550001", "Dinner at eight?");

        // Type 1 is the platform's inbox type, in the app's store and in the system store.
        assertEquals("1", row("0905550001", "Dinner at eight?", "type"));
        assertEquals("1", systemRow("0905550001", "Dinner at eight?", "type"));
        Notification n = shadowOf(notifications()).getNotification(NEW_MESSAGE_ID);
        assertNotNull(n);
        // The title is the sender's number and the text is the body.
        assertEquals("0905550001", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Dinner at eight?", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        MainActivity main = AppRunner.startApp();
        AppRunner.waitFor(() -> AppRunner.visibleTexts(AppRunner.conversationList(main)).contains("Dinner at eight?"));
        assertTrue(AppRunner.visibleTexts(AppRunner.conversationList(main)).contains("0905550001"));
    }

    @Test
    public void smsFromABlacklistedNumberAppearsInTheSpamBoxInstead() throws Exception {
        assertTrue(Blacklist.add(app, new BlacklistItem(0, "0912345678", "tag", 3, 2, 0)));
        AppRunner.deliverSms("0912345678", "Cheap loans");

        // No row in the app's messages: the message went to the spam store only.
        assertNull(row("0912345678", "Cheap loans", "_id"));
        // The spam store holds exactly this one message, formatted by spam() as address: body.
        assertEquals(List.of("0912345678: Cheap loans"), spam());
        assertNotNull(shadowOf(notifications()).getNotification(SPAM_NOTIFICATION_ID));
        // A spam arrival posts only the spam notification, not the new-message one.
        assertNull(shadowOf(notifications()).getNotification(NEW_MESSAGE_ID));
        MainActivity main = AppRunner.startApp();
        main.findViewById(R.id.nav_spam).performClick();
        // The spam list lives in the view of the fragment shown after the nav click.
        ListView spamBox = (ListView) ((Fragment) main.getCurrentFragment()).getView().findViewById(R.id.spam_list);
        AppRunner.waitFor(() -> AppRunner.visibleTexts(spamBox).contains("Cheap loans"));
        assertTrue(AppRunner.visibleTexts(spamBox).contains("0912345678"));
    }

    // ---- the rules those jobs rest on ----

    @Test
    public void aSendThatSmsManagerRefusesMarksTheMessageFailedWithTheFailedNotification() throws Exception {
        // Robolectric's SmsManager has no SMS service: it refuses to split a text that needs two SMS.
        String longText = "This text is longer than one SMS can hold. ".repeat(5);
        MainActivity main = AppRunner.startApp();
        main.findViewById(R.id.fabCompose).performClick();
        // The compose screen is built from the Intent MainActivity started, so the test holds its
        // controller and can pause it.
        ActivityController<ComposeMessageActivity> controller = Robolectric.buildActivity(
                ComposeMessageActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        ComposeMessageActivity compose = (ComposeMessageActivity) AppRunner.follow(controller);
        ((EditText) compose.findViewById(R.id.recipients_editor)).setText("0905552222");
        ((EditText) compose.findViewById(R.id.embedded_text_editor)).setText(longText);
        compose.findViewById(R.id.send_button_sms).performClick();
        // The user leaves the conversation at once: its failures are no longer shown on screen.
        controller.pause();
        // Type 5 is the platform's failed type; the wait ends once the app records the failure.
        AppRunner.waitFor(() -> "5".equals(row("0905552222", longText, "type")));

        assertEquals("5", row("0905552222", longText, "type"));
        // SmsManager recorded no send, since it refused the text.
        assertNull(lastSent());
        Notification n = shadowOf(notifications()).getNotification(SEND_FAILED_ID);
        assertNotNull(n);
        assertEquals(compose.getString(R.string.message_send_failed_title),
                String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
    }

    @Test
    public void theDeliveryReportOfASentMessageMarksItDelivered() throws Exception {
        ComposeMessageActivity compose = AppRunner.newMessage(AppRunner.startApp());
        ((EditText) compose.findViewById(R.id.recipients_editor)).setText("0905553333");
        ((EditText) compose.findViewById(R.id.embedded_text_editor)).setText("Did you get this?");
        compose.findViewById(R.id.send_button_sms).performClick();
        AppRunner.waitFor(() -> lastSent() != null);
        // 32 matches the platform's pending status, held until a report arrives.
        assertEquals("32", row("0905553333", "Did you get this?", "status"));

        // The radio answers through the delivery intent that the send handed to SmsManager.
        Intent report = new Intent().putExtra("pdu", statusReport("0905553333", 0)).putExtra("format", "3gpp");
        // The delivery PendingIntent is sent with pdu and format 3gpp added, the extras a delivery
        // report carries.
        lastSent().getDeliveryIntent().send(app, Activity.RESULT_OK, report);
        AppRunner.idle();
        // The report's receiver starts MessageStatusService; the test runs that start by hand.
        Intent started = AppRunner.nextStartedService(MessageStatusService.class);
        assertNotNull(started);
        AppRunner.runIntentService(MessageStatusService.class, started);

        // 0 matches the platform's complete status, so the message now counts as delivered.
        assertEquals("0", row("0905553333", "Did you get this?", "status"));

        // a failed report for the next message gives no "delivered" toast
        ((EditText) compose.findViewById(R.id.embedded_text_editor)).setText("And this?");
        compose.findViewById(R.id.send_button_sms).performClick();
        // Waits for the second send so lastSent holds its new delivery intent.
        AppRunner.waitFor(() -> "And this?".equals(lastSent().getText()));
        // 0x40 is 64, the first failed value in statusReport's range.
        report.putExtra("pdu", statusReport("0905553333", 0x40));
        lastSent().getDeliveryIntent().send(app, Activity.RESULT_OK, report);
        AppRunner.idle();
        // Reset right before the service runs, so any toast seen could only come from this report.
        ShadowToast.reset();
        AppRunner.runIntentService(MessageStatusService.class,
                AppRunner.nextStartedService(MessageStatusService.class));
        AppRunner.idle();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aScheduledSendIsStoredAsScheduledWithItsAlarm() throws Exception {
        ComposeMessageActivity compose = AppRunner.newMessage(AppRunner.startApp());
        ((EditText) compose.findViewById(R.id.recipients_editor)).setText("0905554444");
        ((EditText) compose.findViewById(R.id.embedded_text_editor)).setText("Happy birthday!");
        // ibSchedule opens the time dialog; OK takes the time it proposes.
        compose.findViewById(R.id.ibSchedule).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        compose.findViewById(R.id.send_button_sms).performClick();
        AppRunner.waitFor(() -> row("0905554444", "Happy birthday!", "_id") != null);

        assertEquals("1", row("0905554444", "Happy birthday!", "is_scheduled"));
        assertNull(lastSent());
        // Not sent yet, so there is no copy in the system store.
        assertNull(systemRow("0905554444", "Happy birthday!", "_id"));
        long time = Long.parseLong(row("0905554444", "Happy birthday!", "date"));
        assertTrue(time > System.currentTimeMillis());
        // The dialog offers the next hour: a send due later today gets its own alarm, armed after the
        // row is stored; one due tomorrow (from 23:00) is armed by the day's check at tomorrow's start.
        boolean today = MessageUtil.isUpcoming(time);
        // Polls the alarms under the chosen action prefix until one triggers at the send time, for
        // today, or at the start of tomorrow, for the daily check.
        assertTrue(AppRunner.waitFor(() -> {
            for (ShadowAlarmManager.ScheduledAlarm alarm : AppRunner.alarms(today
                    ? "com.quadeno.mms.schedule.ACTION_SEND_" : "com.quadeno.mms.schedule.ACTION_CHECK_AND_REPEAT")) {
                if (alarm.triggerAtTime == (today ? time : MessageUtil.startOfTomorrowMillis())) return true;
            }
            return false;
        }));
    }

    @Test
    public void anSmsFromAPrivateNumberGoesToThePrivateBoxWithItsTextHidden() throws Exception {
        // The number is marked private before the message arrives, so the receive path sees it as
        // private.
        MmsProviderContract.PrivateAddresses.addAddress(app, "0905556666");
        AppRunner.deliverSms("0905556666", "Just between us");

        assertEquals("1", row("0905556666", "Just between us", "is_private"));
        // The conversation is listed under the private uri and is absent from the inbox folder.
        assertEquals(List.of("0905556666"), conversations(MmsProviderContract.Conversations.privateUri, null));
        assertTrue(conversations(MmsProviderContract.Conversations.conversationsUri, "folder=0").isEmpty());
        // Its notification keeps the text hidden and opens the private box's compose screen.
        Notification n = shadowOf(notifications()).getNotification(NEW_MESSAGE_ID);
        assertEquals(app.getString(R.string.new_message), String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // getSavedIntent gives the Intent wrapped in the notification's PendingIntent.
        assertEquals(PrivateComposeMessagesActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aTextTypedToTwoNumbersIsSentToEachInOneConversationThatTheScreenShows() throws Exception {
        ComposeMessageActivity compose = AppRunner.newMessage(AppRunner.startApp());
        ((EditText) compose.findViewById(R.id.recipients_editor)).setText("0905557001; 0905557002");
        ((EditText) compose.findViewById(R.id.embedded_text_editor)).setText("Hello both");
        compose.findViewById(R.id.send_button_sms).performClick();
        AppRunner.waitFor(() -> AppRunner.visibleTexts(history(compose)).contains("Hello both"));

        assertEquals("2", row("0905557001", "Hello both", "type"));
        assertEquals("2", row("0905557002", "Hello both", "type"));
        // One row per number, both sharing one conversation_id.
        assertEquals(row("0905557001", "Hello both", "conversation_id"),
                row("0905557002", "Hello both", "conversation_id"));
        assertTrue(AppRunner.visibleTexts(history(compose)).contains("Hello both"));
        // The title joins the numbers with a comma and a space.
        assertEquals("0905557001, 0905557002", String.valueOf(compose.getSupportActionBar().getTitle()));
    }

    // ---- helpers ----

    private static ListView history(Activity compose) {
        return (ListView) compose.findViewById(R.id.history);
    }

    /**
     * The last text send recorded by the shadow SmsManager; null after setUp's clear until a send
     * happens.
     */
    private static ShadowSmsManager.TextSmsParams lastSent() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    /** A column (or expression) of the app's message with that participant and body; null when none. */
    private String row(String address, String body, String column) {
        // column goes into the projection, so an SQL expression works too; the first matching row
        // gives the value, null when no row matches.
        try (Cursor c = app.getContentResolver().query(MmsProviderContract.Messages.contentUri,
                new String[] {column}, "participant=? AND body=?", new String[] {address, body}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** A column of the system store's copy of that message; null when none. */
    private String systemRow(String address, String body, String column) {
        // The system store keys the number as address, where the app's store uses participant.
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
        // Ordered by _id so rows come back in insertion order.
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
        // A null projection returns every column; getColumnIndexOrThrow fails the test when
        // participants is absent.
        try (Cursor c = app.getContentResolver().query(uri, null, selection, null, null)) {
            while (c.moveToNext()) {
                rows.add(c.getString(c.getColumnIndexOrThrow("participants")));
            }
        }
        return rows;
    }

    /** A GSM SMS-STATUS-REPORT PDU for a message to that number: status 0 delivered, 64 and up failed. */
    private static byte[] statusReport(String to, int status) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);
        pdu.write(0x06);
        pdu.write(0x01);
        // The address length counts digits, for example 10 for 0905553333.
        pdu.write(to.length());
        pdu.write(0x81);
        // Packs two digits per byte with the second in the high nibble: 0905553333 gives 0x90 0x50
        // 0x55 0x33 0x33; an odd count, as in 123, pads the last high nibble with 0xF, giving 0x21
        // 0xF3.
        for (int i = 0; i < to.length(); i += 2) {
            int high = i + 1 < to.length() ? to.charAt(i + 1) - '0' : 0xF;
            pdu.write((high << 4) | (to.charAt(i) - '0'));
        }
        byte[] time = {0x62, 0x21, 0x61, 0x02, 0x03, 0x00, 0x00};
        pdu.write(time, 0, 7);
        pdu.write(time, 0, 7);
        // The status byte comes last: 0 for delivered, 0x40 for the failed case.
        pdu.write(status);
        return pdu.toByteArray();
    }
}
