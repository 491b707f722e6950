/*
 * Sets up the chips recipient adapter with fixed arguments 10 and 1, and turns private-contact
 * mode on or off from the constructor flag.
 */
package com.quadeno.mms.ui;

import android.content.Context;

import com.android.ex.chips.BaseRecipientAdapter;

public class PrivateRecipientAdapter extends BaseRecipientAdapter {

    public PrivateRecipientAdapter(Context context, boolean privateContacts) {
        super(context, 10, 1);
        setPrivate(privateContacts);
    }
}
