/*
 * Holds one blocking rule: the rule text, its kind (Types), which channels it covers (Options), a
 * tag, a report status (Report) and a database row id. toContentValues maps the rule to named
 * columns. equals treats two rules as the same when their kinds match and their texts agree.
 * Keyword rules are compared ignoring case, and every other kind is compared with
 * PhoneNumberUtils.compare, which tolerates differences in how a number is written. hashCode uses
 * only the kind, so items that are equal always share a hash.
 */
package com.quadeno.callsmsblocker.data;

import android.content.ContentValues;
import android.telephony.PhoneNumberUtils;

public class BlacklistItem {
  private String mTag;
  private String mRule;
  private int    mOptions;
  private int    mType;
  private int    mReportStatus;
  private long   mId;               // id for managing in DB

  public final static class Options {
    public final static int SMS  = 1;
    public final static int CALL = 2;
    /**
     * BOTH is 3, the bitwise OR of SMS (1) and CALL (2).
     */
    public final static int BOTH = 3;

    private Options() {

    }
  }

  public final static class Types {
    public final static int KEYWORD        = 1;
    public final static int NUMBER         = 2;
    public final static int NOT_IN_CONTACTS = 3;
    public final static int PREFIXED_NUMBER = 4;
    
    public final static int SPAM_BLOCKER = 5;

    private Types() {

    }
  }

  public final static class Report {
    public final static int NOT_REPORTED = 0;
    public final static int REPORTED     = 1;
    /**
     * DO_NOT_REPORT is negative, set apart from the 0 and 1 of the reported states.
     */
    public final static int DO_NOT_REPORT  = -1;
  }

  /**
   * mId is not written, so these values carry no row id.
   */
  public ContentValues toContentValues() {
    ContentValues values = new ContentValues();
    values.put("rule", this.mRule);
    values.put("type", this.mType);
    values.put("tag", this.mTag);
    values.put("options", this.mOptions);
    values.put("rpt_stt", this.mReportStatus);

    return values;
  }

  public BlacklistItem() {

  }

  public BlacklistItem(long id, String rule, String tag, int options, int type, int reportStt) {
    mId = id;
    mRule = rule;
    mTag = tag;
    mOptions = options;
    mType = type;
    mReportStatus = reportStt;
  }

  public long getId() {
    return mId;
  }

  public String getRule() {
    return mRule;
  }

  public String getTag() {
    return mTag;
  }

  public int getOptions() {
    return mOptions;
  }

  public int getType() {
    return mType;
  }

  public int getReportStatus() {
    return mReportStatus;
  }

  public void setId(long id) {
    mId = id;
  }

  public void setRule(String rule) {
    mRule = rule;
  }

  public void setTag(String tag) {
    mTag = tag;
  }

  public void setOptions(int mOptions) {
    this.mOptions = mOptions;
  }

  public void setType(int mType) {
    this.mType = mType;
  }

  public void setReportStatus(int reportStatus) {
    mReportStatus = reportStatus;
  }

  @Override
  public boolean equals(Object o) {
    if (o == null) {
      return false;
    }
    BlacklistItem item = (BlacklistItem) o;

    // Only KEYWORD rules use text comparison: "Spam" and "spam" are equal keywords, while NUMBER,
    // NOT_IN_CONTACTS, PREFIXED_NUMBER and SPAM_BLOCKER rules go through phone-number comparison.
    return item.mType == this.mType
        && (this.mType != Types.KEYWORD
            ? PhoneNumberUtils.compare(this.mRule, item.mRule)
            : item.mRule.equalsIgnoreCase(this.mRule));
  }

  @Override
  public int hashCode() {
    // Hashing on type alone agrees with equals, because equal items always have the same type.
    return mType;
  }

  public boolean isSameOptions(BlacklistItem rvsBlItem) {
    return this.mOptions == rvsBlItem.mOptions;
  }

  public boolean isSameType(BlacklistItem rvsBlItem) {
    return this.mType == rvsBlItem.mType;
  }

}
