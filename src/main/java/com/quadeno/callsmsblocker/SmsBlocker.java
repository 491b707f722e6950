/*
 * Decides whether an incoming SMS is blocked. It checks the sender first through
 * GenericBlocker.isBlockedNumber and then, only if the sender passes, searches the message body
 * for keyword rules from Blacklist. A single instance is created when the class loads.
 */
package com.quadeno.callsmsblocker;

import android.content.Context;
import android.text.TextUtils;

import com.quadeno.callsmsblocker.data.BlacklistItem;
import com.quadeno.callsmsblocker.util.Commons;

/**
 * SMS Blocker
 */
public class SmsBlocker extends GenericBlocker {
    private static SmsBlocker sInstance;

    private SmsBlocker() {
        // Hide default constructor
    }

    static {
        sInstance = new SmsBlocker();
    }

    public static SmsBlocker getInstance() {
        return sInstance;
    }

    public BlockedInfo isBlocked(Context context, String address, String body) {
        BlockedInfo blockedInfo = super.isBlockedNumber(context, address, 1);
        if (blockedInfo.isBlocked()) {
            return blockedInfo;
        }

        blockedInfo = checkKeywords(body);
        blockedInfo.isBlocked();
        return blockedInfo;
    }

    private BlockedInfo checkKeywords(String body) {
        BlockedInfo blockedInfo = new BlockedInfo(0);
        if (!TextUtils.isEmpty(body)) {
            // The body and each rule are lowercased with the same locale, which makes the
            // substring test case-insensitive: rule "prize" matches body "Win a PRIZE". The first
            // matching rule's tag becomes the reason, and an empty body leaves the unblocked
            // result.
            String lowerCaseBody = body.toLowerCase(Commons.LOCALE_VI);
            for (BlacklistItem rule : Blacklist.getKeywordBlackListItems()) {
                if (lowerCaseBody.contains(rule.getRule().toLowerCase(Commons.LOCALE_VI))) {
                    blockedInfo.setBlockedType(32);
                    blockedInfo.setBlockedReason(rule.getTag());
                    break;
                }
            }
        }
        return blockedInfo;
    }
}
