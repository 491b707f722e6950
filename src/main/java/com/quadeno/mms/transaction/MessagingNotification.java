/*
 * Builds and posts the app's status-bar notifications for incoming messages, failed downloads and
 * sends, and sent or failed scheduled SMS, and cancels them when their cause is gone. New-message
 * notifications are rebuilt from scratch each time: updateNotifications clears the shared
 * notificationSet and refills it from unseen rows through addUnseenSmsInfos and buildEntry.
 * postNewMessageNotification then picks a single, big-text or inbox layout from that set.
 * Scheduled-SMS results are gathered into ScheduledSmsGroup maps keyed by thread and body, either
 * from unseen failed rows or from URIs queued until the count set by resetPendingCount is reached.
 * suppressedThreadId, set through setCurrentThreadId, keeps the open conversation from being
 * notified, and the two receivers registered by registerReceivers handle the notification's
 * swipe-away and mark-as-read broadcasts.
 */
package com.quadeno.mms.transaction;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.widget.Toast;

import com.quadeno.callsmsblocker.db.Archive;
import com.quadeno.mms.MmsApp;
import com.quadeno.mms.R;
import com.quadeno.mms.providers.MmsProviderContract;
import com.quadeno.mms.ui.ComposeMessageActivity;
import com.quadeno.mms.ui.MessagingPreferenceFragment;
import com.quadeno.mms.ui.PrivateBoxSettingActivity;
import com.quadeno.mms.ui.PrivateComposeMessagesActivity;
import com.quadeno.mms.ui.QuickReplyComposeMessageActivity;
import com.quadeno.mms.ui.custom.MainActivity;
import com.quadeno.mms.ui.floatnotification.FloatingNotification;

import com.google.android.mms.pdu.PduPersister;

import app.util.AppUtil;
import app.util.DeviceUtils;

import media.RingtonePlayer;

import app.model.AddressList;
import app.model.Conversation;
import app.model.Conversation2;

import util.AddressUtils;
import statusbar.StatusBarUtils;

import data.theme.ConversationSettings;
import data.theme.PersonalDataHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * This helper class manages the notifications.
 */
public class MessagingNotification {
    /**
     * Conversation id that notifications skip, set through setCurrentThreadId. When a new message
     * arrives in this thread, updateNotifications only plays its ringtone, and failed and
     * scheduled notifications for it are not posted.
     */
    public static long suppressedThreadId;

    /**
     * Channel id passed to the notification builders here; createNotificationChannel registers it
     * on Android O and later.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "lbsms_channel";

    /**
     * Each notification kind has its own id, so notifying with one id replaces only the earlier
     * notification of that kind, and cancelNotification can remove one kind without touching the
     * others.
     */
    private static final int NOTIFICATION_ID = 123;
    private static final int NOTIFICATION_DOWNLOAD_FAILED_ID = 531;
    private static final int NOTIFICATION_SENDING_FAILED_ID = 789;
    private static final int NOTIFICATION_SEND_SMS_FAILED_ID = 4429;
    private static final int NOTIFICATION_SEND_ID = 9299;

    // message type of a failed scheduled sms
    private static final int MESSAGE_TYPE_FAILED = 5;

    // This must be consistent with the column constants below.
    public static final String[] messageProjection = {
        "conversation_id",
        "date",
        "participant",
        "body",
        "_id",
    };

    /**
     * Single column read by getThreadIdForUri to map a message URI to its conversation.
     */
    private static final String[] threadProjection = {
            "conversation_id"
    };

    /**
     * Column read by countUnread, which compares consecutive values to see whether all matching
     * rows share one conversation.
     */
    private static final String[] unreadProjection = {
            "conversation_id"
    };

    /**
     * Positions in messageProjection; the _id column at position 4 is read with a literal index in
     * addUnseenSmsInfos.
     */
    private static final int MESSAGE_THREAD_ID_INDEX = 0;
    private static final int MESSAGE_DATE_INDEX = 1;
    private static final int MESSAGE_ADDRESS_INDEX = 2;
    private static final int BODY_INDEX = 3;

    /**
     * Shared comparator instance that orders notificationSet.
     */
    public static final NewestFirstComparator newestFirst = new NewestFirstComparator();

    /**
     * Source that countUnread queries with read=0; its rows drive the sending-failed notification.
     */
    private static final Uri unreadUri = MmsProviderContract.Messages.undeliveredUri;

    /**
     * Guards the write of suppressedThreadId and its comparison in updateNotifications.
     */
    private static final Object lock = new Object();

