/*
 * Common record for a blocked call or message: row id, sender address, date, read flag, type and
 * tag. toContentValues maps these to underscore-prefixed column names, and the subclasses extend
 * it with their own body and _isMsg columns.
 */
package com.quadeno.callsmsblocker.data;

import android.content.ContentValues;

public class BlockedItem {
  protected long   mId;
  protected String mAddress;
  protected long   mDate;
  protected int    mRead;
  protected int    mType;
  protected String mTag;

  /**
   * Values meant for mType, telling whether the item was caught as spam SMS or by a blacklist
   * rule.
   */
  public static final int TYPE_SPAM_SMS      = 1;
  public static final int TYPE_BLACKLIST_RULE  = 2;
  

  public BlockedItem() {

  }

  /**
   * This constructor always starts the item as unread (read 0).
   */
  public BlockedItem(long id, String address, long date, int type, String tag) {
    mId = id;
    mAddress = address;
    mDate = date;
    mRead = 0;
    mType = type;
    mTag = tag;
  }
  
  public BlockedItem(long id, String address, long date, int read, int type, String tag) {
    mId = id;
    mAddress = address;
    mDate = date;
    mRead = read;
    mType = type;
    mTag = tag;
  }

  public String getAddress() {
    return mAddress;
  }

  public long getDate() {
    return mDate;
  }

  public long getId() {
    return mId;
  }

  public int getRead() {
    return mRead;
  }

  public String getTag() {
    return mTag;
  }

  public int getType() {
    return mType;
  }

  /**
   * Only 1 counts as read; 0 and any other value read as unread.
   */
  public boolean isRead() {
    return mRead == 1;
  }

  public void setAddress(String mAddress) {
    this.mAddress = mAddress;
  }

  public void setDate(long mDate) {
    this.mDate = mDate;
  }

  public void setId(long id) {
    mId = id;
  }

  public void setRead(int mRead) {
    this.mRead = mRead;
  }

  public void setTag(String mTag) {
    this.mTag = mTag;
  }

  public void setType(int mType) {
    this.mType = mType;
  }

  public ContentValues toContentValues() {
    ContentValues values = new ContentValues();
    // The id is written only when positive, so a new item with id 0 leaves _id out, while an item
    // with id 7 puts _id = 7.
    if (mId > 0) {
      values.put("_id", mId);
    }
    values.put("_address", mAddress);
    values.put("_date", mDate);
    values.put("_type", mType);
    values.put("_read", mRead);
    values.put("_tag", mTag);
    return values;
  }

}
