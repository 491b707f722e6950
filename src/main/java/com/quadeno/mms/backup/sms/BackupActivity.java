/*
 * Drives the SMS backup screen, whose three pager tabs show local backups, cloud backups and a
 * scheduled-backup setting. Tapping a backup opens a restore confirmation. The restore may first
 * detour through password setup (request 3003) or the default-SMS-app prompt (request 3001) before
 * restoreBackup starts a static RestoreTask, whose callbacks drive the shared progress dialog.
 * Long-pressing a backup deletes it in the background and removes it from its list's adapter.
 * onStart reloads the local list and, when BaseCloudActivity reports a configured service, the
 * cloud list; cloud sign-in (request 3002) and sign-out both re-run onStart to refresh.
 */
package com.quadeno.mms.backup.sms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import app.backup.BackupItem;
import app.backup.BackupSchedule;
import app.backup4.BackupRecord;
import app.backup4.SmsBackupStorage;
import app.backupdialog.BackupLoadingDialog;
import app.backupdialog.CloudServiceDialog;
import app.backupdialog.RestoreDialog;
import app.logging.ActionLogger;
import app.logging.StatLogger;
import app.task.ErrorAwareTask;
import app.task.RestoreTask;
import app.task.ScheduledBackupTask;
import app.util.IoUtils;

import model.MessageRecord;

import com.quadeno.callsmsblocker.backend.NetworkUtils;
import com.quadeno.mms.MmsApp;
import com.quadeno.mms.R;
import com.quadeno.mms.providers.MmsProviderContract;
import com.quadeno.mms.ui.PasswordActivity;
import com.quadeno.mms.view.MmsDialog;
import com.quadeno.mms.view.NewRobotoTextView;
import com.quadeno.mms.view.PagerSlidingTabStrip;

import statusbar.StatusBarUtils;

import app.backup.client.BackupException;

import java.io.IOException;
import java.util.List;

/**
 * Acts as the item click, long-click and button click listener for both lists and every button,
 * telling sources apart by parent list or view id.
 */
public class BackupActivity extends BaseCloudActivity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, View.OnClickListener {

    /**
     * Static so a running restore outlives activity recreation; onResume re-attaches it to the new
     * instance with setContext and shows progress again.
     */
    private static RestoreTask restoreTask;
    /**
     * Together with pendingMode, holds the backup and flags while PasswordActivity runs under
     * request 3003, and onActivityResult reads them back.
     */
    private BackupItem pendingBackup; // for check password
    private int pendingMode; // for check password
    private ListView localList;
    private ListView cloudList;
    private HistoryAdapter localAdapter;
    private HistoryAdapter cloudAdapter;
    private BackupStorage.SchedulePrefs scheduleManager;
    private TextView timeView;
    /**
     * Null when SmsBackupStorage threw IOException; onStart then shows an error in the local empty
     * view instead of loading.
     */
    private SmsBackupStorage localStorage;
    private ViewPager pager;
    /**
     * Null whenever no progress dialog is showing, because dismissProgress clears it, and
     * showProgress then creates a new one.
     */
    private BackupLoadingDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {

            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setTitle(R.string.backup_restore);

            actionbar.setBackgroundDrawable(getResources().getDrawable(R.color.color_backup_restore));
            actionbar.setElevation(0.0f);
        }
        StatusBarUtils.setStatusBarColor(this, getResources().getColor(R.color.color_backup_restore));
        scheduleManager = BackupStorage.SchedulePrefs.getInstance(this);
        localList = (ListView) findViewById(R.id.list_backups);
        cloudList = (ListView) findViewById(R.id.list_cloud_backup);
        localList.setOnItemClickListener(this);
        localList.setOnItemLongClickListener(this);
        localList.setEmptyView(findViewById(R.id.text_empty_local));
        localList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        cloudList.setOnItemClickListener(this);
        cloudList.setOnItemLongClickListener(this);
        cloudList.setEmptyView(findViewById(R.id.view_empty_cloud));
        // The footer is added as not selectable, so clicks on it are not delivered to onItemClick.
        cloudList.addFooterView(getLayoutInflater().inflate(R.layout.bk_restore_cloud_footer, null), null, false);
        cloudList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        timeView = (TextView) findViewById(R.id.tvTime);
        timeView.setText(scheduleManager.getSchedule().describeSchedule(this));

