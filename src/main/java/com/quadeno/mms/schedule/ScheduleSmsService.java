/*
 * Sends scheduled SMS at their set times using one-shot AlarmManager alarms. Each send time gets
 * its own alarm, keyed by an action string ending in that time in milliseconds. When an alarm
 * fires, onHandleIntent reads the time back, finds the scheduled messages whose date equals it,
 * and either marks them for sending or, in airplane mode, marks them failed. A separate daily
 * check alarm at the start of tomorrow re-arms itself and re-arms today's send times. That alarm
 * is cancelled once the message count drops below one.
 */
package com.quadeno.mms.schedule;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.text.TextUtils;

import com.quadeno.mms.providers.MmsProviderContract;
import com.quadeno.mms.transaction.MessagingNotification;
import com.quadeno.mms.transaction.SmsReceiver;

import app.util.MessageUtil;

import java.util.Set;

public class ScheduleSmsService extends IntentService {

    private static final String ACTION_SEND = "com.quadeno.mms.schedule.ACTION_SEND_";
    private static final String ACTION_CHECK_AND_REPEAT = "com.quadeno.mms.schedule.ACTION_CHECK_AND_REPEAT";
    private static final String ACTION_CHECK_FOR_FAIL_SCHEDULED_SMS = "com.quadeno.mms.schedule.ACTION_CHECK_FOR_FAIL_SCHEDULED_SMS";

    private static final String[] ID_PROJECTION = {"_id"};

    public ScheduleSmsService() {
        super(ScheduleSmsService.class.getName());
    }

    public static void prepare(Context context) {
    }

    /**
     * The intent is built the same way on every call, so cancel matches the alarm that set
     * registered.
     */
    private static PendingIntent checkAndRepeatIntent(Context context) {
        Intent intent = new Intent(context, ScheduleSmsService.class);
        intent.setAction(ACTION_CHECK_AND_REPEAT);
        return PendingIntent.getService(context, 0, intent, 0);
    }

    private static PendingIntent sendIntent(Context context, long millis) {
        Intent intent = new Intent(context, ScheduleSmsService.class);
        // The time is part of the action, so intents for different times differ and do not replace
        // each other's alarm even with request code 0. For example, 123456 gives the action
        // "com.quadeno.mms.schedule.ACTION_SEND_123456".
        intent.setAction(ACTION_SEND + millis);
        return PendingIntent.getService(context, 0, intent, 0);
    }

    private static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private void scheduleCheckAndRepeat() {
        // AlarmManager.set fires only once, so each daily check must arm the next one.
        getAlarmManager(this).set(AlarmManager.RTC_WAKEUP, MessageUtil.startOfTomorrowMillis(), checkAndRepeatIntent(this));
    }

    public static void restoreAll(Context context) {
        Set<Long> timesMillis = MessageUtil.getUpcomingDates(context);
        if (!timesMillis.isEmpty()) {
            for (long timeMillis : timesMillis) {
                scheduleSend(context, timeMillis);
            }
        }
        prepare(context);
        scheduleCheck(context);
    }

    /**
     * The caller must already have moved the cursor to its first row, because the do-while reads
     * that row before advancing.
     */
    private void markFailed(Cursor cursor, ContentResolver resolver) {
        do {
            long id = cursor.getLong(0);
            Uri uri = ContentUris.withAppendedId(MmsProviderContract.Messages.contentUri, id);
            ContentValues values = new ContentValues();
            values.put("type", 5);
            // unseen until notifySendFailed posts it
            values.put("seen", 0);
            SqliteWrapper.update(this, resolver, uri, values, null, null);
        } while (cursor.moveToNext());

        // The failure notification is posted once, after every matched row has been updated.
        MessagingNotification.notifySendFailed(this);
    }

