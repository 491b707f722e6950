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
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.baoyz.swipemenulistview.SwipeMenuLayout;
import com.quadeno.mms.backup.sms.BackupActivity;
import com.quadeno.mms.providers.SyncPreferences;
import com.quadeno.mms.ui.ComposeMessageActivity;
import com.quadeno.mms.ui.MessagingPreferenceActivity;
import com.quadeno.mms.ui.PasswordActivity;
import com.quadeno.mms.ui.PrivateComposeMessagesActivity;
import com.quadeno.mms.ui.RecipientsEditor;
import com.quadeno.mms.ui.custom.MainActivity;
import com.quadeno.mms.ui.custom.SpamRulesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
    private Context app;

    /** The app's singletons: each test is a fresh start of the app, as a new process would be. */
    private static final String[] SINGLETONS = {
            "com.quadeno.mms.providers.ConversationSyncer",
            "com.quadeno.mms.providers.ConversationDbHelper",
            "com.quadeno.callsmsblocker.db.SpamDataHandler$SpamDatabaseHelper",
            "com.quadeno.callsmsblocker.db.BlockedItemDataHandler",
            "data.theme.PersonalDataHandler",
            "app.logging.LogDatabase",
            "app.util.SharedFlag",
    };

    @Before
    public void setUp() throws Exception {
        for (String name : SINGLETONS) {
            Class<?> cls = Class.forName(name);
            for (java.lang.reflect.Field field : cls.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (java.lang.reflect.Modifier.isStatic(mod) && !java.lang.reflect.Modifier.isFinal(mod)
                        && field.getType() == cls) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        app = RuntimeEnvironment.getApplication();
        AppRunner.installSystemStores();
    }

    private void sms(String address, String body, long date) {
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("body", body);
        v.put("date", date);
        v.put("read", 1);
        app.getContentResolver().insert(Uri.parse("content://sms/inbox"), v);
    }

    private void setPin(String pin) throws Exception {
        String md5 = String.format("%032x",
                new BigInteger(1, MessageDigest.getInstance("MD5").digest(pin.getBytes("UTF-8"))));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_password", md5).commit();
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Starts the app from its launcher and follows it through the first sync to the conversation list. */
    private MainActivity startApp() throws Exception {
        Activity top = AppRunner.start(AppRunner.launcherActivity());
        for (int i = 0; i < 200 && !(top instanceof MainActivity && !top.isFinishing()); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Intent next = next(top);
            if (next != null) {
                top = open(next);
            }
            Thread.sleep(10);
        }
        assertFalse(SyncPreferences.isFirstSync(app) || SyncPreferences.isFirstSyncRunning(app));
        MainActivity main = (MainActivity) top;
        AppRunner.idle();
        return main;
    }

    /** The next activity of this app that the activity started, or null. */
    private static Intent next(Activity activity) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        return started == null || started.intent.getComponent() == null ? null : started.intent;
    }

    /** Opens the started activity as Android would, following what it starts in turn. */
    private static Activity open(Intent intent) throws Exception {
        return AppRunner.follow(Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
    }

    private static String name(Intent intent) {
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static List<String> texts(Activity activity) {
        return AppRunner.visibleTexts(activity.getWindow().getDecorView());
    }

    /** Opens the drawer with the toolbar's menu button and taps one of its entries. */
    private static void tapDrawer(MainActivity main, int navId) {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        assertTrue(shadowOf(main).clickMenuItem(android.R.id.home));
        frames(main);
        assertTrue(drawer.isDrawerOpen(main.findViewById(R.id.slider)));
        assertTrue(main.findViewById(navId).isShown());
        main.findViewById(navId).performClick();
        AppRunner.idle();
    }

    /** Lets the window draw its frames for a second, so that animations (the drawer's slide) run. */
    private static void frames(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            decor.draw(canvas);
        }
        AppRunner.idle();
    }

    private static ListView list(MainActivity main) {
        return (ListView) main.getCurrentFragment().getView().findViewById(R.id.conversation_list);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Swipes the list's row to the left and taps the button of its swipe menu. */
    private static void swipeAndTap(ListView list, int row, int button) {
        View child = list.getChildAt(row);
        float y = child.getTop() + child.getHeight() / 2f;
        float x = list.getWidth() - 10;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 10; i++) {
            touch(list, MotionEvent.ACTION_MOVE, x - i * 30, y);
        }
        touch(list, MotionEvent.ACTION_UP, x - 300, y);
        AppRunner.idle();
        ViewGroup menu = (ViewGroup) ((SwipeMenuLayout) list.getChildAt(row)).getChildAt(0);
        assertTrue(menu.isShown());
        View tapped = menu.getChildAt(button);
        int[] at = new int[2];
        int[] listAt = new int[2];
        tapped.getLocationInWindow(at);
        list.getLocationInWindow(listAt);
        float bx = at[0] - listAt[0] + tapped.getWidth() / 2f;
        float by = at[1] - listAt[1] + tapped.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, bx, by);
        touch(list, MotionEvent.ACTION_UP, bx, by);
        AppRunner.idle();
    }

    private int conversationCount(String selection) {
        try (Cursor c = app.getContentResolver().query(
                com.quadeno.mms.providers.MmsProviderContract.Conversations.conversationsUri,
                null, selection, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void drawerOpensEachPage() throws Exception {
        sms("0901111111", "Hello from Anna", 1000000L);
        MainActivity main = startApp();
        assertEquals(0, main.getCurrentPage());
        waitUntil(() -> list(main).getCount() == 1);
        assertTrue(AppRunner.visibleTexts(list(main)).contains("Hello from Anna"));

        tapDrawer(main, R.id.nav_archive);
        assertEquals(2, main.getCurrentPage());
        assertTrue(texts(main).contains(main.getString(R.string.nav_archive)));
        assertFalse(texts(main).contains("Hello from Anna"));

        tapDrawer(main, R.id.nav_spam);
        assertEquals(3, main.getCurrentPage());
        assertTrue(texts(main).contains(main.getString(R.string.nav_spam)));

        tapDrawer(main, R.id.nav_inbox);
        assertEquals(0, main.getCurrentPage());
        assertTrue(texts(main).contains("Hello from Anna"));
        assertNull(next(main));
    }

    @Test
    public void drawerOpensPrivateBoxBehindItsPin() throws Exception {
        setPin("1234");
        MainActivity main = startApp();
        tapDrawer(main, R.id.nav_privatebox);
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PasswordActivity.class.getName(), name(asked.intent));
        assertEquals(0, main.getCurrentPage());

        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        Activity password = open(asked.intent);
        for (int digit : new int[] {R.id.btn1, R.id.btn1, R.id.btn1, R.id.btn1}) {
            password.findViewById(digit).performClick();
        }
        AppRunner.idle();
        assertFalse(password.isFinishing());
        assertTrue(texts(password).contains(password.getString(R.string.wrong_password)));
        for (int digit : new int[] {R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4}) {
            password.findViewById(digit).performClick();
        }
        AppRunner.idle();
        assertTrue(password.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(password).getResultCode());

        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, null);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        AppRunner.idle();
        assertEquals(1, main.getCurrentPage());
        assertTrue(texts(main).contains(main.getString(R.string.nav_privatebox)));
    }

    @Test
    public void drawerOpensBackupSettingsAndRules() throws Exception {
        MainActivity main = startApp();

        tapDrawer(main, R.id.nav_backup_sms);
        Intent backup = next(main);
        assertEquals(BackupActivity.class.getName(), name(backup));
        Activity backupScreen = open(backup);
        assertEquals(BackupActivity.class, backupScreen.getClass());
        System.out.println("BACKUP " + texts(backupScreen));

        tapDrawer(main, R.id.nav_settings);
        Intent settings = next(main);
        assertEquals(MessagingPreferenceActivity.class.getName(), name(settings));
        Activity settingsScreen = open(settings);
        List<String> shown = texts(settingsScreen);
        System.out.println("SETTINGS " + shown);
        assertTrue(shown.contains(main.getString(R.string.pref_category_notifications)));
        assertTrue(shown.contains(main.getString(R.string.sound)));
        assertTrue(shown.contains(main.getString(R.string.vibrate)));

        tapDrawer(main, R.id.nav_rule);
        Intent rules = next(main);
        assertEquals(SpamRulesActivity.class.getName(), name(rules));
        Activity rulesScreen = open(rules);
        System.out.println("RULES " + texts(rulesScreen));
    }

    @Test
    public void composeButtonOpensTheComposeScreenOrThePrivateOne() throws Exception {
        setPin("1234");
        MainActivity main = startApp();
        View fab = main.findViewById(R.id.fabCompose);
        assertTrue(fab.isShown());
        fab.performClick();
        AppRunner.idle();
        Intent compose = next(main);
        assertEquals(ComposeMessageActivity.class.getName(), name(compose));
        Activity composeScreen = open(compose);
        assertTrue(composeScreen.findViewById(R.id.recipients_editor).isShown());

        // Page 1, once unlocked.
        tapDrawer(main, R.id.nav_privatebox);
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, null);
        AppRunner.idle();
        assertEquals(1, main.getCurrentPage());
        assertTrue(fab.isShown());
        fab.performClick();
        AppRunner.idle();
        Intent privateCompose = next(main);
        assertEquals(PrivateComposeMessagesActivity.class.getName(), name(privateCompose));
        assertEquals(PrivateComposeMessagesActivity.class, open(privateCompose).getClass());
    }

    @Test
    public void swipeMenuArchivesAndDeletesAConversation() throws Exception {
        sms("0901111111", "Hello from Anna", 1000000L);
        sms("0902222222", "Lunch tomorrow?", 2000000L);
        MainActivity main = startApp();
        waitUntil(() -> list(main).getCount() == 2);
        AppRunner.idle();
        // Newest first: row 0 is Lunch tomorrow?; button 1 is archive.
        swipeAndTap(list(main), 0, 1);
        waitUntil(() -> list(main).getCount() == 1);
        assertEquals(1, conversationCount("folder=1"));
        tapDrawer(main, R.id.nav_archive);
        waitUntil(() -> list(main).getCount() == 1);
        assertTrue(AppRunner.visibleTexts(list(main)).contains("Lunch tomorrow?"));

        tapDrawer(main, R.id.nav_inbox);
        swipeAndTap(list(main), 0, 0);
        AppRunner.idle();
        System.out.println("DIALOG " + AppRunner.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        waitUntil(() -> list(main).getCount() == 0);
        assertEquals(0, conversationCount("folder=0"));
    }

    @Test
    public void emojiKeyboardTypesTheTappedEmoji() throws Exception {
        MainActivity main = startApp();
        main.findViewById(R.id.fabCompose).performClick();
        AppRunner.idle();
        Activity compose = open(next(main));
        View emojis = compose.findViewById(R.id.emojicons);
        assertFalse(emojis.isShown());
        compose.findViewById(R.id.insert).performClick();
        AppRunner.idle();
        assertTrue(emojis.isShown());
        GridView grid = findGrid(emojis);
        assertNotNull(grid);
        shadowOf(grid).performItemClick(1);
        AppRunner.idle();
        android.widget.EditText editor = (android.widget.EditText) compose.findViewById(R.id.embedded_text_editor);
        assertEquals(new String(Character.toChars(0x1F601)), editor.getText().toString());
    }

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

    @Test
    public void recipientsBecomeChips() throws Exception {
        MainActivity main = startApp();
        main.findViewById(R.id.fabCompose).performClick();
        AppRunner.idle();
        Activity compose = open(next(main));
        RecipientsEditor to = (RecipientsEditor) compose.findViewById(R.id.recipients_editor);
        to.requestFocus();
        to.append("0901234567,");
        AppRunner.idle();
        System.out.println("CHIPS " + to.getRecipientList() + " text=" + to.getText());
        assertEquals(java.util.Arrays.asList("0901234567"), to.getRecipientList());
    }
}
