/*
 * Application subclass that prepares shared messaging state when the process starts and hands out
 * helpers built on demand. onCreate publishes the instance, writes preference defaults and
 * resolves a country code. It then initialises conversation and contact data, registers receivers,
 * restores databases once and calls startBackgroundInit. Last, it restores schedules and starts
 * WorkerService for scheduled work. The PDU loader, thumbnail manager and DRM client are each
 * built on first request, and onLowMemory clears the two caches only if they exist.
 */
package com.quadeno.mms;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.drm.DrmManagerClient;
import android.location.Country;
import android.location.CountryDetector;
import android.location.CountryListener;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.quadeno.callsmsblocker.Blacklist;
import com.quadeno.callsmsblocker.GlobalTrustlist;
import com.quadeno.callsmsblocker.Whitelist;
import com.quadeno.callsmsblocker.data.Regex;
import com.quadeno.callsmsblocker.db.Archive;
import com.quadeno.callsmsblocker.util.DatabaseManager;
import com.quadeno.callsmsblocker.util.LabanToolboxBlockRuleImporter;
import com.quadeno.mms.backend.WorkerService;
import com.quadeno.mms.schedule.ScheduleSmsService;
import com.quadeno.mms.transaction.MessagingNotification;
import com.quadeno.mms.transaction.MmsSystemEventReceiver;
import com.quadeno.mms.ui.DateFormatter;

import app.util.ContactCache;
import app.util.ElapsedTimer;
import app.util.PduLoaderManager;
import app.util.StartupRestorer;
import app.util.ThumbnailManager;

import app.prefs.PrefUtils;
import app.util.BaseLoaderManager;

import app.model.Conversation;
import app.model.Conversation2;

public class MmsApp extends Application {
    static {
        // Runs once when the class is loaded, before onCreate.
        ElapsedTimer.start();
    }

    private PduLoaderManager mPduLoaderManager;
    private ThumbnailManager mThumbnailManager;
    private DrmManagerClient mDrmManagerClient;
    /**
     * Filled in onCreate, with a fallback when detection yields nothing, and overwritten whenever
     * the listener reports a non-null country.
     */
    private String countryCode;

    private static MmsApp sInstance = null;

    /**
     * Returns null until onCreate has stored the instance.
     */
    public static synchronized MmsApp getInstance() {
        return sInstance;
    }

    /**
     * Loads the block lists (blacklist, whitelist, regex, trust list) before returning, since screens
     * and the SMS receiver use them at once; then runs the archive and importer setup one after
     * another on a low-priority thread, so onCreate does not wait for them.
     */
    private void startBackgroundInit() {
        Blacklist.initSynchronous(this);
        Whitelist.initSynchronous(this);
        Regex.initSynchronous(this);
        GlobalTrustlist.initSynchronous(this);

        Thread initThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Context context = MmsApp.this;

                Archive.initSynchronous(context);

                new LabanToolboxBlockRuleImporter().checkAndStartImportSynchronous(context);

                // Initialised last, only after the archive and the rule import have finished on
                // this thread.
                BaseLoaderManager.initialize(context);
            }
        });
        initThread.setPriority(Thread.MIN_PRIORITY);
        initThread.start();
    }

    public String getCountryCode() {
        return countryCode;
    }

    public DrmManagerClient getDrmManagerClient() {
        // Created on the first call and reused afterwards; the PDU loader and thumbnail getters
        // below follow the same pattern.
        if (mDrmManagerClient == null) {
            mDrmManagerClient = new DrmManagerClient(getApplicationContext());
        }
        return mDrmManagerClient;
    }

    public PduLoaderManager getPduLoaderManager() {
        if (mPduLoaderManager == null) {
            mPduLoaderManager = new PduLoaderManager(this);
        }
        return mPduLoaderManager;
    }

    public ThumbnailManager getThumbnailManager() {
        if (mThumbnailManager == null) {
            mThumbnailManager = new ThumbnailManager(this);
        }
        return mThumbnailManager;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds date formatting so that date text follows the new configuration.
        DateFormatter.refresh(this);
    }

    @Override
    public void onCreate() {
        ElapsedTimer timer = ElapsedTimer.start();
        timer.disable();
        super.onCreate();
        timer.logElapsed("APP ONCREATE");
        // Stored before any of the init steps below, so getInstance is non-null while they run.
        sInstance = this;
        // With readAgain false, the XML defaults are applied only the first time, and values the
        // user already set are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        timer.logElapsed("APP SET DEFAULT VALUES");
        // check country
        CountryDetector countryDetector = (CountryDetector) getSystemService(Context.COUNTRY_DETECTOR);
        CountryListener countryListener = new CountryListener() {
            @Override
            public synchronized void onCountryDetected(Country country) {
                if (country != null) {
                    countryCode = country.getCountryIso();
                }
            }
        };
        // Later country updates arrive on the main thread.
        countryDetector.addCountryListener(countryListener, getMainLooper());
        // An immediate detection result overrides anything the listener set; detectCountry is
        // called a second time to read its ISO code.
        if (countryDetector.detectCountry() != null) {
            countryCode = countryDetector.detectCountry().getCountryIso();
        }

        // Covers both no detection and an empty ISO code, so onCreate finishes with a non-empty
        // value.
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = "VN";
        }
        timer.logElapsed("APP DETECT COUNTRY");

        Conversation.init(this);
        Conversation2.init(this);

        ContactCache.preload(this);
        MessagingNotification.registerReceivers(this);
        MmsSystemEventReceiver.register(this);

        timer.logElapsed("APP INIT 1");

        DatabaseManager.setBackupFolderName("LabanSms");
        final Context context = this;
        // Runs once per install; the flag is written only after restoreAllDatabases returns, so if
        // the restore throws, the next start tries again.
        if (!PrefUtils.getBoolean(context, "RESTORED_DATABASE", false)) {
            DatabaseManager.restoreAllDatabases(context);
            PrefUtils.putBoolean(context, "RESTORED_DATABASE", true);
        }
        timer.logElapsed("APP INIT 2");

        // Placed after the one-time restore, so the block lists and archive are set up only once
        // that step has finished.
        startBackgroundInit();

        timer.logElapsed("APP INIT 3.1");
        ScheduleSmsService.restoreAll(this);
        StartupRestorer.restore(this);
        // The action string must equal the one WorkerService checks; any other action is ignored
        // there.
        startService(new Intent(this, WorkerService.class).setAction("WorkerService.ACTION_DO_SCHEDULED_WORK"));
        timer.logElapsed("APP INIT 3.2");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mPduLoaderManager != null) {
            // Null checks avoid building a cache only to clear it.
            mPduLoaderManager.clear();
        }

        if (mThumbnailManager != null) {
            mThumbnailManager.clear();
        }
    }
}
