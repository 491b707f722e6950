/*
 * Walks the private box through MainActivity, PasswordActivity, PrivateNumberActivity, the compose
 * screens and the settings screen, checking both the UI and the stores. Robolectric does not link
 * screens started for a result, so askedFor takes the recorded request and checks its class and
 * request code, the test builds the called activity itself, and answer hands its result code and
 * intent back to the caller. Effects are read from three stores: the system SMS provider, the
 * app's messages with their is_private flag, and the conversation's folder. Moves between stores
 * are awaited with AppRunner.waitFor instead of asserted straight after the click.
 */
package com.quadeno.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quadeno.callsmsblocker.Blacklist;
import com.quadeno.callsmsblocker.data.BlacklistItem;
import com.quadeno.mms.providers.MmsProviderContract;
import com.quadeno.mms.ui.ComposeMessageActivity;
import com.quadeno.mms.ui.PasswordActivity;
import com.quadeno.mms.ui.PrivateBoxSettingActivity;
import com.quadeno.mms.ui.PrivateComposeMessagesActivity;
import com.quadeno.mms.ui.contact.SelectableContact;
import com.quadeno.mms.ui.custom.ContactPickerActivity;
import com.quadeno.mms.ui.custom.MainActivity;
import com.quadeno.mms.ui.custom.PrivateNumberActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.util.Md5Util;

