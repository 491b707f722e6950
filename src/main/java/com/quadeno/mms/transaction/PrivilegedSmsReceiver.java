/*
 * Intercepts incoming SMS broadcasts when the app is the default SMS app, decides whether the
 * message is blocked or spam, and hands it to SmsReceiver.handleReceivedSms with those flags. The
 * sender address is normalized and then checked in this order: Whitelist, private addresses,
 * SmsBlocker and, only if not blocked, SpamBlocker. Stat events are logged for the private or
 * normal case and again for a blocked or spam message.
 */
package com.quadeno.mms.transaction;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.quadeno.callsmsblocker.GenericBlocker;
import com.quadeno.callsmsblocker.SmsBlocker;
import com.quadeno.callsmsblocker.SpamBlocker;
import com.quadeno.callsmsblocker.Whitelist;
import com.quadeno.callsmsblocker.util.ContactUtil;
import com.quadeno.callsmsblocker.util.StringUtils;
import com.quadeno.mms.providers.MmsProviderContract;
import com.quadeno.mms.ui.DateFormatter;

import app.logging.StatLogger;

import statusbar.StatusBarUtils;

public class PrivilegedSmsReceiver extends SmsReceiver {
    private static String tag = PrivilegedSmsReceiver.class.getSimpleName();
    @Override
    public void onReceive(Context context, Intent intent) {
        if (StatusBarUtils.isDefaultSmsApp(context)) {
            // Aborting the ordered broadcast keeps lower-priority receivers from also handling
            // this SMS.
            abortBroadcast();

            boolean isBlocked = false;
            boolean isSpam = false;
            DateFormatter.SmsInfo sms = DateFormatter.extractSmsInfo(context, intent);
            if (sms != null) {
                String filteredDest = StringUtils.processVietnamesePhoneNumber(sms.address);
                try {
                    // Whitelisted or private senders skip both blockers, so isBlocked and isSpam
                    // stay false for them.
                    if (!Whitelist.contains(filteredDest)) {
                        final boolean inPrivacy = MmsProviderContract.PrivateAddresses.containsAddress(context, filteredDest);
                        if (!inPrivacy) {
                            final String msgTxt = sms.body;
                            GenericBlocker.BlockedInfo smsBlockedInfo = SmsBlocker.getInstance().isBlocked(context, filteredDest, msgTxt);
                            if (smsBlockedInfo.isBlocked()) {
                                // A saved contact stays unblocked unless its block type is 4, so
                                // the blocker's verdict is overridden for contacts with any other
                                // block type.
                                if (ContactUtil.isPhoneContact(context, filteredDest) && smsBlockedInfo.getBlockedType() != 4) {
                                    // saved contact and block type is not 4 => no need to block
                                } else {
                                    isBlocked = true;
                                }
                            } else {
                                try {
                                    // A SpamBlocker failure is logged separately so it leaves
                                    // isBlocked unchanged and isSpam false.
                                    isSpam = SpamBlocker.getInstance().isBlocked(context, filteredDest, msgTxt);
                                } catch (Exception ex) {
                                    Log.e(tag + " " + SpamBlocker.class.getSimpleName(), ex.toString());
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(tag, e.toString());
                }

                // The private-address lookup runs again here because the earlier one is skipped
                // for whitelisted senders and may not have run if an exception was thrown.
                if (MmsProviderContract.PrivateAddresses.containsAddress(context, filteredDest)) {
                    StatLogger.log(context, "1102");
                } else {
                    StatLogger.log(context, "1002");
                }
                if (isBlocked || isSpam) {
                    StatLogger.log(context, "2101");
                }
            }

            // This call is made even when the SMS info could not be extracted, in which case both
            // flags are false.
            this.handleReceivedSms(context, intent, true , isBlocked, isSpam );
        }
    }
}
