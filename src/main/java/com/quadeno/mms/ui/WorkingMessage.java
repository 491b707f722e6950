package com.quadeno.mms.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.pdu.PduPersister;
import com.quadeno.mms.providers.MmsProviderContract;
import com.quadeno.mms.schedule.ScheduleSmsService;
import com.quadeno.mms.transaction.SmsReceiver;

import app.model.AddressList;
import app.model.Conversation;
import app.model.Conversation2;
import app.telephony.SmsSimManager;
import app.util.MessageUtil;
import model.CachedPdu;
import model.MediaItem;
import model.Slide;
import model.TextItem;
import util.AddressUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The message being written on the compose screen: its text, subject, recipients and schedule,
 * its draft in the app's store, and the send. Sending stores one queued row per recipient in the
 * conversation and asks SmsReceiver to send them; a scheduled message is stored as scheduled and
 * left to ScheduleSmsService.
 */
public class WorkingMessage {
    private static final String TAG = "WorkingMessage";

    /** Reasons that make the message an MMS; none of them set means a plain SMS. */
    private static final int RECIPIENTS_REQUIRE_MMS = 1;
    private static final int HAS_SUBJECT = 2;
    private static final int HAS_ATTACHMENT = 4;
    private static final int LENGTH_REQUIRES_MMS = 8;

    /**
     * The SIM (0 or 1) of the send button pressed last; used only while both SIMs are ready.
     */
    public static int sendMode = 0;

    /** What the compose screen hears from its working message. */
    public interface MessageListener {
        /** The content changed (for example an attachment), so the screen redraws it. */
        void onWorkingMessageChanged();

        /** The message was handed over for sending; the screen starts a new one. */
        void onMessageSent();

        /** The sent message is stored in its conversation; the screen shows it. */
        void onConversationChanged();

        /** The message turned into an MMS (true) or back into an SMS (false). */
        void onModeChanged(boolean mms);
    }

    private final ComposeMessageActivity mActivity;
    private final ContentResolver mResolver;
    private final MessageListener mListener;

    private Conversation2 mConversation;
    private CharSequence mText;
    private CharSequence mSubject;
    private CachedPdu mSlideshow;
    private List<String> mWorkingRecipients;
    private boolean mHasSchedule;
    private long mScheduledTime;
    private int mMmsState;
    private boolean mHasSmsDraft;
    private boolean mDiscarded;

    private WorkingMessage(ComposeMessageActivity activity) {
        mActivity = activity;
        mResolver = activity.getContentResolver();
        mListener = activity;
        mScheduledTime = MessageUtil.nextHourMillis();
    }

    /** An empty message for the compose screen. */
    public static WorkingMessage create(ComposeMessageActivity activity) {
        return new WorkingMessage(activity);
    }