    /**
     * Registered by registerReceivers for the delete intent that postNewMessageNotification
     * attaches to its notification.
     */
    private static OnDeletedReceiver deletedReceiver = new OnDeletedReceiver();
    public static class OnDeletedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Log.isLoggable("Mms:app", Log.VERBOSE)) {
                Log.d("Mms:app", "[MessagingNotification] clear notification: mark all msgs seen");
            }
            // Runs when the new-message notification is swiped away, so the next rebuild starts
            // from what Conversation2.markAllSeen leaves unseen.
            Conversation2.markAllSeen(context);
        }
    }

    /**
     * Registered by registerReceivers for the mark-as-read action whose intent comes from
     * getMarkAsReadIntent.
     */
    private static OnMarkAsReadReceiver markAsReadReceiver = new OnMarkAsReadReceiver();
    public static class OnMarkAsReadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing is marked when the set currently holds no entries, even if the intent
            // carries ids, since updateNotifications may have emptied it after the action was
            // posted.
            if (notificationSet == null || notificationSet.isEmpty()) {
                return;
            }

            Bundle bundle = intent.getBundleExtra("conversationIdBundle");
            if (bundle != null && bundle.containsKey("conversationId")) {
                // The ids are the Long[] written by getMarkAsReadIntent, read back as Object[] and
                // copied into a Long[].
                Object[] longObjectArray = (Object[])bundle.getSerializable("conversationId");
                if (longObjectArray == null || longObjectArray.length == 0) return;

                List<Object> longObjectList = Arrays.asList(longObjectArray);
                Long[] longArray = longObjectList.toArray(new Long[longObjectArray.length]);

                // A thread with several entries appears several times in the ids; they collapse
                // here, so ids 5, 5, 8 become the set {5, 8}.
                Set<Long> threadIdSet = new HashSet<>();
                for (Long threadId : longArray) {
                    threadIdSet.add(threadId);
                }
                Conversation2.markSeen(context,threadIdSet);

                // clear notification
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Only the new-message notification is cancelled; failed and scheduled
                // notifications stay.
                notificationManager.cancel(NOTIFICATION_ID);

            }
        }

    }

    /**
     * Download failures are checked against the given thread's settings and carry that thread in
     * the tap intent; no sound is requested.
     */
    public static void notifyDownloadFailed(Context context, long threadId) {
        postFailedNotification(context, true, threadId, false);
    }

    /**
     * Posts or replaces one notification for a failed download or for undelivered sends. For sends
     * the thread comes from countUnread rather than the argument: counts[0] is the first matching
     * row's conversation and counts[1] stays that id only when every row shares it, else 0.
     * Example: rows in threads 7 and 9 give counts {7, 0}, so settings are checked for thread 0
     * and a tap opens the conversation list instead of one thread.
     */
    private static void postFailedNotification(Context context, boolean isDownload, long threadId, boolean shouldPlaySound) {
        // Is notification enabled in setting?
        if (isDownload && !shouldNotifyThread(context, threadId)) {
            return;
        }

        long[] counts = new long[]{0,1};
        // The returned value counts matching rows, not threads; it decides between the single and
        // the multiple wording below.
        int threadCount = countUnread(context, counts);
        // return if there is no undelivered message
        if(threadCount == 0 && !isDownload)
            return;
        if(!isDownload) {
            // set current conversation thread id
            threadId = counts[0];
            // When the rows span several threads, thread 0 is checked instead of counts[0].
            if (!shouldNotifyThread(context, counts[1] == 0 ? 0L : threadId)) {
                return;
            }
        }
        // For sends this compares against counts[0], the first undelivered row's conversation,
        // even when rows span several threads.
        if(suppressedThreadId == threadId)
        // Never notify if we're already viewing undeliver message of this thread
            return;
        // check if notification should open 1 or many thread
        int threadSize = (int) ((counts[1] == 0 && !isDownload) ? 0 : 1);
        Notification notification = new Notification();
        String caption_message;
        String message;
        // More than one matching row selects the multiple wording, so two undelivered messages in
        // one thread still read as several failures.
        if(threadCount > 1) {
            caption_message = context.getString(R.string.notification_failed_multiple, Integer.toString(threadCount));
            message = context.getString(R.string.notification_failed_multiple_title);
        } else {
            message = isDownload ? context.getString(R.string.message_download_failed_title) : context
                    .getString(R.string.message_send_failed_title);
            caption_message = context.getString(R.string.message_failed_body);
        }
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
        Intent intent;
        if(threadSize != 0) {
            // Private conversations open in the private compose screen, and the parent stack is
            // taken from that same activity so Back leads to its parent.
            boolean isPrivate = MmsProviderContract.Conversations.isPrivateConversation(context, threadId);
            // open the conversation of the failed message
            intent = new Intent(context, isPrivate ? PrivateComposeMessagesActivity.class : ComposeMessageActivity.class);
            if(isDownload) {
                intent.putExtra("failed_download_flag", true);
            } else {
                threadId = counts[0];
                intent.putExtra("undelivered_flag", true);
            }
            // isUndeliveredIntent and isFailedDownloadIntent test the flags set just above.
            intent.putExtra("thread_id", threadId);
            intent.putExtra("extra_notification", true);
            taskStackBuilder.addParentStack(isPrivate ? PrivateComposeMessagesActivity.class : ComposeMessageActivity.class);
        } else {
            // With several threads the tap opens MainActivity with content_frame 0.
            intent = new Intent(context,MainActivity.class);
            intent.putExtra("content_frame", 0);
        }
        taskStackBuilder.addNextIntent(intent);
        notification.icon = R.drawable.stat_notify_sms_failed;
        notification.tickerText = message;
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so the
        // latest thread id is delivered on tap.
        PendingIntent pendingIntent = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification n;

        // From Android O the builder takes the channel id; older versions use the constructor
        // without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            n = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(message)
                    .setContentText(caption_message)
                    .build();
        }else{
            n = new Notification.Builder(context)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(message)
                    .setContentText(caption_message)
                    .build();
        }

        // Sound and vibration are added only when the caller asks. The per-thread sound wins over
        // the global ringtone preference whenever the thread has settings, and an empty choice
        // leaves the notification silent.
        if(shouldPlaySound) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs.getBoolean("pref_key_vibrate", false)) {
                n.defaults |= Notification.DEFAULT_VIBRATE;
            }
            ConversationSettings threadRingtone = MessagingNotification.getThreadRingtone(context, threadId);
            String ringtoneStr;
            if(threadRingtone != null) {
                ringtoneStr = threadRingtone.getSound();
            } else {
                ringtoneStr = prefs.getString("pref_key_ringtone", null);
            }
            n.sound = TextUtils.isEmpty(ringtoneStr) ? null : Uri.parse(ringtoneStr);
        }

        NotificationManager nm;
        nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // send notification
        if(isDownload) {
            nm.notify(NOTIFICATION_DOWNLOAD_FAILED_ID, n);
        } else {
            nm.notify(NOTIFICATION_SENDING_FAILED_ID, n);
        }
    }

    /**
     * Turns unseen failed scheduled messages (type 5) into one notification. Each row is grouped
     * by thread and body and marked seen as it is read, so a later call does not report the same
     * failure again. With no matching rows nothing is posted.
     */
    public static void notifySendFailed(Context context) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = SqliteWrapper.query(context, resolver, MmsProviderContract.Messages.scheduledUri,
                new String[] { "_id", "conversation_id", "body", "participant", "date" },
                "type=" + MESSAGE_TYPE_FAILED + " AND seen=0", null, null);
        if(cursor != null) {
            try {
                if(cursor.moveToFirst()) {
                    // map groups rows by thread id plus body; set counts distinct threads, which
                    // picks the single or multi-thread layout.
                    Map<String, ScheduledSmsGroup> map = new HashMap();
                    Set<Long> set = new HashSet<>();
                    do {
                        long scheduledSmsId = cursor.getLong(0);
                        long threadId = cursor.getLong(1);
                        addScheduledSmsInfo(context, threadId, cursor.getString(2), cursor.getString(3), cursor.getLong(4),
                                map, MESSAGE_TYPE_FAILED);
                        set.add(threadId);
                        // Update Db
                        Uri uri = ContentUris.withAppendedId(MmsProviderContract.Messages.contentUri, scheduledSmsId);
                        ContentValues cv = new ContentValues();
                        cv.put("seen", Integer.valueOf(1));
                        SqliteWrapper.update(context, resolver, uri, cv, null, null);
                    } while(cursor.moveToNext());
                    // Posted once after the loop, with the distinct thread count as totalSms.
                    MessagingNotification.postScheduledNotification(context, map,
                            set.size(), MESSAGE_TYPE_FAILED, NOTIFICATION_SEND_SMS_FAILED_ID, R
                                    .drawable.ic_scheduler_notification_failed);
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * pendingUris and pendingFailedUris collect sent and failed message URIs until their combined
     * size reaches pendingCount; resetPendingCount sets that target and empties both lists.
     */
    private static List<Uri> pendingUris = new ArrayList<>();
    private static List<Uri> pendingFailedUris = new ArrayList<>();
    private static int pendingCount = 0;
    /**
     * Ignored unless resetPendingCount set a positive target. Example: after resetPendingCount(3),
     * two sent URIs and one failed URI arrive; the third call reaches 3, sets the target back to 0
     * and posts one sent and one failed notification. The lists keep their URIs until the next
     * resetPendingCount.
     */
    public static synchronized void queueNewMessage(Context context, Uri uri, boolean isSent) {
        if(pendingCount < 1) {
            return;
        }
        if(isSent)
            pendingUris.add(uri);
        else
            pendingFailedUris.add(uri);
        if((pendingUris.size() + pendingFailedUris.size()) >= pendingCount) {
            // Set to 0 before posting, so calls after the target is met return at the first check.
            pendingCount = 0;
            ContentResolver cr = context.getContentResolver();
            Map<String,ScheduledSmsGroup> map = new HashMap<String,ScheduledSmsGroup>();
            Set<Long> set = new HashSet<Long>();
            collectSmsInfos(context, pendingUris, cr, map, set);
            // Threads open at the moment are dropped by collectSmsInfos, so the set can be empty
            // and then nothing is posted.
            if(set.size() > 0) {
                // Type 1 selects the sent wording in postScheduledNotification; every type other
                // than 5 does.
                postScheduledNotification(context, map, set.size(), 1, NOTIFICATION_SEND_ID, R.drawable.ic_scheduler_notification);
            }
            // The same containers are cleared and reused for the failed batch.
            map.clear();
            set.clear();
            collectSmsInfos(context, pendingFailedUris, cr, map, set);
            if(set.size() > 0) {
                postScheduledNotification(context, map, set.size(), MESSAGE_TYPE_FAILED, NOTIFICATION_SEND_SMS_FAILED_ID, R.drawable.ic_scheduler_notification_failed);
            }
        }
    }

    public static void notifySendFailedAlert(Context context) {
        // The thread argument is 0 because postFailedNotification takes the thread from the
        // undelivered rows for sends.
        postFailedNotification(context, false, 0L, false);
    }

    public static void notifySendFailedAlertWithSound(Context context, boolean shouldPlaySound) {
        // Same as notifySendFailedAlert, but may add vibration and sound when shouldPlaySound is
        // true.
        postFailedNotification(context, false, 0L, shouldPlaySound);
    }

    /**
     * Reads only the first row of each URI and adds it to map and set. URIs with no row, or whose
     * thread equals suppressedThreadId, add nothing. The row's own type column is what
     * addScheduledSmsInfo receives.
     */
    private static void collectSmsInfos(Context context, List<Uri> uris, ContentResolver cr, Map<String,ScheduledSmsGroup> map, Set<Long> set) {
        for(Uri uri : uris) {
            Cursor cursor = SqliteWrapper.query(context, cr, uri, new String[] {
                    "conversation_id", "body", "participant", "date", "type" },
                    null, null, null);
            if(cursor != null) {
                try {
                    if(cursor.moveToFirst()) {
                        long threadId = cursor.getLong(0);
                        // Never notify if we're already viewing this thread
                        if (threadId != suppressedThreadId) {
                            addScheduledSmsInfo(context, threadId, cursor.getString(1), cursor.getString(2), cursor
                                            .getLong(3),
                                    map, cursor.getInt(4));
                            set.add(threadId);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Builds one scheduled-SMS notification from grouped rows. map must not be empty, because its
     * first group supplies the time, title and tap target. Several groups spread over more than
     * one thread open MainActivity with a generic title; otherwise the first group's thread opens.
     * The content text switches to a count whenever there are several groups, even if they share
     * one thread.
     */
    private static void postScheduledNotification(Context context, Map<String, ScheduledSmsGroup> map,
            int totalSms, int type, int notificationId, int icon) {
        // There can be multiple different threads in the same notification;
        // the first group is used when only one is shown.
        List<ScheduledSmsGroup> groups = new ArrayList<ScheduledSmsGroup>(map.values());
        // The first group follows HashMap iteration order, not date order.
        ScheduledSmsGroup currentGroup = groups.get(0);
        createNotificationChannel(context);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID).setWhen(currentGroup.date);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // totalSms is the distinct thread count from the callers, so two bodies in one thread keep
        // the single-thread title and target.
        if ((map.size() > 1) && (totalSms > 1)) {
            Intent actionIntent = new Intent(MmsApp.getInstance(), MainActivity.class);
            actionIntent.putExtra("content_frame", 0);
            actionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            stackBuilder.addNextIntent(actionIntent);
            if (type == MESSAGE_TYPE_FAILED) {
                builder.setContentTitle(context.getString(R.string.scheduled_smses_failed));
            } else {
                builder.setContentTitle(context.getString(R.string.scheduled_smses_sent));
            }
        } else {
            stackBuilder.addParentStack(ComposeMessageActivity.class);
            stackBuilder.addNextIntent(currentGroup.intent);
            builder.setContentTitle(currentGroup.title);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String vibrateWhen;
        // A stored vibrateWhen string wins; otherwise the boolean vibrate preference maps to a
        // default string, and with neither the resource default applies.
        if (prefs.contains("pref_key_vibrateWhen")) {
            vibrateWhen = prefs.getString("pref_key_vibrateWhen", null);
        } else if (prefs.contains("pref_key_vibrate")) {
            vibrateWhen = prefs.getBoolean("pref_key_vibrate", false) ?
                    context.getString(R.string.prefDefault_vibrate_true) :
                        context.getString(R.string.prefDefault_vibrate_false);
        } else {
            vibrateWhen = context.getString(R.string.prefDefault_vibrateWhen);
        }
        boolean vibrateAlways = vibrateWhen.equals("always");
        boolean vibrateSilent = vibrateWhen.equals("silent");
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        boolean nowSilent = audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;
        // Vibrates when set to always, or when set to silent while the ringer is in vibrate mode;
        // silent with a normal ringer gives 0.
        int defaults = (vibrateAlways || vibrateSilent && nowSilent) ? Notification.DEFAULT_VIBRATE : 0;
        // Scheduled notifications use only the global ringtone; an empty value means no sound.
        String ringtoneStr = prefs.getString("pref_key_ringtone", null);
        builder.setSound(TextUtils.isEmpty(ringtoneStr) ? null : Uri.parse(ringtoneStr));
        builder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT))
                .setSmallIcon(icon).setPriority(Notification.PRIORITY_DEFAULT).setDefaults(defaults)
                .setAutoCancel(true);
        // Adds up the recipients of every group; each grouped row adds one, so three rows give 3.
        if (map.size() > 1) {
            int size = 0;
            for (ScheduledSmsGroup scheduledSmsGroup : groups) {
                size += scheduledSmsGroup.messages.size();
            }
            if (type == MESSAGE_TYPE_FAILED) {
                builder.setContentText(context.getString(R.string.scheduled_smses_failed_content, size));
            } else {
                builder.setContentText(context.getString(R.string.scheduled_smses_sent_content, size));
            }
        } else {
            // With content hidden only displayName is shown, which addScheduledSmsInfo already set
            // to a generic label in that case.
            if (MessagingPreferenceFragment.isShowContentEnabled(context)) {
                String text = currentGroup.buildSummaryText(context);
                NotificationCompat.BigTextStyle notificationStyle = new NotificationCompat.BigTextStyle().bigText(text);
                builder.setStyle(notificationStyle);
                builder.setContentText(text);
            } else {
                builder.setContentText(currentGroup.displayName);
            }
        }

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(notificationId, builder.build());
    }

    /**
     * Makes queueNewMessage post once count more URIs have arrived; 0 or less turns that off.
     */
    public static void resetPendingCount(int count) {
        pendingCount = count;
        pendingUris.clear();
        pendingFailedUris.clear();
    }

    /**
     * Counts rows of unreadUri with read=0 and can report their threads. outArray[0] gets the
     * first row's conversation; when outArray has two slots, outArray[1] gets that same id if
     * every row shares it, else 0. Example: rows in threads 4, 4, 4 give {4, 4}; rows in 4 and 6
     * give {4, 0}. With no rows or a null outArray the array is left as passed. Returns the row
     * count, 0 when the query fails.
     */
    private static int countUnread(Context context, long[] outArray) {
        Cursor unreadCursor = SqliteWrapper.query(context, context.getContentResolver(),
                unreadUri, unreadProjection, "read=0", null, null);
        final int count = unreadCursor == null ? 0 : unreadCursor.getCount();
        if(unreadCursor != null) {
            try {
                if(outArray != null && unreadCursor.moveToFirst()) {
                    outArray[0] = unreadCursor.getLong(0);
                    if(outArray.length >= 2) {
                        // check if undeliver message has only 1 thread
                        long lastThread = outArray[0];
                        while(unreadCursor.moveToNext()) {
                            if(unreadCursor.getLong(0) != lastThread) {
                                // Stops at the first differing thread, since one difference
                                // already settles the answer.
                                lastThread = 0l;
                                break;
                            }
                        }
                        outArray[1] = lastThread;
                    }
                }
            } finally {
                unreadCursor.close();
            }
        }

        return count;
    }

    public static void setCurrentThreadId(long threadId) {
        // Pass the open conversation's id; updateNotifications compares against it under the same
        // lock.
        synchronized (lock) {
            suppressedThreadId = threadId;
        }
    }

    public static boolean isUndeliveredIntent(Intent intent) {
        // Tests the flag postFailedNotification puts on send-failure intents; a null intent gives
        // false.
        return intent != null && intent.getBooleanExtra("undelivered_flag", false);
    }

    public static boolean isFailedDownloadIntent(Intent intent) {
        return intent != null && intent.getBooleanExtra("failed_download_flag", false);
    }

    /**
     * True when the conversation's URI has a row with folder 3; shouldNotifyThread then defers to
     * the private-notification setting.
     */
    private static boolean isFailedFolderThread(Context context, long threadId) {
        Cursor failedCursor = context.getContentResolver().query(
                MmsProviderContract.Conversations.getConversationUri(threadId),
                new String[]{"folder"},
                "folder=3", null, null);
        if(failedCursor != null) {
            try {
                if(failedCursor.moveToFirst()) {
                    return true;
                }
            } finally {
                failedCursor.close();
            }
        }
        return false;
    }

    // disable pop-up notification if it is not enabled in setting
    private static boolean shouldNotifyThread(Context context, long threadId) {
        // Three checks in order: the global switch, then the thread's own notification flag when
        // it has settings, then for folder 3 threads the private-notification setting. A thread
        // without stored settings follows the global switch.
        boolean notifyThread = true;
        boolean isNotificationsEnabled = MessagingPreferenceFragment.isNotificationsEnabled(context);
        if (isNotificationsEnabled) {
            ConversationSettings threadRingtone = MessagingNotification.getThreadRingtone(context, threadId);
            if (threadRingtone != null) {
                notifyThread = threadRingtone.getNotification() != 0;
            }
        } else {
            notifyThread = false;
        }
        // never notify failed folder messages if private notifications are not enabled
        if (notifyThread) {
            if (isFailedFolderThread(context, threadId)) {
                notifyThread = PrivateBoxSettingActivity.isPrivateNotificationEnabled(context);
            }
        }

        return notifyThread;
    }

    /**
     * Entries of the current new-message notification, newest first, filled by addUnseenSmsInfos.
     * Readers and writers synchronize on the set itself, and updateNotifications clears it before
     * each rebuild.
     */
    public static SortedSet<NotificationEntry> notificationSet = new TreeSet<NotificationEntry>(newestFirst);

    /**
     * One unseen message as shown in the notification. Sorting uses date, then message id.
     */
    public static class NotificationEntry {

        /**
         * True for messages passed in as incoming; buildInboxLine shows subject and attachment
         * only when this is false.
         */
        public final boolean incoming;

        /**
         * Opens the entry's conversation; it is the tap target when a single thread is shown.
         */
        public final Intent intent;

        public final String body;

        public final String subject;

        /**
         * Message summary is a composite of sender + message. It represents a
         * single notification entry. It may be more text than fits on one line
         * or a new line
         */
        public final CharSequence summary;

        public final long date;

        /**
         * Sender name without the trailing colon and space of summary; used as the title when one
         * thread is shown.
         */
        public final String title;
        /**
         * When non-null, a single-entry notification uses the big-picture layout.
         */
        public final Bitmap picture;
        /**
         * Supplies display name and avatar; buildInboxLine, buildSenderList and
         * postNewMessageNotification call it without a null check.
         */
        public final Conversation contact;
        /**
         * One of the Part constants; values above NoSuchPart add an attachment label.
         */
        public final int attachmentType;
        public final long threadId;
        /**
         * Second sort key after date, so entries with the same date stay separate in
         * notificationSet.
         */
        public final long messageId;

        public NotificationEntry(boolean incoming, Intent intent, String body, String subject,
                CharSequence summary, long date, String title, Bitmap picture, Conversation contact,
                int attachmentType, long threadId, long messageId) {
            this.incoming = incoming;
            this.intent = intent;
            this.body = body;
            this.subject = subject;
            this.summary = summary;
            this.date = date;
            this.title = title;
            this.picture = picture;
            this.contact = contact;
            this.attachmentType = attachmentType;
            this.threadId = threadId;
            this.messageId = messageId;
        }


        /**
         * Sets the body text with appropriate span.
         *
         * @param context the app context
         * @return The body text with the appropriate span applied.
         */
        public CharSequence buildPreviewText(Context context) {
            final TextAppearanceSpan notificationPrimarySpan =
                new TextAppearanceSpan(context, R.style.NotificationPrimaryText);
            // A line break followed by any whitespace, including further line breaks, collapses to
            // one line break; "hi", two line breaks, two spaces and "there" become two lines.
            String body = (!TextUtils.isEmpty(this.body)) ? this.body.replaceAll("\\n\\s+","\n") : "";

            SpannableStringBuilder buf = new SpannableStringBuilder();

            // Parts appear as subject, attachment label, body, each on its own line; a line break
            // is added only when something precedes it.
            if (!TextUtils.isEmpty(this.subject)) {
                buf.append(this.subject);
                buf.setSpan(notificationPrimarySpan, 0, this.subject.length(), 0);
            }
            if (attachmentType > NoSuchPart) {
                if (buf.length() > 0) {
                    buf.append('\n');
                }
                buf.append(buildAttachmentLabel(context, attachmentType));
            }
            if (body.length() > 0) {
                if (buf.length() > 0) {
                    buf.append('\n');
                }
                buf.append(body);
            }
            return buf;
        }
        /**
         * Sets the body text with appropriate span for inbox style notification.
         *
         * @param context the app context
         * @return The body text with the appropriate span applied.
         */
        public CharSequence buildInboxLine(Context context) {
            final TextAppearanceSpan notificationPrimarySpan =
                    new TextAppearanceSpan(context, R.style.NotificationPrimaryText);
            final TextAppearanceSpan notificationSecondarySpan =
                    new TextAppearanceSpan(context, R.style.NotificationSubjectText);
            String body = (!TextUtils.isEmpty(this.body)) ? this.body.replaceAll("\\n\\s+","\n") : "";

            SpannableStringBuilder buf = new SpannableStringBuilder();

            // The sender name leads in primary style; the other parts follow after the separator
            // string.
            String senderName = contact.getDisplayName();
            if (!TextUtils.isEmpty(senderName)) {
                buf.append(senderName);
                buf.setSpan(notificationPrimarySpan, 0, senderName.length(), 0);
            }

            String separator = context.getString(R.string.notification_separator);
            // Subject and attachment label are shown only for outgoing entries; incoming ones show
            // just sender and body.
            if (!incoming) {
                if (!TextUtils.isEmpty(this.subject)) {
                    if (buf.length() > 0) {
                        buf.append(separator);
                    }
                    int startOffset = buf.length();
                    buf.append(this.subject);
                    buf.setSpan(notificationSecondarySpan,
                            startOffset, startOffset + this.subject.length(), 0);
                }
                if (attachmentType > NoSuchPart) {
                    if (buf.length() > 0) {
                        buf.append(separator);
                    }
                    buf.append(buildAttachmentLabel(context, attachmentType));
                }
            }
            if (body.length() > 0) {
                if (buf.length() > 0) {
                    buf.append(separator);
                }
                int startOffset = buf.length();
                buf.append(body);
                buf.setSpan(notificationSecondarySpan,
                        startOffset, startOffset + body.length(), 0);
            }
            return buf;
        }

        /**
         * Sets the body text with appropriate span for bigpicture notification.
         *
         * @param context the app context
         * @return The body text with the appropriate span applied.
         */
        public CharSequence buildBodyText(Context context) {
            final TextAppearanceSpan notificationPrimarySpan =
                    new TextAppearanceSpan(context, R.style.NotificationPrimaryText);
            String body = (!TextUtils.isEmpty(this.body)) ? this.body.replaceAll("\\n\\s+","\n") : "";

            SpannableStringBuilder buf = new SpannableStringBuilder();

            // The summary under a big picture shows the subject if there is one, else the body,
            // never both.
            if (!TextUtils.isEmpty(this.subject)) {
                buf.append(this.subject);
                buf.setSpan(notificationPrimarySpan, 0, this.subject.length(), 0);
            }
            if (body.length() > 0 && buf.length() == 0 ) {
                buf.append(body);
                buf.setSpan(notificationPrimarySpan, 0, body.length(), 0);
            }
            return buf;
        }

        public long getDate() {
            return date;
        }
    }

    /**
     * Adds one row to its group, keyed by the thread id followed directly by the body, so thread
     * 12 with body "ok" gives key "12ok". A known key only adds the row's recipient. A new key
     * creates a group whose displayName is the body, or a generic label when content is hidden or
     * the thread is private, and whose title is the sent or failed label.
     */
    private static void addScheduledSmsInfo(Context context, long threadId, String body, String phone, long date,
                                            Map<String, ScheduledSmsGroup> map, int type) {
        final String message = threadId + body;
        Conversation conversation = Conversation.get(phone, false);
        if (map.containsKey(message)) {
            ScheduledSmsGroup groupInfo = map.get(message);
            groupInfo.messages.add(conversation);
        } else {
            boolean isThreadPrivate = MmsProviderContract.Conversations.isPrivateConversation(context, threadId);
            Intent intent = isThreadPrivate ? PrivateComposeMessagesActivity.createIntentForThread(context, threadId)
                    : ComposeMessageActivity.createIntent(context, threadId);
            intent.putExtra("extra_notification", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            String title = (MessagingPreferenceFragment.isShowContentEnabled(context)) && !isThreadPrivate ? body : context
                    .getString(R.string.scheduled_sms);
            String scheduledSmsType;
            if (type == MESSAGE_TYPE_FAILED) {
                scheduledSmsType = context.getString(R.string.scheduled_sms_failed);
            } else {
                scheduledSmsType = context.getString(R.string.scheduled_sms_sent);
            }
            // By argument order the local title becomes the group's displayName and
            // scheduledSmsType becomes its title.
            ScheduledSmsGroup newGroupInfo = new ScheduledSmsGroup(threadId, title, scheduledSmsType, intent, date);
            newGroupInfo.messages.add(conversation);
            map.put(message, newGroupInfo);
        }
    }

    /**
     * Rows sharing one thread and body. messages gathers one recipient per row, while intent and
     * date come from the row that created the group.
     */
    private static class ScheduledSmsGroup {
        public final String displayName;
        public final Intent intent;
        public final AddressList messages;
        public final String title;
        public final long date;

        public ScheduledSmsGroup(long threadId, String displayName, String title, Intent intent,
                long date) {
            this.displayName = displayName;
            this.title = title;
            this.intent = intent;
            this.messages = new AddressList();
            this.date = date;
        }

        // For notification
        public String buildSummaryText(Context context) {
            // The joined recipients and displayName are the two format arguments of the resource
            // string.
            return context.getString(R.string.scheduled_sms_notification, messages.join(", "), displayName);
        }
    }

    /**
     * Collects the unseen incoming messages into the notification set.
     */
    private static final void addUnseenSmsInfos(Context context, Set<Long> threads) {
        // Selects unseen type 1 rows, treated as incoming, newest first; private rows are left out
        // unless private notifications are enabled.
        Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(),
                        MmsProviderContract.Messages.contentUri,
                        messageProjection,
                        ((PrivateBoxSettingActivity.isPrivateNotificationEnabled(context)) ?
                        "(type = 1 AND seen = 0)" : "(type = 1 AND seen = 0 AND is_private= 0)"), null, "date desc");

        // A failed query leaves both the set and threads untouched.
        if (cursor == null) {
            return;
        }
        try {
            // The lock is held for the whole loop, so readers never see a half-filled set.
            synchronized (notificationSet) {
                while (cursor.moveToNext()) {
                    String address = cursor.getString(MESSAGE_ADDRESS_INDEX);
                    Conversation recipient = Conversation.get(address, false);
                    // Rows whose participant resolves to an empty Conversation are skipped and add
                    // no thread.
                    if (recipient.isEmpty()) {
                        continue;
                    }
                    // The body is replaced by a generic text when content display is off or the
                    // sender is in the private address list.
                    String message = (MessagingPreferenceFragment.isShowContentEnabled(context)
                            && !MmsProviderContract.PrivateAddresses.containsAddress(context, address)) ?
                            cursor.getString(BODY_INDEX) : context.getString(R.string.new_message);
                    long threadId = cursor.getLong(MESSAGE_THREAD_ID_INDEX);
                    long messageTime = cursor.getLong(MESSAGE_DATE_INDEX);
                    long messageId = cursor.getLong(4);
                    if (Log.isLoggable("Mms:app", Log.VERBOSE)) {
                        Log.d("Mms:app",
                                "addSmsNotificationInfos: count=" + cursor.getCount()
                                + ", addr=" + address + ", thread_id=" + threadId);
                    }

                    NotificationEntry item = buildEntry(context, true, address, message, null,
                            threadId, messageId, messageTime, null, recipient, NoSuchPart);

                    // Several entries of the same thread stay as separate elements; threads
                    // collects distinct conversations.
                    notificationSet.add(item);
                    threads.add(threadId);
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Updates all pending notifications, clearing or updating them as
     * necessary.
     */
    public static void updateNotificationsAsync(final Context context, final long threadId, final boolean isResend) {
        // Each update runs on a new thread so the caller does not wait on the queries; runs that
        // overlap share notificationSet.
        new Thread(new Runnable() {
            @Override
            public void run() {
                updateNotifications(context, threadId, isResend);
            }
        },"MessagingNotification.nonBlockingUpdateNewMessageIndicator").start();
    }

    /**
     * Rebuilds the new-message notification. latestConversationId is the thread that just got a
     * message, or -2 for a plain refresh, which posts without ticker, sound or vibration. Nothing
     * happens unless this is the default SMS app and the thread may be notified, and a message in
     * the open thread only plays its ringtone.
     */
    public static void updateNotifications(Context context, long latestConversationId, boolean isResend) {

        if (!StatusBarUtils.isDefaultSmsApp(context)) return;

        if (!shouldNotifyThread(context, latestConversationId)) return;

        // stop floating notification
        if(AppUtil.isFloatingEnabled(context) && !QuickReplyComposeMessageActivity.isResumed) {
            // The floating view is stopped before rebuilding unless the quick-reply screen is
            // showing; postNewMessageNotification starts it again for new messages.
            FloatingNotification.stop(context);
        }

        synchronized (lock) {
            // An id of 0 or less never matches, so refreshes with -2 always continue.
            if (latestConversationId > 0 && latestConversationId == suppressedThreadId) {
                // play sound for messages in current conversation
                playThreadRingtone(context, latestConversationId);
                return;
            }
        }

        // cancel pending notifications
        cancelNotification(context, NOTIFICATION_ID);

        // Wakes the screen on every rebuild that gets this far, refreshes included.
        DeviceUtils.wakeUpScreen(context);

        // update badge
        updateBadgeCount(context);

        synchronized (notificationSet) {
            // Cleared under its own lock and refilled afterwards; a reader in between sees an
            // empty set.
            notificationSet.clear();
        }
        Set<Long> threads = new HashSet<Long>(4);
        addUnseenSmsInfos(context, threads);
        boolean isEmpty;
        synchronized (notificationSet) {
            isEmpty = notificationSet.isEmpty();
        }
        // An empty set posts nothing, and the old notification was already cancelled above, so it
        // simply disappears.
        if (!isEmpty) {
            // threads.size() is the distinct thread count that picks the layout.
            postNewMessageNotification(context, latestConversationId != -2, threads.size(), latestConversationId);
        }
        // The toast reports the newest delivered message and appears only when isResend is true.
        DeliveryToast toast = getDeliveryToast(context);
        if(toast != null) {
            toast.show(context, isResend);
        }
    }

    /**
     * Sets the launcher badge to the number of inbox rows with read=0, leaving out conversations
     * in folder 1 and those listed by Archive. Example: archived ids 4 and 9 append " AND
     * conversation_id NOT IN (4, 9)" to the selection. A failed query counts as 0, and a failing
     * badge call is ignored.
     */
    private static void updateBadgeCount(Context context) {
        // get archived conversations
        List<Long> archivedIds = Archive.getAll();
        // archiving writes folder 1 on the conversation
        StringBuilder archiveIds = new StringBuilder("read=0 AND conversation_id NOT IN (SELECT _id FROM conversations WHERE folder=1)");
        // exclude archived conversations
        if(archivedIds != null && archivedIds.size() > 0) {
            archiveIds.append(" AND conversation_id NOT IN (");
            final int lastIdx = archivedIds.size() - 1;
            // Every id but the last gets a trailing comma, so a single id also gives a well-formed
            // list.
            for(int i = 0; i < lastIdx; i++) {
                archiveIds.append(archivedIds.get(i)).append(", ");
            }
            archiveIds.append(archivedIds.get(lastIdx)).append(")");
        }
        Cursor cursor = null;
        int count = 0;
        try {
            cursor = context.getContentResolver().query(MmsProviderContract.Messages.inboxUri,
                    null, archiveIds.toString(), null, "date DESC");
            if (cursor != null && cursor.getCount() > 0) {
                count = cursor.getCount();
            }

        } catch (Exception ex) {
            count = 0;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        if(count < 0) count = 0;
        try {
            ShortcutBadger.setBadge(context, count);
        } catch (Exception ex) {
        }
    }

    /**
     * Returns the conversation id of the URI's first row, or -2 when the query fails or finds
     * nothing; -2 is also the value updateNotifications treats as a refresh.
     */
    public static long getThreadIdForUri(Context context, Uri uri) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = SqliteWrapper.query(context, cr, uri, threadProjection, null, null, null);
        if(cursor == null) {
            return -2;
        }

        try {
            if(cursor.moveToFirst()) {
                return cursor.getLong(cursor.getColumnIndex("conversation_id"));
            }
        } finally {
            cursor.close();
        }
        return -2;
    }

    /**
     * Picks the newest row with type 2 and status 0: rows come sorted by date ascending and the
     * last one is read. Returns null when there is none.
     */
    private static final DeliveryToast getDeliveryToast(Context context) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = SqliteWrapper.query(context, cr, MmsProviderContract.Messages.contentUri,
                messageProjection, "(type = 2 AND status = 0)", null, "date");
        if(cursor == null) {
            return null;
        }
        try {
            if(cursor.moveToLast()) {
                Conversation conversation = Conversation.get(cursor.getString(MESSAGE_ADDRESS_INDEX), false);
                // The text names the address that Conversation resolves for the row's participant.
                return new DeliveryToast(context.getString(R.string.delivery_toast_body,conversation.getAddress()), 3000);
            }
        } finally {
            cursor.close();
        }
        return null;

    }

    /**
     * A deferred delivery toast. show's flag decides whether it appears.
     */
    private static final class DeliveryToast {
        public DeliveryToast(CharSequence text, long duration) {
            this.text = text;
            this.duration = duration;
        }

        public CharSequence text;
        public long duration;

        /**
         * The flag passes through unchanged; showDeliveryToast drops the toast when it is false.
         */
        public void show(Context context, boolean show) {
            MessagingNotification.showDeliveryToast(context, show, this.text, this.duration);
        }
    }

    /**
     * Created when this class is first loaded, so it posts to the looper of the thread that loaded
     * it.
     */
    private static Handler handler = new Handler();

    // disable delivery toast if it is not enabled.
    private static void showDeliveryToast(Context context, boolean show, final CharSequence text, final long duration) {
        // Returns early when the toast was not requested or when notifications are off globally.
        if (!show) return;
        if (!MessagingPreferenceFragment.isNotificationsEnabled(context)) return;

        // Posted through handler because updateNotifications usually runs on a worker thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, (int)duration).show();
            }
        });
    }

    public static void cancelFailedIfNone(Context context) {
        // Removes the download-failed notification once no MMS download is counted as pending.
        if (countPendingDownloads(context) < 1) {
            cancelNotification(context, NOTIFICATION_DOWNLOAD_FAILED_ID);
        }
    }

    // disable pop-up notification if it is not enabled in setting
    private static void postNewMessageNotification(Context context, boolean isMostRecentSms, int pendingCount, long threadId) {

        // Posts the new-message notification from notificationSet. pendingCount here is the number
        // of distinct threads, and uniqueThreadCount is the number of entries. One entry gives a
        // preview, one thread with several entries gives a big text, and several threads give an
        // inbox list. isMostRecentSms adds ticker, sound, vibration and the floating view.
        createNotificationChannel(context);

        ConversationSettings conversationSettings = MessagingNotification.getThreadRingtone(context, threadId);

        if (!MessagingPreferenceFragment.isNotificationsEnabled(context)) return;

        // A thread whose own notification flag is 0 gets nothing, even if other threads have
        // unseen messages.
        if(conversationSettings != null && conversationSettings.getNotification() == 0) return;

        int uniqueThreadCount;
        NotificationEntry justReceivedItem;
        synchronized (notificationSet) {
            uniqueThreadCount = notificationSet.size();

            if (uniqueThreadCount > 0) {
                // first() is the newest entry under NewestFirstComparator.
                justReceivedItem = notificationSet.first();
            } else {
                justReceivedItem = null;
            }
        }
        if (uniqueThreadCount == 0 || justReceivedItem == null) return;

        NotificationCompat.Builder noti = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setWhen(justReceivedItem.date);

        //Random LED Color
        Random rand = new Random();
        // Yields 0, 1 or 2, so green, red or blue are picked with near-equal odds: 34, 33 and 33
        // out of 100.
        int ledIndex = rand.nextInt(100) % 3;

        switch (ledIndex) {
            case 0:
                noti.setLights(Color.GREEN, 600, 400);
                break;
            case 1:
                noti.setLights(Color.RED, 600, 400);
                break;
            case 2:
                noti.setLights(Color.BLUE, 600, 400);
                break;
        }


        if (isMostRecentSms) {
            noti.setTicker(justReceivedItem.summary);
        }

        // Intent for open when user click to the notification
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        Resources res = context.getResources();
        String title = null;
        String subText = null;
        Bitmap avatar = null;

        // Several threads open MainActivity and put the entry count in the title; one thread opens
        // its conversation, with the sender as title and the avatar as large icon.
        if (pendingCount > 1) {
            Intent actionIntent = new Intent(MmsApp.getInstance(), MainActivity.class);
            actionIntent.putExtra("content_frame", 0);
            actionIntent.putExtra("extra_notification", true);
            actionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            stackBuilder.addNextIntent(actionIntent);

            // The title counts entries, not threads.
            title = context.getString(R.string.message_count_notification, uniqueThreadCount);
        } else {
            title = justReceivedItem.title;
            // A null avatar leaves the large icon unset.
            BitmapDrawable bitmapDrawable = (BitmapDrawable)justReceivedItem.contact.getAvatar(context, null);
            if(bitmapDrawable != null) {
                avatar = bitmapDrawable.getBitmap();
                if (null != avatar) {
                    int largeIconHeight = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
                    int largeIconWidth = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
                    // scale up avatars smaller than the large icon
                    if (avatar.getHeight() < largeIconHeight) {
                        // Scales to the exact large-icon width and height, so a 48 by 48 avatar
                        // becomes 64 by 64 for 64-pixel icons; the aspect ratio is not kept.
                        avatar = Bitmap.createScaledBitmap(avatar, largeIconWidth, largeIconHeight, true);
                    }

                    if (avatar != null) {
                        noti.setLargeIcon(avatar);
                    }
                }
            }
            // The parent stack is always the regular compose screen, even when the entry intent
            // opens the private one.
            stackBuilder.addParentStack(ComposeMessageActivity.class);
            stackBuilder.addNextIntent(justReceivedItem.intent);
        }

        noti.setSmallIcon(R.drawable.stat_notify_sms);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // FLAG_UPDATE_CURRENT replaces the extras of the earlier PendingIntent, so a tap opens the
        // current target.
        noti.setContentTitle(title)
                .setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT))
                .setPriority(Notification.PRIORITY_DEFAULT);

        // vibration and sound only for new message
        int defaults = 0;
        if (isMostRecentSms) {
            // Vibration follows the same preference order as postScheduledNotification, and a
            // thread whose vibrate flag is 0 never vibrates. A thread with settings always uses
            // its own sound, so an empty sound there means silence even if a global ringtone is
            // set.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String vibrateSetting;
            if (prefs.contains("pref_key_vibrateWhen")) {
                vibrateSetting = prefs.getString("pref_key_vibrateWhen", null);
            } else if (prefs.contains("pref_key_vibrate")) {
                vibrateSetting = prefs.getBoolean("pref_key_vibrate", false) ?
                        context.getString(R.string.prefDefault_vibrate_true) :
                            context.getString(R.string.prefDefault_vibrate_false);
            } else {
                vibrateSetting = context.getString(R.string.prefDefault_vibrateWhen);
            }
            boolean vibrateAlways = vibrateSetting.equals("always");
            boolean vibrateSilent = vibrateSetting.equals("silent");
            AudioManager audioManager =
                    (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            boolean nowSilent =
                    audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;
            // the conversation's own setting can turn vibration off
            if ((vibrateAlways || vibrateSilent && nowSilent)
                    && (conversationSettings == null || conversationSettings.getVibrate() != 0)) {
                defaults |= Notification.DEFAULT_VIBRATE;
            }

            String ringtoneStr;
            if(conversationSettings != null) {
                ringtoneStr = conversationSettings.getSound();
            } else {
                ringtoneStr = prefs.getString("pref_key_ringtone", null);
            }
            noti.setSound(TextUtils.isEmpty(ringtoneStr) ? null : Uri.parse(ringtoneStr));
        }
        // Also applied on refreshes, where defaults stays 0.
        noti.setDefaults(defaults);
        // mark all messages seen when the notification is swiped away
        noti.setDeleteIntent(PendingIntent.getBroadcast(context, 0,
                new Intent("com.android.mms.NOTIFICATION_DELETED_ACTION").setPackage(context.getPackageName()), 0));
        // add action mark as read
        noti.addAction(0, context.getString(R.string.mark_as_read),
                PendingIntent.getBroadcast(context, 0,
                        getMarkAsReadIntent().setPackage(context.getPackageName()),
                        PendingIntent.FLAG_UPDATE_CURRENT));

        // Shown instead of message text when content display is off.
        String defaultText = context.getString(R.string.new_message);
        Notification n;
        // uniqueThreadCount counts entries, so this branch means one unseen message in total.
        if (uniqueThreadCount == 1) {
            if (MessagingPreferenceFragment.isShowContentEnabled(context)) {
                CharSequence contentText = justReceivedItem.buildPreviewText(context);
                noti.setContentText(contentText);
            } else {
                noti.setContentText(defaultText);
            }
            // A picture switches to the big-picture style with subject or body as summary; entries
            // built by addUnseenSmsInfos carry no picture.
            if (justReceivedItem.picture != null) {
                NotificationCompat.BigPictureStyle notificationStyle = new NotificationCompat.BigPictureStyle(noti);
                notificationStyle.bigPicture(justReceivedItem.picture);
                notificationStyle.setSummaryText(justReceivedItem.buildBodyText(context));
                n = notificationStyle.build();
            } else {
                NotificationCompat.BigTextStyle notificationStyle = new NotificationCompat.BigTextStyle(noti);
                notificationStyle.bigText(justReceivedItem.buildPreviewText(context));
                n = notificationStyle.build();
            }
        } else if (pendingCount == 1) {
            // We've got more than one unique thread,
            // and only 1 new message.
            final SpannableStringBuilder buf = new SpannableStringBuilder();
            if (MessagingPreferenceFragment.isShowContentEnabled(context)) {
                synchronized (notificationSet) {
                    int uniqueCount = notificationSet.size();
                    if (uniqueCount > 0) {
                        NotificationEntry[] entries = new NotificationEntry[uniqueCount];
                        entries = notificationSet.toArray(entries);
                        // Entries are listed oldest first and newest last: entries newest, middle,
                        // oldest give lines oldest, middle, newest.
                        for (int i = uniqueCount - 1; i > 0; i--) {
                            buf.append(entries[i].buildPreviewText(context)).append('\n');
                        }
                        buf.append(entries[0].buildPreviewText(context));
                    }

                }
            }else{
                String msgThreadId = context.getResources().getString(R.string.message_count_notification, uniqueThreadCount);
                buf.append(msgThreadId);
            }

            // The collapsed text shows the entry count whether or not content display is on.
            String msgThreadId = context.getResources().getString(R.string.message_count_notification, uniqueThreadCount);
            noti.setContentText(msgThreadId);
            NotificationCompat.BigTextStyle notificationStyle = new NotificationCompat.BigTextStyle(noti);
            notificationStyle.bigText(buf);
            // subText is never assigned, so without an avatar the summary is null.
            notificationStyle.setSummaryText((avatar != null) ? " " : subText);
            n = notificationStyle.build();
        } else {
            // One inbox line per thread, newest first.
            ArrayList<NotificationEntry> notificationEntries = new ArrayList<>();
            synchronized (notificationSet) {
                // Iteration is newest first, so each thread keeps only its newest entry and
                // threads appear in order of their latest message.
                Set<Long> threadIds = new HashSet<Long>(notificationSet.size());
                for (NotificationEntry entry : notificationSet) {
                    if (!threadIds.contains(entry.threadId)) {
                        threadIds.add(entry.threadId);
                        notificationEntries.add(entry);
                    }
                }
            }
            if (MessagingPreferenceFragment.isShowContentEnabled(context)) {
                noti.setContentText(buildSenderList(context, notificationEntries));
            } else {
                noti.setContentText(defaultText);
            }
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(noti);
            inboxStyle.setSummaryText(" ");
            // At most 8 lines are added; further threads still appear in the sender list.
            for (int i = 0, cnt =  Math.min(8, notificationEntries.size()); i < cnt ; i++) {
                NotificationEntry entry = notificationEntries.get(i);
                inboxStyle.addLine(entry.buildInboxLine(context));
            }
            n = inboxStyle.build();
        }
        // delivery the notification.
        nm.notify(NOTIFICATION_ID, n);

        // show the floating heads-up for a newly arrived message
        if (isMostRecentSms && AppUtil.isFloatingEnabled(context) && !QuickReplyComposeMessageActivity.isResumed) {
            FloatingNotification.start(context);
        }
    }

    /**
     * Cancels the sending-failed notification only when undelivered rows exist and all of them
     * belong to threadId; rows in threads 3 and 5 give outCounts[1] = 0, so the notification
     * stays.
     */
    public static void cancelFailedForThread(Context context, long threadId) {
        long[] outCounts = new long[]{0,0};
        if(countUnread(context, outCounts) > 0 && outCounts[0] == threadId && outCounts[1] != 0) {
            cancelNotification(context, NOTIFICATION_SENDING_FAILED_ID);
        }
    }

    /**
     * Carries the thread ids of all entries, one per entry, so a thread with two entries appears
     * twice and OnMarkAsReadReceiver removes the duplicates. An empty set yields an empty bundle,
     * which the receiver ignores.
     */
    private static Intent getMarkAsReadIntent() {
        Intent intent = new Intent("com.quadeno.mms.MARK_AS_READ_ACTION");
        // Checked before taking the lock; the sized copy below is made while holding it.
        if (notificationSet.isEmpty()) {
            intent.putExtra("conversationIdBundle",new Bundle());
            return intent;
        }
        Long[] longArray;
        synchronized (notificationSet) {
            longArray = new Long[notificationSet.size()];
            int i = 0;
            for (MessagingNotification.NotificationEntry entry : notificationSet) {
                longArray[i++] = entry.threadId;
            }
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("conversationId", longArray);
        intent.putExtra("conversationIdBundle",bundle);
        return intent;

    }

    /**
     * Instantiated once, as newestFirst.
     */
    public static final class NewestFirstComparator implements Comparator<NotificationEntry> {
        private NewestFirstComparator() {
        }

        @Override
        public int compare(NotificationEntry entry1, NotificationEntry entry2) {
            // Sorts newest first by date, so the TreeSet's first() is the newest entry. Entries
            // with the same date are ordered by message id, so the TreeSet keeps both.
            int byDate = Long.signum(entry2.getDate() - entry1.getDate());
            // Entries equal in both date and message id compare as 0, and the TreeSet keeps only
            // one of them.
            return byDate != 0 ? byDate : Long.signum(entry2.messageId - entry1.messageId);
        }
    }

    public static int getPendingCount() {
        // Number of entries in the current notification, not threads.
        synchronized (notificationSet) {
            return notificationSet.size();
        }
    }

    public static void cancelNotification(final Context context, int id) {
        NotificationManager mNotificationMgr = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationMgr.cancel(id);
    }

    /**
     * Called before each new-message and scheduled notification; creating a channel with an id
     * that already exists does not add a second channel.
     */
    private static void createNotificationChannel(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.app_label);
            String description = context.getString(R.string.app_label);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            mChannel.setDescription(description);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    // Return the settings of the thread's first recipient
    private static ConversationSettings getThreadRingtone(Context context, long threadId) {
        // Returns null when the thread has no recipients or the handler holds nothing for that
        // address.
        Conversation2 conversation2 = Conversation2.get(context, threadId, true);
        ArrayList<Conversation> recipients = conversation2.getRecipients();
        PersonalDataHandler personalDataHandler = PersonalDataHandler.getInstance(context);
        ConversationSettings ret = null;
        if(recipients.size() > 0) {
            // Settings are looked up by the normalized address, the key PersonalActivity saves
            // them under.
            String address = Conversation.get(conversation2.getRecipients().get(0).getAddress(), false).getNormalizedNumber();
            ret = personalDataHandler.getSettings(address);
        }
        return ret;

    }

    /**
     * Builds "name: subject body" on one line with the "name: " part in bold. Example: name Ann,
     * no subject, and a body with a line break between "hi" and "there" give "Ann: hi there" with
     * bold over the first 5 characters. A null name makes the text start with ": ".
     */
    public static CharSequence buildSenderPrefix(Context context, String address, String subject, String body) {
        String name = Conversation.get(address, true).getDisplayName();
        // Replace line breaks with spaces.
        name = name == null ? "" : name.replace('\n', ' ').replace('\r', ' ');
        StringBuilder buf = new StringBuilder(name)
            .append(':').append(' ');
        // offset marks where the bold span ends.
        int offset = buf.length();

        if (!TextUtils.isEmpty(subject)) {
            subject = subject.replace('\n', ' ').replace('\r', ' ');
            buf.append(subject).append(' ');
        }
        if (!TextUtils.isEmpty(body)) {
            buf.append(body.replace('\n', ' ').replace('\r', ' '));
        }

        SpannableString spanText = SpannableString.valueOf(buf.toString());
        spanText.setSpan(new StyleSpan(Typeface.BOLD), 0, offset,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanText;
    }

    /**
     * Plays a bundled resource sound once on the notification stream at volume 0.25.
     */
    public static void playDefaultRingtone(Context context) {
        Uri uri = Uri.parse("android.resource://com.quadeno.mms/2131623936");
        RingtonePlayer player = new RingtonePlayer("Mms:app");
        player.play(context, uri, false, AudioManager.STREAM_NOTIFICATION, 0.25f);
    }

    /**
     * Used when a message arrives in the open thread: plays the thread's sound, falls back to the
     * global ringtone, and stays silent when both are empty.
     */
    public static void playThreadRingtone(Context context, long threadId) {
        ConversationSettings threadRingtone = getThreadRingtone(context, threadId);
        String ringtoneStr = null;
        if (threadRingtone != null) {
            ringtoneStr = threadRingtone.getSound();
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (TextUtils.isEmpty(ringtoneStr)) {
            ringtoneStr = prefs.getString("pref_key_ringtone", null);
        }

        if(TextUtils.isEmpty(ringtoneStr)) {
            return;
        }

        Uri notificationSound = Uri.parse(ringtoneStr);
        RingtonePlayer player = new RingtonePlayer("Mms:app");
        player.play(context, notificationSound, false, AudioManager.STREAM_NOTIFICATION, 0.25f);
    }

    /**
     * Attachment kinds stored in NotificationEntry.attachmentType; NoSuchPart means no attachment.
     */
    private static final int NoSuchPart = 0;
    private static final int ImagePart = 1;
    private static final int VideoPart = 2;
    private static final int AudioPart = 3;
    private static final int SlideshowPart = 4;
    
    /**
     * @param attachmentType The type of attachment, eg: image, video, audio, etc.
     * @return A CharSequence containing the appropriate label for the given attachment type 
     * with the appropriate style applied.
     */
    private static CharSequence buildAttachmentLabel(Context context, int attachmentType) {
        // Values outside the four cases, NoSuchPart included, leave resId at 0 and return null.
        int resId = 0;
        TextAppearanceSpan notificationSecondarySpan =
            new TextAppearanceSpan(context, R.style.NotificationSecondaryText);
        switch (attachmentType) {
            case AudioPart:
                resId = R.string.attachment_audio;
                break;
            case SlideshowPart:
                resId = R.string.attachment_slideshow;
                break;
            case ImagePart:
                resId = R.string.attachment_picture;
                break;
            case VideoPart:
                resId = R.string.attachment_video;
                break;
        }
        
        if (resId > 0) {
            SpannableString span = new SpannableString(context.getString(resId));
            span.setSpan(notificationSecondarySpan, 0, span.length(), 0);
            return span;
        }
        return null;
    }

    // Query the DB and return the number of pending MMS downloads
    // (m_type 130 is a notification indication, st 135 its status).
    private static int countPendingDownloads(Context context) {
        // Returns the number of matching rows, or 0 when the query fails.
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = SqliteWrapper.query(context, cr, AddressUtils.mmsUri,
                null,
                "m_type=" + String.valueOf(130)
                + " AND st=" + String.valueOf(135),
                null, null);
        if(cursor == null) {
            return 0;
        }
        int ret = cursor.getCount();
        cursor.close();
        return ret;
    }

    private static final NotificationEntry buildEntry(Context context,
            boolean incoming, String address, String message, String subject,
            long threadId, long messageId, long messageTime, Bitmap attachment,
            Conversation contact, int attachmentType) {
        // Private conversations open in the private compose screen and others in the regular one;
        // the flags bring an existing instance of the activity forward instead of stacking
        // another.
        Intent intent;
        if (MmsProviderContract.Conversations.isPrivateConversation(context, threadId)) {
            intent = PrivateComposeMessagesActivity.createIntentForThread(context,
                    threadId);
        } else {
            intent = ComposeMessageActivity.createIntent(context, threadId);
        }

        intent.putExtra("extra_notification", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The first call has no subject or body and gives "name: "; dropping its last two
        // characters leaves the bare name for the title, so "Ann: " becomes "Ann". The second call
        // builds the full summary.
        CharSequence senderFullString = MessagingNotification.buildSenderPrefix(context, address, null, null);
        String senderShortString =  senderFullString.toString();
        senderShortString = senderShortString.substring(0, senderShortString.length()-2);
        senderFullString = MessagingNotification.buildSenderPrefix(context, address, subject, message);

        return new NotificationEntry(incoming, intent, message, subject, senderFullString,
                messageTime, senderShortString, attachment, contact, attachmentType, threadId, messageId);
    }

    /**
     * Builds a comma separated list of the senders of the given entries.
     */
    public static CharSequence buildSenderList(Context context, ArrayList<NotificationEntry> entries) {
        // Joins display names in list order with the enumeration comma and styles the whole text
        // as primary; Ann and Bob give the two names with the separator between them.
        TextAppearanceSpan notificationPrimarySpan =
            new TextAppearanceSpan(context, R.style.NotificationPrimaryText);
        String separator = context.getString(R.string.enumeration_comma);
        SpannableStringBuilder buf = new SpannableStringBuilder();
        int count = entries.size();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                buf.append(separator);
            }
            buf.append(entries.get(i).contact.getDisplayName());
        }
        buf.setSpan(notificationPrimarySpan, 0, buf.length(), 0);
        return buf;
    }

    public static void registerReceivers(Context context){

        registerAppReceiver(context, deletedReceiver,
                new IntentFilter("com.android.mms.NOTIFICATION_DELETED_ACTION"));
        registerAppReceiver(context, markAsReadReceiver,
                new IntentFilter("com.quadeno.mms.MARK_AS_READ_ACTION"));

        // Obtains the PduPersister for this context; the return value is not kept.
        PduPersister.getPduPersister(context);
    }

    private static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 13 the receivers are registered as not exported, so they get only this
        // app's broadcasts, matching the package set on the intents posted above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public static void refreshNotifications(Context context) {
        // update notification
        updateNotificationsAsync(context, -2, false);
        // update failed message notification
        refreshBadgeAsync(context);
        // cancel the download failed notification when nothing is pending
        cancelFailedIfNone(context);
    }

    /**
     * Counts undelivered rows off the main thread, then on the main thread cancels the
     * sending-failed notification when there are none, or posts it again without sound. The
     * launcher badge is not touched here.
     */
    public static void refreshBadgeAsync(final Context context) {
        new AsyncTask<Void,Void,Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                return MessagingNotification.countUnread(context, null);
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (result < 1){
                    cancelNotification(context, NOTIFICATION_SENDING_FAILED_ID);
                }
                else {
                    // check if we have undelivered messages
                    notifySendFailedAlert(context);
                }
            }
        }.execute();
    }

}
