/*
 * Exercises spam handling end to end. Rules are added either straight through Blacklist or through
 * the rules screen's dialogs, SMS arrive through AppRunner.deliverSms, and outcomes are read from
 * the spam store, the app's inbox, the static block lists and the posted notification. setUp
 * installs the system stores, makes the app the default SMS package and loads the four lists
 * synchronously, so the static contains, add and remove calls work from the first line of every
 * test. Screens are opened the way a user reaches them. cover applies the pause and stop that
 * Android gives an activity left underneath another, because several assertions depend on which
 * screen is resumed. latestDialog, ok and cancel each idle the main looper so that a click takes
 * effect before the next check.
 */
package com.quadeno.mms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.quadeno.callsmsblocker.Blacklist;
import com.quadeno.callsmsblocker.GlobalTrustlist;
import com.quadeno.callsmsblocker.Whitelist;
import com.quadeno.callsmsblocker.data.BlacklistItem;
import com.quadeno.callsmsblocker.data.Regex;
import com.quadeno.callsmsblocker.providers.SpamMetadata;
import com.quadeno.mms.providers.MmsProviderContract;
import com.quadeno.mms.ui.ComposeMessageActivity;
import com.quadeno.mms.ui.custom.MainActivity;
import com.quadeno.mms.ui.custom.PickNumberFromMessagesActivity;
import com.quadeno.mms.ui.custom.SpamDetailsActivity;
import com.quadeno.mms.ui.custom.SpamRulesActivity;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/** The spam store, the spam box, the blocking rules and "block contact". */
@RunWith(RobolectricTestRunner.class)
public class SpamJobsTest {
    /**
     * The id under which the app's blocked-message notification is expected to be posted. Both
     * spamNotificationTitle and the sound check read the notification back by this id from the
     * shadow NotificationManager.
     */
    private static final int SPAM_NOTIFICATION_ID = 321;
    /** ComposeMessageActivity's MENU_SMS_BLOCK_CONTACTS, the "Block contact" item. */
    private static final int BLOCK_CONTACT_ITEM = 11;

    private Application app;

    @Before
    public void setUp() throws Exception {
        // The stores are installed before the application is fetched and before the lists load
        // from it.
        AppRunner.installSystemStores();
        app = RuntimeEnvironment.getApplication();
        // Every test runs with the app as the default SMS package.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        // the block lists, loaded from this test's app
        Blacklist.initSynchronous(app);
        Whitelist.initSynchronous(app);
        GlobalTrustlist.initSynchronous(app);
        Regex.initSynchronous(app);
    }

    @After
    public void tearDown() throws Exception {
        AppRunner.resetApp();
    }

    // --- the spam box ---

    @Test
    public void smsBlockedByANumberRuleShowsAsAThreadInTheSpamBox() throws Exception {
        MainActivity main = startMain();
        numberRule("0901000001");
        AppRunner.deliverSms("0901000001", "Win a prize now");
        // the notification stays while the inbox is on screen, once the hidden spam box has loaded
        ListView hidden = main.getSupportFragmentManager().findFragmentByTag("Fragment/Spam").getView()
                .findViewById(R.id.spam_list);
        // Waits until the hidden spam fragment lists the message and no live thread still carries
        // a default Java name of the form Thread-N. The notification is then read after that
        // background work has ended, not while it may still be changing the notification.
        AppRunner.waitFor(() -> hidden.getCount() > 0 && Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.isAlive() && t.getName().matches("Thread-\\d+")));
        // A single blocked message gives a title that names its sender.
        assertEquals("Blocked message from 0901000001", spamNotificationTitle());

