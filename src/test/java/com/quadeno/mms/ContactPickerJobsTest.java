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
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.quadeno.mms.providers.SyncPreferences;
import com.quadeno.mms.ui.ComposeMessageActivity;
import com.quadeno.mms.ui.RecipientsEditor;
import com.quadeno.mms.ui.custom.ContactPickerActivity;
import com.quadeno.mms.ui.custom.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Issue 15: the contact picker (compose screen, private numbers) and the conversation wallpapers. */
@RunWith(RobolectricTestRunner.class)
public class ContactPickerJobsTest {
    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppRunner.installSystemStores();
    }

    /** A person in the contacts store with one mobile number; returns the contact id. */
    private long person(String name, String number, boolean starred) {
        ContentValues c = new ContentValues();
        c.put("display_name", name);
        c.put("starred", starred ? 1 : 0);
        long id = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, c));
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
        ContentValues g = new ContentValues();
        g.put("title", title);
        g.put("account_name", "me@example.com");
        g.put("account_type", "com.google");
        long id = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, g));
        for (long member : members) {
            ContentValues d = new ContentValues();
            d.put("contact_id", member);
            d.put("mimetype", GroupMembership.CONTENT_ITEM_TYPE);
            d.put("data1", id);
            app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, d);
        }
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
        AppRunner.idle();
        return (MainActivity) top;
    }

    /** The next activity of this app that the activity started, or null. */
    private static Intent next(Activity activity) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        return started == null || started.intent.getComponent() == null ? null : started.intent;
    }

    private static Activity open(Intent intent) throws Exception {
        return AppRunner.follow(Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
    }

    /** Hands the activity's result back to the one that asked for it, as Android does. */
    private static void answer(Activity caller, Activity called) {
        ShadowActivity.IntentForResult asked = shadowOf(caller).getNextStartedActivityForResult();
        shadowOf(caller).receiveResult(asked != null ? asked.intent : called.getIntent(),
                shadowOf(called).getResultCode(), shadowOf(called).getResultIntent());
        AppRunner.idle();
    }

    /** The list of a page of the picker's pager (0 people, 1 favourites, 2 groups). */
    private static ListView page(Activity picker, int page, int listId) {
        ViewPager pager = (ViewPager) picker.findViewById(R.id.pager);
        View found = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getLeft() == page * pager.getWidth() && child.findViewById(listId) != null) {
                found = child.findViewById(listId);
            }
        }
        return (ListView) found;
    }

    private static ListView people(Activity picker) {
        return page(picker, 0, R.id.listContact);
    }

    @Test
    public void race() throws Exception {
        for (int k = 0; k < 6; k++) person("P" + k, "090100000" + k, k % 2 == 0);
        int npe = 0;
        for (int k = 0; k < 150; k++) {
            try {
                ContactPickerActivity p = Robolectric.buildActivity(ContactPickerActivity.class).setup().get();
                long end = System.currentTimeMillis() + 3000;
                while (System.currentTimeMillis() < end && (people(p) == null || people(p).getCount() < 12)) {
                    ShadowLooper.idleMainLooper(5, TimeUnit.MILLISECONDS);
                    Thread.sleep(1);
                }
                if (people(p).getCount() < 12) System.out.println("RACE short " + people(p).getCount());
            } catch (NullPointerException e) {
                npe++;
                e.printStackTrace();
            }
        }
        System.out.println("RACE npe=" + npe);
    }

    @Test
    public void explore() throws Exception {
        long anh = person("Ánh Nguyễn", "0901111111", false);
        long binh = person("Bình Trần", "0902222222", true);
        long an = person("An Lê", "0903333333", false);
        long dung = person("Dũng Phạm", "0904444444", false);
        group("Team", dung);
        MainActivity main = startApp();
        main.findViewById(R.id.fabCompose).performClick();
        AppRunner.idle();
        Activity compose = open(next(main));
        assertTrue(shadowOf(compose).clickMenuItem(4));
        Intent pick = next(compose);
        System.out.println("PICK " + pick);
        ContactPickerActivity picker = (ContactPickerActivity) open(pick);
        waitUntil(() -> people(picker).getCount() > 0);
        AppRunner.idle();
        System.out.println("PEOPLE " + AppRunner.visibleTexts(people(picker)));
        picker.searchView.setQuery("anh", false);
        waitUntil(() -> people(picker).getCount() == 2);
        System.out.println("FILTERED " + AppRunner.visibleTexts(people(picker)));
        shadowOf(people(picker)).performItemClick(1);
        picker.searchView.setQuery("", false);
        waitUntil(() -> people(picker).getCount() == 7);
        shadowOf(people(picker)).performItemClick(4);
        ((ViewPager) picker.findViewById(R.id.pager)).setCurrentItem(2);
        AppRunner.idle();
        ListView groups = page(picker, 2, R.id.listView);
        waitUntil(() -> groups.getCount() == 1);
        System.out.println("GROUPS " + AppRunner.visibleTexts(groups));
        shadowOf(groups).performItemClick(0);
        waitUntil(() -> picker.getSelectedCount() == 3);
        System.out.println("TITLE " + picker.getSupportActionBar().getTitle());
        shadowOf(picker).clickMenuItem(R.id.action_done);
        assertTrue(picker.isFinishing());
        answer(compose, picker);
        RecipientsEditor to = (RecipientsEditor) compose.findViewById(R.id.recipients_editor);
        waitUntil(() -> to.getRecipientList().size() == 3);
        System.out.println("CHIPS " + to.getRecipientList());
    }
}
