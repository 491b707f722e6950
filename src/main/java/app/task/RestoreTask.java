/*
 * Restores messages and private numbers from a backup item into the app's provider as a background
 * task that reports progress strings. doInBackground reads the bundle, optionally wipes existing
 * conversations, and drops backup messages whose timestamp equals that of any stored message. It
 * splits the rest into group messages (thread id above 0) and single ones. Private numbers are
 * restored first. Single messages then get conversation and system thread ids before insertion,
 * group messages are inserted per conversation, and the first message per number is reinserted
 * last. A shared counter keeps progress numbering running across the single and group phases.
 */
package app.task;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.quadeno.callsmsblocker.Blacklist;
import com.quadeno.callsmsblocker.util.StringUtils;
import com.quadeno.mms.R;
import com.quadeno.mms.providers.MmsProviderContract;

import app.backup.BackupBundle;
import app.backup.BackupItem;
import app.backup.MessageDao;
import app.backup.SmsMessage2;
import app.util.ElapsedTimer;
import app.util.IoUtils;
import telephony.SmsContract;
import telephony.SmsThreadUris;
import app.backup.client.BackupException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class RestoreTask extends ErrorAwareTask<BackupItem, String, Void> {

    /**
     * Bit flags tested with IoUtils.hasFlag: 16 clears existing messages before restoring, and 8
     * skips restoring private numbers.
     */
    private final int flags;
    private Context context;

    public RestoreTask(Context context, int flags) {
        this.context = context;
        this.flags = flags;
    }

    /**
     * Buckets messages by thread id, keeping list order within each bucket; null or empty input
     * gives an empty map.
     */
    private Map<Long, List<SmsMessage2>> groupByThread(List<SmsMessage2> msgList) {
        Map<Long, List<SmsMessage2>> threadMsgList = new HashMap<>();

        if (msgList == null || msgList.isEmpty()) {
            return threadMsgList;
        }

        for (SmsMessage2 m : msgList) {
            long convId = m.getThreadId();
            if (threadMsgList.containsKey(convId)) {
                threadMsgList.get(convId).add(m);
            } else {
                List<SmsMessage2> tmp = new ArrayList<>();
                tmp.add(m);
                threadMsgList.put(convId, tmp);
            }
        }

        return threadMsgList;
    }

    /**
     * Matches on exact timestamp only: a backup message at 1000 ms is dropped if any stored
     * message has time 1000, whatever its body or number.
     */
    private static boolean containsSameDate(List<SmsMessage2> inboxList, SmsMessage2 m) {
        for (SmsMessage2 inboxMsg : inboxList) {
            if (inboxMsg.getTime() == m.getTime()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Stores each single message's conversation id in its thread id field. For non-private
     * addresses it also stores the system SMS thread id in the db id field, and buildContentValues
     * turns these into conversation_id and sms_thread_id. Each distinct address is looked up once
     * and cached. For a non-private address the system thread id is also written into the
     * conversation row.
     */
    private void resolveThreadIds(List<SmsMessage2> singleMsgList) {
        HashMap<String, Long> convIdMap = new HashMap<>(50);
        HashMap<String, Long> threadIdMap = new HashMap<>(50);
        HashMap<String, Boolean> addressPrivateCheck = new HashMap<>();

        for (SmsMessage2 m : singleMsgList) {
            String addr = m.getNumber();
            boolean isPrivate;
            if (!addressPrivateCheck.containsKey(addr)) {
                isPrivate = MmsProviderContract.PrivateAddresses.containsAddress(context, addr);
                addressPrivateCheck.put(addr, isPrivate);
            } else {
                isPrivate = addressPrivateCheck.get(addr);
            }

            long convId, threadId;
            if (!convIdMap.containsKey(addr)) {
                convId = MmsProviderContract.Conversations.getOrCreateConversationIdFromAddresses(context, addr, isPrivate);
                convIdMap.put(addr, convId);

                if (!isPrivate) {
                    threadId = SmsThreadUris.getOrCreateThreadId(context, addr);
                    threadIdMap.put(addr, threadId);

                    ContentValues cvs = new ContentValues();
                    cvs.put("sms_thread_id", threadId);
                    context.getContentResolver().update(MmsProviderContract.Conversations.getConversationUri(convId), cvs, null, null);
                } else {
                    // Private addresses get no system thread, and their messages keep whatever db
                    // id they had.
                    threadId = 0L;
                }

            } else {
                convId = convIdMap.get(addr);
                if (!isPrivate) {
                    threadId = threadIdMap.get(addr);
                } else {
                    threadId = 0L;
                }
            }
            m.setThreadId(convId);
            if (!isPrivate) {
                m.setDbId(threadId);
            }
        }
    }

    /**
     * Each group thread id becomes one conversation, found or created from the distinct numbers of
     * its messages, and every message of that group is inserted with that conversation id.
     */
    private void restoreGroupMessages(List<SmsMessage2> groupMessages, int total, AtomicInteger counter) {

        Map<Long, List<SmsMessage2>> mapMessages = groupByThread(groupMessages);
        ContentResolver cr = context.getContentResolver();

        for (Map.Entry<Long, List<SmsMessage2>> item : mapMessages.entrySet()) {
            List<SmsMessage2> msgList = item.getValue();
            Set<String> addresses = new HashSet<>();

            for (SmsMessage2 m : msgList) {
                if (!addresses.contains(m.getNumber())) {
                    addresses.add(m.getNumber());
                }
            }

            long conversationId = MmsProviderContract.Conversations.getOrCreateConversationId(context, addresses, false);

            for (SmsMessage2 m : msgList) {
                // The counter carries on from the single phase: with 3 single and 2 group
                // messages, group progress reads 4/5 and 5/5.
                publishProgress(context.getString(R.string.restoring_d_d_msg, counter.incrementAndGet(), total));

                m.setThreadId(conversationId);
                MessageDao.insertMessage(context, cr, m);
            }
        }
    }

    /**
     * Handles each number that is not yet private. It removes the number from the blacklist and
     * looks up its conversation by normalized participant. With no conversation it just records
     * the private address. Otherwise it deletes the system thread, marks all the conversation's
     * messages private, moves the conversation to folder 3, and then records the address. count
     * also advances for skipped numbers, so shown progress can jump.
     */
    private void restorePrivateNumbers(List<String> privateNumberList) {
        ContentResolver cr = context.getContentResolver();

        int count = 0, total = privateNumberList.size();

        ElapsedTimer timer = ElapsedTimer.start();
        for (String pNumber : privateNumberList) {
            count++;
            if (!MmsProviderContract.PrivateAddresses.containsAddress(context, pNumber)) {
                long convId = 0, threadId = 0;

                publishProgress(context.getString(R.string.restoring_d_d_private_conv, count, total));

                if (Blacklist.contains(pNumber)) {
                    Blacklist.remove(context, pNumber);
                }

                Cursor tmpCursor = cr.query(MmsProviderContract.Conversations.conversationsUri,
                        new String[]{"_id", "sms_thread_id"},
                        "participants = ?",
                        new String[]{StringUtils.processVietnamesePhoneNumber(pNumber)},
                        null);

                // The break makes this read only the first matching row.
                if (tmpCursor != null && tmpCursor.moveToFirst()) {
                    do {
                        convId = tmpCursor.getLong(0);
                        threadId = tmpCursor.getLong(1);
                        break;
                    } while (tmpCursor.moveToNext());
                }
                IoUtils.closeQuietly(tmpCursor);

                // INSERT PRIVATE CONVERSATION
                if (convId < 1) {
                    // convId stays 0 when no conversation row matched, so this branch only records
                    // the address.
                    MmsProviderContract.PrivateAddresses.addAddress(context, pNumber);
                    timer.logElapsed("INSERT PRIVATE CONVERSATION");
                } else { // UPDATE PRIVATE CONVERSATION
                    // DELETE CONVERSATION IN SMS APP
                    if (threadId > 0) {
                        cr.delete(SmsThreadUris.THREAD_URI, "thread_id=" + threadId, null);
                    }

                    // UPDATE FOLDER ALL MESSAGE OF CONVERSATION
                    ContentValues cvs = new ContentValues();
                    cvs.put("sms_msg_id", 0);
                    cvs.put("is_private", 1);
                    cr.update(MmsProviderContract.Messages.contentUri, cvs, "conversation_id=" + convId, null);

                    // UPDATE FOLDER CONVERSATION
                    cvs.clear();
                    cvs.put("folder", 3);
                    cvs.put("sms_thread_id", 0);
                    cr.update(MmsProviderContract.Conversations.getConversationUri(convId), cvs, null, null);

                    // INSERT PRIVATE CONVERSATION
                    MmsProviderContract.PrivateAddresses.addAddress(context, pNumber);
                    timer.logElapsed("INSERT PRIVATE CONVERSATION");
                }
            }
        }
    }

    private void restoreSingleMessages(List<SmsMessage2> singleMsgList, int total, AtomicInteger counter) {
        ContentResolver cr = context.getContentResolver();
        for (SmsMessage2 m : singleMsgList) {
            publishProgress(context.getString(R.string.restoring_d_d_msg, counter.incrementAndGet(), total));
            MessageDao.insertMessage(context, cr, m);
        }
    }

    @Override
    protected Void doInBackground(BackupItem... params) {
        ElapsedTimer totalTimer = ElapsedTimer.start();
        publishProgress(context.getString(R.string.reading_backup_content));
        
        BackupBundle store;
        try {
            // Only the first item is read, so at least one is required; only a BackupException
            // from read becomes an error result.
            final BackupItem item = params[0];
            store = item.getStore().read(item);
        } catch (BackupException e) {
            setError(e);
            return null;
        }

        List<SmsMessage2> smsList = store.getMessages();
        List<String> privateNumberList = store.getPrivates();

        // This return comes before the flag 16 wipe, so a backup with neither messages nor private
        // numbers never deletes stored messages.
        if (smsList.isEmpty() && privateNumberList.isEmpty()) {
            return null;
        }

        ElapsedTimer timer = ElapsedTimer.start();

        /* CLEAR OLD MESSAGES */
        if (IoUtils.hasFlag(flags, 16)) {
            MessageDao.deleteAllMessages(context);
        }
        timer.logElapsed("CLEAR OLD MESSAGES");
        // Loaded after the optional wipe, so with flag 16 the date check runs against whatever is
        // left.
        List<SmsMessage2> inboxMessages = MessageDao.getAllMessages(context);

        // Walking backwards keeps removal by index from shifting entries not yet visited.
        for (int index = smsList.size() - 1; index >= 0; index--) {
            if (containsSameDate(inboxMessages, smsList.get(index))) {
                smsList.remove(index);
            }
        }

        inboxMessages.clear();

        List<SmsMessage2> groupMsgList = new ArrayList<>();
        List<SmsMessage2> singleMsgList = new ArrayList<>();

        for (SmsMessage2 m : smsList) {
            if (m.getThreadId() > 0) {
                groupMsgList.add(m);
            } else {
                singleMsgList.add(m);
            }
        }

        Map<String, SmsMessage2> lastMessageByName = new HashMap<>();

        // Keeps the first message per number in list order. For a list sorted by date descending,
        // as getAllMessages returns, that is the newest.
        for (SmsMessage2 m : singleMsgList) {
            if (!lastMessageByName.containsKey(m.getNumber())) {
                lastMessageByName.put(m.getNumber(), m);
            }
        }

        publishProgress(context.getString(R.string.restoring_d_msg, smsList.size()));

        int totalMessages = singleMsgList.size() + groupMsgList.size();
        AtomicInteger counter = new AtomicInteger(0);

        // Private numbers go in before resolveThreadIds runs, so their single messages are seen as
        // private and get no system thread.
        if (!IoUtils.hasFlag(flags, 8)) {
            restorePrivateNumbers(privateNumberList);
            timer.logElapsed("INSERT PRIVATE NUMBERS");
        }

        // WRITE SINGLE RECIPIENT MESSAGES
        resolveThreadIds(singleMsgList);
        // Runs after resolveThreadIds, which sets the ids that buildContentValues writes for each
        // message.
        restoreSingleMessages(singleMsgList, totalMessages, counter);
        timer.logElapsed("WRITE SINGLE RECIPIENT MESSAGES");

        // WRITE GROUP MESSAGES
        restoreGroupMessages(groupMsgList, totalMessages, counter);
        timer.logElapsed("WRITE GROUP MESSAGES");

        // REFRESH MESSAGE TIME
        totalMessages = lastMessageByName.size();
        // Restarts progress for a phase over one message per number. These are the same objects
        // resolveThreadIds already gave ids to.
        counter.set(0);
        ContentResolver cr = context.getContentResolver();
        for (Map.Entry<String, SmsMessage2> pair : lastMessageByName.entrySet()) {
            publishProgress(context.getString(R.string.refresh_message_time_d_d, counter.incrementAndGet(), totalMessages));
            MessageDao.reinsertMessage(context, cr, pair.getValue());
        }
        timer.logElapsed("REFRESH MESSAGE TIME");
        
        totalTimer.logElapsed("------> DONE RESTORE <------");
        return null;
    }

    public Context getContext() {
        return context;
    }

    public boolean isContextMissing() {
        return getContext() == null;
    }

    public void setContext(Context context) {
        this.context = context;
    }

}
