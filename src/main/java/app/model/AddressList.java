/*
 * A list of Conversation entries built from recipient strings, with helpers to test, join and
 * compare them and to turn them back into unique address strings. The three builders differ in how
 * they split input and whether they skip empty entries; join and toJoinedString read different
 * Conversation fields.
 */
package app.model;

import android.text.TextUtils;

import com.quadeno.mms.ui.DateFormatter;

import java.util.ArrayList;
import java.util.Iterator;

public class AddressList extends ArrayList<Conversation>{
    public static AddressList parse(String addresses, boolean normalize)
    {
        AddressList addressList = new AddressList();
        // Unlike the other builders, empty pieces are not skipped: "a;;b" yields three entries,
        // while an empty input yields none.
        for (String address : TextUtils.split(addresses, ";")) {
            addressList.add(Conversation.get(address, normalize));
        }
        return addressList;
    }

    public static AddressList fromIterable(Iterable<String> addresses, boolean normalize)
    {
        AddressList addressList = new AddressList();
        for (String address : addresses)
        {
            if (!TextUtils.isEmpty(address)) {
                addressList.add(Conversation.get(address, normalize));
            }
        }
        return addressList;
    }

    public static AddressList parseKeepingOriginal(String addresses, boolean normalize, boolean keepOriginal)
    {
        AddressList addressList = new AddressList();
        // String.split drops trailing empty pieces and the check below drops inner ones, so
        // "a;;b;" yields two entries; a null input throws.
        for (String address : addresses.split(";")) {
            if (!TextUtils.isEmpty(address))
            {
                Conversation conversation = Conversation.get(address, normalize);
                if (keepOriginal) {
                    conversation.setOriginalAddress(address);
                }
                addressList.add(conversation);
            }
        }
        return addressList;
    }

    public boolean hasAny()
    {
        Iterator<Conversation> it = iterator();
        while (it.hasNext()) {
            if (it.next().isValid()) {
                return true;
            }
        }
        return false;
    }

    public String join(String separator)
    {
        // A single entry is returned as it is; otherwise addresses are joined in list order, and
        // an empty list gives an empty string.
        if (size() == 1) {
            return get(0).getAddress();
        }
        String[] addresses = new String[size()];
        Iterator<Conversation> it = iterator();
        for (int i = 0; it.hasNext(); i++) {
            addresses[i] = it.next().getAddress();
        }
        return TextUtils.join(separator, addresses);
    }

    /**
     * Order is ignored: sizes must match and each element of this list must be found in the other
     * by its equals, while an argument that is not an AddressList gives false.
     */
    public boolean equals(Object other)
    {
        try
        {
            AddressList otherList = (AddressList)other;
            if (size() != otherList.size()) {
                return false;
            }
            Iterator<Conversation> it = iterator();
            while (it.hasNext()) {
                if (!otherList.contains(it.next())) {
                    return false;
                }
            }
            return true;
        }
        catch (ClassCastException e) {}
        return false;
    }

    public String[] getAddressStrings()
    {
        return getNormalizedAddressStrings(false);
    }

    public String[] getNormalizedAddressStrings(boolean normalize)
    {
        // Keeps first-seen order while dropping empty and repeated numbers, so "555", "", "555",
        // "777" become "555", "777"; repeats are checked after the optional normalizing.
        ArrayList addressList = new ArrayList();
        Iterator<Conversation> it = iterator();
        while (it.hasNext())
        {
            String address = it.next().getNormalizedNumber();
            if (normalize) {
                address = DateFormatter.normalizeNumber(address);
            }
            if ((!TextUtils.isEmpty(address)) && (!addressList.contains(address))) {
                addressList.add(address);
            }
        }
        return (String[])addressList.toArray(new String[addressList.size()]);
    }

    public String toJoinedString()
    {
        return TextUtils.join(";", getAddressStrings());
    }
}
