/*
 * Robolectric tests that drive the app's contact picker and its conversation wallpaper screens the
 * way a user would, checking what they leave in the contacts, private-number and settings stores.
 * Each test seeds data through the content resolver or app stores, starts screens through
 * AppRunner, and passes results between activities by hand. Results are handed back by reading the
 * caller's queued start-for-result request and feeding the called activity's result code and
 * intent into the caller. Waits poll with waitUntil, because the picker fills its lists
 * asynchronously and a list may not exist or be filled on the first check.
 */
package com.quadeno.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import app.util.DeviceUtils;
import app.util.ImageFiles;

import com.quadeno.callsmsblocker.Blacklist;
import com.quadeno.callsmsblocker.data.BlacklistItem;
import com.quadeno.mms.providers.MmsProviderContract;
import com.quadeno.mms.ui.MessagingPreferenceFragment;
import com.quadeno.mms.ui.PasswordActivity;
import com.quadeno.mms.ui.RecipientsEditor;
import com.quadeno.mms.ui.contact.SelectableContact;
import com.quadeno.mms.ui.custom.ContactPickerActivity;
import com.quadeno.mms.ui.custom.MainActivity;
import com.quadeno.mms.ui.custom.PrivateNumberActivity;

import data.theme.ConversationSettings;
import data.theme.PersonalDataHandler;
import data.theme.Wallpaper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The contact picker (compose screen, private numbers) and the conversation wallpapers. */
@RunWith(RobolectricTestRunner.class)
public class ContactPickerJobsTest {
    /**
     * Application context, used to reach the content resolver, preferences and app stores that the
     * helpers and tests write to.
     */
    private Context app;

    @Before
    public void setUp() throws Exception {
        // Fetched again before each test, so every test uses the application of its own run.
        app = RuntimeEnvironment.getApplication();
        // Runs before any test seeds contacts or messages, so the inserts in the helpers have
        // stores to write into.
        AppRunner.installSystemStores();
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, so the data that one test seeds does not leak into the next.
        AppRunner.resetApp();
    }

