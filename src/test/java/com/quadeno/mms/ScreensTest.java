/*
 * Robolectric tests that start the app's main screen with seeded SMS, a contact or a stored PIN,
 * then drive its navigation drawer, compose button, swipe menu on conversation rows, emoji
 * keyboard and recipient editor through clicks and synthesized touch events. setUp fetches the
 * application context and calls AppRunner.installSystemStores before each test, and tearDown calls
 * AppRunner.resetApp after it. Robolectric records started activities rather than running them, so
 * helpers pop the next recorded start from the shadow. Screens are opened separately with
 * AppRunner.open, and results are fed back to the main activity with receiveResult. A frames
 * helper draws the window repeatedly so that drawer animations complete between taps.
 */
package com.quadeno.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.baoyz.swipemenulistview.SwipeMenuLayout;
import com.quadeno.mms.backup.sms.BackupActivity;
import com.quadeno.mms.ui.ComposeMessageActivity;
import com.quadeno.mms.ui.MessagingPreferenceActivity;
import com.quadeno.mms.ui.PasswordActivity;
import com.quadeno.mms.ui.PrivateComposeMessagesActivity;
import com.quadeno.mms.ui.RecipientsEditor;
import com.quadeno.mms.ui.custom.MainActivity;
import com.quadeno.mms.ui.custom.SpamRulesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * MainActivity's drawer and the screens that it opens, and the outside-code widgets (the swipe menu,
 * the emoji keyboard, the recipient chips, the compose button), each driven from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Application context set in setUp, used for default shared preferences and content resolver
     * queries and inserts.
     */
    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppRunner.installSystemStores();
    }

    @After
    public void tearDown() throws Exception {
        AppRunner.resetApp();
    }

    private void setPin(String pin) throws Exception {
        // BigInteger with signum 1 reads the digest bytes as unsigned, so a leading high bit can't
        // make it negative, and %032x pads leading zeros, so the stored value is always 32
        // lowercase hex digits.
        String md5 = String.format("%032x",
                new BigInteger(1, MessageDigest.getInstance("MD5").digest(pin.getBytes("UTF-8"))));
        // commit writes synchronously, so the digest is already stored when the test starts the
        // app right after.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_password", md5).commit();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Fails the test with "timed out" whenever AppRunner.waitFor returns false.
        assertTrue("timed out", AppRunner.waitFor(done));
    }

    /** The next activity of this app that the activity started, or null. */
    private static Intent next(Activity activity) {
        // Robolectric removes the start from its queue when it is read, so each call consumes one
        // start and a second call returns the one after it.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // A start with no explicit component also yields null, as if nothing had started.
        return started == null || started.intent.getComponent() == null ? null : started.intent;
    }

    private static String name(Intent intent) {
        // Null-safe, so it can wrap next directly; a non-null intent must carry a component.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static List<String> texts(Activity activity) {
        return AppRunner.visibleTexts(activity.getWindow().getDecorView());
    }

    /** Opens the drawer with the toolbar's menu button and taps one of its entries. */
    private static void tapDrawer(MainActivity main, int navId) {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // Clicking android.R.id.home as a menu item stands in for the toolbar's menu button; the
        // assertion fails if the activity didn't handle it.
        assertTrue(shadowOf(main).clickMenuItem(android.R.id.home));
        // The drawer slides open over several frames, so the entry is only shown once frames has
        // run.
        frames(main);
        assertTrue(drawer.isDrawerOpen(main.findViewById(R.id.slider)));
        assertTrue(main.findViewById(navId).isShown());
        main.findViewById(navId).performClick();
        // Runs the drawer's closing slide and any page switch before the caller checks the result.
        frames(main);
    }

    /** Lets the window draw its frames for a second, so that animations (the drawer's slide) run. */
    private static void frames(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws on a zero width or height, so the window must already be laid
        // out when this is called.
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        // Sixty steps of 16 ms add up to 960 ms, about one second at 60 frames per second; drawing
        // after each step lets animations that advance on draw make progress.
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            decor.draw(canvas);
        }
        AppRunner.idle();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // downTime and eventTime are the same instant and metaState is 0; the event goes to the
        // view's dispatchTouchEvent as if it came from the window.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Returns the pooled event after it has been dispatched.
        event.recycle();
    }

    /** Swipes the list's row to the left and taps the button of its swipe menu. */
    private static void swipeAndTap(ListView list, int row, int button) {
        View child = list.getChildAt(row);
        // The gesture runs along the vertical center of the row and starts 10 px inside the list's
        // right edge.
        float y = child.getTop() + child.getHeight() / 2f;
        float x = list.getWidth() - 10;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        // Ten moves of 30 px each; with a 1080 px wide list, the press lands at 1070, the moves
        // reach 770, and the release is at 770 as well (x - 300).
        for (int i = 1; i <= 10; i++) {
            touch(list, MotionEvent.ACTION_MOVE, x - i * 30, y);
        }
        touch(list, MotionEvent.ACTION_UP, x - 300, y);
        AppRunner.idle();
        // The row is read again after the swipe settles; child 0 of its SwipeMenuLayout is taken
        // as the menu, and the assertion fails here if the swipe didn't open it.
        ViewGroup menu = (ViewGroup) ((SwipeMenuLayout) list.getChildAt(row)).getChildAt(0);
        assertTrue(menu.isShown());
        View tapped = menu.getChildAt(button);
        int[] at = new int[2];
        int[] listAt = new int[2];
        tapped.getLocationInWindow(at);
        list.getLocationInWindow(listAt);
        // Window coordinates of the button minus those of the list, plus half its size, give the
        // button's center in the list's own coordinates, where touch expects them.
        float bx = at[0] - listAt[0] + tapped.getWidth() / 2f;
        float by = at[1] - listAt[1] + tapped.getHeight() / 2f;
        // The tap goes to the list, not the button, so it passes through the list's and the row's
        // touch handling like a finger tap.
        touch(list, MotionEvent.ACTION_DOWN, bx, by);
        touch(list, MotionEvent.ACTION_UP, bx, by);
        AppRunner.idle();
    }

    private int conversationCount(String selection) {
        // The selection is used raw with no arguments; try-with-resources closes the cursor after
        // the row count is read.
        try (Cursor c = app.getContentResolver().query(
                com.quadeno.mms.providers.MmsProviderContract.Conversations.conversationsUri,
                null, selection, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void drawerOpensEachPage() throws Exception {
        // One seeded inbox message; pages are then checked by index: 0 inbox, 2 archive, 3 spam.
        AppRunner.insertSms("inbox", "0901111111", "Hello from Anna", 1000000L, 1, 0);
        MainActivity main = AppRunner.startApp();
        assertEquals(0, main.getCurrentPage());
        // Polls until the list holds the single seeded conversation before its text is read.
        waitFor(() -> AppRunner.conversationList(main).getCount() == 1);
        assertTrue(AppRunner.visibleTexts(AppRunner.conversationList(main)).contains("Hello from Anna"));
        // The compose button shows on the inbox, not on the archive.
        assertTrue(main.findViewById(R.id.fabCompose).isShown());

        tapDrawer(main, R.id.nav_archive);
        assertEquals(2, main.getCurrentPage());
        assertTrue(texts(main).contains(main.getString(R.string.nav_archive)));
        assertFalse(texts(main).contains("Hello from Anna"));
        assertFalse(main.findViewById(R.id.fabCompose).isShown());

        tapDrawer(main, R.id.nav_spam);
        assertEquals(3, main.getCurrentPage());
        assertTrue(texts(main).contains(main.getString(R.string.nav_spam)));

        tapDrawer(main, R.id.nav_inbox);
        assertEquals(0, main.getCurrentPage());
        assertTrue(texts(main).contains("Hello from Anna"));
        // Every drawer tap here switched pages inside the main activity, so no activity start was
        // recorded.
        assertNull(next(main));
    }

    @Test
    public void drawerOpensPrivateBoxBehindItsPin() throws Exception {
        setPin("1234");
        MainActivity main = AppRunner.startApp();
        tapDrawer(main, R.id.nav_privatebox);
        // The start is read directly, not through next, because its intent is needed later for
        // receiveResult; the page stays 0 until the result arrives.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PasswordActivity.class.getName(), name(asked.intent));
        assertEquals(0, main.getCurrentPage());

        // Pausing the main activity before opening the password screen mirrors the lifecycle of a
        // real switch between activities.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        Activity password = AppRunner.open(asked.intent);
        // Four taps of btn1 enter 1111, which doesn't match the stored digest of 1234, so the
        // screen stays open and shows the wrong-password text.
        for (int digit : new int[] {R.id.btn1, R.id.btn1, R.id.btn1, R.id.btn1}) {
            password.findViewById(digit).performClick();
        }
        AppRunner.idle();
        assertFalse(password.isFinishing());
        assertTrue(texts(password).contains(password.getString(R.string.wrong_password)));
        // Entering 1, 2, 3, 4 matches the stored PIN, so the screen finishes with RESULT_OK.
        for (int digit : new int[] {R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4}) {
            password.findViewById(digit).performClick();
        }
        AppRunner.idle();
        assertTrue(password.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(password).getResultCode());

        // The result is delivered to the main activity first and then it is resumed, matching the
        // order Android uses on return; only after both does the page become 1.
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, null);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        AppRunner.idle();
        assertEquals(1, main.getCurrentPage());
        assertTrue(texts(main).contains(main.getString(R.string.nav_privatebox)));
    }

    @Test
    public void pagesAndScreensOfThePrivateBoxLeadBackToTheInbox() throws Exception {
        setPin("1234");
        // With this preference set, the private box entry is gone from the drawer, and the long
        // press below is the way in.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_hide_private_icon", true).commit();
        MainActivity main = AppRunner.startApp();
        // With its drawer entry hidden, a long press on the inbox entry asks for the PIN.
        assertEquals(View.GONE, main.findViewById(R.id.nav_privatebox).getVisibility());
        main.findViewById(R.id.nav_inbox).performLongClick();
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PasswordActivity.class.getName(), name(asked.intent));
        // Delivering RESULT_OK is enough to unlock; the password screen itself is never opened in
        // this test.
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, null);
        AppRunner.idle();
        assertEquals(1, main.getCurrentPage());

        // A screen opened from the private box returns to the inbox.
        tapDrawer(main, R.id.nav_settings);
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MessagingPreferenceActivity.class.getName(), name(settings.intent));
        // Settings are started for a result with request code 167; receiveResult matches the
        // canceled result back to that request, and the page then drops from 1 to 0.
        assertEquals(167, settings.requestCode);
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        AppRunner.idle();
        assertEquals(0, main.getCurrentPage());

        // Back from another page returns to the inbox.
        tapDrawer(main, R.id.nav_spam);
        assertEquals(3, main.getCurrentPage());
        // Back from page 3 switches to page 0 instead of finishing the activity.
        main.onBackPressed();
        AppRunner.idle();
        assertEquals(0, main.getCurrentPage());
        assertFalse(main.isFinishing());
    }

    @Test
    public void drawerOpensBackupSettingsAndRules() throws Exception {
        MainActivity main = AppRunner.startApp();

        tapDrawer(main, R.id.nav_backup_sms);
        Intent backup = next(main);
        assertEquals(BackupActivity.class.getName(), name(backup));
        Activity backupScreen = AppRunner.open(backup);
        assertEquals(BackupActivity.class, backupScreen.getClass());
        assertTrue(texts(backupScreen).containsAll(java.util.Arrays.asList(main.getString(R.string.backup_restore),
                main.getString(R.string.local), main.getString(R.string.cloud), main.getString(R.string.schedule))));

        tapDrawer(main, R.id.nav_settings);
        Intent settings = next(main);
        assertEquals(MessagingPreferenceActivity.class.getName(), name(settings));
        Activity settingsScreen = AppRunner.open(settings);
        List<String> shown = texts(settingsScreen);
        assertTrue(shown.contains(main.getString(R.string.pref_category_notifications)));
        assertTrue(shown.contains(main.getString(R.string.sound)));
        assertTrue(shown.contains(main.getString(R.string.vibrate)));
        ListView rows = settingsScreen.findViewById(android.R.id.list);
        // Selecting the last row scrolls it into the list's laid-out children; frames then lays
        // out and draws it so its preview image can be found.
        rows.setSelection(rows.getCount() - 1);
        frames(settingsScreen);
        View preview = settingsScreen.findViewById(R.id.image); // the Background row's preview
        assertTrue(preview != null && preview.isShown() && ((ImageView) preview).getDrawable() != null);

        tapDrawer(main, R.id.nav_rule);
        Intent rules = next(main);
        assertEquals(SpamRulesActivity.class.getName(), name(rules));
        Activity rulesScreen = AppRunner.open(rules);
        assertTrue(texts(rulesScreen).containsAll(java.util.Arrays.asList(main.getString(R.string.blacklist),
                main.getString(R.string.whitelist))));

        tapDrawer(main, R.id.nav_view);
        // This entry is only checked by the class name it starts; the screen is not opened.
        assertEquals("com.quadeno.mms.fordevonly.ConversationListActivity", name(next(main)));
    }

    @Test
    public void composeButtonOpensTheComposeScreenOrThePrivateOne() throws Exception {
        setPin("1234");
        MainActivity main = AppRunner.startApp();
        View fab = main.findViewById(R.id.fabCompose);
        assertTrue(fab.isShown());
        // On page 0 the button starts the plain compose screen, whose recipients editor must be
        // shown.
        fab.performClick();
        AppRunner.idle();
        Intent compose = next(main);
        assertEquals(ComposeMessageActivity.class.getName(), name(compose));
        Activity composeScreen = AppRunner.open(compose);
        assertTrue(composeScreen.findViewById(R.id.recipients_editor).isShown());

        // Page 1, once unlocked.
        tapDrawer(main, R.id.nav_privatebox);
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        // Unlocking by result alone moves to page 1, where the same button starts the private
        // compose screen instead.
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, null);
        AppRunner.idle();
        assertEquals(1, main.getCurrentPage());
        assertTrue(fab.isShown());
        fab.performClick();
        AppRunner.idle();
        Intent privateCompose = next(main);
        assertEquals(PrivateComposeMessagesActivity.class.getName(), name(privateCompose));
        assertEquals(PrivateComposeMessagesActivity.class, AppRunner.open(privateCompose).getClass());
    }

    @Test
    public void swipeMenuArchivesAndDeletesAConversation() throws Exception {
        AppRunner.insertSms("inbox", "0901111111", "Hello from Anna", 1000000L, 1, 0);
        // Dates 1000000 and 2000000 make the second message newer, so it is row 0 in the
        // newest-first list.
        AppRunner.insertSms("inbox", "0902222222", "Lunch tomorrow?", 2000000L, 1, 0);
        MainActivity main = AppRunner.startApp();
        waitFor(() -> AppRunner.conversationList(main).getCount() == 2);
        AppRunner.idle();
        // Newest first: row 0 is Lunch tomorrow?; button 1 is archive.
        swipeAndTap(AppRunner.conversationList(main), 0, 1);
        waitFor(() -> AppRunner.conversationList(main).getCount() == 1);
        // The archived conversation is the one row matched by folder=1, while the inbox list drops
        // to one row.
        assertEquals(1, conversationCount("folder=1"));
        tapDrawer(main, R.id.nav_archive);
        waitFor(() -> AppRunner.conversationList(main).getCount() == 1);
        assertTrue(AppRunner.visibleTexts(AppRunner.conversationList(main)).contains("Lunch tomorrow?"));

        tapDrawer(main, R.id.nav_inbox);
        // After the archive, row 0 of the inbox is the older conversation; button 0 is delete.
        swipeAndTap(AppRunner.conversationList(main), 0, 0);
        AppRunner.idle();
        // The delete asks first.
        android.app.Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        // Until the dialog is confirmed, the conversation stays in the list.
        assertEquals(1, AppRunner.conversationList(main).getCount());
        confirm.findViewById(R.id.btnOk).performClick();
        waitFor(() -> AppRunner.conversationList(main).getCount() == 0);
        // Once confirmed, no conversation is left under folder=0.
        assertEquals(0, conversationCount("folder=0"));
    }

    @Test
    public void emojiKeyboardTypesTheTappedEmoji() throws Exception {
        MainActivity main = AppRunner.startApp();
        Activity compose = AppRunner.newMessage(main);
        View emojis = compose.findViewById(R.id.emojicons);
        // The emoji panel starts hidden; the insert button shows it.
        assertFalse(emojis.isShown());
        compose.findViewById(R.id.insert).performClick();
        AppRunner.idle();
        assertTrue(emojis.isShown());
        GridView grid = findGrid(emojis);
        assertNotNull(grid);
        android.widget.EditText editor = (android.widget.EditText) compose.findViewById(R.id.embedded_text_editor);
        editor.append("Hi ");
        // Item 1 of the grid types U+1F601, which lies above U+FFFF and so takes two UTF-16 chars:
        // the text grows from 3 to 5 chars.
        shadowOf(grid).performItemClick(1);
        AppRunner.idle();
        assertEquals("Hi " + new String(Character.toChars(0x1F601)), editor.getText().toString());
        // Its backspace deletes the emoji whole.
        findBackspace(emojis).performClick();
        AppRunner.idle();
        assertEquals("Hi ", editor.getText().toString());
    }

    private static View findBackspace(View emojis) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // findViewsWithText matches any view whose content description contains the word, ignoring
        // case, so exactly one match is required to rule out ambiguity.
        emojis.findViewsWithText(found, "backspace", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, found.size());
        return found.get(0);
    }

    /**
     * Depth-first search in child order; returns the first GridView found, the view itself
     * included, or null when there is none.
     */
    private static GridView findGrid(View view) {
        if (view instanceof GridView) {
            return (GridView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GridView found = findGrid(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void contact(String name, String number) {
        ContentValues person = new ContentValues();
        person.put("display_name", name);
        // parseId reads the id at the end of the URI that the insert returns, and the phone row
        // below links to the contact by it.
        long id = android.content.ContentUris.parseId(app.getContentResolver().insert(
                Uri.parse("content://com.android.contacts/contacts"), person));
        ContentValues phone = new ContentValues();
        phone.put("contact_id", id);
        phone.put("mimetype", android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        // data1 and data2 are the raw columns behind Phone.NUMBER and Phone.TYPE in the contacts
        // data table.
        phone.put("data1", number);
        phone.put("data2", android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        app.getContentResolver().insert(Uri.parse("content://com.android.contacts/data"), phone);
    }

    /** Types the text one key at a time. */
    private static void type(android.widget.EditText field, String text) {
        // Appending one char at a time lets text watchers see each keystroke on its own, so the
        // comma arrives as a separate edit after the digits.
        for (char c : text.toCharArray()) {
            field.append(String.valueOf(c));
        }
        // The looper is run only once, after the last key.
        AppRunner.idle();
    }

    @Test
    public void recipientsBecomeChips() throws Exception {
        contact("Anna Tran", "0901111111");
        MainActivity main = AppRunner.startApp();
        Activity compose = AppRunner.newMessage(main);
        RecipientsEditor to = (RecipientsEditor) compose.findViewById(R.id.recipients_editor);
        to.requestFocus();
        // A typed number becomes a chip at the comma.
        type(to, "0901234567,");
        assertEquals(java.util.Arrays.asList("0901234567"), to.getRecipientList());

        // A typed name offers the contact, which becomes a chip holding its name and number.
        type(to, "Ann");
        ListView suggestions = (ListView) compose.findViewById(R.id.listSuggest);
        // Waits until exactly one suggestion is listed and the list is visible.
        waitFor(() -> suggestions.getCount() == 1 && suggestions.isShown());
        shadowOf(suggestions).performItemClick(0);
        AppRunner.idle();
        // The chosen contact is added after the typed number, so its number is second and its name
        // is read from entry 1.
        assertEquals(java.util.Arrays.asList("0901234567", "0901111111"), to.getRecipientList());
        assertEquals("Anna Tran", to.getRecipientEntries().get(1).getDisplayName());
        assertEquals(2, to.getRecipientCount());
    }
}