        findViewById(R.id.btn_cloud_sign_out).setOnClickListener(this);
        findViewById(R.id.btn_cloud_empty_sign_out).setOnClickListener(this);
        findViewById(R.id.btn_cloud_setup).setOnClickListener(this);
        findViewById(R.id.btn_backup).setOnClickListener(this);
        findViewById(R.id.llCycle).setOnClickListener(this);
        findViewById(R.id.view_schedule_stage).setOnClickListener(this);

        CompoundButton toggle = (CompoundButton) findViewById(R.id.swSchedule);
        // The switch state comes from stored prefs. The listener is attached only after
        // setChecked, so restoring the state neither reschedules the alarm nor logs an action.
        if (scheduleManager.isScheduleOn()) {
            toggle.setChecked(true);
        } else {
            findViewById(R.id.llScheduleContent).setVisibility(View.GONE);
        }
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                // Turning on schedules the alarm at the stored hour and minute; turning off
                // cancels it. The on/off flag is saved after either path.
                if (checked) {
                    ScheduledBackupTask.scheduleAt(getApplicationContext(),
                            scheduleManager.getSchedule().getHour(),
                            scheduleManager.getSchedule().getMinute());
                    findViewById(R.id.llScheduleContent).setVisibility(View.VISIBLE);
                } else {
                    ScheduledBackupTask.cancelBackup(getApplicationContext());
                    findViewById(R.id.llScheduleContent).setVisibility(View.GONE);
                }
                scheduleManager.setScheduleOn(checked);
                if (checked)
                    ActionLogger.log(BackupActivity.this, "1110301");
                else
                    ActionLogger.log(BackupActivity.this, "1110302");
            }
        });
        try {
            localStorage = new SmsBackupStorage(this);
        } catch (IOException e) {
            localStorage = null; // external storage not available
        }
        localAdapter = new HistoryAdapter(this);
        // A null source is passed when storage is unavailable; onStart then never calls
        // loadHistory on this adapter.
        localAdapter.setSource(localStorage);
        localList.setAdapter(localAdapter);

        pager = (ViewPager) findViewById(R.id.pager_backup);
        // Keeps all three pages attached, so the pager never has to destroy them; the adapter only
        // hands back views that already live in the layout.
        pager.setOffscreenPageLimit(3);
        pager.setAdapter(new TabPagerAdapter());

        PagerSlidingTabStrip mTabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        mTabs.setDeactivateTextColor(0x60ffffff);
        mTabs.setIndicatorHeight(getResources().getDimensionPixelSize(R.dimen.bk_res_sms_tab_height));
        mTabs.setIndicatorColor(0xffffffff);
        mTabs.setAllCaps(false);
        mTabs.setShouldExpand(true);
        mTabs.setViewPager(pager);
        mTabs.setTabSwitch(true);
        mTabs.setAllCaps(true);
        mTabs.setTextSize(getResources().getDimensionPixelSize(R.dimen.tab_text_size));
        mTabs.setTypeface(NewRobotoTextView.getTypeface(this, "medium"), 0);

        showLastSchedule();

        privateBox = false;
    }

    /**
     * Maps positions 0, 1 and 2 to the local, cloud and schedule views already inside
     * activity_backup instead of inflating pages. isViewFromObject matches by identity because
     * instantiateItem returns the view itself.
     */
    private class TabPagerAdapter extends PagerAdapter {

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.local);
                case 1:
                    return getString(R.string.cloud);
                case 2:
                    return getString(R.string.schedule);
                default:
                    return super.getPageTitle(position);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            switch (position) {
                case 0:
                    return findViewById(R.id.layout_backup);
                case 1:
                    return findViewById(R.id.switcher_cloud);
                case 2:
                    return findViewById(R.id.layout_schedule);
                default:
                    return super.instantiateItem(container, position);
            }
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public boolean isViewFromObject(View view, Object item) {
            return view == item;
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
        if (parent == localList || parent == cloudList) {
            final BackupItem backup = (BackupItem) parent.getItemAtPosition(position);
            RestoreDialog.showRestoreConfirm(this, backup, new RestoreDialog.RestoreListener() {
                @Override
                public void apply(int flags) {
                    // Backups holding private messages go through the password check first; others
                    // restore at once.
                    if (backup.getPrivateCount() > 0) {
                        checkPasswordThenRestore(backup, flags);
                    } else {
                        restoreBackup(backup, flags);
                    }
                    // Bit 16 of flags picks which of each list's two codes is logged, e.g. flags
                    // 16 from the local list logs 1110103.
                    boolean isRemove = IoUtils.hasFlag(flags, 16);
                    if (parent == localList) {
                        if (isRemove)
                            ActionLogger.log(BackupActivity.this, "1110103");
                        else
                            ActionLogger.log(BackupActivity.this, "1110102");
                    } else {
                        if (isRemove)
                            ActionLogger.log(BackupActivity.this, "1110204");
                        else
                            ActionLogger.log(BackupActivity.this, "1110203");
                    }
                }
            });
        }
    }

    /**
     * With no password set, stores the backup and flags and opens forced password setup under
     * request 3003, and onActivityResult resumes the restore whatever the outcome. With a password
     * already set, it restores immediately.
     */
    private void checkPasswordThenRestore(BackupItem backup, int flags) {
        // check password
        String pwd = PasswordActivity.getPassword(this);
        if (TextUtils.isEmpty(pwd)) {

            pendingBackup = backup;
            pendingMode = flags;

            PasswordActivity.startForceSetup(this, 3003);
        } else
            restoreBackup(backup, flags);
    }

    /**
     * Offers a single Delete item for either list. Returning true consumes the long press, so
     * onItemClick does not also open the restore dialog.
     */
    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, View view, int position, long id) {
        final BackupItem backup = (BackupItem) parent.getItemAtPosition(position);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(new String[] {
            getString(R.string.delete)
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActionLogger.log(BackupActivity.this, "1110104");
                        // parent is the ListView itself, passed on so deleteBackup can update
                        // whichever adapter backs it.
                        deleteBackup((ListView)parent, backup);
                    }
                });

        builder.show();

        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_cloud_setup:
                ActionLogger.log(this, "1110201");
                startCloudSetup();
                break;
            case R.id.btn_cloud_sign_out:
                showSignOutDialog();
                break;
            case R.id.btn_cloud_empty_sign_out:
                showSignOutDialog();
                break;
            case R.id.btn_backup:
                // The logged code depends on which tab is showing when backup is pressed; the new
                // backup screen opened is the same for every tab.
                int i = pager.getCurrentItem();
                switch (i) {
                    case 0:
                        ActionLogger.log(this, "1110101");
                        break;
                    case 1:
                        ActionLogger.log(this, "1110202");
                        break;
                    case 2:
                        ActionLogger.log(this, "1110304");
                        break;
                }
                startActivity(new Intent(this, NewBackupActivity.class));
                break;
            case R.id.llCycle:
                RecurrencePickerDialog.show(this, scheduleManager.getSchedule(), new RecurrencePickerDialog.OnRecurrencePickedListener() {
                    @Override
                    public void onRecurrencePicked(final BackupSchedule schedule) {
                        ActionLogger.log(BackupActivity.this, "1110303");
                        // A schedule with no days unchecks the switch, whose listener then cancels
                        // the alarm and hides the schedule content; this schedule is not saved.
                        if (schedule.hasNoDaysSelected()) {
                            ((CompoundButton) findViewById(R.id.swSchedule)).setChecked(false);
                        } else {
                            timeView.setText(schedule.describeSchedule(BackupActivity.this));

                            // The new schedule is compared with the stored one before setSchedule
                            // overwrites it, so the alarm is re-registered only when the time
                            // changes: 22:00 to 22:30 reschedules, while changing only the days
                            // does not.
                            if (schedule.getHour() != scheduleManager.getSchedule().getHour() ||
                                    schedule.getMinute() != scheduleManager.getSchedule().getMinute()) {
                                ScheduledBackupTask.scheduleAt(getApplicationContext(), schedule.getHour(), schedule.getMinute());
                            }
                            scheduleManager.setSchedule(schedule);
                        }
                    }
                });
                break;
            case R.id.view_schedule_stage:
                CompoundButton v = (CompoundButton) findViewById(R.id.swSchedule);
                if (v != null) {
                    // Toggling the switch fires its checked-change listener, so tapping the row
                    // behaves like tapping the switch.
                    v.setChecked(!v.isChecked());
                }
                break;
        }
    }

    @Override
    protected void onStart() {
        // super.onStart runs first so BaseCloudActivity can restore the cloud setup from
        // preferences before isCloudSetUp is read below.
        super.onStart();
        if (localStorage != null)
            localAdapter.loadHistory(null);
        else
            ((TextView) findViewById(R.id.text_empty_local)).setText(R.string.err_external_storage_not_avail);

        if (isCloudSetUp()) {
            loadCloudBackups();
        } else {
            // Without a cloud service, scheduled backups are set not to upload to the cloud.
            scheduleManager.setUploadBackupToCloud(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A restore still running from an earlier instance gets its progress dialog back and is
        // pointed at this activity, so its callbacks reach live views.
        AsyncTask task = restoreTask;
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            showProgress();
            restoreTask.setContext(this);
        }
        Button backupBtn = (Button) findViewById(R.id.btn_backup);
        // The button is disabled with an explanatory label when no message qualifies; this is
        // rechecked on each resume, so it follows messages changed elsewhere.
        if (!hasMessagesToBackup()) {
            backupBtn.setEnabled(false);
            backupBtn.setText(R.string.messages_empty_to_backup);
        } else {
            backupBtn.setEnabled(true);
            backupBtn.setText(R.string.backup_now);
        }
    }

    @Override
    protected void onPause() {
        // The dialog is dismissed while the activity is paused; onResume shows it again if the
        // restore is still running.
        dismissProgress();
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            // Uses the same action code as onBackPressed, so both ways out are logged alike.
            ActionLogger.log(this, "11107");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        ActionLogger.log(this, "11107");
        super.onBackPressed();
    }

    /**
     * Checks whether at least one message row has a type other than 3 and is not scheduled. LIMIT
     * 1 is appended to the sort clause so at most one row comes back; moveToFirst is true only if
     * that row exists, and a null cursor counts as none.
     */
    private boolean hasMessagesToBackup() {
        Cursor query = getContentResolver().query(MmsProviderContract.Messages.contentUri,
                MessageRecord.PROJECTION,
                "type <> ? AND is_scheduled =?", new String[] {
                    String.valueOf(3),
                    "0"
                }, "2 ASC LIMIT 1");
        try {
            return query != null && query.moveToFirst();
        } finally {
            IoUtils.closeQuietly(query);
        }
    }

    /**
     * When flags include bit 2, on KitKat or later, and this app is not the default SMS app, the
     * restore is deferred: the backup goes into pendingItem and the system prompt to become
     * default opens under request 3001, since from KitKat on only the default SMS app can write to
     * the SMS provider. Otherwise it builds a RestoreTask whose callbacks cast getContext() to
     * BackupActivity.
     */
    @SuppressLint("NewApi")
    private void restoreBackup(final BackupItem backup, final int flags) {
        if (IoUtils.hasFlag(flags, 2)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (!StatusBarUtils.isDefaultSmsApp(this)) {
                this.pendingItem = backup;
                // app not have permission, need get permission first.
                startActivityForResult(StatusBarUtils.getDefaultSmsAppIntent(this), 3001);
                return;
            }
        }

        // Stored in the static field before start, so onResume can re-attach it if the activity is
        // recreated mid-restore.
        restoreTask = new RestoreTask(this, flags) {

            @Override
            public void onError(Throwable exception) {
                exception.printStackTrace();
                ((BackupActivity) getContext()).dismissProgress();
                // If the activity is gone or finishing, a toast on the application context reports
                // the failure instead of a dialog tied to a dead window.
                if (isContextMissing() || ((Activity) getContext()).isFinishing()) {
                    Toast.makeText(MmsApp.getInstance().getApplicationContext(), MmsApp.getInstance().getString(R.string.restore_fail_, exception.getLocalizedMessage()), Toast.LENGTH_SHORT).show();
                    return;
                }
                final Activity activity = (Activity) getContext();
                final MmsDialog messageDialog = MmsDialog.createMessageDialog(activity,
                        activity.getString(R.string.restore_fail_, exception.getLocalizedMessage()), activity.getString(R.string.restore));
                messageDialog.setContentLayout(activity.getResources().getColor(R.color.color_backup_restore));
                messageDialog.setOkListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // OK dismisses only while the dialog is still showing and the task still
                        // has a context.
                        if (messageDialog != null && messageDialog.isShowing() && !isContextMissing()) {
                            messageDialog.dismiss();
                        }
                    }
                });
            }

            @Override
            protected void onProgressUpdate(String... values) {
                ((BackupActivity) getContext()).updateProgress(values);
            }

            @Override
            protected void onPreExecute() {
                ((BackupActivity) getContext()).showProgress();
            }

            @Override
            public void onSuccess(Void v) {
                ((BackupActivity) getContext()).dismissProgress();
                final Activity context = (Activity) getContext();
                // Same fallback as onError: a toast replaces the dialog when the activity is
                // unavailable.
                if (isContextMissing() || context.isFinishing()) {
                    Toast.makeText(MmsApp.getInstance().getApplicationContext(), R.string.restored_success_, Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
                final MmsDialog messageDialog = MmsDialog.createMessageDialog(context,
                        context.getString(R.string.restored_success_), context.getString(R.string.restore));
                messageDialog.setContentLayout(context.getResources().getColor(R.color.color_backup_restore));
                messageDialog.setOkListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (messageDialog != null && messageDialog.isShowing() && !isContextMissing()
                                && !context.isFinishing()) {
                            messageDialog.dismiss();
                        }
                    }
                });
            }
        };

        restoreTask.start(backup);
        // BackupRecord items and other items are logged under different stat codes.
        if (backup instanceof BackupRecord) {
            StatLogger.log(this, "3101");
        } else {
            StatLogger.log(this, "3202");
        }
    }

    /**
     * Deletes through the backup's own store off the UI thread and shows a processing dialog
     * meanwhile. A BackupException is caught and recorded with setError rather than thrown.
     */
    private void deleteBackup(final ListView listView, final BackupItem backup) {
        new ErrorAwareTask<Void, Void, Void>() {

            private BackupLoadingDialog loadingDialog;

            @Override
            protected void onPreExecute() {
                loadingDialog = BackupLoadingDialog.showWithMessage(BackupActivity.this, getString(R.string.processing));
            }

            @Override
            public void onError(Throwable exception) {
                // Always dismisses the loading dialog; showNetworkError shows a dialog only for
                // the network-not-connected message, and other errors are just printed.
                loadingDialog.dismiss();
                if (exception != null) {
                    exception.printStackTrace();
                    showNetworkError(exception.getMessage());
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    backup.getStore().delete(backup);
                } catch (BackupException e) {
                    e.printStackTrace();
                    setError(e);
                }
                return null;
            }

            @Override
            public void onSuccess(Void unused){
                loadingDialog.dismiss();
                // The local list's adapter is the HistoryAdapter itself. The cloud list has a
                // footer, so its ListView returns a HeaderViewListAdapter that must be unwrapped
                // to reach the HistoryAdapter.
                if(listView.getAdapter() instanceof HistoryAdapter){
                    try {
                        ((HistoryAdapter)listView.getAdapter()).remove(backup);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }else {
                    try {
                        HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) listView.getAdapter();
                        HistoryAdapter historyAdapter = (HistoryAdapter) headerViewListAdapter.getWrappedAdapter();
                        historyAdapter.remove(backup);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * The dialog is shown before it is configured. OK dismisses it and then signs out; cancel or
     * an outside touch just closes it.
     */
    private void showSignOutDialog(){
        final MmsDialog messageDialog = new MmsDialog(this);
        messageDialog.show();
        messageDialog.setContentLayout(getResources().getColor(R.color.color_backup_restore));
        messageDialog.setTitleText(R.string.dialog_sign_out_title);
        messageDialog.setMessage(R.string.dialog_sign_out_content);
        messageDialog.setCancelable(true);
        messageDialog.setCanceledOnTouchOutside(true);
        messageDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                messageDialog.dismiss();
            }
        });
        messageDialog.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                messageDialog.dismiss();
                signOutCloud();
            }
        });
    }

    /**
     * Clears stored credentials, flips the cloud page back to its setup child, then re-runs
     * onStart. With the setup preference gone, cloud stays unset, so onStart turns off cloud
     * upload for schedules.
     */
    private void signOutCloud() {
        clearCloudSetup();
        ViewSwitcher switcher = (ViewSwitcher) findViewById(R.id.switcher_cloud);
        switcher.setDisplayedChild(0);
        onStart();
    }

    /**
     * Both choices open their auth screen under request 3002, whose result re-runs onStart to pick
     * up the newly saved service.
     */
    private void startCloudSetup(){
        CloudServiceDialog.showOptions(this, new CloudServiceDialog.CloudChoiceListener() {
            @Override
            public void onDropboxSelected() {
                startActivityForResult(new Intent(BackupActivity.this, DropboxAuthActivity.class), 3002);
            }

            @Override
            public void onGoogleDriveSelected() {
                startActivityForResult(new Intent(BackupActivity.this, DriveAuthActivity.class), 3002);
            }
        });
    }

    /**
     * Shows the list child of the switcher and binds a fresh adapter to cloudBackup on each call,
     * dropping earlier cloud results.
     */
    private void loadCloudBackups() {
        ViewSwitcher switcher = (ViewSwitcher) findViewById(R.id.switcher_cloud);
        switcher.setDisplayedChild(1);

        cloudAdapter = new HistoryAdapter(BackupActivity.this);
        cloudAdapter.setSource(cloudBackup);
        cloudList.setAdapter(cloudAdapter);

        findViewById(R.id.layout_loading_cloud).setVisibility(View.VISIBLE);
        // The callback only settles the empty view: it hides the loading layout and puts either
        // the error message or the no-backup text there.
        ErrorAwareTask.Callback<List<BackupItem>> callback = new ErrorAwareTask.Callback<List<BackupItem>>() {

            TextView textView = (TextView) findViewById(R.id.text_empty_cloud);
            View loadingView = findViewById(R.id.layout_loading_cloud);

            @Override
            public void onError(Throwable exception) {
                loadingView.setVisibility(View.GONE);
                textView.setText(exception.getLocalizedMessage());
            }

            @Override
            public void onSuccess(List<BackupItem> list) {
                loadingView.setVisibility(View.GONE);
                textView.setText(R.string.no_backup_notification);
            }
        };

        // Check Client connect to Internet or not, if not, show error.
        if (!NetworkUtils.isNetworkConnected(BackupActivity.this)) {
            // When offline, the error callback runs directly, so the empty view shows the network
            // message and loadHistory is never called.
            callback.onError(new RuntimeException(getString(R.string.network_not_connected)));
            return;
        }
        cloudAdapter.loadHistory(callback);
    }

    private void showNetworkError(String error) {
        // Only the exact network-not-connected text produces a dialog. Both buttons are hidden, so
        // it closes only by back press or a touch outside, which the cancelable settings allow.
        if (error.equals(getResources().getString(R.string.network_not_connected))) {
            final MmsDialog messageDialog = new MmsDialog(BackupActivity.this);
            messageDialog.show();
            messageDialog.setCancelable(true);
            messageDialog.setCanceledOnTouchOutside(true);
            messageDialog.setContentLayout(getResources().getColor(R.color.color_backup_restore));
            messageDialog.setTitleText(R.string.network_not_available_title);
            messageDialog.setMessage(R.string.network_not_available_content);
            messageDialog.hideCancelButton();
            messageDialog.hideOkButton();
        }
    }

    private void showLastSchedule() {
        TextView lastSchedule = (TextView) findViewById(R.id.tvLastSchedule);
        // A last run time of 0 or less leaves the label with its layout text.
        if (scheduleManager.getLastScheduleRuntime() > 0) {
            lastSchedule.setText(IoUtils.formatTimestamp(getApplicationContext(), scheduleManager.getLastScheduleRuntime()));
        }
    }

    /**
     * Backup waiting on the default SMS app prompt under request 3001; kept apart from
     * pendingBackup, which waits on password setup.
     */
    private BackupItem pendingItem;

    /**
     * Re-shows the existing dialog if there is one, otherwise creates one; after dismissProgress
     * the field is null, so a new dialog is made.
     */
    public void showProgress() {
        if (progressDialog == null) {
            progressDialog = BackupLoadingDialog.showWithMessage(this, getString(R.string.please_wait));
        }
        else {
            progressDialog.show();
        }
    }

    public void updateProgress(String... values) {
        if (progressDialog != null && progressDialog.isShowing()) {
            // Only the first value is shown, and only while the dialog is showing.
            progressDialog.setLoadingText(values[0]);
        }
    }

    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data) {
        switch (reqCode) {

            case 3001:
                // Continues only if the user actually made this app the default SMS app. The
                // confirmation is shown again so flags are chosen afresh, and pendingItem is
                // cleared once the restore starts.
                if (StatusBarUtils.isDefaultSmsApp(this) && pendingItem != null) {
                    // got permission, continue with a pending item
                    RestoreDialog.showRestoreConfirm(this, pendingItem, new RestoreDialog.RestoreListener() {
                        @Override
                        public void apply(int flags) {
                            restoreBackup(pendingItem, flags);
                            pendingItem = null;
                        }
                    });
                }
                break;
            case 3003:
                final BackupItem item = pendingBackup;
                final int flags = pendingMode;
                if (item != null) {
                    // If password setup did not return RESULT_OK, bit 8 is added to the stored
                    // flags and the restore still proceeds, e.g. flags 2 become 10.
                    if (resCode != RESULT_OK)
                        // no password set
                        pendingMode = flags | 8;
                    restoreBackup(item, pendingMode);
                }
                break;
            case 3002:
                // Back from cloud authorization; re-running onStart reloads the lists and picks up
                // any newly saved cloud service.
                onStart();
                break;
            default:
                super.onActivityResult(reqCode, resCode, data);
                break;
        }
    }
}