    /**
     * A new message for the conversation, whose saved draft is read in the background; then
     * onDraftLoaded runs on the UI thread.
     */
    public static WorkingMessage loadAsync(final ComposeMessageActivity activity,
                                           final Conversation2 conversation,
                                           final Runnable onDraftLoaded) {
        final WorkingMessage msg = create(activity);
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String draft = readDraft(activity.getContentResolver(), conversation);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(draft)) {
                            msg.mHasSmsDraft = true;
                            msg.setText(draft);
                        }
                        if (onDraftLoaded != null) {
                            onDraftLoaded.run();
                        }
                    }
                });
            }
        }, "WorkingMessage.loadAsync").start();
        return msg;
    }

    /** A message with the content (subject and slides) of a stored MMS. */
    public static WorkingMessage loadFromUri(ComposeMessageActivity activity, Uri uri) {
        WorkingMessage msg = create(activity);
        try {
            GenericPdu pdu = PduPersister.getPduPersister(activity).load(uri);
            if (pdu instanceof MultimediaMessagePdu) {
                MultimediaMessagePdu mmPdu = (MultimediaMessagePdu) pdu;
                msg.mSlideshow = CachedPdu.create(activity, mmPdu.getBody());
                EncodedStringValue subject = mmPdu.getSubject();
                if (subject != null) {
                    msg.setSubject(subject.getString(), false);
                }
                msg.updateState(HAS_ATTACHMENT, msg.hasAttachment(), false);
            }
        } catch (Exception e) {
            Log.e(TAG, "loadFromUri: " + uri, e);
        }
        return msg;
    }

    /** The newest draft text of a stored conversation, or null. */
    private static String readDraft(ContentResolver resolver, Conversation2 conversation) {
        if (conversation == null || conversation.getThreadId() <= 0) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = resolver.query(MmsProviderContract.Conversations.getMessagesUri(conversation.getThreadId()),
                    new String[] { "body" }, "type=3", null, "date DESC");
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            Log.e(TAG, "readDraft", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    // ---- content -------------------------------------------------------------------------------

    public void setText(CharSequence text) {
        mText = text;
    }

    public CharSequence getText() {
        return mText;
    }

    public boolean hasText() {
        return mText != null && TextUtils.getTrimmedLength(mText) > 0;
    }

    public void setSubject(CharSequence subject, boolean notify) {
        mSubject = subject;
        updateState(HAS_SUBJECT, !TextUtils.isEmpty(subject), notify);
    }

    /** The slides of an MMS loaded with loadFromUri; null for an SMS. */
    public CachedPdu getSlideshow() {
        return mSlideshow;
    }

    /** True when the message carries slides. */
    public boolean hasAttachment() {
        return mSlideshow != null && mSlideshow.size() > 0;
    }

    /** True when a slide holds media other than text. */
    public boolean hasMedia() {
        if (mSlideshow == null) {
            return false;
        }
        for (int i = 0; i < mSlideshow.size(); i++) {
            Slide slide = mSlideshow.get(i);
            for (MediaItem item : slide) {
                if (!(item instanceof TextItem)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True for a slideshow (more than one slide): it has its own editor, so the screen hides the
     * text panel and the send button.
     */
    public boolean isEmpty() {
        return mSlideshow != null && mSlideshow.size() > 1;
    }

    /** Worth keeping as a draft: it has text, a subject or slides. */
    public boolean hasDraft() {
        return hasText() || !TextUtils.isEmpty(mSubject) || hasAttachment();
    }

    /** Whether the text is too long for one SMS while multipart SMS is off. */
    public void setSegmented(boolean segmented, boolean notify) {
        updateState(LENGTH_REQUIRES_MMS, segmented, notify);
    }

    public boolean isMms() {
        return mMmsState > 0;
    }

    private void updateState(int reason, boolean on, boolean notify) {
        boolean wasMms = isMms();
        if (on) {
            mMmsState |= reason;
        } else {
            mMmsState &= ~reason;
        }
        if (notify && wasMms != isMms() && mListener != null) {
            mListener.onModeChanged(isMms());
        }
    }

    // ---- schedule ------------------------------------------------------------------------------

    public void setHasSchedule(boolean hasSchedule) {
        mHasSchedule = hasSchedule;
    }

    public boolean hasSchedule() {
        return mHasSchedule;
    }

    public void setScheduledTime(long time) {
        mScheduledTime = time;
    }

    public long getScheduledTime() {
        return mScheduledTime;
    }

    // ---- recipients and conversation -----------------------------------------------------------

    /** The recipients typed in the recipients editor. */
    public void setRecipients(List<String> numbers) {
        mWorkingRecipients = numbers;
    }

    /** An e-mail address among the recipients makes the message an MMS. */
    public void syncRecipients(List<String> recipients, boolean notify) {
        boolean hasEmail = false;
        if (recipients != null) {
            for (String recipient : recipients) {
                if (AddressUtils.isEmailAddress(recipient)) {
                    hasEmail = true;
                    break;
                }
            }
        }
        updateState(RECIPIENTS_REQUIRE_MMS, hasEmail, notify);
    }

    public void setConversation(Conversation2 conversation) {
        mConversation = conversation;
    }

    public Conversation2 getConversation() {
        return mConversation;
    }

    /**
     * Makes the conversation follow the typed recipients: the conversation of those recipients is
     * looked up, or created, in the app's store.
     */
    public void syncConversation() {
        if (mWorkingRecipients == null || mWorkingRecipients.isEmpty()) {
            return;
        }
        boolean isPrivate = mConversation != null && mConversation.isPrivate();
        Conversation2 conversation = Conversation2.getOrCreateFromAddresses(mActivity,
                AddressList.fromIterable(mWorkingRecipients, false), false, isPrivate);
        if (conversation != null) {
            mConversation = conversation;
            mWorkingRecipients = null;
        }
    }

    /** The recipients, joined with ';': those typed, else those of the conversation. */
    public String getAddress() {
        if (mWorkingRecipients != null) {
            return TextUtils.join(";", mWorkingRecipients);
        }
        return mConversation == null ? "" : mConversation.getRecipients().toJoinedString();
    }

    // ---- draft -------------------------------------------------------------------------------

    public boolean isDiscarded() {
        return mDiscarded;
    }

    /** Drops the message: nothing is saved for it any more and its saved draft is deleted. */
    public void discard() {
        if (mDiscarded) {
            return;
        }
        mDiscarded = true;
        if (mHasSmsDraft) {
            deleteDraft(mConversation, -1);
        }
    }

    /** Takes back a discard, for a message still worth keeping. */
    public void clearIfDetached() {
        mDiscarded = false;
    }

    /**
     * Lets go of the conversation after a send: the message is not saved again. With deleteDraft
     * the conversation's draft is deleted too.
     */
    public void detach(Conversation2 conversation, boolean deleteDraft) {
        mDiscarded = true;
        if (deleteDraft) {
            deleteDraft(conversation, -1);
        }
    }

    /**
     * Keeps the text as the draft of the conversation (type 3 row), replacing an older one; an
     * empty text deletes the draft. Needs recipients.
     */
    public void saveDraft(boolean isStopping) {
        if (mDiscarded) {
            return;
        }
        syncConversation();
        if (mConversation == null || mConversation.getThreadId() <= 0) {
            return;
        }
        if (!hasText()) {
            deleteDraft(mConversation, -1);
            mHasSmsDraft = false;
            return;
        }
        long conversationId = mConversation.getThreadId();
        ContentValues values = new ContentValues();
        values.put("conversation_id", conversationId);
        values.put("participant", mConversation.getRecipients().toJoinedString());
        values.put("body", mText.toString());
        values.put("type", 3);
        values.put("date", System.currentTimeMillis());
        if (mConversation.isPrivate()) {
            values.put("is_private", 1);
        }
        // The new draft goes in before the old one is deleted, so that the conversation never
        // runs empty (an empty conversation is deleted).
        Uri uri = mResolver.insert(MmsProviderContract.Messages.contentUri, values);
        long newId = -1;
        if (uri != null) {
            try {
                newId = Long.parseLong(uri.getLastPathSegment());
            } catch (NumberFormatException ignored) {
            }
        }
        deleteDraft(mConversation, newId);
        mHasSmsDraft = uri != null;
    }

    /** Deletes the conversation's drafts except the row keepId. */
    private void deleteDraft(Conversation2 conversation, long keepId) {
        if (conversation == null || conversation.getThreadId() <= 0) {
            return;
        }
        Uri uri = MmsProviderContract.Conversations.getMessagesUri(conversation.getThreadId());
        if (keepId > 0) {
            mResolver.delete(uri, "type=3 AND _id<>?", new String[] { String.valueOf(keepId) });
        } else {
            mResolver.delete(uri, "type=3", null);
        }
    }

    public void saveState(Bundle bundle) {
        if (mSubject != null) {
            bundle.putString("subject", mSubject.toString());
        }
        if (mText != null) {
            bundle.putString("sms_body", mText.toString());
        }
        bundle.putBoolean("has_schedule", mHasSchedule);
        bundle.putLong("scheduled_time", mScheduledTime);
    }

    public void restoreState(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        setSubject(bundle.getString("subject"), false);
        String text = bundle.getString("sms_body");
        if (text != null) {
            setText(text);
        }
        mHasSchedule = bundle.getBoolean("has_schedule", false);
        mScheduledTime = bundle.getLong("scheduled_time", mScheduledTime);
    }

    // ---- send ---------------------------------------------------------------------------------

    /**
     * Sends the text as SMS to every recipient: those typed, else those of the conversation, else
     * recipientsInUI (the screen's ';'-joined list). One row per recipient is stored in the
     * conversation, all with the same date: queued (type 6) and handed to SmsReceiver, or, with a
     * schedule, stored as scheduled at that time and left to ScheduleSmsService. The draft is
     * deleted and, as after detach, the message is not saved again. Once this call has returned,
     * the listener hears onMessageSent and then onConversationChanged.
     */
    public void send(String recipientsInUI) {
        List<String> recipients = new ArrayList<>();
        if (mWorkingRecipients != null && !mWorkingRecipients.isEmpty()) {
            recipients.addAll(mWorkingRecipients);
        } else if (mConversation != null && !mConversation.getRecipients().isEmpty()) {
            for (Conversation recipient : mConversation.getRecipients()) {
                recipients.add(recipient.getAddress());
            }
        } else if (!TextUtils.isEmpty(recipientsInUI)) {
            for (String recipient : TextUtils.split(recipientsInUI, ";")) {
                recipients.add(recipient);
            }
        }
        Set<String> unique = new HashSet<>();
        List<String> addresses = new ArrayList<>();
        for (String recipient : recipients) {
            if (!TextUtils.isEmpty(recipient) && TextUtils.getTrimmedLength(recipient) > 0
                    && unique.add(recipient.trim())) {
                addresses.add(recipient.trim());
            }
        }
        if (addresses.isEmpty()) {
            Log.w(TAG, "send: no recipients");
            return;
        }

        syncConversation();
        boolean isPrivate = mConversation != null && mConversation.isPrivate();
        long conversationId = mConversation != null ? mConversation.getThreadId() : 0;
        if (conversationId <= 0 && addresses.size() > 1) {
            conversationId = MmsProviderContract.Conversations.getOrCreateConversationId(mActivity,
                    new HashSet<>(addresses), isPrivate);
        }

        String body = mText == null ? "" : mText.toString();
        boolean scheduled = mHasSchedule;
        long date = scheduled ? mScheduledTime : System.currentTimeMillis();
        Uri insertUri = scheduled ? MmsProviderContract.Messages.scheduledUri
                : MmsProviderContract.Messages.queuedUri;
        for (String address : addresses) {
            ContentValues values = new ContentValues();
            values.put("participant", address);
            values.put("body", body);
            values.put("date", date);
            // Without a stored conversation the provider finds or makes the one of the address.
            if (conversationId > 0) {
                values.put("conversation_id", conversationId);
            }
            if (isPrivate) {
                values.put("is_private", 1);
            }
            if (SmsSimManager.getInstance(mActivity).isDualSimReady()) {
                values.put("sim_slot", sendMode);
            }
            mResolver.insert(insertUri, values);
        }

        deleteDraft(mConversation, -1);
        mHasSmsDraft = false;
        mDiscarded = true;

        if (scheduled) {
            if (MessageUtil.isUpcoming(date)) {
                ScheduleSmsService.scheduleSend(mActivity, date);
            } else {
                ScheduleSmsService.restoreAll(mActivity);
            }
        } else {
            mActivity.sendBroadcast(new Intent(SmsReceiver.ACTION_SEND_MESSAGE, null, mActivity,
                    SmsReceiver.class));
        }

        if (mListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mListener.onMessageSent();
                    mListener.onConversationChanged();
                }
            });
        }
    }
}
