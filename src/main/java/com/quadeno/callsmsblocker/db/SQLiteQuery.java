/*
 * Holds the arguments of one SQLiteDatabase.query call and runs it against a given database.
 * Builder fills a single SQLiteQuery in place, and build hands back that same object, so builder
 * calls made after build still change it.
 */
package com.quadeno.callsmsblocker.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SQLiteQuery {

	public static class Builder {
		private SQLiteQuery mQuery;

		public Builder() {
			mQuery = new SQLiteQuery();
		}

		public SQLiteQuery build() {
			return mQuery;
		}

		public Builder from(String table) {
			mQuery.table = table;
			return this;
		}

		public Builder groupBy(String group) {
			mQuery.groupBy = group;
			return this;
		}

		public Builder having(String having) {
			mQuery.having = having;
			return this;
		}

		public Builder orderBy(String order) {
			mQuery.orderBy = order;
			return this;
		}

		/**
		 * The varargs array is stored as given. The whereArgs values bind to the ? placeholders of
		 * where, in order.
		 */
		public Builder select(String... columns) {
			mQuery.columns = columns;
			return this;
		}

		public Builder where(String where) {
			mQuery.where = where;
			return this;
		}

		public Builder whereArgs(String... whereArgs) {
			mQuery.whereArgs = whereArgs;
			return this;
		}
	}

	/**
	 * Any part left null is passed as null to query. Null columns select all columns, a null where
	 * matches all rows, and null group, having or order leave those clauses out.
	 */
	private String[] columns = null;

	private String groupBy = null;
	private String having = null;

	private String orderBy = null;

	private String table = null;

	private String where = null;
	private String[] whereArgs = null;

	/**
	 * The table must be set before this call. The returned cursor belongs to the caller, who must
	 * close it.
	 */
	public Cursor execute(SQLiteDatabase db) {
		return db.query(table, columns, where, whereArgs, groupBy, having,
				orderBy);
	}

	public String[] getColumns() {
		return columns;
	}

	public String getGroupBy() {
		return groupBy;
	}

	public String getHaving() {
		return having;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public String getTable() {
		return table;
	}

	public String getWhere() {
		return where;
	}

	public String[] getWhereArgs() {
		return whereArgs;
	}

	public void setColumns(String[] columns) {
		this.columns = columns;
	}

	public void setGroupBy(String groupBy) {
		this.groupBy = groupBy;
	}

	public void setHaving(String having) {
		this.having = having;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public void setWhere(String where) {
		this.where = where;
	}

	public void setWhereArgs(String[] whereArgs) {
		this.whereArgs = whereArgs;
	}

}
