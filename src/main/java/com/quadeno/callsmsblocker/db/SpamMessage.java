/*
 * Extends BlockedSms with an integer seen flag, which is carried into the ContentValues written to
 * the spam table and shown in toString.
 */
package com.quadeno.callsmsblocker.db;

import android.content.ContentValues;

import com.quadeno.callsmsblocker.data.BlockedSms;

import java.util.Locale;

public class SpamMessage extends BlockedSms {

	protected int mSeen;

	public SpamMessage() {
		super();
	}

	public int getSeen() {
		return mSeen;
	}

	public boolean isSeen() {
		// Any non-zero value counts as seen.
		return mSeen != 0;
	}

	public void setSeen(int seen) {
		mSeen = seen;
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues values = super.toContentValues();
        // Adds the seen flag on top of the values produced by BlockedSms.
        values.put(SpamDataHandler.Columns.SEEN, mSeen);
		return values;
	}

	@Override
	public String toString() {
		return String
				.format(Locale.US,
						"{id=%d, address=%s, body=%s, type=%d, read=%d, date=%d, seen=%d}",
						mId, mAddress, mBody, mType, mRead, mDate, mSeen);
	}

	public SpamMessage(long id, String address, String body, long date,
			int type, String tag) {
		// Messages built without a seen value start unseen, at 0.
		super(id, address, body, date, type, tag);
		this.mSeen = 0;
	}

	public SpamMessage(long id, String address, String body, long date,
			int destroy, int type, String tag, int seen) {
		super(id, address, body, date, destroy, type, tag);
		this.mSeen = seen;
	}

}
