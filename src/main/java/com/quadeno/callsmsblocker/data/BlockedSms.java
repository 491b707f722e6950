/*
 * A blocked message: BlockedItem plus the message body. Its column values add _body and set _isMsg
 * to 1, the flag that BlockedCall sets to 0.
 */
package com.quadeno.callsmsblocker.data;

import android.content.ContentValues;

import java.util.Locale;

public class BlockedSms extends BlockedItem {
  protected String mBody;

  /**
   * Only the tag gets a value (empty, not null); the body stays null.
   */
  public BlockedSms() {
    mTag = "";
  }

  public BlockedSms(long id, String address, String body, long date, int read, int type, String tag) {
    super(id, address, date, read, type, tag);
    this.mBody = body;
  }

  public BlockedSms(long id, String address, String body, long date, int type, String tag) {
    super(id, address, date, type, tag);
    this.mBody = body;
  }

  public String getBody() {
    return mBody;
  }

  public void setBody(String mBody) {
    this.mBody = mBody;
  }

  @Override
  public ContentValues toContentValues() {
    ContentValues values = super.toContentValues();
    values.put("_body", mBody);
    values.put("_isMsg", 1);
    return values;
  }

  @Override
  public String toString() {
    // Locale.US keeps the digits in this text in ASCII whatever the device locale is.
    return String.format(Locale.US, "{id=%d, address=%s, body=%s, type=%d, read=%d, date=%d}", mId, mAddress, mBody, mType, mRead, mDate);
  }

}
