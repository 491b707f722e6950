/*
 * Plain holder pairing a phone number with its storage row id; the id stays -1 until one is set,
 * as for items built before a database insert.
 */
package com.quadeno.callsmsblocker;

public class WhitelistItem {

    private long mId = -1;
    private String mNumber;

    public WhitelistItem(String number) {
        mNumber = number;
    }

    public WhitelistItem(long id, String number) {
        mId = id;
        mNumber = number;
    }

    public long getId() {
        return mId;
    }

    public String getNumber() {
        return mNumber;
    }

    public void setId(long id) {
        mId = id;
    }

    public void setNumber(String number) {
        mNumber = number;
    }
}