        openSpamBox(main);
        List<String> texts = AppRunner.visibleTexts(spamList(main));
        assertTrue(texts.toString(), texts.contains("0901000001") && texts.contains("Win a prize now"));
        // A blocked message must not be filed in the app's inbox at all.
        assertTrue(inbox("0901000001").isEmpty());
    }

    @Test
    public void openingASpamThreadShowsItsMessageAndMarksItRead() throws Exception {
        MainActivity main = startMain();
        numberRule("0901000002");
        AppRunner.deliverSms("0901000002", "Cheap loans today");
        // There is one unread spam message before the thread is opened; opening the details screen
        // must bring the sum to 0.
        assertEquals(1, unreadSpam());

        SpamDetailsActivity details = openFirstSpamThread(openSpamBox(main));
        assertTrue(AppRunner.visibleTexts(details.findViewById(R.id.spam_list)).contains("Cheap loans today"));
        assertEquals(0, unreadSpam());
    }

    @Test
    public void markAllReadInTheSpamBoxMarksEveryThreadRead() throws Exception {
        MainActivity main = startMain();
        numberRule("0901000003");
        numberRule("0901000004");
        AppRunner.deliverSms("0901000003", "Offer one");
        AppRunner.deliverSms("0901000004", "Offer two");
        openSpamBox(main);
        // Two threads, each holding one unread message.
        assertEquals(2, unreadSpam());

        shadowOf(main).clickMenuItem(R.id.mark_all_spams_read);
        // Marking completes in the background, hence the wait.
        AppRunner.waitFor(() -> unreadSpam() == 0);
        assertEquals(0, unreadSpam());
    }

    @Test
    public void aSpamThreadMovedToTheInboxLeavesTheSpamBoxAndItsRule() throws Exception {
        MainActivity main = startMain();
        numberRule("0901000005");
        AppRunner.deliverSms("0901000005", "Actually a friend");
        SpamDetailsActivity details = openFirstSpamThread(openSpamBox(main));

        shadowOf(details).clickMenuItem(R.id.move_to_inbox);
        // Confirms the move prompt.
        ok(latestDialog());
        AppRunner.waitFor(() -> spamMessages().isEmpty() && !inbox("0901000005").isEmpty());

        assertEquals(List.of("Actually a friend"), inbox("0901000005"));
        assertTrue(spamMessages().isEmpty());
        // Moving a thread to the inbox must also drop the number's rule and put the number on the
        // whitelist.
        assertFalse(Blacklist.contains("0901000005"));
        assertTrue(Whitelist.contains("0901000005"));
    }

    @Test
    public void theMessageMenuOfASpamThreadMovesOneMessageToTheInboxAndDeletesAnother() throws Exception {
        MainActivity main = startMain();
        numberRule("0901000007");
        AppRunner.deliverSms("0901000007", "Keep this one");
        AppRunner.deliverSms("0901000007", "Drop this one");
        SpamDetailsActivity details = openFirstSpamThread(openSpamBox(main));
        ListView messages = details.findViewById(R.id.spam_list);

        // Tapping a message row opens its action dialog. Row 0 is the first message delivered, so
        // "Keep this one" moves, and "Drop this one" stays behind as the new row 0.
        shadowOf(messages).performItemClick(0);
        latestDialog().findViewById(R.id.move_to_inbox).performClick();
        ok(latestDialog());
        // Waits until both the store and the open list show the single remaining message.
        AppRunner.waitFor(() -> spamMessages().size() == 1 && messages.getCount() == 1);
        assertEquals(List.of("Keep this one"), inbox("0901000007"));

        shadowOf(messages).performItemClick(0);
        // Deleting the remaining message must not touch the one already moved.
        latestDialog().findViewById(R.id.delete).performClick();
        ok(latestDialog());
        AppRunner.waitFor(() -> spamMessages().isEmpty());
        assertTrue(spamMessages().isEmpty());
        assertEquals(List.of("Keep this one"), inbox("0901000007"));
    }

    @Test
    public void deleteAllInTheSpamBoxEmptiesIt() throws Exception {
        MainActivity main = startMain();
        numberRule("0901000006");
        AppRunner.deliverSms("0901000006", "Delete me");
        openSpamBox(main);

        // Delete all asks for confirmation first; the list is then polled until it empties.
        shadowOf(main).clickMenuItem(R.id.delete_all_spams);
        ok(latestDialog());
        AppRunner.waitFor(() -> spamList(main).getCount() == 0);

        assertTrue(spamMessages().isEmpty());
        assertEquals(0, spamList(main).getCount());
    }

    // --- rules from the screens, and what incoming SMS meet ---

    @Test
    public void keywordRuleAddedOnTheRulesScreenSendsMatchingSmsToSpamWithTheNotification() throws Exception {
        MainActivity main = startMain();
        // This message is delivered before any rule exists, so it lands in the inbox and can reach
        // spam only through the move prompt.
        AppRunner.deliverSms("0902000001", "Old lottery news");
        SpamRulesActivity rules = openRules(main);

        // The rule is typed in upper case while the messages are in lower case, so matching is
        // expected to ignore case.
        addRule(rules, R.id.keyword, "LOTTERY");
        ok(latestDialog()); // the prompt to move matching inbox messages
        AppRunner.waitFor(() -> inbox("0902000001").isEmpty());
        assertTrue(inbox("0902000001").isEmpty());
        // The moved message keeps read flag 0.
        assertEquals(List.of("0902000001: Old lottery news (0)"), spamMessages());

        AppRunner.deliverSms("0902000002", "Your lottery ticket won");
        // A new matching SMS is filtered as it arrives.
        assertTrue(spamMessages().contains("0902000002: Your lottery ticket won (0)"));
        // the moved message is still unread, so the notification counts both
        assertEquals("2 blocked messages", spamNotificationTitle());
    }

    @Test
    public void numberRuleAddedOnTheRulesScreenSendsThatNumbersSmsToSpamWithTheNotification() throws Exception {
        SpamRulesActivity rules = openRules(startMain());
        addRule(rules, R.id.phone_number, "0902000003");

        AppRunner.deliverSms("0902000003", "Hello again");
        assertEquals(List.of("0902000003: Hello again (0)"), spamMessages());
        assertTrue(inbox("0902000003").isEmpty());
        assertEquals("Blocked message from 0902000003", spamNotificationTitle());
        // its sound resolves to the app's raw/incall
        Uri sound = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(SPAM_NOTIFICATION_ID).sound;
        // The notification's sound URI must open through the content resolver and yield the same
        // bytes as R.raw.incall.
        try (InputStream played = app.getContentResolver().openInputStream(sound)) {
            assertArrayEquals(app.getResources().openRawResource(R.raw.incall).readAllBytes(), played.readAllBytes());
        }
    }

    @Test
    public void numberPickedFromMessagesBecomesARuleAndEachConversationIsListedOnce() throws Exception {
        MainActivity main = startMain();
        // Two messages come from one number and one from another; the picker must show one row per
        // conversation, so two rows.
        AppRunner.deliverSms("0902000004", "First");
        AppRunner.deliverSms("0902000004", "Second");
        AppRunner.deliverSms("0902000005", "Other");
        SpamRulesActivity rules = openRules(main);

        rules.findViewById(R.id.add).performClick();
        rules.findViewById(R.id.sms_logs).performClick();
        // The rules screen requests a number for a result, and the picker is built from that
        // request's intent.
        ShadowActivity.IntentForResult request = shadowOf(rules).getNextStartedActivityForResult();
        ActivityController<PickNumberFromMessagesActivity> picker =
                Robolectric.buildActivity(PickNumberFromMessagesActivity.class, request.intent).setup();
        ListView list = picker.get().findViewById(R.id.messages);
        // The picker fills its list asynchronously; idle then lets the rows lay out before their
        // texts are read.
        AppRunner.waitFor(() -> list.getAdapter() != null);
        AppRunner.idle();
        List<String> rows = AppRunner.visibleTexts(list);
        assertEquals(rows.toString(), 2, list.getCount());

        // Row order is not assumed. The test picks row 0 when the 0902000004 text comes before the
        // 0902000005 text in the visible texts, and row 1 otherwise.
        int row = rows.indexOf("0902000004") < rows.indexOf("0902000005") ? 0 : 1;
        shadowOf(list).performItemClick(row);
        shadowOf(picker.get()).clickMenuItem(R.id.done);
        ShadowActivity shadowPicker = shadowOf(picker.get());
        // The picker's result code and intent are passed to the rules screen through its shadow,
        // as onActivityResult would receive them.
        shadowOf(rules).receiveResult(request.intent, shadowPicker.getResultCode(), shadowPicker.getResultIntent());
        AppRunner.idle();

        AppRunner.deliverSms("0902000004", "Third");
        // Only the message sent after the rule exists reaches spam; picking the number does not
        // move the two earlier messages.
        assertEquals(List.of("0902000004: Third (0)"), spamMessages());
    }

    @Test
    public void smsFromAWhitelistedNumberReachesTheInboxEvenWhenARuleMatches() throws Exception {
        SpamRulesActivity rules = openRules(startMain());
        // The keyword rule goes in first, and cancel declines moving matching inbox messages.
        addRule(rules, R.id.keyword, "casino");
        cancel(latestDialog());
        ((ViewPager) rules.findViewById(R.id.pager)).setCurrentItem(1);
        // With the pager on its second page, the same add flow is expected to trust the number.
        // The keyword still matches the SMS below, so an inbox result shows that trust wins over
        // the rule.
        addRule(rules, R.id.phone_number, "0902000006");

        AppRunner.deliverSms("0902000006", "See you at the casino");
        assertEquals(List.of("See you at the casino"), inbox("0902000006"));
        assertTrue(spamMessages().isEmpty());
    }

    @Test
    public void blockContactInAConversationAddsItsRuleAndCopiesItsMessagesToSpam() throws Exception {
        MainActivity main = startMain();
        AppRunner.deliverSms("0902000007", "Buy now");
        AppRunner.deliverSms("0902000007", "Last chance");
        // The conversation opens over MainActivity, so MainActivity is paused and stopped first.
        cover(main);
        Dialog block = blockFromItsConversation("0902000007");
        // Checks the box that copies the conversation's existing messages into spam.
        block.findViewById(R.id.selectableView).performClick();
        ok(block);
        AppRunner.waitFor(() -> spamMessages().size() == 2);

        assertTrue(Blacklist.contains("0902000007"));
        // Copied messages carry read flag 1, while messages filtered on arrival carry 0.
        assertEquals(List.of("0902000007: Buy now (1)", "0902000007: Last chance (1)"), spamMessages());
        AppRunner.deliverSms("0902000007", "Blocked now");
        // The rule now catches the next SMS from the number, making three spam messages.
        assertEquals(3, spamMessages().size());
    }

    @Test
    public void blockContactWithItsBoxLeftUncheckedCopiesNoMessageToSpam() throws Exception {
        MainActivity main = startMain();
        AppRunner.deliverSms("0902000017", "See you at noon");
        cover(main);
        ok(blockFromItsConversation("0902000017"));
        // With nothing copied there is no row to wait for. The test instead waits until the
        // AsyncTask pool has no active or queued task before checking.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        AppRunner.waitFor(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());

        assertTrue(Blacklist.contains("0902000017"));
        assertEquals(List.of(), spamMessages());
    }

    @Test
    public void aDeletedRuleLetsTheNextSmsFromThatNumberReachTheInbox() throws Exception {
        MainActivity main = startMain();
        numberRule("0902000008");
        AppRunner.deliverSms("0902000008", "Blocked");
        SpamRulesActivity rules = openRules(main);
        ExpandableListView list = rules.findViewById(R.id.blacklist);
        // Waits for more than one flat row so that position 1 exists. Clicking it and confirming
        // is expected to remove the rule.
        AppRunner.waitFor(() -> list.getCount() > 1);

        View child = list.getChildAt(1);
        list.performItemClick(child, 1, list.getItemIdAtPosition(1));
        ok(latestDialog());
        AppRunner.idle();

        assertFalse(Blacklist.contains("0902000008"));
        AppRunner.deliverSms("0902000008", "Free again");
        assertEquals(List.of("Free again"), inbox("0902000008"));
    }

    @Test
    public void anEmptyKeywordIsRefusedWithTheDialogKeptOpen() throws Exception {
        SpamRulesActivity rules = openRules(startMain());
        rules.findViewById(R.id.add).performClick();
        rules.findViewById(R.id.keyword).performClick();
        Dialog dialog = latestDialog();
        // Pressing OK with the keyword field left empty must keep the dialog open, show the error
        // field and add no rule.
        dialog.findViewById(R.id.btnOk).performClick();
        AppRunner.idle();

        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.error_field).getVisibility());
        assertTrue(Blacklist.getList().isEmpty());
    }

    @Test
    public void theRulesScreenRefusesAShortNumberAndATrustedOne() throws Exception {
        // The number is trusted before the screen opens, so adding it as a number rule must be
        // refused.
        Whitelist.add("0902000009");
        SpamRulesActivity rules = openRules(startMain());
        rules.findViewById(R.id.add).performClick();
        rules.findViewById(R.id.phone_number).performClick();
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.input_field)).setText("12");
        ok(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.error_field).getVisibility());
        cancel(dialog);

        addRule(rules, R.id.phone_number, "0902000009");
        // The refusal shows a dialog whose visible texts mention the number.
        assertTrue(AppRunner.visibleTexts(latestDialog().getWindow().getDecorView()).toString()
                .contains("0902000009"));
        assertTrue(Blacklist.getList().isEmpty());
    }

    // --- the rules those jobs rest on ---

    @Test
    public void aSavedContactEscapesKeywordRulesButNotNumberRules() throws Exception {
        // The first contact is hit only by a keyword rule, and the second only by a number rule.
        contact("Anna", "0903000001");
        contact("Ben", "0903000002");
        keywordRule("invoice");
        numberRule("0903000002");

        AppRunner.deliverSms("0903000001", "Your invoice is ready");
        AppRunner.deliverSms("0903000002", "Hi, it's Ben");

        // The saved contact escapes the keyword rule, but the number rule still sends the second
        // contact's SMS to spam.
        assertEquals(List.of("Your invoice is ready"), inbox("0903000001"));
        assertEquals(List.of("0903000002: Hi, it's Ben (0)"), spamMessages());
    }

    @Test
    public void removedSpamPatternsAndTrustedNumbersStopApplying() throws Exception {
        // The same pattern is added twice and removed once, and it must then match nothing.
        Regex.add("free gift.*");
        Regex.add("free gift.*");
        Regex.remove("free gift.*");
        AppRunner.deliverSms("0903000003", "free gift for you");
        assertEquals(List.of("free gift for you"), inbox("0903000003"));

        Regex.add("big sale.*");
        // A trusted number written in spaced international form is expected to cover the local
        // form 0903000004 that the SMS comes from.
        GlobalTrustlist.add("+84 903 000 004");
        AppRunner.deliverSms("0903000004", "big sale today");
        assertEquals(List.of("big sale today"), inbox("0903000004"));
        // Once the number leaves the trust list, the still-active pattern sends the next SMS to
        // spam.
        GlobalTrustlist.remove("+84 903 000 004");
        AppRunner.deliverSms("0903000004", "big sale tomorrow");
        assertEquals(List.of("0903000004: big sale tomorrow (0)"), spamMessages());
    }

    // --- helpers ---

    private void numberRule(String number) {
        rule(number, 2);
    }

    private void keywordRule(String keyword) {
        rule(keyword, 1);
    }

    /** A rule as the rules screen stores it: SMS only (options 1), type 1 keyword or 2 number. */
    private void rule(String text, int type) {
        BlacklistItem item = new BlacklistItem();
        item.setType(type);
        item.setOptions(1);
        item.setRule(text);
        item.setTag("");
        // Fails during setup if the list refuses the item, rather than later at a confusing
        // assertion.
        assertTrue(Blacklist.add(app, item));
    }

    private void contact(String name, String number) {
        ContentValues person = new ContentValues();
        person.put("display_name", name);
        // Inserts the contact row, then a phone data row linked to it by id. The data1 column
        // holds the number and data2 its type, the column names behind ContactsContract's phone
        // kind.
        long id = ContentUris.parseId(app.getContentResolver().insert(
                Uri.parse("content://com.android.contacts/contacts"), person));
        ContentValues phone = new ContentValues();
        phone.put("contact_id", id);
        phone.put("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        phone.put("data1", number);
        phone.put("data2", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        app.getContentResolver().insert(Uri.parse("content://com.android.contacts/data"), phone);
    }

    /** Starts the app from its launcher and follows it to MainActivity, the screens it left covered. */
    private MainActivity startMain() throws Exception {
        MainActivity top = AppRunner.startApp();
        // Any other activity still resumed, such as a screen passed on the way to MainActivity, is
        // paused and stopped. The stage list is copied first, so the loop does not read the
        // registry while cover is changing stages.
        for (Activity left : new ArrayList<>(ActivityLifecycleMonitorRegistry.getInstance()
                .getActivitiesInStage(Stage.RESUMED))) {
            if (left != top) {
                cover(left);
            }
        }
        return top;
    }

    /** The drawer's spam entry. */
    private static MainActivity openSpamBox(MainActivity main) throws Exception {
        main.findViewById(R.id.nav_spam).performClick();
        // The spam fragment fills its list after the click; idle then lets its rows lay out.
        AppRunner.waitFor(() -> spamList(main).getCount() > 0);
        AppRunner.idle();
        return main;
    }

    /**
     * What Android does to an activity that another one opens over (or that has finished), which
     * Robolectric leaves to the test.
     */
    private static void cover(Activity below) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(below);
        instrumentation.callActivityOnStop(below);
        // Only a finishing activity is destroyed; a covered one is left stopped.
        if (below.isFinishing()) {
            instrumentation.callActivityOnDestroy(below);
        }
        // Runs the work that the lifecycle calls posted.
        AppRunner.idle();
    }

    private static ListView spamList(MainActivity main) {
        // Reads the list from whichever fragment MainActivity shows at the moment, so it follows
        // drawer switches.
        return (ListView) ((android.support.v4.app.Fragment) main.getCurrentFragment()).getView()
                .findViewById(R.id.spam_list);
    }

    private SpamDetailsActivity openFirstSpamThread(MainActivity main) throws Exception {
        shadowOf(spamList(main)).performItemClick(0);
        // The click only records the start. The test checks its target, covers MainActivity, then
        // opens the details screen from that intent itself.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SpamDetailsActivity.class.getName(), next.getComponent().getClassName());
        cover(main);
        SpamDetailsActivity details = (SpamDetailsActivity) AppRunner.open(next);
        ListView list = details.findViewById(R.id.spam_list);
        // Waits until the details screen has loaded the thread's messages.
        AppRunner.waitFor(() -> list.getCount() > 0);
        return details;
    }

    /** The drawer's rules entry. */
    private SpamRulesActivity openRules(MainActivity main) throws Exception {
        main.findViewById(R.id.nav_rule).performClick();
        // As with the details screen, the start is only recorded, so the test opens the rules
        // screen itself after covering MainActivity.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SpamRulesActivity.class.getName(), next.getComponent().getClassName());
        cover(main);
        SpamRulesActivity rules = (SpamRulesActivity) AppRunner.open(next);
        return rules;
    }

    /** The add button, then the option (keyword or phone_number), then the text and OK. */
    private static void addRule(SpamRulesActivity rules, int option, String text) {
        // The steps run in order: the add button first, then the option, which opens the text
        // dialog that latestDialog returns.
        rules.findViewById(R.id.add).performClick();
        rules.findViewById(option).performClick();
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.input_field)).setText(text);
        ok(dialog);
    }

    /** Opens the number's conversation and taps "block contact" in its menu; returns the dialog. */
    private Dialog blockFromItsConversation(String number) throws Exception {
        ComposeMessageActivity compose = (ComposeMessageActivity) AppRunner.open(
                ComposeMessageActivity.createIntent(app, AppRunner.conversationId(number)));
        // The options menu is built some time after the screen opens, so the test waits for the
        // menu and the block item before clicking.
        AppRunner.waitFor(() -> shadowOf(compose).getOptionsMenu() != null
                && shadowOf(compose).getOptionsMenu().findItem(BLOCK_CONTACT_ITEM) != null);
        assertTrue(shadowOf(compose).clickMenuItem(BLOCK_CONTACT_ITEM));
        return latestDialog();
    }

    private static Dialog latestDialog() {
        // Idles first so that a dialog posted by the last click is showing before it is fetched;
        // fails when no dialog is showing.
        AppRunner.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    private static void ok(Dialog dialog) {
        // Presses the OK button, btnOk, in the app's dialogs.
        dialog.findViewById(R.id.btnOk).performClick();
        AppRunner.idle();
    }

    private static void cancel(Dialog dialog) {
        dialog.findViewById(R.id.btnCancel).performClick();
        AppRunner.idle();
    }

    /** "address: body (read)" of every message in the spam store, oldest first. */
    private List<String> spamMessages() {
        List<String> rows = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(SpamMetadata.Messages.CONTENT_URI,
                new String[] {"address", "body", "read"}, null, null, "_id")) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + ": " + c.getString(1) + " (" + c.getInt(2) + ")");
            }
        }
        return rows;
    }

    /** The spam threads' unread count. */
    private int unreadSpam() {
        try (Cursor c = app.getContentResolver().query(SpamMetadata.Threads.CONTENT_URI,
                new String[] {"SUM(unread)"}, null, null, null)) {
            // Sums unread over all spam threads; gives 0 when the query returns no row.
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /** The bodies of the app's inbox messages from that number, oldest first. */
    private List<String> inbox(String number) {
        List<String> bodies = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(MmsProviderContract.Messages.inboxUri,
                new String[] {"body"}, "participant=?", new String[] {number}, "_id")) {
            while (c.moveToNext()) {
                bodies.add(c.getString(0));
            }
        }
        return bodies;
    }

    /** The title of the blocked-message notification, or null when none is shown. */
    private String spamNotificationTitle() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(SPAM_NOTIFICATION_ID);
        // The title comes from the notification's EXTRA_TITLE extra.
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TITLE);
    }
}
