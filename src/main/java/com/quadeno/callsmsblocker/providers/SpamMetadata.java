package com.quadeno.callsmsblocker.providers;

import android.net.Uri;

/**
 * Contract of the spam store served by SpamProvider: blocked messages and the threads that group
 * them by address.
 */
public final class SpamMetadata {

    /**
     * Must equal the authority declared for SpamProvider in the manifest.
     */
    public static final String AUTHORITY = "com.quadeno.mms.spam";

    private SpamMetadata() {
    }

    /**
     * One row per blocked message: _id, thread_id, address, body, date, sim_id, imsi, read.
     * "messages/#" addresses a single message.
     */
    public static final class Messages {
        public static final String TABLE_NAME = "spam_messages";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/messages");

        private Messages() {
        }
    }

    /**
     * One row per address: _id, address, date, snippet, unread, seen. URI_THREAD_ADDRESSES serves
     * the same rows for address look-ups and sums.
     */
    public static final class Threads {
        public static final String TABLE_NAME = "spam_threads";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/threads");
        public static final Uri URI_THREAD_ADDRESSES = Uri.parse("content://" + AUTHORITY + "/threads/addresses");

        private Threads() {
        }
    }
}
