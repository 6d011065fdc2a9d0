/*
 * A mutable holder with public fields and no logic; CoreReportDesigner fills all four for each
 * bill column and keys it by column id.
 */
package com.adventnet.servicedesk.reports.utils;

/**
 * One report column as a summary report lays it out: its id, its column name, the caption shown
 * (and the name of the report field that holds its value) and the Java type of the value.
 */
public class ColumnData {

	public String COLUMN_ID;
	public String COLUMN_NAME;
	public String DISPLAY_NAME;
	public String DATA_TYPE;

	public ColumnData() {
	}
}
