/*
 * Collects, in order, the rows that one source table's configuration adds; addRow both creates and
 * registers a row, so the caller can add its columns to the returned object.
 */
package com.adventnet.mspdesk.persistence;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A Table element of DataHandler.xml (DataObjectHandler): the rows (DataRow) to add to other tables
 * for each row of this table.
 */
public class DataTable implements Serializable {

	private final String tableName;
	private final ArrayList dataRows = new ArrayList();

	public DataTable(String tableName) {
		this.tableName = tableName;
	}

	/** Adds and returns the row for table tableName; forEach is "" for a plain row. */
	public DataRow addRow(String tableName, String forEach, String separator, String operation, String globalCheckBox, String allAccountsColumn) {
		DataRow row = new DataRow(tableName, forEach, separator, operation, globalCheckBox, allAccountsColumn);
		dataRows.add(row);
		return row;
	}

	/**
	 * Returns the list itself, not a copy.
	 */
	public ArrayList getDataRows() {
		return dataRows;
	}

	public String toString() {
		return tableName + dataRows;
	}
}
