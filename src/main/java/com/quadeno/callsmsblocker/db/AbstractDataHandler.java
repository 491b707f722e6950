/*
 * Shares one SQLiteOpenHelper among subclass calls. Each call opens with READ or WRITE, uses
 * mDatabase, then calls close. mOpenCount lets nested open/close pairs close the helper only at
 * the last close.
 */
package com.quadeno.callsmsblocker.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class AbstractDataHandler<M> implements DataHandler<M> {
	public final static int WRITE = 1;
	public final static int READ = 0;

	protected Context mContext;

	protected SQLiteDatabase mDatabase;

	private SQLiteOpenHelper mDatabaseOpenHelper;

	private int mOpenCount;

	public AbstractDataHandler(Context mContext, SQLiteOpenHelper openHelper) {
		this.mContext = mContext;
		this.mDatabaseOpenHelper = openHelper;
	}

	/**
	 * With two opens, mOpenCount is 2. The first close drops it to 1 and returns; the second drops
	 * it to 0 and closes the helper. A close at 0 also closes it.
	 */
	public synchronized void close() {
		if (mOpenCount > 0 && --mOpenCount > 0) {
			return;
		}
		this.mDatabaseOpenHelper.close();
	}

	public boolean isOpen() {
		if (mDatabase != null && mDatabase.isOpen()) {
			return true;
		}
		return false;
	}

	public synchronized void open(int mode) {
		if (mode == READ) {
			this.mDatabase = mDatabaseOpenHelper.getReadableDatabase();
		} else {
			this.mDatabase = mDatabaseOpenHelper.getWritableDatabase();
		}
		mOpenCount++;
	}

}
