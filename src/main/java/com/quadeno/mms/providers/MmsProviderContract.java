package com.quadeno.mms.providers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import app.phone.PhoneNumbers;

import com.quadeno.callsmsblocker.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Uris, column projections and static helpers for the com.quadeno.mms.providers content provider; the
 * class is never instantiated.
 */
public class MmsProviderContract {
    public static final String tag = MmsProviderContract.class.getSimpleName();
    public static final Uri authorityUri = Uri.parse("content://com.quadeno.mms.providers");

    private MmsProviderContract() {}

    public interface Participants extends BaseColumns {

        public static final Uri participantsUri = Uri.parse("content://participants");
    }
    public static class Promotions implements Participants {

        public static final Uri promotionUri = Uri.withAppendedPath(participantsUri, "promotion");

        public static final String[] promotionProjection = new String[] {
                _ID,
                "address"
        };
    }


    public static class PrivateAddresses implements Participants {
        public static final Uri privateAddressUri =
                Uri.withAppendedPath(participantsUri, "private");

        static {
            Uri.withAppendedPath(privateAddressUri, "byPhone");
        }

        public static final String[] addressProjection = new String[] {
                _ID,
                "address",
                "minmatch"
        };

        /**
         * Deletes a private address entry
         *
         * @param context the context.
         * @param address private phone number
         * @return the number of private address entries removed
         */
        public static int deleteAddress(
                final Context context, final String address) {
            // Numbers without phone characters are matched by their normalized suffix; others are
            // matched as given. Either way the value is trimmed and compared against minmatch, not
            // address.
            String addressWithoutSpaces = address;
            if (!PhoneNumbers.hasPhoneChar(address)) {
                addressWithoutSpaces= PhoneNumbers.normalizedSuffix(address);
            }
            addressWithoutSpaces = addressWithoutSpaces.trim();

            return context.getContentResolver().delete(privateAddressUri, "minmatch = ?",
                    new String[]{addressWithoutSpaces});
        }

        /**
         * Adds a new private address entry
         *
         * @param context the context
         * @param address the private phone number
         * @return the uri of the private phone number
         */
        public static Uri addAddress(Context context, String address) {
            // Null or empty input returns null without inserting. Only address is supplied here,
            // while deleteAddress and containsAddress match on minmatch.
            if (TextUtils.isEmpty(address)) {
                return null;
            }
            address = address.trim();

            final ContentValues values = new ContentValues();
            values.put("address", address);

            return context.getContentResolver().insert(privateAddressUri, values);
        }

