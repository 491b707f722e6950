/*
 * A blocked call record that uses BlockedItem's fields and constructors. Its column values add an
 * empty _body and _isMsg 0, the same keys BlockedSms fills with its body and 1.
 */
package com.quadeno.callsmsblocker.data;

import android.content.ContentValues;

public class BlockedCall extends BlockedItem {

  public BlockedCall() {

  }

  public BlockedCall(long id, String address, long date, int type, String tag) {
    super(id, address, date, type, tag);
  }

  public BlockedCall(long id, String address, long date, int read, int type, String tag) {
    super(id, address, date, read, type, tag);
  }

  @Override
  public ContentValues toContentValues() {
    ContentValues values = super.toContentValues();
    values.put("_body", "");
    values.put("_isMsg", 0);
    return values;
  }

}