    /** A person in the contacts store with one mobile number; returns the contact id. */
    private long person(String name, String number, boolean starred) {
        // The raw contact row carries only the name and the starred flag; a starred person is
        // expected on the favourites page.
        ContentValues c = new ContentValues();
        c.put("display_name", name);
        c.put("starred", starred ? 1 : 0);
        // The id comes from the URI that the insert returns, and it links the phone row below to
        // this contact.
        long id = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, c));
        // The number lives in a separate Data row of the phone MIME type, typed as mobile with the
        // label "Mobile".
        ContentValues d = new ContentValues();
        d.put("contact_id", id);
        d.put("mimetype", Phone.CONTENT_ITEM_TYPE);
        d.put("data1", number);
        d.put("data2", Phone.TYPE_MOBILE);
        d.put("data3", "Mobile");
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, d);
        return id;
    }

    /** A group of an account holding these contacts. */
    private void group(String title, long... members) {
        // The group belongs to a Google-type account; its id comes back from the insert URI, as
        // with a person.
        ContentValues g = new ContentValues();
        g.put("title", title);
        g.put("account_name", "me@example.com");
        g.put("account_type", "com.google");
        long id = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, g));
        // Each member gets one GroupMembership Data row whose data1 is the group id; with no
        // members the group stays empty.
        for (long member : members) {
            ContentValues d = new ContentValues();
            d.put("contact_id", member);
            d.put("mimetype", GroupMembership.CONTENT_ITEM_TYPE);
            d.put("data1", id);
            app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, d);
        }
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // AppRunner.waitFor returns false when the condition never holds, and the assertion then
        // fails the test with "timed out".
        assertTrue("timed out", AppRunner.waitFor(done));
    }

    /** The next activity of this app that the activity started, or null. */
    private static Intent next(Activity activity) {
        // Robolectric removes the request from the queue as it is read, so a later call sees the
        // next one.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // A request with no component, such as an implicit intent, counts as none and gives null.
        return started == null || started.intent.getComponent() == null ? null : started.intent;
    }

    /** Hands the activity's result back to the one that asked for it, as Android does. */
    private static void answer(Activity caller, Activity called) {
        // When next() has already taken the caller's request, asked is null and the called
        // activity's own intent, the one it was started with, is used instead.
        ShadowActivity.IntentForResult asked = shadowOf(caller).getNextStartedActivityForResult();
        shadowOf(caller).receiveResult(asked != null ? asked.intent : called.getIntent(),
                shadowOf(called).getResultCode(), shadowOf(called).getResultIntent());
        // Idles so that the caller's onActivityResult work and anything it posts has run before
        // the test checks the screen.
        AppRunner.idle();
    }

    /** The list of a page of the picker's pager (0 people, 1 favourites, 2 groups). */
    private static ListView page(Activity picker, int page, int listId) {
        // The pager keeps several page views as children and they can come in any order, so the
        // page is found by position, not by child index.
        ViewPager pager = (ViewPager) picker.findViewById(R.id.pager);
        View found = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // Pages sit side by side, one pager width apart: with a width of 480, page 2 is the
            // child whose left edge is at 960. The child must also hold the requested list.
            if (child.getLeft() == page * pager.getWidth() && child.findViewById(listId) != null) {
                found = child.findViewById(listId);
            }
        }
        // Null when that page is not laid out yet, which is why the waits test for null before
        // counting rows.
        return (ListView) found;
    }

    private static ListView people(Activity picker) {
        return page(picker, 0, R.id.listContact);
    }

    /** The names that the list holds, header rows included, in order. */
    private static List<String> rows(ListView list) {
        // Letter header rows are SelectableContact items too, so every row casts and a header
        // contributes its letter, as in "A".
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((SelectableContact) list.getItemAtPosition(i)).getName());
        }
        return names;
    }

    /** Opens the picker that the activity started and waits for its people list. */
    private ContactPickerActivity openPicker(Activity caller) throws Exception {
        Intent pick = next(caller);
        assertEquals(ContactPickerActivity.class.getName(), pick.getComponent().getClassName());
        ContactPickerActivity picker = (ContactPickerActivity) AppRunner.open(pick);
        waitUntil(() -> people(picker) != null && people(picker).getCount() > 0);
        return picker;
    }

    /** Taps the person of this name in the people list. */
    private static void tap(ContactPickerActivity picker, String name) {
        // The row is looked up by name each time because filtering and headers move rows; an
        // absent name fails the assertion with that name.
        int row = rows(people(picker)).indexOf(name);
        assertTrue(name, row >= 0);
        shadowOf(people(picker)).performItemClick(row);
    }

    /** Types into the picker's search box and waits until the people list shows these rows. */
    private static void search(ContactPickerActivity picker, String query, String... rows) throws Exception {
        // Passing false changes the query without submitting it, so the list filters as the user
        // types.
        picker.searchView.setQuery(query, false);
        // The whole list is compared, headers included. With no expected rows it waits for an
        // empty list, so no header may remain either.
        waitUntil(() -> rows(people(picker)).equals(Arrays.asList(rows)));
    }

    /** The picker as a screen of the app opens it with these pick flags. */
    private static ContactPickerActivity picker(int action) throws Exception {
        // Built straight from an intent with the pick flag, not through a calling screen, so each
        // flag can be tried alone.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactPickerActivity.class)
                .putExtra("PickNumberFromMessagesActivity.EXTRA_ACTION", action);
        // setup() runs the activity through create, start and resume before the wait for its first
        // rows.
        ContactPickerActivity picker = Robolectric.buildActivity(ContactPickerActivity.class, intent).setup().get();
        waitUntil(() -> people(picker) != null && people(picker).getCount() > 0);
        return picker;
    }

    private static int tabs(ContactPickerActivity picker) {
        // The pager adapter's page count tells how many tabs the picker shows.
        return ((ViewPager) picker.findViewById(R.id.pager)).getAdapter().getCount();
    }

    /** Opens the only conversation of the list. */
    private static Activity openConversation(MainActivity main) throws Exception {
        // The test seeds exactly one message, so it waits for one thread row before tapping it.
        ListView threads = AppRunner.conversationList(main);
        waitUntil(() -> threads.getCount() == 1);
        shadowOf(threads).performItemClick(0);
        AppRunner.idle();
        // Tapping the thread queues a start request in the main activity; next() takes it, and the
        // conversation screen is built from it.
        return AppRunner.open(next(main));
    }

    /** Four people (one of them a favourite) and a group "Team" holding Dũng. */
    private void contacts() {
        // With accents ignored, "An Lê" sorts before "Ánh Nguyễn": "an l" and "anh" first differ
        // at the third character, where a space comes before "h".
        person("Ánh Nguyễn", "0901111111", false);
        person("Bình Trần", "0902222222", true);
        person("An Lê", "0903333333", false);
        // Dũng is created inside the call, so the group's only member is his contact id.
        group("Team", person("Dũng Phạm", "0904444444", false));
    }

    @Test
    public void pickerListsByLetterFiltersWithoutAccentsAndFillsTheRecipients() throws Exception {
        contacts();
        Activity compose = AppRunner.newMessage(AppRunner.startApp());
        // Opens the picker from the compose screen's menu; the assertion checks that the menu item
        // was handled.
        assertTrue(shadowOf(compose).clickMenuItem(4));
        ContactPickerActivity picker = openPicker(compose);
        // People are grouped under one letter row per starting letter, and accented initials fall
        // under their base letter.
        assertEquals(Arrays.asList("A", "An Lê", "Ánh Nguyễn", "B", "Bình Trần", "D", "Dũng Phạm"),
                rows(people(picker)));

        // "anh" matches Ánh Nguyễn but not "An Lê", which holds no "anh" once its accents are
        // dropped.
        search(picker, "anh", "A", "Ánh Nguyễn");
        tap(picker, "Ánh Nguyễn");
        // Clearing the search brings every row back, and the tap made while filtered is expected
        // to stay selected.
        search(picker, "", "A", "An Lê", "Ánh Nguyễn", "B", "Bình Trần", "D", "Dũng Phạm");
        tap(picker, "Bình Trần");
        ((ViewPager) picker.findViewById(R.id.pager)).setCurrentItem(2);
        AppRunner.idle();
        // Page 2 is the groups tab, whose list has another id than the people list.
        ListView groups = page(picker, 2, R.id.listView);
        waitUntil(() -> groups.getCount() == 1);
        shadowOf(groups).performItemClick(0);
        // Tapping the Team group selects its member Dũng, which brings the selection to three
        // people.
        waitUntil(() -> picker.getSelectedCount() == 3);
        shadowOf(picker).clickMenuItem(R.id.action_done);
        assertTrue(picker.isFinishing());

        answer(compose, picker);
        RecipientsEditor to = (RecipientsEditor) compose.findViewById(R.id.recipients_editor);
        waitUntil(() -> to.getRecipientList().size() == 3);
        // The numbers reach the compose screen's recipients in list order, and a person picked
        // through a group comes last.
        assertEquals(Arrays.asList("0901111111", "0902222222", "0904444444"), to.getRecipientList());
    }


    @Test
    public void privateNumbersAreAddedFromThePicker() throws Exception {
        contacts();
        setPin("1234");
        MainActivity main = AppRunner.startApp();
        // The drawer entry starts another screen for a result; it is answered right away with
        // RESULT_OK.
        tapDrawer(main, R.id.nav_privatebox);
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, null);
        AppRunner.idle();
        // After that answer the main screen is expected to show page 1.
        assertEquals(1, main.getCurrentPage());
        shadowOf(main).clickMenuItem(R.id.manage_privatebox_numbers);
        // The numbers screen is built from the request that the menu item queued, and unlock
        // answers its PIN prompt if it asks for one.
        Activity numbers = unlock(Robolectric.buildActivity(PrivateNumberActivity.class, next(main)).setup().get());
        numbers.findViewById(R.id.btn_add_from_contact).performClick();
        AppRunner.idle();
        ContactPickerActivity picker = openPicker(numbers);
        // The private box's picker has no groups tab.
        assertEquals(2, tabs(picker));
        // Only one person is picked, so the numbers list is expected to hold exactly one row.
        tap(picker, "An Lê");
        shadowOf(picker).clickMenuItem(R.id.action_done);

        answer(numbers, picker);
        ListView list = (ListView) numbers.findViewById(R.id.list_privatebox_numbers);
        waitUntil(() -> list.getCount() == 1);
        // The number must be saved in the private-address store and also show in the list on
        // screen.
        assertTrue(MmsProviderContract.PrivateAddresses.containsAddress(app, "0903333333"));
        assertTrue(AppRunner.visibleTexts(list).contains("0903333333"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start runs it: there, decodeFile needs java.io opened
    public void wallpaperIsAddedChosenAndShownBehindTheMessages() throws Exception {
        AppRunner.insertSms("inbox", "0901111111", "Hello from Anna", 1000000L, 1, 0);
        Activity compose = openConversation(AppRunner.startApp());
        ImageView behind = (ImageView) compose.findViewById(R.id.backgroundMessage);
        // Before a wallpaper is chosen, the view behind the messages must not hold a
        // TransitionDrawable; one shows up only once a wallpaper loads.
        assertFalse(behind.getDrawable() instanceof TransitionDrawable);
        shadowOf(compose).clickMenuItem(7);
        Activity personal = AppRunner.open(next(compose));
        personal.findViewById(R.id.background).performClick();
        Activity walls = AppRunner.open(next(personal));

        // The user adds a picture from the gallery, which writes it where it was asked to.
        walls.findViewById(R.id.addWall).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(walls).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // Stands in for the gallery app: the JPEG is written to the temp file and its file URI is
        // returned as the pick result.
        File picture = ImageFiles.getTempFile();
        jpeg(picture);
        shadowOf(walls).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        AppRunner.idle();
        GridView grid = (GridView) walls.findViewById(R.id.gridWalls);
        Wallpaper added = (Wallpaper) grid.getItemAtPosition(0);
        // A picture added from the gallery is expected to be stored as a local wallpaper at the
        // first grid position, with its file on disk.
        assertEquals(1, added.getLocal());
        assertTrue(new File(added.getBackground()).exists());

        shadowOf(grid).performItemClick(0);
        // Tapping the wallpaper must set the changed flag that the personal settings screen reads
        // from the result.
        assertTrue(shadowOf(walls).getResultIntent().getBooleanExtra("BackgroundActivity.EXTRA_BACKGROUND_CHANGED", false));
        // Results travel back in two steps: wallpapers to personal settings, then personal
        // settings to the conversation after Back.
        answer(personal, walls);
        personal.onBackPressed();
        answer(compose, personal);
        waitUntil(() -> behind.getDrawable() instanceof TransitionDrawable);
        // The second layer of the transition is the new wallpaper, and its bitmap must match the
        // screen size, not the 64 by 96 source.
        Bitmap shown = ((BitmapDrawable) ((TransitionDrawable) behind.getDrawable()).getDrawable(1)).getBitmap();
        int[] screen = DeviceUtils.getScreenSize(compose);
        assertEquals(screen[0], shown.getWidth());
        assertEquals(screen[1], shown.getHeight());
    }

    @Test
    public void pickFlagsSkipBlacklistedAndPrivateNumbersAndHideGroups() throws Exception {
        contacts();
        Blacklist.initSynchronous(app);
        // The rule blocks Bình's number, and 0903333333, An Lê's, is put in the private box below.
        BlacklistItem rule = new BlacklistItem();
        rule.setType(2);
        rule.setOptions(1);
        rule.setRule("0902222222");
        rule.setTag("");
        assertTrue(Blacklist.add(app, rule));
        MmsProviderContract.PrivateAddresses.addAddress(app, "0903333333");

        // Flag 0 keeps everyone and shows all three tabs.
        ContactPickerActivity all = picker(0);
        assertEquals(Arrays.asList("A", "An Lê", "Ánh Nguyễn", "B", "Bình Trần", "D", "Dũng Phạm"), rows(people(all)));
        assertEquals(3, tabs(all));
        // Flag 1 drops the blacklisted Bình, and the B header goes with him because no B rows are
        // left.
        assertEquals(Arrays.asList("A", "An Lê", "Ánh Nguyễn", "D", "Dũng Phạm"), rows(people(picker(1))));
        // Flag 2 drops An Lê, whose number is private, while the A header stays for Ánh.
        assertEquals(Arrays.asList("A", "Ánh Nguyễn", "B", "Bình Trần", "D", "Dũng Phạm"), rows(people(picker(2))));
        ContactPickerActivity privateBox = picker(7);
        // Flag 7 drops both people and also hides the groups tab.
        assertEquals(Arrays.asList("A", "Ánh Nguyễn", "D", "Dũng Phạm"), rows(people(privateBox)));
        assertEquals(2, tabs(privateBox));
    }

    @Test
    public void searchIgnoresAccentsAndCaseAndFindsNumbers() throws Exception {
        contacts();
        ContactPickerActivity picker = picker(0);
        // Capitals and accents in the query are ignored as well.
        search(picker, "ÁNH", "A", "Ánh Nguyễn");
        search(picker, "tran", "B", "Bình Trần");
        search(picker, "an ng", "A", "Ánh Nguyễn");
        // "an" also matches "Bình Trần" through "tran", but not "Dũng Phạm", whose "pham" has no
        // "an".
        search(picker, "an", "A", "An Lê", "Ánh Nguyễn", "B", "Bình Trần");
        // A digit query matches the phone number, not the name.
        search(picker, "0904", "D", "Dũng Phạm");
        search(picker, "zz");
        search(picker, "", "A", "An Lê", "Ánh Nguyễn", "B", "Bình Trần", "D", "Dũng Phạm");
    }

    @Test
    public void insertContactWritesNamesAndNumbersIntoTheText() throws Exception {
        contacts();
        // A contact whose name is its own number, inserted to check that the number is not written
        // twice.
        person("0905555555", "0905555555", false);
        Activity compose = AppRunner.newMessage(AppRunner.startApp());
        shadowOf(compose).clickMenuItem(10);
        ContactPickerActivity picker = openPicker(compose);
        tap(picker, "Ánh Nguyễn");
        tap(picker, "Bình Trần");
        tap(picker, "0905555555");
        shadowOf(picker).clickMenuItem(R.id.action_done);

        answer(compose, picker);
        EditText text = (EditText) compose.findViewById(R.id.embedded_text_editor);
        // Each pick becomes "name: number", picks are joined by ", ", and a name equal to the
        // number gives just the number.
        assertEquals("Ánh Nguyễn: 0901111111, Bình Trần: 0902222222, 0905555555", text.getText().toString());
        RecipientsEditor to = (RecipientsEditor) compose.findViewById(R.id.recipients_editor);
        // This menu action writes into the message text and leaves the recipients alone.
        assertTrue(to.getRecipientList().isEmpty());
    }

    @Test
    public void doneWithNothingPickedKeepsThePickerAndUpLeavesTheRecipients() throws Exception {
        contacts();
        Activity compose = AppRunner.newMessage(AppRunner.startApp());
        shadowOf(compose).clickMenuItem(4);
        ContactPickerActivity picker = openPicker(compose);
        shadowOf(picker).clickMenuItem(R.id.action_done);
        // Done with nothing selected keeps the picker open and shows a toast asking for a pick.
        assertFalse(picker.isFinishing());
        assertEquals(picker.getString(R.string.please_select_contact), ShadowToast.getTextOfLatestToast());

        tap(picker, "An Lê");
        shadowOf(picker).clickMenuItem(android.R.id.home);
        assertTrue(picker.isFinishing());
        // Up finishes with RESULT_CANCELED even though An Lê was tapped, so no pick is handed
        // back.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        answer(compose, picker);
        AppRunner.idle();
        RecipientsEditor to = (RecipientsEditor) compose.findViewById(R.id.recipients_editor);
        assertTrue(to.getRecipientList().isEmpty());
    }

    @Test
    public void wallpaperWhoseFileIsGoneFallsBackToTheDefault() throws Exception {
        AppRunner.insertSms("inbox", "0901111111", "Hello from Anna", 1000000L, 1, 0);
        ConversationSettings gone = new ConversationSettings();
        gone.setAddress("0901111111");
        gone.setLocal(1);
        // A local wallpaper whose file is never written, so the saved path points at nothing.
        gone.setBackground(new File(ImageFiles.imageDir, "gone.jpg").getAbsolutePath());
        PersonalDataHandler.getInstance(app).save(gone);

        Activity compose = openConversation(AppRunner.startApp());
        AppRunner.idle();
        // A missing file must not be loaded behind the messages.
        assertFalse(((ImageView) compose.findViewById(R.id.backgroundMessage)).getDrawable() instanceof TransitionDrawable);
        shadowOf(compose).clickMenuItem(7);
        Activity personal = AppRunner.open(next(compose));
        personal.findViewById(R.id.background).performClick();
        AppRunner.open(next(personal));
        // By the time the wallpaper screen opens, the saved setting is expected to be back to a
        // non-local default wall.
        ConversationSettings reset = PersonalDataHandler.getInstance(app).getSettings("0901111111");
        assertEquals(0, reset.getLocal());
        assertEquals(MessagingPreferenceFragment.getDefaultWall(app), reset.getBackground());
    }

    private static void jpeg(File file) throws Exception {
        // A solid red 64 by 96 bitmap: small, with a size unlike the screen's, so the test can
        // tell that it was scaled.
        Bitmap image = Bitmap.createBitmap(64, 96, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        // The temp file's folder may not exist yet, and the stream below cannot create it.
        file.getParentFile().mkdirs();
        // try-with-resources closes the stream, flushing the JPEG before the app reads the file.
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private void setPin(String pin) throws Exception {
        // Stores the MD5 of the PIN as lowercase hex. The %032x padding keeps leading zeros: a
        // digest whose first byte is 0x0f would otherwise yield 31 digits.
        String md5 = String.format("%032x",
                new BigInteger(1, MessageDigest.getInstance("MD5").digest(pin.getBytes("UTF-8"))));
        // commit() writes at once, so the PIN is stored before the app starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_password", md5).commit();
    }

    /** Answers the PIN screen that a protected screen asks for, as a user who types the right PIN. */
    private static Activity unlock(Activity screen) {
        AppRunner.idle();
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        // Screens that do not ask for the PIN queue nothing and are returned as they are.
        if (asked != null) {
            assertEquals(PasswordActivity.class.getName(), asked.intent.getComponent().getClassName());
            // RESULT_OK with no data answers the PIN screen as a correct entry.
            shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, null);
            AppRunner.idle();
        }
        return screen;
    }

    /** Opens the drawer with the toolbar's menu button and taps one of its entries. */
    private static void tapDrawer(MainActivity main, int navId) {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // The toolbar's home button opens the drawer; frames then runs its animation so that
        // isDrawerOpen can become true.
        assertTrue(shadowOf(main).clickMenuItem(android.R.id.home));
        frames(main);
        assertTrue(drawer.isDrawerOpen(main.findViewById(R.id.slider)));
        main.findViewById(navId).performClick();
        frames(main);
    }

    private static void frames(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // The canvas matches the window's size, so the decor must already be laid out: a zero
        // width or height would make createBitmap throw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // 60 steps of 16 ms move the main looper's clock about 960 ms ahead, drawing each frame so
        // that animations that need frames keep going.
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            decor.draw(canvas);
        }
        // A last idle runs whatever the animation posted when it ended.
        AppRunner.idle();
    }
}
