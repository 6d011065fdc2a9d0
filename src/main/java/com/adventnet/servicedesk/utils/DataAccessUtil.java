/*
 * Forwards each read, add, update and delete unchanged to DataAccess and returns its result.
 * Callers get an empty DataObject from constructDataObject, add rows to it, and hand it to add or
 * update; fillGeneratedValues assigns ids when they are needed before the write. getInstance
 * returns the one shared instance.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * The product's entry point for reads and writes: each call is handed to the persistence layer
 * (DataAccess), which runs it on the database, inside the thread's user transaction when one is open
 * and drops the cached values built from the tables a write changes.
 */
public class DataAccessUtil {

	private static final DataAccessUtil INSTANCE = new DataAccessUtil();

	/**
	 * Protected rather than private, so subclasses can be made; getInstance still returns this
	 * class's own instance.
	 */
	protected DataAccessUtil() {
	}

	public static DataAccessUtil getInstance() {
		return INSTANCE;
	}

	public DataObject get(SelectQuery query) throws DataAccessException {
		return DataAccess.get(query);
	}

	/** All columns of the table's rows that match the criteria (null criteria: every row). */
	public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
		return DataAccess.get(tableName, criteria);
	}

	/** The table's row(s) matching the primary key values set on the given row. */
	public DataObject get(String tableName, Row pkRow) throws DataAccessException {
		return DataAccess.get(tableName, pkRow);
	}

	/** Writes the pending rows; generated ids are filled in the rows the caller holds. */
	public DataObject add(DataObject dataObject) throws DataAccessException {
		// The returned DataObject is the one DataAccess gives back; ErrorLogUtil reads the new
		// LOGID from it.
		return DataAccess.add(dataObject);
	}

	/** Writes every pending add, update and delete of the DataObject. */
	public DataObject update(DataObject dataObject) throws DataAccessException {
		return DataAccess.update(dataObject);
	}

	/**
	 * Returns the number of rows changed, the count that SoftwareUtil logs.
	 */
	public int update(UpdateQuery query) throws DataAccessException {
		return DataAccess.update(query);
	}

	/** Deletes the rows of the criteria's table that match it. */
	public int delete(Criteria criteria) throws DataAccessException {
		return DataAccess.delete(criteria);
	}

	public int delete(Row row) throws DataAccessException {
		return DataAccess.delete(row);
	}

	public DataObject constructDataObject() throws DataAccessException {
		return DataAccess.constructDataObject();
	}

	/** Gives the pending rows their generated ids before anything is written. */
	public DataObject fillGeneratedValues(DataObject dataObject) throws DataAccessException {
		// The same object is returned once filled, so callers may chain the call or ignore its
		// result.
		DataAccess.fillGeneratedValues(dataObject);
		return dataObject;
	}
}