/**
 * The private box from the start: its PIN, its numbers (typed or picked from contacts)
 * whose conversations move out of the inbox and back, sending from it, and changing the PIN.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivateBoxJobsTest {
    /**
     * Two sender numbers in the digits-only form the private address list is expected to hold,
     * whatever spelling was typed or picked.
     */
    private static final String ANNA = "0901111111";
    private static final String BINH = "0902222222";

    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppRunner.installSystemStores();
    }

    @After
    public void tearDown() throws Exception {
        // Resets the app through AppRunner after every test, pass or fail.
        AppRunner.resetApp();
    }

    // ---- the jobs ----

    @Test
    public void pinIsSetWhenThePrivateBoxIsFirstOpened() throws Exception {
        // With no PIN stored, opening the private box records exactly one PasswordActivity request
        // with code 9001; a second read returning null proves there was no other.
        MainActivity main = AppRunner.startApp();
        main.findViewById(R.id.nav_privatebox).performClick();
        AppRunner.idle();
        ShadowActivity.IntentForResult asked = askedFor(main, PasswordActivity.class, 9001);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        PasswordActivity pin = Robolectric.buildActivity(PasswordActivity.class, asked.intent).setup().get();
        assertEquals(app.getString(R.string.setup_new_password), warning(pin));

        // The first four digits only ask for confirmation and store nothing; the matching second
        // entry stores the MD5 hex of the digits under key_password in the default preferences.
        press(pin, "1234");
        assertEquals(app.getString(R.string.confirm_password), warning(pin));
        assertNull(PasswordActivity.getPassword(app));
        press(pin, "1234");
        assertEquals(Md5Util.md5Hex("1234"), PreferenceManager.getDefaultSharedPreferences(app)
                .getString("key_password", null));
        // then the recovery e-mail screen
        ((EditText) pin.findViewById(R.id.edittext_email)).setText("me@example.com");
        // A valid e-mail is saved and the screen finishes with RESULT_OK.
        pin.findViewById(R.id.btn_email_ok).performClick();
        assertEquals("me@example.com", PrivateBoxSettingActivity.getRecoveringEmailAddress(app));
        assertTrue(pin.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());

        // Once the result reaches MainActivity it shows page 1 with the empty private-box text.
        answer(main, asked, pin);
        assertEquals(1, main.getCurrentPage());
        assertTrue(pageTexts(main).toString(), pageTexts(main).contains("No private conversations"));
    }

    @Test
    public void privateBoxOpensOnlyWithItsPin() throws Exception {
        MainActivity main = AppRunner.startApp();
        setPinFromTheDrawer(main, "1234");
        // Back drops to page 0, so reopening asks for the existing PIN with enter_password.
        main.onBackPressed();
        assertEquals(0, main.getCurrentPage());

        main.findViewById(R.id.nav_privatebox).performClick();
        AppRunner.idle();
        ShadowActivity.IntentForResult asked = askedFor(main, PasswordActivity.class, 9001);
        PasswordActivity pin = Robolectric.buildActivity(PasswordActivity.class, asked.intent).setup().get();
        assertEquals(app.getString(R.string.enter_password), warning(pin));
        // A wrong PIN shows wrong_password and keeps the screen open; the right one finishes it.
        press(pin, "4321");
        assertEquals(app.getString(R.string.wrong_password), warning(pin));
        assertFalse(pin.isFinishing());
        press(pin, "1234");
        assertTrue(pin.isFinishing());
        answer(main, asked, pin);
        assertEquals(1, main.getCurrentPage());
    }

    @Test
    public void typedNumberBecomesPrivateAndItsMessagesLeaveTheInbox() throws Exception {
        // Dates rise across the three rows, so the oldest-first helpers return them in a fixed
        // order: ANNA received, ANNA sent, then BINH.
        AppRunner.insertSms("inbox", ANNA, "Hello from Anna", 1000000L, 1, 0);
        AppRunner.insertSms("sent", ANNA, "Hi Anna", 1500000L, 1, 0);
        AppRunner.insertSms("inbox", BINH, "Lunch?", 2000000L, 1, 0);
        MainActivity main = AppRunner.startApp();
        setPinFromTheDrawer(main, "1234");
        // The menu item opens PrivateNumberActivity with request code 9000.
        assertTrue(shadowOf(main).clickMenuItem(R.id.manage_privatebox_numbers));
        ShadowActivity.IntentForResult asked = askedFor(main, PrivateNumberActivity.class, 9000);
        PrivateNumberActivity numbers = (PrivateNumberActivity) AppRunner.open(asked.intent);

        // The spaced spelling must be stored as ANNA's digits-only number.
        typeNumber(numbers, "090 111 1111");
        assertEquals(List.of(ANNA), MmsProviderContract.PrivateAddresses.getAllAddresses(app));
        // Both of ANNA's rows must leave the system store and the conversation reach folder 3; the
        // app keeps both with is_private 1 while BINH's message stays in the system store.
        AppRunner.waitFor(() -> systemSms(ANNA).isEmpty() && folder(ANNA) == 3);
        assertEquals(List.of(), systemSms(ANNA));
        assertEquals(List.of("1:Lunch?"), systemSms(BINH));
        assertEquals(List.of("1:Hello from Anna", "1:Hi Anna"), appMessages(ANNA));
        assertEquals(3, folder(ANNA));
        assertTrue(AppRunner.visibleTexts(numbers.findViewById(R.id.list_privatebox_numbers)).contains(ANNA));

        numbers.finish();
        // Back on MainActivity, the private page lists ANNA with the latest message; back again
        // returns to the inbox page, which lists BINH but not ANNA.
        answer(main, asked, numbers);
        AppRunner.waitFor(() -> pageTexts(main).contains(ANNA));
        assertTrue(pageTexts(main).toString(), pageTexts(main).contains("Hi Anna"));
        main.onBackPressed();
        AppRunner.waitFor(() -> !pageTexts(main).contains(ANNA));
        assertFalse(pageTexts(main).contains(ANNA));
        assertTrue(pageTexts(main).contains(BINH));
    }

    @Test
    public void numberPickedFromContactsBecomesPrivate() throws Exception {
        AppRunner.insertSms("inbox", BINH, "Lunch?", 2000000L, 1, 0);
        // A contact with a display name and BINH as its mobile number; the numbers list later
        // shows the name.
        person("Bình Trần", BINH);
        AppRunner.startApp();
        PrivateNumberActivity numbers = openNumbersDirectly();

        numbers.findViewById(R.id.btn_add_from_contact).performClick();
        AppRunner.idle();
        ShadowActivity.IntentForResult asked = askedFor(numbers, ContactPickerActivity.class, 9002);
        // the picker answers with the contact that the user ticked
        SelectableContact chosen = new SelectableContact("Bình Trần");
        chosen.setPhone("+84 902 222 222");
        ArrayList<SelectableContact> picked = new ArrayList<>(List.of(chosen));
        // The picker itself is not run: its result goes straight to PrivateNumberActivity as a
        // parcelable list under extra_contact_picker, and the international spelling must still
        // map to BINH's stored number.
        shadowOf(numbers).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("extra_contact_picker", picked));

        assertEquals(List.of(BINH), MmsProviderContract.PrivateAddresses.getAllAddresses(app));
        AppRunner.waitFor(() -> systemSms(BINH).isEmpty() && folder(BINH) == 3);
        assertEquals(List.of(), systemSms(BINH));
        assertEquals(List.of("1:Lunch?"), appMessages(BINH));
        assertEquals(3, folder(BINH));
        View list = numbers.findViewById(R.id.list_privatebox_numbers);
        AppRunner.waitFor(() -> AppRunner.visibleTexts(list).contains("Bình Trần"));
        // Each row shows the display name, then the number.
        assertEquals(List.of("Bình Trần", BINH), AppRunner.visibleTexts(list));
    }

    @Test
    public void messageIsComposedAndSentFromThePrivateBox() throws Exception {
        // A private conversation opens in PrivateComposeMessagesActivity, not the ordinary compose
        // screen.
        Activity compose = openPrivateConversationOfAnna();
        assertTrue(compose instanceof PrivateComposeMessagesActivity);
        ((EditText) compose.findViewById(R.id.embedded_text_editor)).setText("Secret hello");
        compose.findViewById(R.id.send_button_sms).performClick();

        // The SmsManager shadow records the last sent text; the wait covers a send that lands
        // after the click returns.
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        AppRunner.waitFor(() -> sms.getLastSentTextMessageParams() != null);
        assertEquals(ANNA, sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Secret hello", sms.getLastSentTextMessageParams().getText());
        AppRunner.waitFor(() -> appMessages(ANNA).contains("1:Secret hello"));
        // The sent message is stored only in the app, with is_private 1; the system store stays
        // empty for ANNA.
        assertEquals(List.of("1:Hello from Anna", "1:Secret hello"), appMessages(ANNA));
        assertEquals(List.of(), systemSms(ANNA));
        View history = compose.findViewById(R.id.history);
        AppRunner.waitFor(() -> AppRunner.visibleTexts(history).contains("Secret hello"));
        assertTrue(AppRunner.visibleTexts(history).contains("Secret hello"));
    }

    @Test
    public void removedNumberTakesItsMessagesBackToTheInbox() throws Exception {
        AppRunner.insertSms("inbox", ANNA, "Hello from Anna", 1000000L, 1, 0);
        AppRunner.insertSms("sent", ANNA, "Hi Anna", 1500000L, 1, 0);
        MainActivity main = AppRunner.startApp();
        PrivateNumberActivity numbers = openNumbersDirectly();
        typeNumber(numbers, ANNA);
        AppRunner.waitFor(() -> systemSms(ANNA).isEmpty());

        // The row's delete icon opens a confirmation dialog carrying the
        // remove_contact_out_of_private text.
        row(numbers, ANNA).findViewById(R.id.img_delete).performClick();
        Dialog confirm = waitForDialog(R.id.btnOk);
        assertTrue(AppRunner.visibleTexts(confirm.getWindow().getDecorView())
                .contains(app.getString(R.string.remove_contact_out_of_private)));
        confirm.findViewById(R.id.btnOk).performClick();
        // Confirming puts both messages back into the system store with their types, 1 received
        // and 2 sent, clears is_private, returns the conversation to folder 0 and empties the
        // private list.
        AppRunner.waitFor(() -> systemSms(ANNA).size() == 2 && folder(ANNA) == 0);
        assertEquals(List.of("1:Hello from Anna", "2:Hi Anna"), systemSms(ANNA));
        assertEquals(List.of("0:Hello from Anna", "0:Hi Anna"), appMessages(ANNA));
        assertEquals(0, folder(ANNA));
        assertEquals(List.of(), MmsProviderContract.PrivateAddresses.getAllAddresses(app));
        AppRunner.waitFor(
                () -> !AppRunner.visibleTexts(numbers.findViewById(R.id.list_privatebox_numbers)).contains(ANNA));
        assertFalse(AppRunner.visibleTexts(numbers.findViewById(R.id.list_privatebox_numbers)).contains(ANNA));

        // MainActivity's page lists ANNA again with the latest message.
        AppRunner.waitFor(() -> pageTexts(main).contains(ANNA));
        assertTrue(pageTexts(main).toString(), pageTexts(main).contains("Hi Anna"));
    }

    @Test
    public void privateComposeScreenOffersRemovalFromThePrivateBox() throws Exception {
        Activity compose = openPrivateConversationOfAnna();
        AppRunner.waitFor(() -> ((ListView) compose.findViewById(R.id.history)).getCount() > 0);

        // A RoboMenu filled by onPrepareOptionsMenu exposes item 14 with the removal title;
        // clicking it and confirming finishes the compose screen and moves the message back.
        RoboMenu menu = new RoboMenu(compose);
        compose.onPrepareOptionsMenu(menu);
        assertEquals(app.getString(R.string.remove_contact_out_of_private), menu.findItem(14).getTitle().toString());
        assertTrue(shadowOf(compose).clickMenuItem(14));
        waitForDialog(R.id.btnOk).findViewById(R.id.btnOk).performClick();
        AppRunner.waitFor(compose::isFinishing);
        assertTrue(compose.isFinishing());
        assertEquals(List.of("1:Hello from Anna"), systemSms(ANNA));
        assertEquals(List.of("0:Hello from Anna"), appMessages(ANNA));
        assertEquals(List.of(), MmsProviderContract.PrivateAddresses.getAllAddresses(app));
    }

    @Test
    public void changingThePinAsksForTheCurrentOne() throws Exception {
        MainActivity main = AppRunner.startApp();
        setPinFromTheDrawer(main, "1234");
        // The settings screen is requested with code 9000.
        assertTrue(shadowOf(main).clickMenuItem(R.id.privatebox_pref));
        ShadowActivity.IntentForResult asked = askedFor(main, PrivateBoxSettingActivity.class, 9000);
        Activity settings = AppRunner.open(asked.intent);
        ListView prefs = (ListView) settings.findViewById(android.R.id.list);
        // The change-password row is found by the index of its title among the list's visible
        // texts.
        shadowOf(prefs).performItemClick(AppRunner.visibleTexts(prefs)
                .indexOf(app.getString(R.string.pref_title_change_password)));
        asked = askedFor(settings, PasswordActivity.class, 9002);
        assertEquals(PasswordActivity.ACTION_CHANGE_PASSWORD, asked.intent.getAction());
        PasswordActivity pin = Robolectric.buildActivity(PasswordActivity.class, asked.intent).setup().get();
        assertEquals(app.getString(R.string.enter_current_password), warning(pin));

        // A wrong current PIN leaves the stored hash unchanged; the right one moves on to a new
        // PIN, entered twice.
        press(pin, "5678");
        assertEquals(app.getString(R.string.wrong_password), warning(pin));
        assertEquals(Md5Util.md5Hex("1234"), PasswordActivity.getPassword(app));
        press(pin, "1234");
        assertEquals(app.getString(R.string.setup_new_password), warning(pin));
        press(pin, "5678");
        press(pin, "5678");
        assertEquals(Md5Util.md5Hex("5678"), PasswordActivity.getPassword(app));
        // Skipping the e-mail still finishes with RESULT_OK.
        pin.findViewById(R.id.btn_email_later).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
    }

    @Test
    public void conversationIsMadePrivateFromItsComposeScreenOnceAPinIsSet() throws Exception {
        AppRunner.insertSms("inbox", ANNA, "Hello from Anna", 1000000L, 1, 0);
        AppRunner.insertSms("inbox", BINH, "Lunch?", 2000000L, 1, 0);
        MainActivity main = AppRunner.startApp();
        ListView inbox = AppRunner.conversationList(main);
        AppRunner.waitFor(() -> AppRunner.visibleTexts(inbox).contains(ANNA));
        // Tapping ANNA's inbox row records the compose start, which the test then opens from the
        // recorded intent.
        shadowOf(inbox).performItemClick(inbox.getPositionForView(rowOf(inbox, ANNA)));
        AppRunner.idle();
        Intent opened = shadowOf(main).getNextStartedActivity();
        Activity compose = AppRunner.open(opened);
        AppRunner.waitFor(() -> ((ListView) compose.findViewById(R.id.history)).getCount() > 0);

        // Item 12 carries the add_contact_to_private title.
        RoboMenu menu = new RoboMenu(compose);
        compose.onPrepareOptionsMenu(menu);
        assertEquals(app.getString(R.string.add_contact_to_private), menu.findItem(12).getTitle().toString());
        assertTrue(shadowOf(compose).clickMenuItem(12));
        waitForDialog(R.id.btnOk).findViewById(R.id.btnOk).performClick();
        // no PIN yet: one is set first
        ShadowActivity.IntentForResult asked = shadowOf(compose).getNextStartedActivityForResult();
        assertEquals(PasswordActivity.class.getName(), asked.intent.getComponent().getClassName());
        PasswordActivity pin = Robolectric.buildActivity(PasswordActivity.class, asked.intent).setup().get();
        press(pin, "1234");
        press(pin, "1234");
        pin.findViewById(R.id.btn_email_later).performClick();
        answer(compose, asked, pin);

        AppRunner.waitFor(() -> compose.isFinishing() && folder(ANNA) == 3);
        assertTrue(compose.isFinishing());
        assertEquals(List.of(ANNA), MmsProviderContract.PrivateAddresses.getAllAddresses(app));
        assertEquals(List.of(), systemSms(ANNA));
        assertEquals(List.of("1:Lunch?"), systemSms(BINH));
        assertEquals(List.of("1:Hello from Anna"), appMessages(ANNA));
        assertEquals(3, folder(ANNA));
    }

    // ---- rules and error paths ----

    @Test
    public void numbersThatCannotBePrivateAreRefused() throws Exception {
        AppRunner.startApp();
        // The blacklist is loaded synchronously before a rule with type 2 and options 1 is added
        // for one number.
        Blacklist.initSynchronous(app);
        BlacklistItem rule = new BlacklistItem();
        rule.setType(2);
        rule.setOptions(1);
        rule.setRule("0909999999");
        rule.setTag("");
        assertTrue(Blacklist.add(app, rule));
        try {
            PrivateNumberActivity numbers = openNumbersDirectly();
            // The international spelling of the blocked number must still match the rule and be
            // refused with a toast.
            typeNumber(numbers, "+84 909 999 999");
            assertEquals(app.getString(R.string.can_not_add_private_from_blacklist),
                    ShadowToast.getTextOfLatestToast());

            numbers.findViewById(R.id.add_number_textview).performClick();
            Dialog input = waitForDialog(R.id.input_field);
            ((EditText) input.findViewById(R.id.input_field)).setText("09");
            input.findViewById(R.id.btnOk).performClick();
            AppRunner.idle();
            assertTrue(input.isShowing());
            assertEquals(View.VISIBLE, input.findViewById(R.id.error_field).getVisibility());
            input.findViewById(R.id.btnCancel).performClick();
            assertEquals(List.of(), MmsProviderContract.PrivateAddresses.getAllAddresses(app));

            typeNumber(numbers, ANNA);
            // A dashed spelling of a number already private is refused with
            // can_not_add_private_from_existed, leaving a single entry.
            typeNumber(numbers, "090-111-1111");
            assertEquals(app.getString(R.string.can_not_add_private_from_existed),
                    ShadowToast.getTextOfLatestToast());
            assertEquals(List.of(ANNA), MmsProviderContract.PrivateAddresses.getAllAddresses(app));
        } finally {
            // Removes the rule even when an assertion above fails.
            Blacklist.remove(app, "0909999999");
        }
    }

    @Test
    public void pinSetupRejectsAMismatchedConfirmationAndABadEmail() throws Exception {
        // ACTION_FORCE_SETUP starts the screen straight in setup mode.
        PasswordActivity pin = Robolectric.buildActivity(PasswordActivity.class,
                new Intent(app, PasswordActivity.class).setAction(PasswordActivity.ACTION_FORCE_SETUP)).setup().get();
        // Confirming 1235 against 1234 shows wrong_confirm and stores nothing; after 1500 ms of
        // looper time the screen asks for a new PIN again.
        press(pin, "1234");
        press(pin, "1235");
        assertEquals(app.getString(R.string.wrong_confirm), warning(pin));
        assertNull(PasswordActivity.getPassword(app));
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(app.getString(R.string.setup_new_password), warning(pin));

        // a slip is taken back with Del
        press(pin, "2460");
        // Trace: 2460 is the new PIN; the confirmation 25 is cut back to 2 by Del and 460
        // completes 2460, so the match stores the MD5 of 2460.
        press(pin, "25");
        pin.findViewById(R.id.btnDel).performClick();
        press(pin, "460");
        assertEquals(Md5Util.md5Hex("2460"), PasswordActivity.getPassword(app));

        ((EditText) pin.findViewById(R.id.edittext_email)).setText("me@");
        // An address with no domain shows the error text, keeps the screen open and saves nothing.
        pin.findViewById(R.id.btn_email_ok).performClick();
        assertEquals(View.VISIBLE, pin.findViewById(R.id.text_error).getVisibility());
        assertFalse(pin.isFinishing());
        assertNull(PrivateBoxSettingActivity.getRecoveringEmailAddress(app));
    }

    @Test
    public void privatePageAsksOnceOnResumeAndBackOnThePinScreenLocksIt() throws Exception {
        AppRunner.startApp();
        // A second MainActivity with its own controller so the test can drive pause, stop,
        // restart, start and resume; AppRunner.follow returns the activity to use.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = (MainActivity) AppRunner.follow(controller);
        setPinFromTheDrawer(main, "1234");

        // the user leaves the app and comes back to the private box
        controller.pause().stop().restart().start().resume();
        // Returning to the private page records exactly one PIN request.
        AppRunner.idle();
        ShadowActivity.IntentForResult asked = askedFor(main, PasswordActivity.class, 9001);
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        PasswordActivity pin = Robolectric.buildActivity(PasswordActivity.class, asked.intent).setup().get();
        // The back button finishes with RESULT_CANCELED, and MainActivity drops to page 0.
        pin.findViewById(R.id.btnBack).performClick();
        assertTrue(pin.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pin).getResultCode());
        answer(main, asked, pin);
        assertEquals(0, main.getCurrentPage());
    }

    // ---- driving the screens ----

    /** Opens the private box from the drawer and sets the PIN that it asks for. */
    private void setPinFromTheDrawer(MainActivity main, String digits) throws Exception {
        // Expects no PIN yet: the same digits twice, the e-mail skipped, leaving MainActivity on
        // page 1.
        main.findViewById(R.id.nav_privatebox).performClick();
        AppRunner.idle();
        ShadowActivity.IntentForResult asked = askedFor(main, PasswordActivity.class, 9001);
        PasswordActivity pin = Robolectric.buildActivity(PasswordActivity.class, asked.intent).setup().get();
        press(pin, digits);
        press(pin, digits);
        pin.findViewById(R.id.btn_email_later).performClick();
        answer(main, asked, pin);
        assertEquals(1, main.getCurrentPage());
    }

    /** The private numbers screen, opened as MainActivity's private box opens it. */
    /** Makes Anna's number private, then opens its conversation from its row in the private numbers. */
    private Activity openPrivateConversationOfAnna() throws Exception {
        // Stores one received message, makes ANNA private and waits for it to leave the system
        // store before tapping the row's contact area, which requests the private compose screen
        // with code 9000.
        AppRunner.insertSms("inbox", ANNA, "Hello from Anna", 1000000L, 1, 0);
        AppRunner.startApp();
        PrivateNumberActivity numbers = openNumbersDirectly();
        typeNumber(numbers, ANNA);
        AppRunner.waitFor(() -> systemSms(ANNA).isEmpty());
        row(numbers, ANNA).findViewById(R.id.layout_contact).performClick();
        AppRunner.idle();
        ShadowActivity.IntentForResult asked = askedFor(numbers, PrivateComposeMessagesActivity.class, 9000);
        return AppRunner.open(asked.intent);
    }

    private PrivateNumberActivity openNumbersDirectly() throws Exception {
        // Opens the numbers screen with extra_private_box set to true, without going through
        // MainActivity.
        return (PrivateNumberActivity) AppRunner.open(
                new Intent(app, PrivateNumberActivity.class).putExtra("extra_private_box", true));
    }

    /** Types a number into the "add a private number" dialog and confirms it. */
    private static void typeNumber(PrivateNumberActivity numbers, String number) throws Exception {
        // Waits until a dialog with an input field shows, then types and confirms; the caller
        // checks whether the number was stored, refused by toast or rejected in the dialog.
        numbers.findViewById(R.id.add_number_textview).performClick();
        Dialog input = waitForDialog(R.id.input_field);
        ((EditText) input.findViewById(R.id.input_field)).setText(number);
        input.findViewById(R.id.btnOk).performClick();
        AppRunner.idle();
    }

    private static View row(PrivateNumberActivity numbers, String address) {
        return rowOf((ListView) numbers.findViewById(R.id.list_privatebox_numbers), address);
    }

    private static View rowOf(ListView list, String address) {
        // Only attached child views are searched, so a row scrolled out of the list is not found;
        // the error lists the texts that were visible.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppRunner.visibleTexts(list.getChildAt(i)).contains(address)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(address + " not in " + AppRunner.visibleTexts(list));
    }

    private static void press(Activity pin, String digits) {
        // The array is indexed by digit value: c - '0' turns '7' into 7, so btn7 is clicked.
        int[] ids = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7,
                R.id.btn8, R.id.btn9};
        for (char c : digits.toCharArray()) {
            pin.findViewById(ids[c - '0']).performClick();
        }
        // Advances the main looper 300 ms after the digits so work posted with a delay runs before
        // the prompt is read.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    private static String warning(Activity pin) {
        return ((TextView) pin.findViewById(R.id.textWarning)).getText().toString();
    }

    /** The one activity that the caller asked for, checked for its class and request code. */
    private static ShadowActivity.IntentForResult askedFor(Activity caller, Class<?> cls, int requestCode) {
        // Consumes the next recorded request; a further call returns the one after it, or null.
        ShadowActivity.IntentForResult asked = shadowOf(caller).getNextStartedActivityForResult();
        assertNotNull(cls.getSimpleName() + " not started", asked);
        assertEquals(cls.getName(), asked.intent.getComponent().getClassName());
        assertEquals(requestCode, asked.requestCode);
        return asked;
    }

    /** Hands the activity's result back to the one that asked for it, as Android does. */
    private static void answer(Activity caller, ShadowActivity.IntentForResult asked, Activity called) {
        // Idling afterwards lets the caller react to the result before the test asserts.
        shadowOf(caller).receiveResult(asked.intent, shadowOf(called).getResultCode(),
                shadowOf(called).getResultIntent());
        AppRunner.idle();
    }

    private static List<String> pageTexts(MainActivity main) {
        // Visible texts of the fragment MainActivity currently shows, taken as a support Fragment.
        return AppRunner.visibleTexts(((Fragment) main.getCurrentFragment()).getView());
    }

    private static Dialog waitForDialog(int viewId) throws InterruptedException {
        // Requires the latest dialog to be showing and to contain the view, which tells the input
        // dialog apart from a confirmation dialog.
        AppRunner.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    // ---- the stores ----

    private void person(String name, String number) {
        // A contact row, then a phone data row linked by contact_id; data1 and data2 are the
        // number and type columns of a Phone row.
        ContentValues c = new ContentValues();
        c.put("display_name", name);
        long id = android.content.ContentUris.parseId(
                app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, c));
        ContentValues d = new ContentValues();
        d.put("contact_id", id);
        d.put("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        d.put("data1", number);
        d.put("data2", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, d);
    }

    /** "type:body" of the system SMS store's rows for the address (1 received, 2 sent), oldest first. */
    private List<String> systemSms(String address) {
        List<String> rows = new ArrayList<>();
        // Matches the address exactly, so rows stored under another spelling are not counted.
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://sms"), new String[] {"type", "body"},
                "address = ?", new String[] {address}, "date ASC")) {
            while (c.moveToNext()) {
                rows.add(c.getInt(0) + ":" + c.getString(1));
            }
        }
        return rows;
    }

    /** "is_private:body" of the app's messages with the address, oldest first. */
    private List<String> appMessages(String address) {
        List<String> rows = new ArrayList<>();
        // Matches the participant column exactly, oldest first by date.
        try (Cursor c = app.getContentResolver().query(MmsProviderContract.Messages.contentUri,
                new String[] {"is_private", "body"}, "participant = ?", new String[] {address}, "date ASC")) {
            while (c.moveToNext()) {
                rows.add(c.getInt(0) + ":" + c.getString(1));
            }
        }
        return rows;
    }

    /** The folder of the app's conversation with the address (0 inbox, 3 private). */
    private int folder(String address) {
        // Fails when no conversation has exactly this address as its participants.
        try (Cursor c = app.getContentResolver().query(MmsProviderContract.Conversations.conversationsUri,
                new String[] {"folder"}, "participants = ?", new String[] {address}, null)) {
            assertTrue(address, c.moveToFirst());
            return c.getInt(0);
        }
    }

}
