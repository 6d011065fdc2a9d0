/*
 * A singleton whose get passes a table name and criteria to the product's DataAccessUtil and
 * returns the data object it gets back.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

/**
 * The API layer's name for the product's data access; it hands each call to
 * com.adventnet.servicedesk.utils.DataAccessUtil.
 */
public class DataAccessUtil {

	private static final DataAccessUtil INSTANCE = new DataAccessUtil();

	private DataAccessUtil() {
	}

	public static DataAccessUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Any DataAccessException from the product call passes straight through to the caller.
	 */
	public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
		return com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(tableName, criteria);
	}
}
