/*
 * Decides whether a number is blocked: a whitelist hit wins at once, and otherwise checkNumber,
 * which subclasses may override, asks the blacklist about the given blocker type. BlockedInfo
 * carries the outcome as a Block.Consts code plus a reason, and it counts as blocked whenever the
 * code is not NO_BLOCKED.
 */
package com.quadeno.callsmsblocker;

import android.content.Context;
import android.text.TextUtils;

public class GenericBlocker {

    protected BlockedInfo checkNumber(String number, int blockerType) {
        return Blacklist.blockNumber(number, blockerType);
    }

    public BlockedInfo isBlockedNumber(Context context,
                                       String number,
                                       int blockerType) {
        BlockedInfo blockedInfo = new BlockedInfo();

        if (Whitelist.contains(number)) {
            return blockedInfo;
        }

        blockedInfo = checkNumber(number, blockerType);
        if (blockedInfo.isBlocked()) {
            return blockedInfo;
        }

        return blockedInfo;
    }

    public static class BlockedInfo {
        /**
         * Defaults to NO_BLOCKED, so a BlockedInfo built with no arguments means not blocked.
         */
        private int mBlockedType = Block.Consts.NO_BLOCKED;
        private String mBlockedReason;

        public BlockedInfo() {}

        public BlockedInfo(int blockedType) {
            mBlockedType = blockedType;
        }

        public BlockedInfo(int blockedType, String blockedReason) {
            mBlockedType = blockedType;
            mBlockedReason = blockedReason;
        }

        /**
         * A null or empty reason is returned as an empty string, so callers never get null.
         */
        public String getBlockedReason() {
            return TextUtils.isEmpty(mBlockedReason) ? "" : mBlockedReason;
        }

        public int getBlockedType() {
            return mBlockedType;
        }

        public boolean isBlocked() {
            return mBlockedType != Block.Consts.NO_BLOCKED;
        }

        public void setBlockedReason(String blockedReason) {
            mBlockedReason = blockedReason;
        }

        public void setBlockedType(int blockedType) {
            mBlockedType = blockedType;
        }
    }
}
