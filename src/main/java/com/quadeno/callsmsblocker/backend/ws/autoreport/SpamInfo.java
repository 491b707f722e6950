package com.quadeno.callsmsblocker.backend.ws.autoreport;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A spam message sample: sender number, content and time.
 */
public class SpamInfo implements Parcelable {

  public String  number;            /** Spam message sender number */
  public String  msg;               /** Spam message content */
  public long    time;              /** The timestamp of the message */

  /**
   * Fields are read in the same order writeToParcel writes them: number, msg, then time. Changing
   * the order on one side alone breaks unparcelling.
   */
  public static final Parcelable.Creator<SpamInfo> CREATOR = new Parcelable.Creator<SpamInfo>() {
    @Override
    public SpamInfo createFromParcel(Parcel in) {
      SpamInfo info = new SpamInfo();
      info.number = in.readString();
      info.msg = in.readString();
      info.time = in.readLong();
      return info;
    }

    @Override
    public SpamInfo[] newArray(int size) {
      return new SpamInfo[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Write order must match createFromParcel.
    dest.writeString(number);
    dest.writeString(msg);
    dest.writeLong(time);
  }
}
