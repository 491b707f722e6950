/*
 * Reputation of one caller: phone number, caller id and a count, built directly or parsed from a
 * JSON object whose keys are pno, id and dc.
 */
package com.quadeno.callsmsblocker.data;

import org.json.JSONException;
import org.json.JSONObject;

public class CallerReputation {
  private final static String FIELD_DC  = "dc";
  private final static String FIELD_ID  = "id";
  private final static String FIELD_PNO = "pno";

  private String              mCallerID;
  private String              mPhoneNumber;
  private int                 mReputationCount;

  public CallerReputation() {

  }

  /**
   * getString and getInt throw JSONException when a key is missing or cannot be converted, so
   * incomplete input gives no object at all. Example: {"pno":"123","id":"x","dc":3} gives number
   * 123, id x and count 3.
   */
  public static CallerReputation fromJSON(String json) throws JSONException {
    JSONObject jsonObj = new JSONObject(json);
    CallerReputation reputation = new CallerReputation();
    reputation.setPhoneNumber(jsonObj.getString(FIELD_PNO));
    reputation.setCallerID(jsonObj.getString(FIELD_ID));
    reputation.setReputationCount(jsonObj.getInt(FIELD_DC));

    return reputation;
  }

  public CallerReputation(int mReputationCount, String callerID, String mPhoneNumber) {
    this.mReputationCount = mReputationCount;
    this.mCallerID = callerID;
    this.mPhoneNumber = mPhoneNumber;
  }

  public String getCallerId() {
    return mCallerID;
  }

  public String getPhoneNumber() {
    return mPhoneNumber;
  }

  public int getReputationCount() {
    return mReputationCount;
  }

  public void setCallerID(String mCallerID) {
    this.mCallerID = mCallerID;
  }

  public void setPhoneNumber(String mPhoneNumber) {
    this.mPhoneNumber = mPhoneNumber;
  }

  public void setReputationCount(int mReputationCount) {
    this.mReputationCount = mReputationCount;
  }

}
