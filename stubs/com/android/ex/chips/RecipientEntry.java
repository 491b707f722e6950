// Stand-in for com.android.ex.chips (the recipient chips library, in the app's modified form),
// which is not served by Maven here: written from the app's calls, only the members that it uses.
package com.android.ex.chips;

/**
 * One recipient: display name and destination (phone number or e-mail address), the contact it
 * came from (-1 for none), and whether the destination is a valid address.
 */
public class RecipientEntry {
    private final String displayName;
    private final String destination;
    private final long contactId;
    private final boolean valid;

    private RecipientEntry(String displayName, String destination, long contactId, boolean valid) {
        this.displayName = displayName;
        this.destination = destination;
        this.contactId = contactId;
        this.valid = valid;
    }

    /**
     * A recipient of a contact.
     */
    public static RecipientEntry constructEntry(String displayName, String destination, long contactId) {
        return new RecipientEntry(displayName, destination, contactId, true);
    }

    /**
     * A recipient typed or given as a bare address, with no contact; its name is the address.
     */
    public static RecipientEntry constructFakeEntry(String address, boolean isValid) {
        return new RecipientEntry(address, address, -1, isValid);
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDestination() {
        return destination;
    }

    public long getContactId() {
        return contactId;
    }

    public boolean isValid() {
        return valid;
    }

    @Override
    public String toString() {
        return displayName + " <" + destination + ">";
    }
}
