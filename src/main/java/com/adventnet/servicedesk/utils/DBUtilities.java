/*
 * Builds single-column SelectQuery objects in columnQuery and runs them through SDQueryExecutor,
 * whose transformer turns the DataSet into one value or a Vector through firstColumn. Row reads
 * and flag updates go straight to DataAccess. SQL text goes through RelationalAPI, and that
 * DataSet is closed here. One shared, stateless instance is reached through getInstance.
 */
package com.adventnet.servicedesk.utils;

import java.sql.SQLException;
import java.util.Vector;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

/**
 * Small reads and writes of single columns: one value, the values of a column, the rows of a table,
 * a flag set on matching rows, and the first column of a query given as SQL text.
 */
public class DBUtilities {

	private static final DBUtilities INSTANCE = new DBUtilities();

	private DBUtilities() {
	}

	public static DBUtilities getInstance() {
		return INSTANCE;
	}

	/** The column's value in the first matching row, or null when no row matches. */
	public Object getResultObject(String tableName, Criteria criteria, String columnName) throws Exception {
		SelectQuery query = columnQuery(tableName, criteria, columnName);
		// The transformer reads the DataSet inside execQuery, so the value has been taken out by
		// the time execQuery returns.
		return SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer<Object>() {
			@Override
			public Object transform(DataSet ds) throws SQLException {
				// The query sets no order, so with several matching rows "first" is whichever row
				// the database returns first.
				return ds.next() ? ds.getValue(1) : null;
			}
		});
	}

	/** The column's values in every matching row, in the order read. */
	public Vector getResultVector(String tableName, Criteria criteria, String columnName) throws Exception {
		SelectQuery query = columnQuery(tableName, criteria, columnName);
		return SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer<Vector>() {
			@Override
			public Vector transform(DataSet ds) throws SQLException {
				// Position 1 is the only selected column, the one that columnQuery added.
				return firstColumn(ds);
			}
		});
	}

	/** All columns of the matching rows of the table. */
	public DataObject getRows(String tableName, Criteria criteria) throws Exception {
		return DataAccess.get(tableName, criteria);
	}

	/**
	 * The value of resultColumn in the first row whose whereColumn equals whereValue, as text; null
	 * when no row matches or the value is null.
	 */
	public String getSingleValueForField(String tableName, String whereColumn, String whereValue, String resultColumn) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn(tableName, whereColumn), whereValue, QueryConstants.EQUAL);
		Object value = getResultObject(tableName, criteria, resultColumn);
		// toString turns a value of any type into text, for example a Long 42 into "42".
		return value == null ? null : value.toString();
	}

	/** Sets the column to the given value on every row that matches the criteria. */
	public void updateColumnStatus(String tableName, String columnName, Boolean value, Criteria criteria) throws Exception {
		UpdateQueryImpl query = new UpdateQueryImpl(tableName);
		query.setUpdateColumn(columnName, value);
		query.setCriteria(criteria);
		// The changed-row count from DataAccess.update is not passed on, so callers cannot tell
		// whether any row matched.
		DataAccess.update(query);
	}

	/** Runs the SQL text and returns the first column of each row (the callers select one column). */
	public Vector getResultAsVector(String sql) throws Exception {
		// The SQL text goes to the database exactly as given, with no parameters bound.
		DataSet ds = RelationalAPI.getInstance().executeQuery(sql);
		try {
			return firstColumn(ds);
		} finally {
			// The finally block closes the DataSet even when reading a value throws.
			ds.close();
		}
	}

	private static SelectQuery columnQuery(String tableName, Criteria criteria, String columnName) {
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		// Only this one column is selected, so DataSet position 1 always means this column.
		query.addSelectColumn(Column.getColumn(tableName, columnName));
		query.setCriteria(criteria);
		return query;
	}

	private static Vector firstColumn(DataSet ds) throws SQLException {
		Vector values = new Vector();
		// Reads until the DataSet runs out; an empty result gives an empty Vector, never null.
		while (ds.next()) {
			values.add(ds.getValue(1));
		}
		return values;
	}
}