    private void markSending(Cursor cursor, ContentResolver resolver) {
        // The pending count is set to the number of matched rows before any row is changed. Like
        // markFailed, this needs the cursor on its first row.
        MessagingNotification.resetPendingCount(cursor.getCount());
        do {
            long id = cursor.getLong(0);
            Uri uri = ContentUris.withAppendedId(MmsProviderContract.Messages.contentUri, id);
            ContentValues values = new ContentValues();
            values.put("type", 6);
            SqliteWrapper.update(this, resolver, uri, values, null, null);
        } while (cursor.moveToNext());
        // A single broadcast after all rows are switched to type 6 hands them to SmsReceiver for
        // sending.
        sendBroadcast(new Intent("com.android.mms.transaction.SEND_MESSAGE", null, this, SmsReceiver.class));
    }

    public static void scheduleSend(Context context, long timeMillis) {
        // Cancelling first leaves at most one alarm for this time.
        cancelSend(context, timeMillis);
        getAlarmManager(context).set(AlarmManager.RTC_WAKEUP, timeMillis, sendIntent(context, timeMillis));
    }

    public static void cancelSend(Context context, long timeMillis) {
        getAlarmManager(context).cancel(sendIntent(context, timeMillis));
    }

    private void processScheduledSms(long timeMillis) {
        // A non-positive time, which a parsed action suffix can yield, matches nothing and is
        // skipped.
        if (timeMillis <= 0) {
            return;
        }

        ContentResolver resolver = getContentResolver();
        String where;
        where = "date=" + timeMillis;

        Cursor cursor = SqliteWrapper.query(this, resolver, MmsProviderContract.Messages.scheduledUri, ID_PROJECTION, where, null,
                                            null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // In airplane mode the messages could not go out, so they are marked failed
                    // instead.
                    if (!MessageUtil.isAirplaneModeOn(this)) {
                        markSending(cursor, resolver);
                    } else {
                        markFailed(cursor, resolver);
                    }
                }
            } finally {
                cursor.close();
            }
        }

        // This runs whether or not any rows matched, and it stops the daily check once no messages
        // remain.
        cancelCheckIfNone();
    }

    public static void scheduleCheck(Context context) {
        cancelCheck(context);

        getAlarmManager(context).set(AlarmManager.RTC_WAKEUP, MessageUtil.startOfTomorrowMillis(), checkAndRepeatIntent(context));
    }

    public static void cancelCheck(Context context) {
        getAlarmManager(context).cancel(checkAndRepeatIntent(context));
    }

    private void cancelCheckIfNone() {
        int count = MessageUtil.getMessageCount(this);
        if (count < 1) {
            cancelCheck(this);
        }
    }

    private void rescheduleAll() {
        // Only today's times are re-armed. Later days are picked up when the next daily check
        // fires.
        Set<Long> timesMillis = MessageUtil.getTodayDates(this);
        if (timesMillis.isEmpty()) {
            cancelCheckIfNone();
        } else {
            for (long timeMillis : timesMillis) {
                scheduleSend(this, timeMillis);
            }
        }
    }

    private void failOverdueSms() {
        // Every scheduled message dated at or before now is treated as overdue and marked failed.
        String where = "date <= " + System.currentTimeMillis();

        ContentResolver resolver = getContentResolver();
        Cursor cursor = resolver.query(MmsProviderContract.Messages.scheduledUri, ID_PROJECTION, where, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    markFailed(cursor, resolver);
                }
            } finally {
                cursor.close();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return;
        }

        if (action.startsWith(ACTION_SEND)) {
            try {
                // Removing the prefix leaves the time. A non-numeric suffix, such as "abc", throws
                // NumberFormatException and the intent is dropped.
                long millis = Long.parseLong(action.replace(ACTION_SEND, ""));
                processScheduledSms(millis);
            } catch (NumberFormatException ignored) {
            }
        } else if (action.equals(ACTION_CHECK_AND_REPEAT)) {
            // for alarm ringing
            scheduleCheckAndRepeat();
            // This must run after scheduleCheckAndRepeat. If no dates remain, rescheduleAll may
            // cancel the check just armed, and the reverse order would undo that cancellation.
            rescheduleAll();
        } else if (action.equals(ACTION_CHECK_FOR_FAIL_SCHEDULED_SMS)) {
            // This action is handled here, but no code in this class sends it.
            failOverdueSms();
        }
    }
}
