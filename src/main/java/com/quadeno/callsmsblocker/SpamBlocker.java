package com.quadeno.callsmsblocker;

import android.content.Context;

import com.quadeno.callsmsblocker.data.Regex;
import com.quadeno.callsmsblocker.util.ContactUtil;

/**
 * A SpamBlocker inspects a message to see if it is a spam.
 * Params: sender and message
 */
public class SpamBlocker {
  private static SpamBlocker sInstance;

  static {
    sInstance = new SpamBlocker();
  }

  public static SpamBlocker getInstance() {
    return sInstance;
  }

  /**
   * The order matters. Phone contacts and trusted numbers skip every spam check.
   * ContactSpamBlocker runs before the regex check.
   */
  public boolean isBlocked(Context context, String number, String message) {
    if (ContactUtil.isPhoneContact(context, number)) {
      return false;
    }

    if (GlobalTrustlist.contains(number)) {
      return false;
    }

    if (ContactSpamBlocker.check(context, number, message)) {
      return true;
    }

    if (isSpam(message)) {
      return true;
    }

    return false;
  }

  /**
   * Decides if the message is spam
   *
   * @param message the input message
   * @return true if spam, otherwise false
   */
  public boolean isSpam(String message) {
    return Regex.matches(message);
  }
}
