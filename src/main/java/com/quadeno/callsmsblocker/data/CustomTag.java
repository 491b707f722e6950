/*
 * A user-defined tag: a row id and a name. Two tags are equal when their names match.
 */
package com.quadeno.callsmsblocker.data;

import android.text.TextUtils;

public class CustomTag {
  private long mID;
  private String mTagName;

  public static CustomTag newInstance(long id, String tagName) {
    return new CustomTag(id, tagName);
  }

  public CustomTag() {

  }

  public CustomTag(String tagName) {
    mTagName = tagName;
  }

  public CustomTag(long id, String name) {
    mID = id;
    mTagName = name;
  }

  public long getID() {
    return mID;
  }

  public String getTagName() {
    return mTagName;
  }

  public void setID(long mID) {
    this.mID = mID;
  }

  public void setTagName(String mTagName) {
    this.mTagName = mTagName;
  }

  /**
   * Ids are ignored: tags with ids 1 and 2 and the same name are equal, and two null names are
   * also equal under TextUtils.equals.
   */
  @Override
  public boolean equals(Object o) {
    if (o == null) {
      return false;
    }

    CustomTag another = (CustomTag) o;
    return TextUtils.equals(mTagName, another.mTagName);
  }
}
