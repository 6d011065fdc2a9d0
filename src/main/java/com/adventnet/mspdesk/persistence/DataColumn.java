/*
 * Immutable description of one column to fill. getInsertValue resolves the fixed value, and
 * toString shows which of the two kinds the column is.
 */
package com.adventnet.mspdesk.persistence;

import java.io.Serializable;

/**
 * A Column element of DataHandler.xml (DataObjectHandler): a fixed value, or (refTableName not null)
 * a copy of column refColName of the source row.
 */
public class DataColumn implements Serializable {

	private final String tableName;
	private final String columnName;
	private final String value;
	private final String refTableName;
	private final String refColName;
	private final boolean allowNull;
	private final String defaultValue;

	public DataColumn(String tableName, String columnName, String value, String refTableName, String refColName, boolean allowNull, String defaultValue) {
		this.tableName = tableName;
		this.columnName = columnName;
		this.value = value;
		this.refTableName = refTableName;
		this.refColName = refColName;
		this.allowNull = allowNull;
		this.defaultValue = defaultValue;
	}

	public String getTableName() {
		return tableName;
	}

	public String getColumnName() {
		return columnName;
	}

	/** The configured value, or the default value when none is configured. */
	public Object getInsertValue() {
		// A copied column has a null value (DataRow passes null), so for it this returns the
		// default value.
		return value != null ? value : defaultValue;
	}

	public String getRefTableName() {
		return refTableName;
	}

	public String getRefColName() {
		return refColName;
	}

	public boolean getAllowNull() {
		return allowNull;
	}

	public String toString() {
		// A fixed column STATUS with value "open" prints STATUS=open; a copied one prints
		// STATUS<-WorkOrder.STATUSID.
		return columnName + (refTableName == null ? "=" + getInsertValue() : "<-" + refTableName + "." + refColName);
	}
}
