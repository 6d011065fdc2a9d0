/*
 * Holds one configured row and collects its columns in the order they are added. Both addColumn
 * forms bind the new column to this row's table, so every column of a row names the same table.
 */
package com.adventnet.mspdesk.persistence;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An AddRow or Row element of DataHandler.xml (DataObjectHandler): one row of table tableName and
 * its columns (DataColumn). forEach names the source column whose values (split at separator) give
 * one row each; "" for a plain row.
 */
public class DataRow implements Serializable {

	private final String tableName;
	private final String forEach;
	private final String separator;
	private final String operation;
	private final String globalCheckBox;
	private final String allAccountsColumn;
	/**
	 * Raw list kept in insertion order; getDataColumns returns this same list, so changes a caller
	 * makes to it reach the row.
	 */
	private final ArrayList dataColumns = new ArrayList();

	public DataRow(String tableName, String forEach, String separator, String operation, String globalCheckBox, String allAccountsColumn) {
		this.tableName = tableName;
		this.forEach = forEach;
		this.separator = separator;
		this.operation = operation;
		this.globalCheckBox = globalCheckBox;
		this.allAccountsColumn = allAccountsColumn;
	}

	/** A column that takes a fixed value (defaultValue when value is null). */
	public void addColumn(String columnName, String value, boolean allowNull, String defaultValue) {
		// A null reference table is what makes DataColumn treat the column as fixed.
		dataColumns.add(new DataColumn(tableName, columnName, value, null, null, allowNull, defaultValue));
	}

	/** A column that copies column refColName of the source row of table refTableName. */
	public void addColumn(String columnName, String refTableName, String refColName, boolean allowNull, String defaultValue) {
		// The value is null here, so the column's insert value falls back to defaultValue.
		dataColumns.add(new DataColumn(tableName, columnName, null, refTableName, refColName, allowNull, defaultValue));
	}

	public String getTableName() {
		return tableName;
	}

	public String getForEach() {
		return forEach;
	}

	public ArrayList getDataColumns() {
		return dataColumns;
	}

	public String toString() {
		// Prints every setting, including those without a getter, and each column through
		// DataColumn's toString.
		return "Row[" + tableName + ", forEach=" + forEach + ", separator=" + separator + ", operation=" + operation
				+ ", globalCheckBox=" + globalCheckBox + ", allAccountsColumn=" + allAccountsColumn + ", " + dataColumns + "]";
	}
}
