/*
 * Drives the messaging app end to end under Robolectric. Each test seeds the system SMS store
 * through AppRunner, starts MainActivity and waits for its first sync. It then works the screens
 * with clicks, long presses, swipes and dialog choices. Assertions read both the visible rows and
 * the app's own message store through its content provider. setUp installs the stores and pins the
 * clock's zone, and tearDown restores the zone and resets the app, so tests share no state.
 * Helpers below the tests wrap the gestures, poll with AppRunner.waitFor where work ends later,
 * and look up single columns by participant and body.
 */
package com.quadeno.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import app.util.MessageUtil;
import com.quadeno.mms.providers.MmsProviderContract;
import com.quadeno.mms.providers.SmsProvider;
import com.quadeno.mms.schedule.ScheduleSmsService;
import com.quadeno.mms.ui.ComposeMessageActivity;
import com.quadeno.mms.ui.PersonalActivity;
import com.quadeno.mms.ui.BackgroundActivity;
import com.quadeno.mms.ui.MessageListItem;
import com.quadeno.mms.ui.QuickReplyComposeMessageActivity;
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
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Conversations from the start: the first sync from the system SMS store, the conversation list and
 * its actions, a conversation's message actions, scheduled SMS, quick reply and per-contact settings.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationJobsTest {
    /**
     * Three distinct participant numbers; tests use them both as the seeded address and as the
     * first text of a conversation row.
     */
    private static final String ANNA = "0901111111";
    private static final String BINH = "0902222222";
    private static final String CUONG = "0903333333";
    /**
     * Prefix passed to AppRunner.alarms so that sendAlarm and the restore test collect only the
     * alarms of scheduled sends.
     */
    private static final String SEND_ACTION = "com.quadeno.mms.schedule.ACTION_SEND_";

    private Context app;
    /**
     * Default zone saved before setUp replaces it, so tearDown can put it back for later tests in
     * the same JVM.
     */
    private TimeZone zone;

    @Before
    public void setUp() throws Exception {
        // The app reads the real clock; a zone where it is now mid-morning keeps "later today" today.
        zone = TimeZone.getDefault();
        // Current UTC hour, 0 to 23, taken from epoch milliseconds.
        int utcHour = (int) (System.currentTimeMillis() / 3_600_000L % 24);
        // Offset 10 minus that hour makes the local time about 10 o'clock: at 15 UTC the zone is
        // "GMT-05:00", at 3 UTC it is "GMT+07:00"; %+03d always gives a sign and two digits, e.g.
        // 0 becomes "+00".
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 10 - utcHour)));
        app = RuntimeEnvironment.getApplication();
        AppRunner.installSystemStores();
    }

    @After
    public void tearDown() throws Exception {
        TimeZone.setDefault(zone);
        // Runs after the zone is restored, so the reset does not depend on the mid-morning zone.
        AppRunner.resetApp();
    }

    // ---- the jobs ----

    @Test
    public void firstSyncListsTheThreadsWithTheirSnippetsAndOpensOne() throws Exception {
        // Anna's thread ends with the sent reply at 2,000,000, Binh's single message at 3,000,000
        // is newer, which fixes the expected row order and snippets.
        AppRunner.insertSms("inbox", ANNA, "Hello from Anna", 1000000L, 1, 0);
        AppRunner.insertSms("sent", ANNA, "Hi Anna", 2000000L, 1, 0);
        AppRunner.insertSms("inbox", BINH, "Lunch tomorrow?", 3000000L, 0, 0);
        MainActivity main = startAndSync();

        List<String> rows = AppRunner.visibleTexts(AppRunner.conversationList(main));
        // The newer thread sorts first, so Binh's row comes before Anna's.
        assertTrue(rows.toString(), rows.indexOf(BINH) < rows.indexOf(ANNA));
        assertTrue(rows.containsAll(List.of("Lunch tomorrow?", "Hi Anna")));
        // A row shows only its latest message as snippet, so Anna's older incoming text must not
        // appear.
        assertFalse(rows.contains("Hello from Anna"));

        ComposeMessageActivity compose = openRow(main, rows(main).indexOf(ANNA));
        // Both of Anna's messages, incoming and sent, land in one thread.
        assertEquals(2, messages(compose).getCount());
        List<String> shown = AppRunner.visibleTexts(messages(compose));
        assertTrue(shown.toString(), shown.containsAll(List.of("Hello from Anna", "Hi Anna")));

        // a one-number thread offers Call (MENU_CALL_RECIPIENT), which dials that number
        assertNotNull(((Toolbar) compose.findViewById(R.id.toolBar)).getMenu().findItem(3));
        // Clicking the item must start a dial intent whose data is the thread's only number.
        shadowOf(compose).clickMenuItem(3);
        assertEquals(Uri.parse("tel:" + ANNA), shadowOf(compose).getNextStartedActivity().getData());
    }

    @Test
    public void threadIsArchivedUnarchivedAndDeletedWhileItsLockedMessageSurvives() throws Exception {
        // Only "Keep this" gets the final flag set to 1, and the delete dialog later treats it as
        // locked.
        AppRunner.insertSms("inbox", ANNA, "Keep this", 1000000L, 1, 1);
        AppRunner.insertSms("inbox", ANNA, "Old news", 2000000L, 1, 0);
        AppRunner.insertSms("inbox", BINH, "Lunch tomorrow?", 3000000L, 1, 0);
        AppRunner.insertSms("inbox", CUONG, "Call me", 4000000L, 1, 0);
        MainActivity main = startAndSync();

        // archive from the list's action mode, then unarchive from the archive page's
        longPress(AppRunner.conversationList(main), rows(main).indexOf(BINH));
        clickView(main, R.id.archive);
        // Archiving finishes asynchronously, so the row's disappearance is polled before
        // asserting.
        AppRunner.waitFor(() -> !rows(main).contains(BINH));
        assertFalse(rows(main).contains(BINH));
        clickView(main, R.id.nav_archive);
        // The archive page lists exactly the one archived thread.
        assertEquals(List.of(BINH), rows(main));
        longPress(AppRunner.conversationList(main), 0);
        clickView(main, R.id.unarchive);
        // After unarchiving, the archive page empties, again asynchronously.
        AppRunner.waitFor(() -> rows(main).isEmpty());
        assertEquals(List.of(), rows(main));
        clickView(main, R.id.nav_inbox);
        AppRunner.waitFor(() -> rows(main).contains(BINH));
        // Back in the inbox all three threads return in latest-message order: Cuong at 4,000,000,
        // Binh at 3,000,000, Anna at 2,000,000.
        assertEquals(List.of(CUONG, BINH, ANNA), rows(main));

        // delete by the row's swipe menu: the dialog offers the locked message, which is kept
        swipeMenu(AppRunner.conversationList(main), rows(main).indexOf(ANNA), 0);
        // The confirmation appears after background work, so the dialog is polled until it is
        // showing and holds the locked-message view.
        Dialog confirm = waitForDialog(R.id.delete_locked);
        assertTrue(confirm.findViewById(R.id.layout_delete_locked).isShown());
        confirm.findViewById(R.id.btnOk).performClick();
        // Anna's row stays because its locked message survives; its snippet becomes the kept text.
        AppRunner.waitFor(() -> rowTexts(main).contains("Keep this"));
        // Only the locked message remains in the store, and "Old news" is gone.
        assertEquals(List.of("Keep this"), AppRunner.bodies(ANNA));

        // and a thread with nothing locked goes from the list
        swipeMenu(AppRunner.conversationList(main), rows(main).indexOf(CUONG), 0);
        confirm = waitForDialog(R.id.delete_locked);
        // With no locked message in Cuong's thread the locked-message section is hidden.
        assertFalse(confirm.findViewById(R.id.layout_delete_locked).isShown());
        confirm.findViewById(R.id.btnOk).performClick();
        // Deleting a thread with nothing locked removes the row.
        AppRunner.waitFor(() -> !rows(main).contains(CUONG));
        assertEquals(List.of(BINH, ANNA), rows(main));
        // Cuong's messages are gone from the store as well as from the list.
        assertEquals(List.of(), AppRunner.bodies(CUONG));
    }

    @Test
    public void messageIsCopiedLockedForwardedAndDeleted() throws Exception {
        // Position 0 in the history is the older incoming message and position 1 the sent reply,
        // as the later taps rely on.
        AppRunner.insertSms("inbox", ANNA, "Meet at five", 1000000L, 1, 0);
        AppRunner.insertSms("sent", ANNA, "On my way", 2000000L, 1, 0);
        MainActivity main = startAndSync();
        ComposeMessageActivity compose = openRow(main, 0);
        ListView history = messages(compose);

        tapMessage(history, 0);
        chooseOption("Copy text");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the body text itself on the primary clip.
        assertEquals("Meet at five", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // a long-press leads to the same actions on the SMS
        longPressMessage(history, 0);
        chooseOption("Lock");
        // Locking is read back from the store's locked column for that body.
        assertEquals(1, column(ANNA, "Meet at five", "locked"));
        tapMessage(history, 0);
        assertTrue(optionLabels().contains("Unlock"));
        // The options dialog is closed without choosing, leaving the lock in place.
        ShadowDialog.getLatestDialog().dismiss();

        longPressMessage(history, 1);
        chooseOption("Forward");
        Intent forward = shadowOf(compose).getNextStartedActivity();
        // Forward starts ForwardMessageActivity with the body as the "sms_body" extra.
        assertEquals("com.quadeno.mms.ui.ForwardMessageActivity", forward.getComponent().getClassName());
        assertEquals("On my way", forward.getStringExtra("sms_body"));
        // That component resolves through the manifest to ComposeMessageActivity as its target, so
        // forwarding opens the compose screen.
        assertEquals(ComposeMessageActivity.class.getName(),
                app.getPackageManager().resolveActivity(forward, 0).activityInfo.targetActivity);

        tapMessage(history, 1);
        chooseOption("Delete message");
        // Confirms the deletion in the dialog that "Delete message" opens.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        // The history shrinks to one row once the delete completes.
        AppRunner.waitFor(() -> messages(compose).getCount() == 1);
        assertEquals(List.of("Meet at five"), AppRunner.bodies(ANNA));
    }

    @Test
    public void scheduledSmsIsSentWhenItsAlarmFiresAndAnEditedOneIsRearmed() throws Exception {
        AppRunner.insertSms("inbox", ANNA, "Meet at five", 1000000L, 1, 0);
        MainActivity main = startAndSync();
        ComposeMessageActivity compose = openRow(main, 0);

        // The returned time is the stored date of the scheduled message, which the alarm lookup
        // below matches exactly.
        long time = schedule(compose, "Happy birthday");
        assertEquals(1, column(ANNA, "Happy birthday", "is_scheduled"));
        ShadowAlarmManager.ScheduledAlarm alarm = sendAlarm(time);
        assertNotNull(alarm);

        // Running the alarm's intent sends the SMS through the platform SmsManager, which
        // Robolectric records.
        fire(alarm);
        ShadowSmsManager.TextSmsParams sent = shadowOf(android.telephony.SmsManager.getDefault())
                .getLastSentTextMessageParams();
        assertEquals(ANNA, sent.getDestinationAddress());
        assertEquals("Happy birthday", sent.getText());
        // Once sent, the message is no longer flagged as scheduled.
        assertEquals(0, column(ANNA, "Happy birthday", "is_scheduled"));

        // a second one is edited to another time: that time gets its own alarm
        long second = schedule(compose, "See you");
        // The new scheduled message is the last row of the history.
        tapMessage(messages(compose), messages(compose).getCount() - 1);
        chooseOption("Edit");
        Dialog editor = ShadowDialog.getLatestDialog();
        // Moves the minute wheel 30 steps so that the edited time differs from the first one.
        turnWheel(editor, R.id.numPkrMin, 30);
        ((EditText) editor.findViewById(R.id.edt_text_content)).setText("See you later");
        editor.findViewById(R.id.btnOk).performClick();
        // Lets the edit's store write and alarm arming finish before reading the new date.
        AppRunner.idle();
        long edited = column(ANNA, "See you later", "date");
        // The stored date changed, so the alarm looked up next belongs to the edit.
        assertTrue(edited != second);
        assertNotNull(sendAlarm(edited));
    }

    @Test
    public void quickReplyAnswersAnIncomingSmsAndCloses() throws Exception {
        // Anna's first message is inserted with the flag at 1, and the later delivered one arrives
        // unread.
        AppRunner.insertSms("inbox", ANNA, "Meet at five", 1000000L, 1, 0);
        startAndSync();
        AppRunner.deliverSms(ANNA, "Are you there?");
        // Delivery reaches the app store asynchronously, so it is polled.
        AppRunner.waitFor(() -> AppRunner.bodies(ANNA).contains("Are you there?"));

        // the list's query runs after any mark of the conversation as read that was started before it
        ContentProvider queryAfterMark = new SmsProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                // Spins while a thread with this name is alive, yielding each turn, so the query
                // cannot overtake a mark-as-read started before it.
                while (Thread.getAllStackTraces().keySet().stream()
                        .anyMatch(t -> t.getName().equals("Conversation2.markAsRead"))) {
                    Thread.yield();
                }
                // Once no such thread exists, the real provider answers the query unchanged.
                return super.query(uri, projection, selection, args, order);
            }
        };
        // Binds the provider to the application context before it is registered.
        queryAfterMark.attachInfo(app, null);
        // Registered under the messages authority, so the quick reply screen's queries on that
        // authority go through the waiting subclass.
        ShadowContentResolver.registerProviderInternal(MmsProviderContract.Messages.contentUri.getAuthority(),
                queryAfterMark);
        Intent intent = QuickReplyComposeMessageActivity.createIntentForThread(app, AppRunner.conversationId(ANNA));
        ActivityController<QuickReplyComposeMessageActivity> controller =
                Robolectric.buildActivity(QuickReplyComposeMessageActivity.class, intent).setup();
        QuickReplyComposeMessageActivity quick = controller.get();
        // The quick reply list loads asynchronously; the delivered text must show before the read
        // state is checked.
        AppRunner.waitFor(() -> AppRunner.visibleTexts(messages(quick)).contains("Are you there?"));
        // the conversation is marked read once its list has loaded
        AppRunner.waitFor(() -> column(ANNA, "Are you there?", "read") == 1);
        assertEquals(1, column(ANNA, "Are you there?", "read"));
        // only the unread incoming message is listed
        assertEquals(1, messages(quick).getCount());
        assertFalse(AppRunner.visibleTexts(messages(quick)).contains("Meet at five"));
        // The quick reply screen uses its own theme, read from the activity's shadow.
        assertEquals(R.style.MmsTheme_QuickReply, (int) shadowOf(quick).callGetThemeResId());

        ((EditText) quick.findViewById(R.id.embedded_text_editor)).setText("Yes, coming");
        quick.findViewById(R.id.send_button_sms).performClick();
        AppRunner.waitFor(
                () -> shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams() != null);
        assertEquals("Yes, coming",
                shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        // Sending also closes the window.
        assertTrue(quick.isFinishing());
        // the sent text is not kept as a draft when the window stops
        controller.pause().stop();
        // Pausing and stopping after a send must leave no type 3 row in the messages store.
        try (Cursor c = app.getContentResolver().query(MmsProviderContract.Messages.contentUri, null, "type = 3",
                null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void quickReplyRecreatedOnARotationOpensItsThreadInTheFullScreen() throws Exception {
        // The message is inserted with the flag at 0, so the thread has something for quick reply
        // to show.
        AppRunner.insertSms("inbox", ANNA, "Meet at five", 1000000L, 0, 0);
        startAndSync();
        long thread = AppRunner.conversationId(ANNA);
        ActivityController<QuickReplyComposeMessageActivity> controller = Robolectric.buildActivity(
                QuickReplyComposeMessageActivity.class, QuickReplyComposeMessageActivity.createIntentForThread(app, thread))
                .setup();
        // Recreate stands in for a rotation; the new instance must still know its thread.
        controller.recreate();
        shadowOf(controller.get()).clickMenuItem(34); // all messages
        // The full screen is started on the messages URI of the same thread id.
        assertEquals(MmsProviderContract.Conversations.getMessagesUri(thread),
                shadowOf(controller.get()).getNextStartedActivity().getData());
    }

    @Test
    public void contactColourAndBackgroundSetInPersonalActivityShowInTheConversation() throws Exception {
        // A formatted international number checks that contact settings still reach the
        // conversation when the address has spaces and a plus sign.
        AppRunner.insertSms("inbox", "+84 90 111 1111", "Meet at five", 1000000L, 1, 0);
        MainActivity main = startAndSync();
        ComposeMessageActivity compose = openRow(main, 0);

        // The bar's colour before any change, used to pick a different swatch.
        int before = ((ColorDrawable) compose.findViewById(R.id.toolBar).getBackground()).getColor();
        // With no wallpaper set, rows are not drawn for a background.
        assertFalse(((MessageListItem) messages(compose).getChildAt(0)).hasBackground);
        shadowOf(compose).clickMenuItem(7); // MENU_CONTACT_PERSOLAN
        // The personal screen is started for a result, and its intent builds the PersonalActivity
        // by hand.
        Intent personalIntent = shadowOf(compose).getNextStartedActivityForResult().intent;
        ActivityController<PersonalActivity> pc = Robolectric.buildActivity(PersonalActivity.class, personalIntent)
                .setup();
        PersonalActivity personal = pc.get();

        personal.findViewById(R.id.color).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        picker.findViewById(R.id.btnCancel).performClick();
        // Cancel closes the colour picker without a choice.
        assertFalse(picker.isShowing());
        personal.findViewById(R.id.color).performClick();
        // The picker's swatches are the first AdapterView found in the dialog's view tree.
        AdapterView<?> colors = findAdapterView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Picks the first swatch unless it already equals the bar's colour, in which case the
        // second. If item 0 equals before, position becomes 1, so the final colour check can only
        // pass after a real change.
        int position = (Integer) colors.getItemAtPosition(0) != before ? 0 : 1;
        int color = (Integer) colors.getItemAtPosition(position);
        shadowOf(colors).performItemClick(position);
        // Lets the colour choice be stored before the background is set.
        AppRunner.idle();

        personal.findViewById(R.id.background).performClick();
        Intent backgroundIntent = shadowOf(personal).getNextStartedActivityForResult().intent;
        BackgroundActivity background = Robolectric.buildActivity(BackgroundActivity.class, backgroundIntent)
                .setup().get();
        AdapterView<?> walls = (AdapterView<?>) background.findViewById(R.id.gridWalls);
        // Wallpaper tile 3, which the assertion below expects to be pattern2_drawable.
        shadowOf(walls).performItemClick(3);
        background.finish();
        // Robolectric does not route results between hand-built activities, so the background
        // screen's result code and intent are handed to the personal screen here.
        shadowOf(personal).receiveResult(backgroundIntent, shadowOf(background).getResultCode(),
                shadowOf(background).getResultIntent());
        personal.finish();
        // The compose screen gets RESULT_OK with null data. What follows relies on it picking up
        // the stored colour and wallpaper by itself.
        shadowOf(compose).receiveResult(personalIntent, Activity.RESULT_OK, null);
        // Lets the reload finish before the bar and wallpaper are read.
        AppRunner.idle();

        ColorDrawable bar = (ColorDrawable) compose.findViewById(R.id.toolBar).getBackground();
        assertEquals(color, bar.getColor());
        ImageView wallpaper = (ImageView) compose.findViewById(R.id.backgroundMessage);
        assertEquals(R.drawable.pattern2_drawable,
                shadowOf(wallpaper.getDrawable()).getCreatedFromResId());
        // the rows are drawn for a background
        assertTrue(((MessageListItem) messages(compose).getChildAt(0)).hasBackground);
    }

    // ---- the rules those jobs rest on ----

    @Test
    public void syncDropsAnEmptyThreadAndMovesAPrivateNumbersThreadIntoThePrivateBox() throws Exception {
        AppRunner.insertSms("inbox", ANNA, "Hello", 1000000L, 1, 0);
        // Gives Anna's system rows a service centre, which the sync must copy into the app store.
        ContentValues smsc = new ContentValues();
        smsc.put("service_center", "+84980200030");
        app.getContentResolver().update(Uri.parse("content://sms"), smsc, "address = ?", new String[] {ANNA});
        long emptyThread;
        // Asking the system for Binh's thread id creates a thread with no messages.
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://mms-sms/threadID?recipient=" + BINH),
                null, null, null, null)) {
            c.moveToFirst();
            emptyThread = c.getLong(0);
        }
        // Cuong's number is added to the private addresses before the sync runs.
        AppRunner.insertSms("inbox", CUONG, "Secret", 2000000L, 0, 0);
        MmsProviderContract.PrivateAddresses.addAddress(app, CUONG);
        MainActivity main = startAndSync();

        // Only Anna's thread is listed: Binh's is empty and Cuong's is private.
        assertEquals(List.of(ANNA), rows(main));
        try (Cursor c = app.getContentResolver().query(MmsProviderContract.Conversations.conversationsUri, null,
                "sms_thread_id = " + emptyThread, null, null)) {
            assertEquals(0, c.getCount());
        }
        // Cuong's message is copied with the private flag set.
        assertEquals(1, column(CUONG, "Secret", "is_private"));
        assertEquals("+84980200030", stringColumn(ANNA, "Hello", "service_center"));
        // The private thread's rows are removed from the system SMS store after the copy.
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://sms"), null, "address = ?",
                new String[] {CUONG}, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void restoreAllRearmsOnlyTodaysUpcomingScheduledSms() throws Exception {
        // Times are taken before the store is touched. With the mid-morning zone from setUp, now
        // plus a minute stays before the start of tomorrow.
        long now = System.currentTimeMillis();
        long startOfTomorrow = MessageUtil.startOfTomorrowMillis();
        // One minute ahead, the only one of the three dates expected to get an alarm.
        long later = now + 60_000L;
        startAndSync();
        long id = MmsProviderContract.Conversations.getOrCreateConversationIdFromAddresses(app, ANNA, false);
        // A minute past is already due and must not be armed.
        scheduled(id, "past", now - 60_000L);
        scheduled(id, "later today", later);
        // A minute into tomorrow is upcoming but not today, so it is not armed either.
        scheduled(id, "tomorrow", startOfTomorrow + 60_000L);

        ScheduleSmsService.restoreAll(app);

        List<Long> sends = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : AppRunner.alarms(SEND_ACTION)) {
            sends.add(alarm.triggerAtTime);
        }
        // Exactly one send alarm, at the trigger time of the "later today" message.
        assertEquals(List.of(later), sends);
    }

    @Test
    public void mainActivityKeepsOneOfEachPageAfterARecreate() throws Exception {
        AppRunner.insertSms("inbox", ANNA, "Hello", 1000000L, 1, 0);
        startAndSync();
        // A second MainActivity is built after the sync, then recreated as on a configuration
        // change.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.recreate();
        AppRunner.idle();
        List<Fragment> pages = controller.get().getSupportFragmentManager().getFragments();
        // Four fragments means recreation reused the restored pages instead of adding a second
        // set.
        assertEquals(4, pages.size());
        assertEquals(List.of(ANNA), rows(controller.get()));
    }

    // ---- input ----

    private void scheduled(long conversationId, String body, long date) {
        // Inserts a scheduled row straight into the app store for Anna, whatever conversation id
        // is passed, bypassing the compose screen.
        ContentValues v = new ContentValues();
        v.put("conversation_id", conversationId);
        v.put("participant", ANNA);
        v.put("body", body);
        v.put("date", date);
        v.put("type", 6);
        v.put("is_scheduled", 1);
        app.getContentResolver().insert(MmsProviderContract.Messages.contentUri, v);
    }

    // ---- driving the screens ----

    /** Starts the app and waits until the conversation list shows the synced threads. */
    private MainActivity startAndSync() throws Exception {
        // AppRunner.startApp returns the activity, and the list then fills after the sync.
        MainActivity main = AppRunner.startApp();
        // Polls until the conversation list has at least one item.
        AppRunner.waitFor(() -> AppRunner.conversationList(main).getCount() > 0);
        return main;
    }

    /** The first text of each row of the current page: the address. */
    private static List<String> rows(MainActivity main) {
        // Only rows that exist as child views are read, so off-screen rows are not included.
        ListView list = AppRunner.conversationList(main);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // The first visible text of a row is its address.
            rows.add(AppRunner.visibleTexts(list.getChildAt(i)).get(0));
        }
        return rows;
    }

    private static List<String> rowTexts(MainActivity main) {
        // Every visible text of the list, addresses and snippets alike.
        return AppRunner.visibleTexts(AppRunner.conversationList(main));
    }

    private static void longPress(ListView list, int position) {
        // Calls the list's long-click listener directly with the row view and id, as a real long
        // press would. It works for the message history too.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position,
                list.getItemIdAtPosition(position));
        // Runs posted work so the action mode or options dialog is in place before the next step.
        AppRunner.idle();
    }

    private static void clickView(Activity activity, int id) {
        // Searches the whole decor view so that action-mode and navigation items are found as well
        // as content views.
        activity.getWindow().getDecorView().findViewById(id).performClick();
        AppRunner.idle();
    }

    /** Swipes the row to the left to open its menu and taps the menu's button at index. */
    private static void swipeMenu(ListView list, int position, int index) {
        // Row at a child index, which equals the adapter position only while the list is scrolled
        // to the top.
        ViewGroup row = (ViewGroup) list.getChildAt(position);
        // Vertical centre of the row in list coordinates.
        float y = row.getTop() + row.getHeight() / 2f;
        // The swipe starts 5 pixels inside the right edge.
        float right = list.getWidth() - 5;
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, right, y, 0));
        // Moves left by 100 pixels first, then to x 5, with rising event times so the list reads
        // it as a horizontal swipe.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, right - 100, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 5, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 5, y, 0));
        ((ViewGroup) row.getChildAt(0)).getChildAt(index).performClick();
        AppRunner.idle();
    }

    private static Dialog waitForDialog(int viewId) throws InterruptedException {
        // Polls until the latest dialog is showing and contains the wanted view. This also skips
        // an older dialog that is still the latest.
        AppRunner.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the row and follows the compose screen that it opens. */
    private static ComposeMessageActivity openRow(MainActivity main, int position) throws Exception {
        // Clicks by adapter position and then drains the looper, so the compose intent is already
        // recorded.
        shadowOf(AppRunner.conversationList(main)).performItemClick(position);
        AppRunner.idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        // Builds the compose screen from the intent the list started, passing the controller
        // through AppRunner.follow.
        ComposeMessageActivity compose = (ComposeMessageActivity) AppRunner.follow(
                Robolectric.buildActivity(ComposeMessageActivity.class, next).setup());
        // Waits until the compose screen's history has loaded at least one message.
        AppRunner.waitFor(() -> messages(compose).getCount() > 0);
        return compose;
    }

    private static ListView messages(Activity compose) {
        // Compose and quick reply screens both keep their history under this id.
        return (ListView) compose.findViewById(R.id.history);
    }

    private static void tapMessage(ListView history, int position) {
        shadowOf(history).performItemClick(position);
        AppRunner.idle();
    }

    private static void longPressMessage(ListView history, int position) {
        // Message history uses the same listener-driven long press as the conversation list.
        longPress(history, position);
    }

    private static ListView optionsList() {
        // The options of the latest dialog are the first AdapterView in its view tree.
        return findListView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private static List<String> optionLabels() {
        return AppRunner.visibleTexts(optionsList());
    }

    private static void chooseOption(String label) {
        ListView options = optionsList();
        // Finds the option by its visible label, so the test does not depend on the order of
        // options.
        int position = optionLabels().indexOf(label);
        // Fails with the labels actually offered when the label is absent.
        assertTrue(label + " in " + optionLabels(), position >= 0);
        shadowOf(options).performItemClick(position);
        AppRunner.idle();
    }

    private static ListView findListView(View view) {
        // Throws ClassCastException if the first AdapterView found is not a ListView, and returns
        // null if none is found.
        return (ListView) findAdapterView(view);
    }

    private static AdapterView<?> findAdapterView(View view) {
        // Depth-first search in child order that returns the first AdapterView met, or null if the
        // tree has none.
        if (view instanceof AdapterView) {
            return (AdapterView<?>) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdapterView<?> found = findAdapterView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types the text, sets the schedule picker's proposed time and sends; returns that time. */
    private long schedule(ComposeMessageActivity compose, String text) throws Exception {
        ((EditText) compose.findViewById(R.id.embedded_text_editor)).setText(text);
        // The schedule button opens the time picker, and OK accepts its proposed time unchanged.
        compose.findViewById(R.id.ibSchedule).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        // Sending while a schedule is set stores the text as a scheduled message.
        compose.findViewById(R.id.send_button_sms).performClick();
        // Waits for the scheduled message to reach the store before reading its date.
        AppRunner.waitFor(() -> AppRunner.bodies(ANNA).contains(text));
        return column(ANNA, text, "date");
    }

    /** Turns a number wheel of the picker by steps, as the user's scroll does. */
    private static void turnWheel(Dialog dialog, int pickerId, int steps) throws Exception {
        android.widget.NumberPicker picker = (android.widget.NumberPicker) dialog.findViewById(pickerId);
        // Number of values on the wheel, counting both ends.
        int range = picker.getMaxValue() - picker.getMinValue() + 1;
        // Wraps past the maximum like a scroll: with min 0, max 59 and value 45, 30 steps give (45
        // + 30) % 60 = 15.
        int value = picker.getMinValue() + (picker.getValue() - picker.getMinValue() + steps) % range;
        // The private setter is used with notify set to true, so the picker's change listener runs
        // as it would after a scroll.
        Method set = android.widget.NumberPicker.class.getDeclaredMethod("setValueInternal", int.class,
                boolean.class);
        set.setAccessible(true);
        set.invoke(picker, value, true);
    }

    private static ShadowAlarmManager.ScheduledAlarm sendAlarm(long time) {
        // Matches by exact trigger time and returns the first hit, or null when no send alarm has
        // that time.
        for (ShadowAlarmManager.ScheduledAlarm alarm : AppRunner.alarms(SEND_ACTION)) {
            if (alarm.triggerAtTime == time) {
                return alarm;
            }
        }
        return null;
    }

    /** Runs the service intent of the alarm as the platform does when it fires. */
    private static void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // Takes the intent saved in the alarm's PendingIntent and runs the service on it directly.
        AppRunner.runIntentService(ScheduleSmsService.class, shadowOf(alarm.operation).getSavedIntent());
        // Drains work posted by the service, such as the store update after sending.
        AppRunner.idle();
    }

    // ---- the app's store ----

    private long column(String address, String body, String column) {
        // Reads one column of the first app-store message with this participant and body.
        try (Cursor c = app.getContentResolver().query(MmsProviderContract.Messages.contentUri,
                new String[] {column}, "participant = ? AND body = ?", new String[] {address, body}, null)) {
            // The assertion fails, naming the address and body, when no such message exists.
            assertTrue(address + " " + body, c.moveToFirst());
            // Values come back as long, which suits flags and dates alike.
            return c.getLong(0);
        }
    }

    private String stringColumn(String address, String body, String column) {
        // Same lookup as column but returns the value as a string, for text columns such as the
        // service centre.
        try (Cursor c = app.getContentResolver().query(MmsProviderContract.Messages.contentUri,
                new String[] {column}, "participant = ? AND body = ?", new String[] {address, body}, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }
}
