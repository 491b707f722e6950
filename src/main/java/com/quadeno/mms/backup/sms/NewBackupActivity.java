/*
 * Lets the user choose what to back up, either all messages or a chosen set of conversations, and
 * where to send it, to local storage, the cloud store or both, then runs the backup behind a
 * loading dialog. onResume starts SummaryLoader, which counts conversations and messages, fills
 * the total label and enables or disables the backup button. onResume also registers a local
 * broadcast receiver that recounts when a new message arrives, and onPause unregisters it.
 * Choosing messages opens DetailBackupActivity for a result, whose thread IDs and total are kept
 * in selectedThreadIds and the chosen counts. The cloud option stays disabled until setupCloud
 * runs on a device that has messages.
 */
package com.quadeno.mms.backup.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.quadeno.mms.MmsApp;
import com.quadeno.mms.R;
import com.quadeno.mms.view.MmsDialog;

import app.logging.ActionLogger;
import app.logging.StatLogger;
import app.util.AnalyticsPrefs;
import app.util.AsyncTaskRunner;
import app.util.IoUtils;
import app.backup.BackupStore;
import app.backup.MessageDao;
import app.backup4.SmsBackupStorage;
import app.backupdialog.BackupLoadingDialog;
import statusbar.StatusBarUtils;
import app.task.ScheduledBackupTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NewBackupActivity  extends BaseCloudActivity implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * onActivityResult uses this request code to recognise the result coming back from
     * DetailBackupActivity.
     */
    private static final int CHOOSE_THREAD_REQUEST_CODE = 1000;

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        AnalyticsPrefs.onActivityStart(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        AnalyticsPrefs.onActivityStop(this);
        // The loading dialog is dismissed and dropped when the screen stops. A backup that
        // finishes later then finds progressDialog null and skips its own dismiss.
        if (this.progressDialog != null) {
            if (this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            this.progressDialog = null;
        }
        super.onStop();
    }

    private SmsBackupStorage localBackup;
    /**
     * Assigned in the task's onPreExecute inside runBackup and cleared in onStop; every use checks
     * it for null first.
     */
    BackupLoadingDialog progressDialog;
    private CheckBox uploadCloudCheck, uploadLocalCheck;
    private RadioButton allMessagesRadio, chosenMessagesRadio;
    /**
     * This count and chosenMessageCount describe the chosen set shown in messageCountView. The
     * broadcast receiver also increases chosenMessageCount when a new message lands in a selected
     * thread.
     */
    private int chosenThreadCount;
    private int chosenMessageCount;
    /**
     * Thread IDs as strings, as returned by DetailBackupActivity. It is null until a selection
     * comes back. It is passed to ScheduledBackupTask and sent back to the detail screen to
     * preselect those threads.
     */
    private List<String> selectedThreadIds;
    private View uploadButton;
    private TextView messageCountView;
    /**
     * Stays true only when MessageDao counted zero messages in onCreate; while it is true,
     * setupCloud does not enable the cloud option.
     */
    private boolean noMessages = true;

    /**
     * The counts are stored before drawing, so the receiver's later increments start from these
     * values.
     */
    private void updateMessageCount(int threadCount, int messageCount) {
        this.chosenThreadCount = threadCount;
        chosenMessageCount = messageCount;
        updateCountText(messageCountView, R.color.color_backup_restore, chosenThreadCount, chosenMessageCount);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        /*
         * If resultCode is wrong, just keep our last data.
         */
        if (requestCode == CHOOSE_THREAD_REQUEST_CODE) {
            // The parcelable under "thread_id" supplies both the selected thread list, whose size
            // becomes the thread count, and the message total, which is cast to int. Any exception
            // while reading it is logged and the screen falls back to the all-messages option.
            if (resultCode == Activity.RESULT_OK) {
                try {
                    DetailBackupActivity.ThreadsResult result = (DetailBackupActivity.ThreadsResult) intent.getParcelableExtra("thread_id");
                    if (result != null) {
                        updateMessageCount(result.getAddresses().size(), (int) result.getTotal());
                        this.selectedThreadIds = result.getAddresses();
                    }
                } catch (Exception e) {
                    logException(e);
                    allMessagesRadio.setChecked(true);
                }
            } else {
                // On cancel, an earlier selection is kept. Only when nothing was ever chosen does
                // the screen go back to all messages, so the chosen option is not left checked
                // with no threads.
                if (selectedThreadIds == null || selectedThreadIds.isEmpty()) {
                    allMessagesRadio.setChecked(true);
                }
            }
        }
    }

    private BroadcastReceiver newMessageReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {

                    if ((context == null) || (intent == null)) {
                        logDebug("Broadcast received with null context or intent");
                        return;
                    }
                    final String action = intent.getAction();
                    if (TextUtils.isEmpty(action)) {
                        return;
                    }

                    if (action.equals("com.quadeno.mms.NewBackupActivity.NewMessageReceived")) {
                        final Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            long threadId = bundle
                                    .getLong("newBackup_threadId");
                            logDebug("Thread id: " + threadId);
                            // A thread ID of zero or below, which also covers a missing extra
                            // because getLong then returns 0, only triggers a full recount.
                            if (threadId <= 0) {
                                AsyncTaskRunner.executeTask(new SummaryLoader(NewBackupActivity.this), new Void[0]);
                            } else {
                                // IDs are compared as strings because the selection holds strings;
                                // thread 42 matches "42". The chosen count then goes up by one
                                // through runOnUiThread.
                                if (selectedThreadIds != null && !selectedThreadIds.isEmpty() && selectedThreadIds.contains("" + threadId)) {
                                    logDebug("Update chosen message count");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateMessageCount(chosenThreadCount, ++chosenMessageCount);
                                        }
                                    });
                                }
                                logDebug("Update all backup message count");
                                // The totals are reloaded for every positive ID, whether or not
                                // that thread was selected.
                                AsyncTaskRunner.executeTask(new SummaryLoader(NewBackupActivity.this), new Void[0]);
                            }
                        }
                    } else {
                        logDebug("Not our action!!!. Action: " + action);
                    }
                }
            };

    /**
     * Registered in onResume and removed in onPause, so the counts only follow new messages while
     * the screen is in the foreground. LocalBroadcastManager only delivers broadcasts sent within
     * this app's process.
     */
    private void registerMessageReceiver() {
        LocalBroadcastManager.getInstance(this).registerReceiver(newMessageReceiver,
                new IntentFilter("com.quadeno.mms.NewBackupActivity.NewMessageReceived"));
    }

    private void unregisterMessageReceiver() {
        if (newMessageReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(newMessageReceiver);
        }
    }

    @Override
    protected void onPause() {
        unregisterMessageReceiver();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The counts are reloaded on every resume, which picks up messages that arrived while the
        // receiver was unregistered.
        AsyncTaskRunner.executeTask(new SummaryLoader(this), new Void[0]);
        registerMessageReceiver();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_backup);

        findViewById(R.id.btn_backup).setOnClickListener(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.backup_restore);
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.color_backup_restore));
        }

        StatusBarUtils.setStatusBarColor(this, getResources().getColor(R.color.color_backup_restore) );

        uploadCloudCheck = (CheckBox)findViewById(R.id.check_upload_cloud);
        uploadLocalCheck = (CheckBox)findViewById(R.id.check_upload_local);
        allMessagesRadio = (RadioButton)findViewById(R.id.check_choose_backup_all_message);
        chosenMessagesRadio = (RadioButton)findViewById(R.id.check_backup_chosen_message);
        messageCountView = (TextView) findViewById(R.id.choose_message_count);

        allMessagesRadio.setOnCheckedChangeListener(this);
        chosenMessagesRadio.setOnCheckedChangeListener(this);

        // check empty data
        int totalMessages = MessageDao.countMessages(this);

        // With no messages, the all-messages option is disabled and noMessages stays true. The
        // backup button is enabled or disabled later by SummaryLoader.
        if (totalMessages == 0) {
            allMessagesRadio.setEnabled(false);
        } else {
            noMessages = false;
        }

        String emptyString = getResources().getString(R.string.empty_chosen_backup);
        messageCountView.setText(emptyString);
        // bind all views
        bindViews();

        // If local storage cannot be opened, localBackup stays null and runBackup leaves it out of
        // the targets.
        try {
            localBackup = new SmsBackupStorage(this);
        } catch (IOException e) {
            localBackup = null;        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_backup:
                // The chosen option is only logged here; startBackup reads the radios again to
                // decide the data type.
                if(allMessagesRadio.isChecked()){
                    ActionLogger.log(this, "1110401");
                }
                if(chosenMessagesRadio.isChecked()) {
                    ActionLogger.log(this, "1110402");
                }
                startBackup();

                break;

            case R.id.v_choose_backup_all_message:
                allMessagesRadio.setChecked(true);
                break;

            case R.id.v_choose_backup_chosen_message:
                // The first tap checks the radio, and onCheckedChanged then opens the detail
                // screen. A tap while it is already checked reopens the screen so the selection
                // can be edited.
                if (!chosenMessagesRadio.isChecked()) {
                    chosenMessagesRadio.setChecked(true);
                } else {
                    openChosenMessages();
                }
                break;

            case R.id.v_upload_cloud:
                this.uploadCloudCheck.setChecked(!uploadCloudCheck.isChecked());
                ActionLogger.log(this, "1110403");
                break;
        }
    }

    /**
     * The two radios are kept mutually exclusive by hand: checking one unchecks the other.
     * Unchecking fires onCheckedChanged again, but each handler only acts when its own button is
     * checked, so the calls do not loop.
     */
    private void onAllMessagesChecked(){
        if(allMessagesRadio.isChecked()){
            chosenMessagesRadio.setChecked(false);
        }

    }
    private void onChosenMessagesChecked(){
        if(chosenMessagesRadio.isChecked()) {
            allMessagesRadio.setChecked(false);
            // The detail screen opens each time this radio becomes checked, including when that
            // happens from code.
            openDetailScreen();
        }
    }
    private void openDetailScreen(){
        Intent intent = new Intent(NewBackupActivity.this, DetailBackupActivity.class);
        // The current selection is passed along so the detail screen starts with it; with no
        // selection, the screen opens without the extra.
        if (this.selectedThreadIds != null && !this.selectedThreadIds.isEmpty()) {
            logDebug("start with extra info.");
            intent.putStringArrayListExtra("newBackup_modify_selected_threadId", (ArrayList<String>) this.selectedThreadIds);
        }
        startActivityForResult(intent, CHOOSE_THREAD_REQUEST_CODE);
    }
    private void openChosenMessages(){
        openDetailScreen();
    }
    private void bindViews() {
        View allMessagesView = findViewById(R.id.v_choose_backup_all_message);
        View chosenMessagesView = findViewById(R.id.v_choose_backup_chosen_message);

        uploadButton = findViewById(R.id.v_upload_cloud);
        // The cloud upload row starts disabled; only setupCloud enables it.
        uploadButton.setEnabled(false);
        if (allMessagesView != null){ allMessagesView.setOnClickListener(this);}
        if (chosenMessagesView != null){ chosenMessagesView.setOnClickListener(this);}
        if (uploadButton != null){ uploadButton.setOnClickListener(this);}

    }

    @Override
    public void setupCloud(String message) {
        super.setupCloud(message);

        if (!noMessages) {
            uploadButton.setEnabled(true);
            uploadButton.setClickable(true);
            uploadButton.setOnClickListener(this);
            uploadCloudCheck.setEnabled(true);
            uploadCloudCheck.setChecked(true);
        }
    }

    private void startBackup() {
        // 2: all messages, 5: chosen messages, 0: nothing chosen
        int dataTypes;
        if (allMessagesRadio.isChecked()) {
            dataTypes = 2;
        } else if (chosenMessagesRadio.isChecked()) {
            dataTypes = 5;
        } else {
            dataTypes = 0;
        }
        // When neither radio is checked, a dialog asks the user to choose at least one data type
        // and no backup starts.
        if (dataTypes == 0) {
            MmsDialog.createMessageDialog(this, getString(R.string.must_choose_at_least_1_data_type), getString(R.string.backup));
        } else {
            runBackup(dataTypes);
        }
    }

    /**
     * Logs stat events, builds the task, then collects the targets. Local storage is added if it
     * is checked and was opened; the cloud store is added if it is checked and cloudBackup is
     * non-null. If no target qualifies, a dialog is shown and the task is never executed.
     */
    private void runBackup(final int dataTypes) {
        // track metrics
        boolean cloud = this.uploadCloudCheck.isChecked();
        if(cloud) {
            StatLogger.log(this, "3002");
        }
        boolean message = IoUtils.hasFlag(dataTypes, 5);
        if(message) {
            StatLogger.log(this, "3003");
        }
        StatLogger.log(this, "3001");

        AsyncTask<BackupStore, String, Void> task = new ScheduledBackupTask(this, dataTypes, selectedThreadIds) {

            @Override
            protected void onPreExecute() {
                // The loading dialog is created on the UI thread before the background work
                // starts.
                progressDialog = BackupLoadingDialog.showWithMessage(NewBackupActivity.this, getString(R.string.please_wait));
            }

            @Override
            protected void onProgressUpdate(String... msg) {
                // The first published string becomes the loading text. Updates are dropped once
                // the dialog is gone or the activity is finishing.
                if (progressDialog != null && progressDialog.isShowing() && !isContextMissing() && !isFinishing()) {
                    progressDialog.setLoadingText(msg[0]);
                }
            }

            @Override
            public void onSuccess(Void v) {
                if (progressDialog != null && progressDialog.isShowing() && !isContextMissing() && !isFinishing()) {
                    progressDialog.dismiss();
                }
                // If the screen is gone or finishing, a toast on the application context reports
                // success in place of a dialog, which needs a live activity. Pressing OK on the
                // success dialog also closes this screen.
                if (isContextMissing() || isFinishing()) {
                    Toast.makeText(MmsApp.getInstance().getApplicationContext(), R.string.backed_up_success, Toast.LENGTH_SHORT).show();
                } else {
                    final MmsDialog messageDialog = MmsDialog.createMessageDialog(NewBackupActivity.this, getString(R.string.backed_up_success), getString(R.string.backup));
                    messageDialog.setContentLayout(NewBackupActivity.this.getResources().getColor(R.color.color_backup_restore));
                    messageDialog.setOkListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (messageDialog != null && messageDialog.isShowing() && !isContextMissing() && !isFinishing()) {
                                messageDialog.dismiss();
                            }
                            if (NewBackupActivity.this != null) {
                                NewBackupActivity.this.finish();
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(Throwable throwable) {
                if (progressDialog != null && progressDialog.isShowing() && !isContextMissing() && !isFinishing()) {
                    progressDialog.dismiss();
                }
                // Failure is reported the same way, with the throwable's localized message put
                // into the text. The error dialog's OK only dismisses it and leaves the screen
                // open.
                if (isContextMissing() || isFinishing()) {
                    Context appContext = MmsApp.getInstance().getApplicationContext();
                    Toast.makeText(appContext, appContext.getString(R.string.backed_up_data_failed_, throwable.getLocalizedMessage()), Toast.LENGTH_SHORT).show();
                } else {
                    final MmsDialog messageDialog = MmsDialog.createMessageDialog(NewBackupActivity.this, getString(R.string.backed_up_data_failed_, throwable.getLocalizedMessage()), getString(R.string.backup));
                    messageDialog.setContentLayout(NewBackupActivity.this.getResources().getColor(R.color.color_backup_restore));
                    messageDialog.setOkListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (messageDialog != null && messageDialog.isShowing() && !isContextMissing() && !isFinishing()) {
                                messageDialog.dismiss();
                            }
                        }
                    });
                }
            }
        };

        List<BackupStore> storageList = new ArrayList<BackupStore>();
        if(this.uploadLocalCheck.isChecked() && localBackup != null) {
            storageList.add(localBackup);
        }
        if(this.uploadCloudCheck.isChecked() && cloudBackup != null){
            storageList.add(cloudBackup);
        }

        if (storageList.isEmpty()) {
            MmsDialog.createMessageDialog(this, getString(R.string.err_external_storage_not_avail), getString(R.string.restore));
        } else {
            // The targets go to the task as one array, local first and then cloud, when both are
            // present.
            task.execute((BackupStore[])storageList.toArray(new BackupStore[storageList.size()]));
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.check_backup_chosen_message:
                onChosenMessagesChecked();
                break;
            case R.id.check_choose_backup_all_message:
                onAllMessagesChecked();
                break;
        }
    }

    /**
     * Counts conversations and messages off the UI thread. Each count is tried separately, so if
     * one fails that field stays 0 while the other still loads. onPostExecute enables the backup
     * button only when both counts are positive and the total label exists; otherwise it shows the
     * empty text and disables the button.
     */
    private class SummaryLoader extends AsyncTask<Void, Void, Void> {
        int messageCount, threadCount;
        Context context;

        public SummaryLoader(Context context){
            this.context = context;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                threadCount = MessageDao.countConversations(context);
            } catch (Exception e) {
                logException(e);
            }

            try {
                messageCount = MessageDao.countMessages(context);
            } catch (Exception e) { logException(e); }

            // A positive message count with no conversations is only logged; onPostExecute still
            // treats it as empty.
            if (threadCount <= 0 && messageCount > 0)
                logDebug("***ERROR***: THIS DEVICE CAN NOT LOAD THREAD INFORMATION.");
            return null;
        }

        private void showCount(TextView allText){
            updateCountText(allText, R.color.color_backup_restore, threadCount, messageCount);
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // Every SummaryLoader here is created with this activity as its context, which is what
            // makes the cast hold.
            TextView allText = (TextView)((Activity)context).findViewById(R.id.all_message_count);

            // For example, 0 conversations and 12 messages take this branch: the label shows the
            // empty text and the button is disabled.
            if (threadCount <= 0 || allText == null || messageCount <= 0) {

                if(context != null) {
                    String emptyString = getResources().getString(R.string.empty_chosen_backup);

                    allText.setText(emptyString);
                    View backupBtn = ((Activity)context).findViewById(R.id.btn_backup);
                    if (backupBtn != null) backupBtn.setEnabled(false);
                }
            } else
            {
                showCount(allText);
                View backupBtn = ((Activity)context).findViewById(R.id.btn_backup);
                if (backupBtn != null) backupBtn.setEnabled(true);
            }

            super.onPostExecute(aVoid);
        }
    }

    /**
     * Builds the label as the thread count, the conversation plural, " - ", the message count and
     * the message plural. Each ForegroundColorSpan ends at the length of its number, so for 3 and
     * 120 only the "3" and the "120" are coloured. getQuantityString picks each plural word for
     * its own count.
     */
    public void updateCountText(TextView allText, int color, int threadCount, int messageCount) {
        SpannableStringBuilder builder = new SpannableStringBuilder();

        SpannableString threadSpan = new SpannableString( "" + threadCount);
        threadSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_backup_restore)), 0,
                String.valueOf(threadCount).length(), 0);

        SpannableString messagePostfix = new SpannableString(" "
                + (this.getResources().getQuantityString(R.plurals.number_of_conversations, threadCount))+" - ");

        SpannableString messageSpan = new SpannableString( "" + messageCount);
        messageSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_backup_restore)), 0,
                String.valueOf(messageCount).length(), 0);

        SpannableString messagePostfix2 = new SpannableString(" "
                + (this.getResources().getQuantityString(R.plurals.number_of_messages, messageCount)));

        builder.append(threadSpan);
        builder.append(messagePostfix);
        builder.append(messageSpan);
        builder.append(messagePostfix2);

        if(allText != null){
            allText.setText(builder, TextView.BufferType.SPANNABLE);
        }
    }

    private static void logDebug(String msg){
    }
    private static void logException(Exception e){
    }
}
