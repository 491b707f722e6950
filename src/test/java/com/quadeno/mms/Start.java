package com.quadeno.mms;

import android.app.Activity;
import android.app.Dialog;

import app.backup3.DriveUrls;
import app.prefs.PrefUtils;
import app.prefs.ServerPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import standin.AppServer;
import standin.DriveServer;

/**
 * The start command (see README): runs the app from its launcher, or the activity named by
 * -Dstart.activity, follows what it starts, saves the top screen as target/start-NAME.png and prints
 * its visible texts. The stand-in servers run meanwhile, and the app's settings point at them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        AppRunner.installSystemStores();
        // The stand-ins for the app's servers and for Google Drive, and the settings that point there.
        AppServer server = new AppServer();
        DriveServer drive = new DriveServer();
        PrefUtils.putString(RuntimeEnvironment.getApplication(), ServerPrefs.KEY_SERVER_BASE_URL, server.baseUrl());
        PrefUtils.putString(RuntimeEnvironment.getApplication(), DriveUrls.KEY_DRIVE_BASE_URL, drive.baseUrl());
        String name = System.getProperty("start.activity", "");
        Activity activity = AppRunner.start(name.isEmpty() ? AppRunner.launcherActivity() : name);
        File png = new File("target/start-" + activity.getClass().getSimpleName() + ".png");
        AppRunner.screenshot(activity.getWindow().getDecorView(), png);
        System.out.println("Top screen: " + activity.getClass().getName() + " -> " + png);
        System.out.println("Texts: " + AppRunner.visibleTexts(activity.getWindow().getDecorView()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + AppRunner.visibleTexts(dialog.getWindow().getDecorView()));
        }
        server.stop();
        drive.stop();
    }
}
