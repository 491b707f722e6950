/*
 * Starts the app under Robolectric with the system stores installed. One test follows the launcher
 * to the conversation list. The other opens every activity the manifest declares, collecting each
 * failure instead of stopping at the first, so one run reports all broken screens.
 */
package com.quadeno.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.quadeno.mms.ui.custom.MainActivity;
import com.quadeno.mms.ui.custom.SpamDetailsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The app starts from its launcher, and every activity of the manifest opens. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Before
    public void setUp() {
        // Each test needs the SMS, MMS-SMS and contacts providers registered before any activity
        // queries them.
        AppRunner.installSystemStores();
    }

    @Test
    public void launcherLeadsToTheConversationList() throws Exception {
        Activity top = AppRunner.start(AppRunner.launcherActivity());
        assertEquals(MainActivity.class, top.getClass());
        // The list page is known by its visible "Inbox" text, not by a view id.
        assertTrue(AppRunner.visibleTexts(top.getWindow().getDecorView()).contains("Inbox"));
    }

    @Test
    public void everyActivityOpens() throws Exception {
        ActivityInfo[] activities = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(),
                        PackageManager.GET_ACTIVITIES).activities;
        List<String> failed = new ArrayList<>();
        for (ActivityInfo info : activities) {
            // An activity-alias names its real class in targetActivity, and only that class can be
            // built, so the alias's own name is replaced.
            String name = info.targetActivity != null ? info.targetActivity : info.name;
            try {
                // SpamDetailsActivity is built from createIntent with thread 1 and a number,
                // because a plain start without those extras is not how the app opens it.
                if (name.equals(SpamDetailsActivity.class.getName())) {
                    // The spam box opens it for a thread.
                    AppRunner.follow(Robolectric.buildActivity(SpamDetailsActivity.class, SpamDetailsActivity
                            .createIntent(RuntimeEnvironment.getApplication(), 1, "0901234567")).setup());
                } else {
                    AppRunner.start(name);
                }
            } catch (Throwable e) {
                failed.add(name + ": " + e);
                e.printStackTrace();
            }
        }
        // Comparing against an empty list makes the failure message print every failing activity
        // with its exception.
        assertEquals(new ArrayList<String>(), failed);
    }
}
