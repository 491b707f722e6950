/*
 * Common contract for the table handlers: query into a list, insert, and where-clause update and
 * delete.
 */
package com.quadeno.callsmsblocker.db;

import java.util.List;

public interface DataHandler<M> {
	List<M> execute(SQLiteQuery query);
	long insert(M model);
	int update(M model, String whereClause, String[] whereArgs);
	int delete(String whereClause, String[] whereArgs);
}
