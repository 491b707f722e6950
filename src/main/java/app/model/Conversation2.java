package app.model;

import static app.util.IoUtils.getLong;
import static app.util.IoUtils.getString;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.quadeno.mms.providers.MmsProviderContract.Conversations;
import com.quadeno.mms.providers.MmsProviderContract.Messages;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * One conversation (thread) of the app's own store: a row of the conversations table of
 * SmsProvider with its recipients. Conversations are cached by id; the static helpers run the
 * per-folder queries, counts and deletes through a ConversationListener.
 */
public class Conversation2 {

    /** The query handler that the conversation queries and deletes report to. */
    public static class ConversationListener extends AsyncQueryHandler {
        public ConversationListener(ContentResolver contentResolver) {
            super(contentResolver);
        }
    }

    private static final Map<Long, Conversation2> cache = new HashMap<>();
    private static Context appContext;
    private static volatile boolean loaded;
    private static volatile boolean busy;

    private final long threadId;
    private AddressList recipients;
    private long date;
    private int messageCount;
    private String snippet;
    private int unreadCount;
    private int folder;
    private boolean active;
    private boolean markHeld;

    private Conversation2(long threadId) {
        this.threadId = threadId;
        this.recipients = new AddressList();
    }

    /** Keeps the application context and loads the conversation cache in the background. */
    public static void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        refresh(appContext);
    }

    /** True once the conversation cache has been loaded. */
    public static boolean isLoaded() {
        return loaded;
    }

    /** True while the conversation cache is being reloaded. */
    public static boolean isBusy() {
        return busy;
    }

    /** Reloads every cached conversation from the store, in the background. */
    public static void refresh(final Context context) {
        if (appContext == null) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
        busy = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    loadAll(context);
                } finally {
                    busy = false;
                }
            }
        }, "Conversation2.refresh").start();
    }

    private static void loadAll(Context context) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Conversations.conversationsUri,
                    Conversations.conversationProjection, null, null, null);
            if (cursor == null) {
                return;
            }
            Map<Long, Conversation2> fresh = new HashMap<>();
            while (cursor.moveToNext()) {
                Conversation2 conversation = new Conversation2(cursor.getLong(0));
                conversation.fill(cursor);
                fresh.put(conversation.threadId, conversation);
            }
            synchronized (cache) {
                cache.clear();
                cache.putAll(fresh);
            }
            loaded = true;
        } catch (Exception e) {
            android.util.Log.e("Conversation2", "loadAll - " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The conversation with this id: from the cache, or (with allowQuery) read from the store.
     * When there is none: null, or with allowQuery an empty conversation (no recipients).
     */
    public static Conversation2 get(Context context, long threadId, boolean allowQuery) {
        synchronized (cache) {
            Conversation2 cached = cache.get(threadId);
            if (cached != null || !allowQuery && loaded) {
                return cached;
            }
        }
        Conversation2 conversation = load(context, threadId);
        if (conversation != null) {
            synchronized (cache) {
                cache.put(threadId, conversation);
            }
        }
        return conversation != null || !allowQuery ? conversation : new Conversation2(threadId);
    }

    private static Conversation2 load(Context context, long threadId) {
        if (threadId <= 0) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Conversations.conversationsUri,
                    Conversations.conversationProjection, "_id=?",
                    new String[] {String.valueOf(threadId)}, null);
            if (cursor != null && cursor.moveToFirst()) {
                Conversation2 conversation = new Conversation2(threadId);
                conversation.fill(cursor);
                return conversation;
            }
        } catch (Exception e) {
            android.util.Log.e("Conversation2", "load - " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /** The conversation of the cursor's current row (a conversations query). */
    public static Conversation2 from(Context context, Cursor cursor) {
        long threadId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        Conversation2 conversation;
        synchronized (cache) {
            conversation = cache.get(threadId);
            if (conversation == null) {
                conversation = new Conversation2(threadId);
                cache.put(threadId, conversation);
            }
        }
        conversation.fill(cursor);
        return conversation;
    }

    /**
     * The conversation of the given recipients, created in the store when there is none. With
     * isPrivate the conversation is looked up (or made) in the private folder.
     */
    public static Conversation2 getOrCreateFromAddresses(Context context, AddressList recipients,
            boolean allowQuery, boolean isPrivate) {
        if (recipients == null || recipients.isEmpty()) {
            return getOrCreateDefault(context);
        }
        long threadId = Conversations.getOrCreateConversationIdFromAddresses(context,
                recipients.toJoinedString(), isPrivate);
        Conversation2 conversation = get(context, threadId, true);
        if (conversation == null) {
            conversation = new Conversation2(threadId);
            conversation.recipients = recipients;
        }
        return conversation;
    }

    /**
     * The conversation an intent's data names: content://…/conversations/<id>[/messages], or an
     * sms:/smsto:/mms:/mmsto: uri holding the recipients. Null when the uri names none.
     */
    public static Conversation2 getOrCreateFromUri(Context context, Uri uri, boolean allowQuery) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            // conversations/<id> or conversations/<id>/messages
            java.util.List<String> segments = uri.getPathSegments();
            try {
                if (segments.size() >= 2 && "conversations".equals(segments.get(0))) {
                    return get(context, Long.parseLong(segments.get(1)), true);
                }
                return get(context, ContentUris.parseId(uri), true);
            } catch (Exception e) {
                return null;
            }
        }
        String recipients = uri.getSchemeSpecificPart();
        int query = recipients == null ? -1 : recipients.indexOf('?');
        if (query >= 0) {
            recipients = recipients.substring(0, query);
        }
        if (TextUtils.isEmpty(recipients)) {
            return null;
        }
        recipients = recipients.replace(',', ';');
        return getOrCreateFromAddresses(context, AddressList.parseKeepingOriginal(recipients, false,
                true), allowQuery, false);
    }

    /** A new conversation without recipients and not yet in the store. */
    public static Conversation2 getOrCreateDefault(Context context) {
        return new Conversation2(0);
    }

    /** The store uri of a conversation's messages (conversations/<id>/messages). */
    public static Uri getUri(long threadId) {
        return Conversations.getMessagesUri(threadId);
    }

    // ---- queries -----------------------------------------------------------------------------

    /** All inbox conversations (folder 0), newest first. */
    public static void startQueryForAll(AsyncQueryHandler handler, int token) {
        handler.cancelOperation(token);
        handler.startQuery(token, null, Conversations.conversationsUri,
                Conversations.conversationProjection, "folder=?", new String[] {"0"}, "date DESC");
    }

    /** All archived conversations (folder 1), newest first. */
    public static void queryConversations(AsyncQueryHandler handler, int token) {
        handler.cancelOperation(token);
        handler.startQuery(token, null, Conversations.conversationsUri,
                Conversations.conversationProjection, "folder=?", new String[] {"1"}, "date DESC");
    }

    /** All private conversations (folder 3), newest first. */
    public static void startQueryForPrivate(AsyncQueryHandler handler, int token) {
        handler.cancelOperation(token);
        handler.startQuery(token, null, Conversations.privateUri,
                Conversations.conversationProjection, null, null, "date DESC");
    }

    /** The unread message count of the inbox folder, as one row with one column. */
    public static void startQueryUnreadCount(AsyncQueryHandler handler, int token) {
        handler.cancelOperation(token);
        handler.startQuery(token, null, Conversations.unreadInboxCountUri, null, null, null, null);
    }

    /** The unread message count of the archive folder. */
    public static void queryUnreadCount(AsyncQueryHandler handler, int token) {
        handler.cancelOperation(token);
        handler.startQuery(token, null, Conversations.unreadArchiveCountUri, null, null, null, null);
    }

    /** The unread message count of the private folder. */
    public static void startQueryPrivateCount(AsyncQueryHandler handler, int token) {
        handler.cancelOperation(token);
        handler.startQuery(token, null, Conversations.unreadPrivateCountUri, null, null, null, null);
    }

    // ---- deletes ----------------------------------------------------------------------------

    /**
     * First step of deleting conversations: queries their locked messages. The cookie is the id
     * collection; null ids mean every conversation.
     */
    public static void startDelete(AsyncQueryHandler handler, Collection<Long> threadIds, int token) {
        startMessageCheck(handler, threadIds, token, "locked=1");
    }

    /**
     * Second step of deleting conversations: queries their scheduled messages, which a plain
     * delete keeps like the locked ones.
     */
    public static void startDeleteCheck(AsyncQueryHandler handler, Collection<Long> threadIds, int token) {
        startMessageCheck(handler, threadIds, token, "is_scheduled=1");
    }

    private static void startMessageCheck(AsyncQueryHandler handler, Collection<Long> threadIds,
            int token, String condition) {
        handler.cancelOperation(token);
        String selection = condition;
        if (threadIds != null) {
            StringBuilder ids = new StringBuilder();
            Iterator<Long> it = threadIds.iterator();
            while (it.hasNext()) {
                ids.append(it.next().longValue());
                if (it.hasNext()) {
                    ids.append(',');
                }
            }
            selection = condition + " AND conversation_id IN (" + ids + ")";
        }
        handler.startQuery(token, threadIds, Messages.contentUri, new String[] {"_id"}, selection,
                null, null);
    }

    /**
     * Deletes one conversation: with deleteAll the conversation and all its messages, otherwise
     * only its messages that are neither locked nor scheduled. The cookie is the thread id.
     */
    public static void startDeleteConversation(AsyncQueryHandler handler, int token, boolean deleteAll,
            long threadId) {
        if (deleteAll) {
            handler.startDelete(token, threadId, Conversations.getConversationUri(threadId), null, null);
        } else {
            handler.startDelete(token, threadId, Conversations.getMessagesUri(threadId),
                    "locked=0 AND is_scheduled=0", null);
        }
    }

    /** Deletes the conversations that no message refers to any more. */
    public static void startDeleteObsolete(AsyncQueryHandler handler, int token) {
        handler.startDelete(token, null, Conversations.obsoleteUri, null, null);
    }

    // ---- seen / read ------------------------------------------------------------------------

    /** Marks every unseen message seen. */
    public static void markAllSeen(Context context) {
        ContentValues values = new ContentValues(1);
        values.put("seen", 1);
        context.getContentResolver().update(Messages.contentUri, values, "seen=0", null);
    }

    /** Marks the messages of these conversations read and seen (the notification's mark-as-read). */
    public static void markSeen(Context context, Set<Long> threadIds) {
        ContentValues values = new ContentValues(2);
        values.put("read", 1);
        values.put("seen", 1);
        for (Long threadId : threadIds) {
            context.getContentResolver().update(Messages.contentUri, values,
                    "(read=0 OR seen=0) AND conversation_id=?", new String[] {String.valueOf(threadId)});
        }
    }

    /** Marks this conversation's unread messages read and seen, in the background; held while it is active. */
    public void markAsRead() {
        if (threadId <= 0 || appContext == null) {
            return;
        }
        if (active) {
            markHeld = true;
            return;
        }
        final Context context = appContext;
        new Thread(new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues(2);
                values.put("read", 1);
                values.put("seen", 1);
                context.getContentResolver().update(Messages.contentUri, values,
                        "(read=0 OR seen=0) AND conversation_id=?",
                        new String[] {String.valueOf(threadId)});
            }
        }, "Conversation2.markAsRead").start();
        unreadCount = 0;
    }

    // ---- instance ---------------------------------------------------------------------------

    private void fill(Cursor cursor) {
        date = getLong(cursor, "date");
        messageCount = (int) getLong(cursor, "message_count");
        snippet = getString(cursor, "snippet");
        unreadCount = (int) getLong(cursor, "unread_count");
        folder = (int) getLong(cursor, "folder");
        String participants = getString(cursor, "participants");
        if (participants != null) {
            recipients = AddressList.parseKeepingOriginal(participants, false, false);
        }
    }

    /** The conversation's id in the app's store; 0 while it is not stored yet. */
    public long getThreadId() {
        return threadId;
    }

    public AddressList getRecipients() {
        return recipients;
    }

    public long getDate() {
        return date;
    }

    public int getMessageCount() {
        return messageCount;
    }

    public void setMessageCount(int messageCount) {
        this.messageCount = messageCount;
    }

    public String getSnippet() {
        return snippet;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public boolean isArchived() {
        return folder == 1;
    }

    public boolean isPrivate() {
        return folder == 3;
    }

    /**
     * Reads this conversation again from the store; a conversation no longer there is dropped
     * from the cache.
     */
    public void refresh() {
        if (appContext == null || threadId <= 0) {
            return;
        }
        Conversation2 fresh = load(appContext, threadId);
        synchronized (cache) {
            if (fresh == null) {
                cache.remove(threadId);
                messageCount = 0;
                return;
            }
        }
        date = fresh.date;
        messageCount = fresh.messageCount;
        snippet = fresh.snippet;
        unreadCount = fresh.unreadCount;
        folder = fresh.folder;
        recipients = fresh.recipients;
    }

    /** Marks the conversation as active while it loads (true), or not, running a mark as read held meanwhile. */
    public void setActive(boolean active) {
        this.active = active;
        if (!active && markHeld) {
            markHeld = false;
            markAsRead();
        }
    }

    /** The uri of this conversation's messages; null while it is not stored yet. */
    public Uri getUri() {
        return threadId > 0 ? getUri(threadId) : null;
    }
}