        /**
         * Queries whether a phone number is marked as private
         *
         * @param context the context
         * @param address a phone number
         * @return true if the address is private, false otherwise
         */
        public static boolean containsAddress(final Context context, String address) {
            // Uses the same normalization and trim as deleteAddress, so a number found here is the
            // one deleteAddress would remove.
            if (!PhoneNumbers.hasPhoneChar(address)) {
                address = PhoneNumbers.normalizedSuffix(address);
            }
            address = address.trim();

            final Cursor cursor = context.getContentResolver().query(privateAddressUri, new
                            String[]{_ID}, "minmatch = ?", new String[]{address},
                    null);

            try {
                // Any matching row means private. A null cursor counts as not private.
                return cursor != null && cursor.moveToFirst();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        /**
         * Gets all the private phone numbers in a list.
         */
        public static List<String> getAllAddresses(final Context context) {
            // Returns an empty list, never null, when the cursor is null or has no rows.
            final List<String> result = new ArrayList<String>();

            final Cursor cursor = context.getContentResolver().query(
                    privateAddressUri, new String[]{"address"}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    final String address = cursor.getString(0);
                    result.add(address);
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
            return result;
        }
    }

    /**
     * interface for messages table.
     */
    public static class Messages implements BaseColumns {

        /**
         * Built from the same authority as authorityUri; the box uris below add one path segment
         * each.
         */
        public static final Uri contentUri = Uri.parse("content://com.quadeno.mms.providers/messages");

        public static final Uri inboxUri = Uri.withAppendedPath(contentUri, "inbox");

        public static final Uri outboxUri = Uri.withAppendedPath(contentUri, "outbox");

        public static final Uri queuedUri = Uri.withAppendedPath(contentUri, "queued");

        public static final Uri scheduledUri = Uri.withAppendedPath(contentUri, "scheduled");

        public static final Uri undeliveredUri = Uri.withAppendedPath(contentUri, "undelivered");

        /**
         * Cursors queried with this projection return these columns in this order, with _ID at
         * index 0.
         */
        public static final String[] messageProjection = new String[] {
                _ID,
                "conversation_id",
                "date",
                "date_sent",
                "error_code",
                "locked",
                "participant",
                "protocol",
                "read",
                "reply_path_present",
                "service_center",
                "sim_slot",
                "sms_msg_id",
                "status",
                "type",
                "zalo",
                "body",
                "is_scheduled",
                "seen",
                "is_private"
        };

        /**
         * Insert a new message in the database. Note that this does not make any modifications to
         * the conversation's settings, so the caller needs to ensure that the affected conversation
         * continues to remain in the proper state.
         *
         * @param resolver content resolver to use
         * @param insertUri target uri to use
         * @param participant recipient of this message
         * @param body message sent to that recipient
         * @param date the date for the message
         * @param read whether the message has been read
         * @param isFailed whether the message failed to be sent
         * @return Return the message Uri.
         */
        public static Uri insertMessage(final ContentResolver resolver,
                                        final Uri insertUri, final String participant, final String body,
                                        final String subject, final Long date, final boolean read,
                                        final boolean isFailed, final boolean isPrivate,
                                        final int subId, final long conversationId) {

            final ContentValues contentValues = new ContentValues();
            contentValues.put("participant", participant);
            contentValues.put("body", body);
            contentValues.put("date", date);
            contentValues.put("read", read);
            // subId is stored in the sim_slot column.
            contentValues.put("sim_slot", subId);
            // status is sent only for failed messages; otherwise the column is left out of the
            // insert.
            if (isFailed) {
                contentValues.put("status", 32);
            }

            // -1 means no conversation id is known yet
            if (conversationId != -1L) {
                contentValues.put("conversation_id", conversationId);
            }

            // is_private is sent only when true; a non-private message omits the column rather
            // than writing 0.
            if (isPrivate) {
                contentValues.put("is_private", 1);
            }

            return resolver.insert(insertUri, contentValues);
        }

        public static Uri getMessageUri(final long messageId) {
            return ContentUris.withAppendedId(contentUri, messageId);
        }

        /**
         * Update the message type for an SMS message. Note that this does not make any modifications
         * to the conversation's settings, so the caller needs to ensure that the affected
         * conversation continues to remain in the proper state.
         *
         * @param context the context to use
         * @param messageUri content provider URI of the message
         * @param type type of message (ie: message box type)
         * @param errorCode optional error associated with a delivery failure
         * @return true if updated a message
         */
        public static boolean updateMessageTypeAndError(final Context context, final Uri messageUri,
                                                        final int type, final int errorCode) {
            if (messageUri == null) {
                return false;
            }
            final boolean isFailedOrQueued;
            final boolean isSent;
            // Each accepted type decides how "read" is written. Types 1 and 3 leave it as stored,
            // 2 and 4 force it to 1, and 5 and 6 force it to 0. Any other value returns false
            // before anything is written, so this switch is the only gate on what type can be
            // stored here.
            switch (type) {
                case 1:
                case 3:
                    isFailedOrQueued = false;
                    isSent = false;
                    break;
                case 2:
                case 4:
                    isFailedOrQueued = false;
                    isSent = true;
                    break;
                case 5:
                case 6:
                    isFailedOrQueued = true;
                    isSent = false;
                    break;
                default :
                    return false;
            }
            // Capacity 3 covers the most keys put below: type, read and error_code.
            final ContentValues values = new ContentValues(3);
            values.put("type", type);
            if (isFailedOrQueued) {
                values.put("read", 0);
            } else if (isSent) {
                values.put("read", 1);
            }
            // error_code is always written, so passing 0 overwrites any code stored earlier.
            values.put("error_code", errorCode);

            // Success means exactly one row changed. Zero rows, or a uri that matches several
            // rows, both report false.
            return 1 == SqliteWrapper.update(context, context.getContentResolver(),
                    messageUri, values, null/*where*/, null/*selectionArgs*/);
        }

        /**
         * True for 2, 4, 5, 6 and every value above 6; false for 1, 3, 0 and negatives. Unlike
         * isOutgoingType, it has no upper bound.
         */
        public static boolean isNotInboxOrDraftType(int messageType) {
            return messageType > 1
                    && messageType != 3;
        }

        public static boolean isDraftType(int messageType) {
            return messageType == 3;
        }

        public static boolean isOutgoingType(int messageType) {
            return messageType == 2
                    || messageType == 4
                    || messageType == 6
                    || messageType == 5;
        }
    }

    //TABLE NAME:CONVERSATIONS
    public static class Conversations implements BaseColumns {

        public static final Uri conversationsUri = Uri.withAppendedPath(
                authorityUri, "conversations");

        static {
            Uri.withAppendedPath(conversationsUri, "promotion");
            Uri.withAppendedPath(conversationsUri, "draft");
        }

        public static final Uri unreadInboxCountUri = Uri.withAppendedPath(conversationsUri,
                "unreadInboxCount");

        public static final Uri unreadArchiveCountUri = Uri.withAppendedPath(conversationsUri,
                "unreadArchiveCount");

        public static final Uri unreadPrivateCountUri = Uri.withAppendedPath(conversationsUri,
                "unreadPrivateCount");

        public static final Uri getOrCreateUri = Uri.withAppendedPath(
                conversationsUri, "getOrCreate");

        public static final Uri privateUri = Uri.withAppendedPath(conversationsUri, "private");

        public static final Uri unreadUri = Uri.withAppendedPath(conversationsUri, "unread");

        public static final Uri obsoleteUri = Uri.withAppendedPath(conversationsUri, "obsolete");

        public static final Uri conversationsMessagesUri = Uri.withAppendedPath(
                conversationsUri, "conversationsMessages");

        /**
         * Used by getOrCreateConversationId, which reads the id at index 0.
         */
        private static final String[] idProjection = new String[] { _ID };

        public static final String[] conversationProjection = new String[] {
                _ID,
                "date",
                "direction",
                "error",
                "message_count",
                "notification_enabled",
                "notification_sound_uri",
                "notification_vibration",
                "participants",
                "seen",
                "sms_thread_id",
                "snippet",
                "type",
                "unread_count",
                "folder",
                "sms_thread_date",
                "draft_text",
                "has_schedule"
        };

        /**
         * A smaller set of conversation columns than conversationProjection, again with _ID first.
         */
        public static final String[] summaryProjection = new String[] {
                _ID,
                "date",
                "message_count",
                "participants",
                "snippet",
                "error",
                "direction",
                "unread_count",
                "has_schedule",
                "draft_text",
                "folder"
        };

        public static Uri getMessagesUri(final long conversationId) {
            return Uri.withAppendedPath(ContentUris.withAppendedId(conversationsUri,
                    conversationId), "messages");
        }

        public static Uri getConversationUri(final long conversationId) {
            return ContentUris.withAppendedId(conversationsUri, conversationId);
        }

        /**
         * Convenience function to get the conversation ID from a host of possible sources all
         * containing the sender's phone number.
         *
         * @param context the context.
         * @param participants string of participants to get conversation id
         * @return the conversation ID corresponding to the recipients.
         */
        public static long getOrCreateConversationIdFromAddresses(final Context context,
                                                                  final String participants, boolean isPrivate) {
            // Splitting on ';' and collecting into a set drops repeated entries before formatting.
            // Empty pieces between separators are filtered out in getOrCreateConversationId.
            Set<String> recipients = new HashSet<>();
            final String[] participantsArray = TextUtils.split(participants, ";");
            for (String s : participantsArray) {
                recipients.add(s);
            }
            return getOrCreateConversationId(context, recipients, isPrivate);
        }

        public static long getOrCreateConversationId(
                final Context context, final Set<String> recipients, boolean isPrivate) {
            Uri.Builder uriBuilder = Conversations.getOrCreateUri.buildUpon();
            // Deduplication happens after formatting, because two raw strings can format to the
            // same number. Each distinct formatted number is appended once as a "participant"
            // query parameter. Null, empty and whitespace-only recipients are skipped, so the
            // query may end up carrying no participant at all.
            Set<String> dedup = new HashSet<>();

            for (final String recipient : recipients) {
                if (!TextUtils.isEmpty(recipient) && !TextUtils.isEmpty(recipient.trim())) {
                    String formatted =
                            StringUtils.processVietnamesePhoneNumber(recipient);
                    if (!dedup.contains(formatted)) {
                        uriBuilder.appendQueryParameter("participant", formatted);
                        dedup.add(formatted);
                    }
                }
            }

            // The flag is sent only when true; a false value omits the parameter entirely.
            if (isPrivate) {
                uriBuilder.appendQueryParameter("isPrivate", "true");
            }

            Cursor cursor = null;
            final Uri uri = uriBuilder.build();
            // Any exception from the query is logged and swallowed, so the method falls through to
            // the throw below. Callers therefore see IllegalArgumentException both when no row
            // comes back and when the query fails. On success the id is the first column of the
            // first row.
            try {
                cursor = context.getContentResolver().query(
                        uri, Conversations.idProjection, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getLong(0);
                } else {
                    Log.e(tag,
                            "getOrCreateConversationId() return no rows!");
                }
            } catch (final Exception e) {
                Log.e(tag, "Error in getOrCreateConversationId()", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            throw new IllegalArgumentException("Unable to find or allocate a conversation ID.");
        }

        /**
         * Returns false when the cursor is null or no conversation has this id. The id is a long,
         * so the selection built from it holds only digits and an optional minus sign.
         */
        public static boolean isPrivateConversation(final Context context, final long conversationId) {
            final String[] idProjection = { "folder" };
            final Cursor cursor = context.getContentResolver()
                    .query(Conversations.conversationsUri, idProjection,
                            _ID + "= " + conversationId, null, null);

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        // folder 3 is the private folder
                        return (cursor.getInt(0) == 3);
                    }
                } finally {
                    cursor.close();
                }
            }

            return false;
        }

        /**
         * Sets a conversation's folder state.
         *
         * @param context the context to use
         * @param messageUri content provider URI for the conversation
         * @param folderState the new folder state
         * @return true if updated successfully (one conversation moved successfully)
         */
        public static boolean setConversationFolder(final Context context,
                                                    final Uri messageUri, final int folderState) {
            final ContentValues values = new ContentValues();
            values.put("folder", folderState);

            // messageUri should name a single conversation; true only if exactly one row was
            // updated.
            return 1 == SqliteWrapper.update(context,
                    context.getContentResolver(), messageUri, values, null/*where*/, null/*selectionArgs*/);
        }

        /**
         * Archives a conversation.
         *
         * @param context the context to use
         * @param messageUri content provider URI of the conversation to archive
         * @return true if updated successfully
         */
        public static boolean archiveConversation(final Context context, final Uri messageUri) {
            // Archiving writes folder 1 and unarchiving writes folder 0, while
            // isPrivateConversation treats folder 3 as private.
            return setConversationFolder(context, messageUri, 1);
        }

        public static void archiveConversations(final Context context,
                                                Set<Long> conversationIds) {
            final ContentValues values = new ContentValues();
            values.put("folder", 1);
            // Each id is updated with its own call, so one update that changes no row does not
            // stop the rest. Per-id results are discarded, and an empty set does nothing.
            final Iterator<Long> i = conversationIds.iterator();
            while (i.hasNext()) {
                final Uri uri = ContentUris.withAppendedId(
                        Conversations.conversationsUri, i.next());
                archiveConversation(context, uri);
            }
        }

        public static boolean unarchiveConversation(final Context context, final Uri messageUri) {
            return setConversationFolder(context, messageUri, 0);
        }

        public static void unarchiveConversations(final Context context,
                                                  Set<Long> conversationIds) {
            final ContentValues values = new ContentValues();
            values.put("folder", 0);
            // Same per-id loop as archiveConversations, writing folder 0 through
            // unarchiveConversation.
            final Iterator<Long> i = conversationIds.iterator();
            while (i.hasNext()) {
                final Uri uri = ContentUris.withAppendedId(
                        Conversations.conversationsUri, i.next());
                unarchiveConversation(context, uri);
            }
        }
    }
}
