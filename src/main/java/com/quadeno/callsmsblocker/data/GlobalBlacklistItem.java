/*
 * A number on a shared blacklist with its caller id and report count. The constructors differ in
 * what they fill in.
 */
package com.quadeno.callsmsblocker.data;

public class GlobalBlacklistItem {
  private String mCallerId;
  private String mPhoneNumber;
  private int mReportCount;
  
  /**
   * Only this constructor sets all three fields: empty strings and a count of 0.
   */
  public GlobalBlacklistItem() {
    mCallerId = "";
    mPhoneNumber = "";
    mReportCount = 0;
  }

  /**
   * Caller id becomes an empty string and the count stays 0.
   */
  public GlobalBlacklistItem(String phoneNumber) {
    mCallerId = "";
    mPhoneNumber = phoneNumber;
  }

  public GlobalBlacklistItem(String phoneNumber, String callerId) {
    mCallerId = callerId;
    mPhoneNumber = phoneNumber;
  }

  /**
   * Caller id is not set here, so it stays null, unlike the empty string set by the phone-only
   * constructor.
   */
  public GlobalBlacklistItem(String phoneNumber, int reportCount) {
    mPhoneNumber = phoneNumber;
    mReportCount = reportCount;
  }

  public GlobalBlacklistItem(String phoneNumber, String callerID, int reportCount) {
    mCallerId = callerID;
    mPhoneNumber = phoneNumber;
    mReportCount = reportCount;
  }

  public String getCallerId() {
    return mCallerId;
  }

  public String getPhoneNumber() {
    return mPhoneNumber;
  }

  public int getReportCount() {
    return mReportCount;
  }

  public void setCallerId(String mCallerId) {
    this.mCallerId = mCallerId;
  }

  public void setPhoneNumber(String mPhoneNumber) {
    this.mPhoneNumber = mPhoneNumber;
  }

  public void setReportCount(int mReportCount) {
    this.mReportCount = mReportCount;
  }

}
