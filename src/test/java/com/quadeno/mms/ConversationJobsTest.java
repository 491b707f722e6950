package com.quadeno.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import app.util.MessageUtil;
import com.quadeno.mms.providers.MmsProviderContract;
import com.quadeno.mms.providers.ParticipantsProvider;
import com.quadeno.mms.providers.SmsProvider;
import com.quadeno.mms.schedule.ScheduleSmsService;
import com.quadeno.mms.transaction.PrivilegedSmsReceiver;
import com.quadeno.mms.ui.ComposeMessageActivity;
import com.quadeno.mms.ui.PersonalActivity;
import com.quadeno.mms.ui.BackgroundActivity;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Conversations from the start: the first sync from the system SMS store, the conversation list and
 * its actions, a conversation's message actions, scheduled SMS, quick reply and per-contact settings.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationJobsTest {
    private static final String ANNA = "0901111111";
    private static final String BINH = "0902222222";
    private static final String CUONG = "0903333333";

    private Context app;
    private TimeZone zone;

    @Before
    public void setUp() throws Exception {
        // The app reads the real clock; a zone where it is now mid-morning keeps "later today" today.
        zone = TimeZone.getDefault();
        int utcHour = (int) (System.currentTimeMillis() / 3_600_000L % 24);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 10 - utcHour)));
        // The app's singletons outlive a test's application; each test starts the app afresh.
        for (String[] f : new String[][] {{"com.quadeno.mms.providers.ConversationDbHelper", "instance"},
                {"com.quadeno.mms.providers.ConversationSyncer", "instance"},
                {"data.theme.PersonalDataHandler", "instance"}, {"app.telephony.SmsSimManager", "instance"},
                {"app.logging.LogDatabase", "instance"}, {"app.model.Conversation", "cache"},
                {"app.model.Conversation2", "cache"}, {"app.groups.ContactColors", "colorCache"}}) {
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
        Robolectric.setupContentProvider(SmsProvider.class, "com.quadeno.mms.providers");
        Robolectric.setupContentProvider(ParticipantsProvider.class, "participants");
        AppRunner.installSystemStores();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    // ---- the jobs ----

    @Test
    public void firstSyncListsTheThreadsWithTheirSnippetsAndOpensOne() throws Exception {
        sms("inbox", ANNA, "Hello from Anna", 1000000L, 1, 0);
        sms("sent", ANNA, "Hi Anna", 2000000L, 1, 0);
        sms("inbox", BINH, "Lunch tomorrow?", 3000000L, 0, 0);
        MainActivity main = startAndSync();

        List<String> rows = AppRunner.visibleTexts(list(main));
        assertTrue(rows.toString(), rows.indexOf(BINH) < rows.indexOf(ANNA));
        assertTrue(rows.containsAll(List.of("Lunch tomorrow?", "Hi Anna")));
        assertFalse(rows.contains("Hello from Anna"));

        ComposeMessageActivity compose = openRow(main, rows(main).indexOf(ANNA));
        assertEquals(2, messages(compose).getCount());
        List<String> shown = AppRunner.visibleTexts(messages(compose));
        assertTrue(shown.toString(), shown.containsAll(List.of("Hello from Anna", "Hi Anna")));
    }

    @Test
    public void threadIsArchivedUnarchivedAndDeletedWhileItsLockedMessageSurvives() throws Exception {
        sms("inbox", ANNA, "Keep this", 1000000L, 1, 1);
        sms("inbox", ANNA, "Old news", 2000000L, 1, 0);
        sms("inbox", BINH, "Lunch tomorrow?", 3000000L, 1, 0);
        sms("inbox", CUONG, "Call me", 4000000L, 1, 0);
        MainActivity main = startAndSync();

        // archive from the list's action mode, then unarchive from the archive page's
        longPress(list(main), rows(main).indexOf(BINH));
        clickView(main, R.id.archive);
        waitUntil(() -> !rows(main).contains(BINH));
        assertFalse(rows(main).contains(BINH));
        clickView(main, R.id.nav_archive);
        assertEquals(List.of(BINH), rows(main));
        longPress(list(main), 0);
        clickView(main, R.id.unarchive);
        waitUntil(() -> rows(main).isEmpty());
        assertEquals(List.of(), rows(main));
        clickView(main, R.id.nav_inbox);
        waitUntil(() -> rows(main).contains(BINH));
        assertEquals(List.of(CUONG, BINH, ANNA), rows(main));

        // delete by the row's swipe menu: the dialog offers the locked message, which is kept
        swipeMenu(list(main), rows(main).indexOf(ANNA), 0);
        Dialog confirm = waitForDialog(R.id.delete_locked);
        assertTrue(confirm.findViewById(R.id.layout_delete_locked).isShown());
        confirm.findViewById(R.id.btnOk).performClick();
        waitUntil(() -> rowTexts(main).contains("Keep this"));
        assertEquals(List.of("Keep this"), bodies(ANNA));

        // and a thread with nothing locked goes from the list
        swipeMenu(list(main), rows(main).indexOf(CUONG), 0);
        confirm = waitForDialog(R.id.delete_locked);
        assertFalse(confirm.findViewById(R.id.layout_delete_locked).isShown());
        confirm.findViewById(R.id.btnOk).performClick();
        waitUntil(() -> !rows(main).contains(CUONG));
        assertEquals(List.of(BINH, ANNA), rows(main));
        assertEquals(List.of(), bodies(CUONG));
    }

    @Test
    public void messageIsCopiedLockedForwardedAndDeleted() throws Exception {
        sms("inbox", ANNA, "Meet at five", 1000000L, 1, 0);
        sms("sent", ANNA, "On my way", 2000000L, 1, 0);
        MainActivity main = startAndSync();
        ComposeMessageActivity compose = openRow(main, 0);
        ListView history = messages(compose);

        tapMessage(history, 0);
        chooseOption("Copy text");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Meet at five", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // a long-press leads to the same actions on the SMS
        longPressMessage(history, 0);
        chooseOption("Lock");
        assertEquals(1, column(ANNA, "Meet at five", "locked"));
        tapMessage(history, 0);
        assertTrue(optionLabels().contains("Unlock"));
        ShadowDialog.getLatestDialog().dismiss();

        longPressMessage(history, 1);
        chooseOption("Forward");
        Intent forward = shadowOf(compose).getNextStartedActivity();
        assertEquals("com.quadeno.mms.ui.ForwardMessageActivity", forward.getComponent().getClassName());
        assertEquals("On my way", forward.getStringExtra("sms_body"));
        assertEquals(ComposeMessageActivity.class.getName(),
                app.getPackageManager().resolveActivity(forward, 0).activityInfo.targetActivity);

        tapMessage(history, 1);
        chooseOption("Delete message");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        waitUntil(() -> messages(compose).getCount() == 1);
        assertEquals(List.of("Meet at five"), bodies(ANNA));
    }

    @Test
    public void scheduledSmsIsSentWhenItsAlarmFiresAndAnEditedOneIsRearmed() throws Exception {
        sms("inbox", ANNA, "Meet at five", 1000000L, 1, 0);
        MainActivity main = startAndSync();
        ComposeMessageActivity compose = openRow(main, 0);

        long time = schedule(compose, "Happy birthday");
        assertEquals(1, column(ANNA, "Happy birthday", "is_scheduled"));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = sendAlarm(alarms, time);
        assertNotNull(alarm);

        fire(alarm);
        ShadowSmsManager.TextSmsParams sent = shadowOf(android.telephony.SmsManager.getDefault())
                .getLastSentTextMessageParams();
        assertEquals(ANNA, sent.getDestinationAddress());
        assertEquals("Happy birthday", sent.getText());
        assertEquals(0, column(ANNA, "Happy birthday", "is_scheduled"));

        // a second one is edited to another time: that time gets its own alarm
        long second = schedule(compose, "See you");
        tapMessage(messages(compose), messages(compose).getCount() - 1);
        chooseOption("Edit");
        Dialog editor = ShadowDialog.getLatestDialog();
        turnWheel(editor, R.id.numPkrMin, 30);
        ((EditText) editor.findViewById(R.id.edt_text_content)).setText("See you later");
        editor.findViewById(R.id.btnOk).performClick();
        AppRunner.idle();
        long edited = column(ANNA, "See you later", "date");
        assertTrue(edited != second);
        assertNotNull(sendAlarm(alarms, edited));
    }

    @Test
    public void quickReplyAnswersAnIncomingSmsAndCloses() throws Exception {
        sms("inbox", ANNA, "Meet at five", 1000000L, 1, 0);
        startAndSync();
        deliverSms(ANNA, "Are you there?");
        waitUntil(() -> bodies(ANNA).contains("Are you there?"));

        Intent intent = QuickReplyComposeMessageActivity.createIntentForThread(app, conversationId(ANNA));
        ActivityController<QuickReplyComposeMessageActivity> controller =
                Robolectric.buildActivity(QuickReplyComposeMessageActivity.class, intent).setup();
        QuickReplyComposeMessageActivity quick = controller.get();
        waitUntil(() -> AppRunner.visibleTexts(messages(quick)).contains("Are you there?"));
        assertEquals(List.of("Are you there?"), AppRunner.visibleTexts(messages(quick)).subList(0, 1));
        assertEquals(R.style.MmsTheme_QuickReply, (int) shadowOf(quick).callGetThemeResId());

        ((EditText) quick.findViewById(R.id.embedded_text_editor)).setText("Yes, coming");
        quick.findViewById(R.id.send_button_sms).performClick();
        waitUntil(() -> shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams() != null);
        assertEquals("Yes, coming",
                shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertTrue(quick.isFinishing());
    }

    @Test
    public void contactColourAndBackgroundSetInPersonalActivityShowInTheConversation() throws Exception {
        sms("inbox", "+84 90 111 1111", "Meet at five", 1000000L, 1, 0);
        MainActivity main = startAndSync();
        ComposeMessageActivity compose = openRow(main, 0);

        shadowOf(compose).clickMenuItem(7); // MENU_CONTACT_PERSOLAN
        Intent personalIntent = shadowOf(compose).getNextStartedActivityForResult().intent;
        ActivityController<PersonalActivity> pc = Robolectric.buildActivity(PersonalActivity.class, personalIntent)
                .setup();
        PersonalActivity personal = pc.get();

        personal.findViewById(R.id.color).performClick();
        AdapterView<?> colors = findAdapterView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        int color = (Integer) colors.getItemAtPosition(2);
        shadowOf(colors).performItemClick(2);
        AppRunner.idle();

        personal.findViewById(R.id.background).performClick();
        Intent backgroundIntent = shadowOf(personal).getNextStartedActivityForResult().intent;
        BackgroundActivity background = Robolectric.buildActivity(BackgroundActivity.class, backgroundIntent)
                .setup().get();
        AdapterView<?> walls = (AdapterView<?>) background.findViewById(R.id.gridWalls);
        shadowOf(walls).performItemClick(3);
        background.finish();
        shadowOf(personal).receiveResult(backgroundIntent, shadowOf(background).getResultCode(),
                shadowOf(background).getResultIntent());
        personal.finish();
        shadowOf(compose).receiveResult(personalIntent, Activity.RESULT_OK, null);
        AppRunner.idle();

        ColorDrawable bar = (ColorDrawable) compose.findViewById(R.id.toolBar).getBackground();
        assertEquals(color, bar.getColor());
        ImageView wallpaper = (ImageView) compose.findViewById(R.id.backgroundMessage);
        assertEquals(R.drawable.pattern2_drawable,
                shadowOf(wallpaper.getDrawable()).getCreatedFromResId());
    }

    // ---- the rules those jobs rest on ----

    @Test
    public void syncDropsAnEmptyThreadAndMovesAPrivateNumbersThreadIntoThePrivateBox() throws Exception {
        sms("inbox", ANNA, "Hello", 1000000L, 1, 0);
        ContentValues smsc = new ContentValues();
        smsc.put("service_center", "+84980200030");
        app.getContentResolver().update(Uri.parse("content://sms"), smsc, "address = ?", new String[] {ANNA});
        long emptyThread;
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://mms-sms/threadID?recipient=" + BINH),
                null, null, null, null)) {
            c.moveToFirst();
            emptyThread = c.getLong(0);
        }
        sms("inbox", CUONG, "Secret", 2000000L, 0, 0);
        MmsProviderContract.PrivateAddresses.addAddress(app, CUONG);
        MainActivity main = startAndSync();

        assertEquals(List.of(ANNA), rows(main));
        try (Cursor c = app.getContentResolver().query(MmsProviderContract.Conversations.conversationsUri, null,
                "sms_thread_id = " + emptyThread, null, null)) {
            assertEquals(0, c.getCount());
        }
        assertEquals(1, column(CUONG, "Secret", "is_private"));
        assertEquals("+84980200030", stringColumn(ANNA, "Hello", "service_center"));
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://sms"), null, "address = ?",
                new String[] {CUONG}, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void restoreAllRearmsOnlyTodaysUpcomingScheduledSms() throws Exception {
        long now = System.currentTimeMillis();
        long startOfTomorrow = MessageUtil.startOfTomorrowMillis();
        long later = now + 60_000L;
        startAndSync();
        long id = MmsProviderContract.Conversations.getOrCreateConversationIdFromAddresses(app, ANNA, false);
        scheduled(id, "past", now - 60_000L);
        scheduled(id, "later today", later);
        scheduled(id, "tomorrow", startOfTomorrow + 60_000L);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        ScheduleSmsService.restoreAll(app);

        List<Long> sends = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            String action = shadowOf(alarm.operation).getSavedIntent().getAction();
            if (action.startsWith("com.quadeno.mms.schedule.ACTION_SEND_")) {
                sends.add(alarm.triggerAtTime);
            }
        }
        assertEquals(List.of(later), sends);
    }

    @Test
    public void mainActivityKeepsOneOfEachPageAfterARecreate() throws Exception {
        sms("inbox", ANNA, "Hello", 1000000L, 1, 0);
        startAndSync();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.recreate();
        AppRunner.idle();
        List<Fragment> pages = controller.get().getSupportFragmentManager().getFragments();
        assertEquals(4, pages.size());
        assertEquals(List.of(ANNA), rows(controller.get()));
    }

    // ---- input ----

    private void sms(String box, String address, String body, long date, int read, int locked) {
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("body", body);
        v.put("date", date);
        v.put("read", read);
        v.put("locked", locked);
        app.getContentResolver().insert(Uri.parse("content://sms/" + box), v);
    }

    private void scheduled(long conversationId, String body, long date) {
        ContentValues v = new ContentValues();
        v.put("conversation_id", conversationId);
        v.put("participant", ANNA);
        v.put("body", body);
        v.put("date", date);
        v.put("type", 6);
        v.put("is_scheduled", 1);
        app.getContentResolver().insert(MmsProviderContract.Messages.contentUri, v);
    }

    /** An SMS arriving from the network: a GSM 7-bit SMS-DELIVER PDU handed to the SMS receiver. */
    private void deliverSms(String from, String body) {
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
        pdu.write(0x00);
        pdu.write(new byte[] {0x52, 0x10, 0x61, 0x21, 0x43, 0x65, 0x00}, 0, 7);
        pdu.write(body.length());
        int acc = 0;
        int bits = 0;
        for (char c : body.toCharArray()) {
            acc |= (c & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(acc & 0xFF);
                acc >>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) {
            pdu.write(acc & 0xFF);
        }
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
                .setClass(app, PrivilegedSmsReceiver.class)
                .putExtra("pdus", new Object[] {pdu.toByteArray()})
                .putExtra("format", "3gpp");
        app.sendOrderedBroadcast(intent, null);
        AppRunner.idle();
    }

    // ---- driving the screens ----

    /** Starts the app from its launcher and follows it through the first sync back to MainActivity. */
    private MainActivity startAndSync() throws Exception {
        Activity top = AppRunner.start(AppRunner.launcherActivity());
        for (int i = 0; i < 300 && !(top instanceof MainActivity && !top.isFinishing()); i++) {
            idleBriefly();
            Intent next = shadowOf(top).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                top = AppRunner.follow(Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup());
            }
        }
        MainActivity main = (MainActivity) top;
        waitUntil(() -> list(main).getCount() > 0);
        return main;
    }

    private static void idleBriefly() throws InterruptedException {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        Thread.sleep(10);
    }

    /** Lets the app's background work (sync, query handlers, tasks) end, up to 5 s. */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idleBriefly();
        }
        AppRunner.idle();
    }

    private static ListView list(MainActivity main) {
        return (ListView) ((Fragment) main.getCurrentFragment()).getView().findViewById(R.id.conversation_list);
    }

    /** The first text of each row of the current page: the address. */
    private static List<String> rows(MainActivity main) {
        ListView list = list(main);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(AppRunner.visibleTexts(list.getChildAt(i)).get(0));
        }
        return rows;
    }

    private static List<String> rowTexts(MainActivity main) {
        return AppRunner.visibleTexts(list(main));
    }

    private static void longPress(ListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position,
                list.getItemIdAtPosition(position));
        AppRunner.idle();
    }

    private static void clickView(Activity activity, int id) {
        activity.getWindow().getDecorView().findViewById(id).performClick();
        AppRunner.idle();
    }

    /** Swipes the row to the left to open its menu and taps the menu's button at index. */
    private static void swipeMenu(ListView list, int position, int index) {
        ViewGroup row = (ViewGroup) list.getChildAt(position);
        float y = row.getTop() + row.getHeight() / 2f;
        float right = list.getWidth() - 5;
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, right, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, right - 100, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 5, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 5, y, 0));
        ((ViewGroup) row.getChildAt(0)).getChildAt(index).performClick();
        AppRunner.idle();
    }

    private static Dialog waitForDialog(int viewId) throws InterruptedException {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the row and follows the compose screen that it opens. */
    private static ComposeMessageActivity openRow(MainActivity main, int position) throws Exception {
        shadowOf(list(main)).performItemClick(position);
        AppRunner.idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        ComposeMessageActivity compose = (ComposeMessageActivity) AppRunner.follow(
                Robolectric.buildActivity(ComposeMessageActivity.class, next).setup());
        waitUntil(() -> messages(compose).getCount() > 0);
        return compose;
    }

    private static ListView messages(Activity compose) {
        return (ListView) compose.findViewById(R.id.history);
    }

    private static void tapMessage(ListView history, int position) {
        shadowOf(history).performItemClick(position);
        AppRunner.idle();
    }

    private static void longPressMessage(ListView history, int position) {
        longPress(history, position);
    }

    private static ListView optionsList() {
        return findListView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private static List<String> optionLabels() {
        return AppRunner.visibleTexts(optionsList());
    }

    private static void chooseOption(String label) {
        ListView options = optionsList();
        int position = optionLabels().indexOf(label);
        assertTrue(label + " in " + optionLabels(), position >= 0);
        shadowOf(options).performItemClick(position);
        AppRunner.idle();
    }

    private static ListView findListView(View view) {
        return (ListView) findAdapterView(view);
    }

    private static AdapterView<?> findAdapterView(View view) {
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
        compose.findViewById(R.id.ibSchedule).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        compose.findViewById(R.id.send_button_sms).performClick();
        waitUntil(() -> bodies(ANNA).contains(text));
        return column(ANNA, text, "date");
    }

    /** Turns a number wheel of the picker by steps, as the user's scroll does. */
    private static void turnWheel(Dialog dialog, int pickerId, int steps) throws Exception {
        android.widget.NumberPicker picker = (android.widget.NumberPicker) dialog.findViewById(pickerId);
        int range = picker.getMaxValue() - picker.getMinValue() + 1;
        int value = picker.getMinValue() + (picker.getValue() - picker.getMinValue() + steps) % range;
        Method set = android.widget.NumberPicker.class.getDeclaredMethod("setValueInternal", int.class,
                boolean.class);
        set.setAccessible(true);
        set.invoke(picker, value, true);
    }

    private static ShadowAlarmManager.ScheduledAlarm sendAlarm(ShadowAlarmManager alarms, long time) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.triggerAtTime == time && shadowOf(alarm.operation).getSavedIntent().getAction()
                    .startsWith("com.quadeno.mms.schedule.ACTION_SEND_")) {
                return alarm;
            }
        }
        return null;
    }

    /** Runs the service intent of the alarm as the platform does when it fires. */
    private static void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        ScheduleSmsService service = Robolectric.buildService(ScheduleSmsService.class, intent).create().get();
        Method handle = ScheduleSmsService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        AppRunner.idle();
    }

    // ---- the app's store ----

    private long conversationIdOrMinusOne(String address) {
        try (Cursor c = app.getContentResolver().query(MmsProviderContract.Messages.contentUri,
                new String[] {"conversation_id"}, "participant = ?", new String[] {address}, null)) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    private long conversationId(String address) {
        long id = conversationIdOrMinusOne(address);
        assertTrue(id > 0);
        return id;
    }

    private List<String> bodies(String address) {
        List<String> bodies = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(MmsProviderContract.Messages.contentUri,
                new String[] {"body"}, "participant = ?", new String[] {address}, "date ASC")) {
            while (c.moveToNext()) {
                bodies.add(c.getString(0));
            }
        }
        return bodies;
    }

    private long column(String address, String body, String column) {
        try (Cursor c = app.getContentResolver().query(MmsProviderContract.Messages.contentUri,
                new String[] {column}, "participant = ? AND body = ?", new String[] {address, body}, null)) {
            assertTrue(address + " " + body, c.moveToFirst());
            return c.getLong(0);
        }
    }

    private String stringColumn(String address, String body, String column) {
        try (Cursor c = app.getContentResolver().query(MmsProviderContract.Messages.contentUri,
                new String[] {column}, "participant = ? AND body = ?", new String[] {address, body}, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }
}
