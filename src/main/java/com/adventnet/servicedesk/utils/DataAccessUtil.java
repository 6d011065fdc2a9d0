package com.adventnet.servicedesk.utils;

import java.util.ArrayList;
import java.util.List;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;

/**
 * The product's entry point for reads and writes: each call is handed to the persistence layer
 * (DataAccess), which runs it on the database, inside the thread's user transaction when one is open.
 * A write drops the cached values built from the tables it writes.
 */
public class DataAccessUtil {

	private static final DataAccessUtil INSTANCE = new DataAccessUtil();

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
		List<String> tables = writtenTables(dataObject);
		DataObject result = DataAccess.add(dataObject);
		dropCachedData(tables);
		return result;
	}

	/** Writes every pending add, update and delete of the DataObject. */
	public DataObject update(DataObject dataObject) throws DataAccessException {
		List<String> tables = writtenTables(dataObject);
		DataObject result = DataAccess.update(dataObject);
		dropCachedData(tables);
		return result;
	}

	public int update(UpdateQuery query) throws DataAccessException {
		int count = DataAccess.update(query);
		dropCachedData(tablesOf(query));
		return count;
	}

	/** Deletes the rows of the criteria's table that match it. */
	public int delete(Criteria criteria) throws DataAccessException {
		int count = DataAccess.delete(criteria);
		dropCachedData(tablesOf(criteria));
		return count;
	}

	public int delete(Row row) throws DataAccessException {
		int count = DataAccess.delete(row);
		dropCachedData(tablesOf(row));
		return count;
	}

	public DataObject constructDataObject() throws DataAccessException {
		return DataAccess.constructDataObject();
	}

	/** Gives the pending rows their generated ids before anything is written. */
	public DataObject fillGeneratedValues(DataObject dataObject) throws DataAccessException {
		DataAccess.fillGeneratedValues(dataObject);
		return dataObject;
	}

	/** The tables the pending operations of a DataObject write. */
	static List<String> writtenTables(DataObject dataObject) {
		List<String> tables = new ArrayList<>();
		for (ActionInfo action : dataObject.getOperations()) {
			tables.add(tableOf(action.getValue()));
		}
		return tables;
	}

	static List<String> tablesOf(UpdateQuery query) {
		List<String> tables = new ArrayList<>();
		tables.add(query.getTableName());
		return tables;
	}

	static List<String> tablesOf(Row row) {
		List<String> tables = new ArrayList<>();
		tables.add(tableOf(row));
		return tables;
	}

	private static String tableOf(Row row) {
		return row.getRealTableName() != null ? row.getRealTableName() : row.getTableName();
	}

	/** The tables whose columns a criteria names. */
	static List<String> tablesOf(Criteria criteria) {
		List<String> tables = new ArrayList<>();
		if (criteria == null) {
			return tables;
		}
		if (criteria.getColumn() != null && criteria.getColumn().getTableAlias() != null) {
			tables.add(criteria.getColumn().getTableAlias());
		}
		tables.addAll(tablesOf(criteria.getLeftCriteria()));
		tables.addAll(tablesOf(criteria.getRightCriteria()));
		return tables;
	}

	/** Drops the cached values built from the written tables. */
	static void dropCachedData(List<String> tables) {
		if (!tables.isEmpty()) {
			CacheManager.getCacheRepository().removeCachedData(tables);
		}
	}
}
