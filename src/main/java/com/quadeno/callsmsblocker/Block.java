/*
 * Defines the blocked-state codes kept in history: zero means not blocked, and each other flag is
 * a distinct bit, so a value such as TYPE_SMS | BLACKLIST_NUMBER (1 | 4 = 5) keeps both.
 */
package com.quadeno.callsmsblocker;

public final class Block {
    public static final class Consts {
        public static final int NO_BLOCKED = 0;

        // Blocked type in history
        public static final int BLOCKED_HISTORY_TYPE_SMS = 1 << 0;
        public static final int BLOCKED_HISTORY_TYPE_CALL = 1 << 1;
        public static final int BLOCKED_HISTORY_BLACKLIST_NUMBER = 1 << 2;
        public static final int BLOCKED_HISTORY_BLACKLIST_NOT_IN_CONTACT = 1 << 3;
        public static final int BLOCKED_HISTORY_BLACKLIST_PREFIX_NUMBER = 1 << 4;
        public static final int BLOCKED_HISTORY_BLACKLIST_KEYWORD = 1 << 5;
        public static final int BLOCKED_HISTORY_AUTO = 1 << 6;
    }
}
