/*
 * Remembers which cloud service backs the screen and exposes its BackupStore to subclasses,
 * restoring the choice from the KEY_CLOUD_SETUP preference on start.
 */
package com.quadeno.mms.backup.sms;

import android.annotation.SuppressLint;

import app.backup.BackupStore;
import app.backup2.BackupRepository;
import app.backup3.DriveBackupStore;

import com.quadeno.mms.ui.BaseTransitionActivity;

import app.prefs.PrefUtils;

@SuppressLint("Registered")
public abstract class BaseCloudActivity extends BaseTransitionActivity {

    protected boolean cloudSetUp = false;
    protected BackupStore cloudBackup;

    protected boolean isCloudSetUp() {
        return cloudSetUp;
    }

    /**
     * Any service name marks cloud as set up, but only the two known names assign cloudBackup.
     */
    protected void setupCloud(String service) {
        cloudSetUp = true;
        if ("GOOGLEDRIVE".equals(service)) {
            cloudBackup = DriveBackupStore.getInstance(this);
        } else if ("DROPBOX".equals(service)) {
            cloudBackup = BackupRepository.getInstance(this);
        }
    }

    protected void clearCloudSetup() {
        // Removes saved setup and auth preferences and resets both stores; cloudBackup keeps its
        // old reference.
        PrefUtils.remove(this, "KEY_CLOUD_SETUP");
        PrefUtils.remove(this, "KEY_AUTH_INFO");
        BackupRepository.resetInstance();
        DriveBackupStore.reset(this);
        cloudSetUp = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Preferences are read only while cloud is unset, so later starts keep the current store.
        if (!isCloudSetUp()) {
            String setup = PrefUtils.getString(this, "KEY_CLOUD_SETUP", null);
            if ("GOOGLEDRIVE".equals(setup)) {
                setupCloud("GOOGLEDRIVE");
            } else if ("DROPBOX".equals(setup)) {
                setupCloud("DROPBOX");
            }
        }
    }
}
