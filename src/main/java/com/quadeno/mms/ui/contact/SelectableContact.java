/*
 * A Parcelable value for one contact row or, when only a name is set, a header row in the picker
 * list. Only kind, name, phone, subId and lookupKey cross a parcel. id, summary, selected and
 * usernameNumber come back with their defaults. It overrides neither equals nor hashCode, so lists
 * find and remove instances by identity.
 */
package com.quadeno.mms.ui.contact;

import android.os.Parcel;
import android.os.Parcelable;

public class SelectableContact implements Parcelable {
    private int kind;
    private int id;
    private String name;
    private String summary;
    private String phone;
    /**
     * Selection starts off and is changed only by setSelected; it is not written to a parcel, so a
     * restored contact is always unselected.
     */
    private boolean selected = false;
    private int subId;
    private String lookupKey;
    /** The number in the form the contact lookup keeps it (Conversation.getAddress). */
    private String usernameNumber;

    public SelectableContact() {
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getSummary() {
        return summary;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLookupKey(String lookupKey) {
        this.lookupKey = lookupKey;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setUsernameNumber(String usernameNumber) {
        this.usernameNumber = usernameNumber;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor's read order, field for field, or the
        // values shift into the wrong fields.
        dest.writeInt(kind);
        dest.writeString(name);
        dest.writeString(phone);
        dest.writeInt(subId);
        dest.writeString(lookupKey);
    }

    /**
     * Sets only the name; every other field keeps its default.
     */
    public SelectableContact(String name) {
        this.name = name;
    }

    public SelectableContact(Parcel in) {
        kind = in.readInt();
        name = in.readString();
        phone = in.readString();
        subId = in.readInt();
        lookupKey = in.readString();
    }

    /**
     * Parcelable lookup finds this field by its name; each instance is built through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<SelectableContact> CREATOR = new Parcelable.Creator<SelectableContact>() {
        @Override
        public SelectableContact createFromParcel(Parcel in) {
            return new SelectableContact(in);
        }

        @Override
        public SelectableContact[] newArray(int size) {
            return new SelectableContact[size];
        }
    };
}
