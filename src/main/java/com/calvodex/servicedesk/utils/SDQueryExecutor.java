/*
 * Static helper: the caller builds a SelectQuery and passes a transformer, usually a lambda, that
 * walks the rows and returns a value. The DataSet is valid only inside transform, so the result
 * must not keep it or read it later.
 */
package com.calvodex.servicedesk.utils;

import java.sql.SQLException;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;

/**
 * Runs a select query and hands its rows (a DataSet) to a transformer, which turns them into the
 * caller's result. The DataSet and its connection are closed when the transformer returns.
 */
public class SDQueryExecutor {

	private SDQueryExecutor() {
	}

	/** Reads the rows of a DataSet (while next(): getValue...) into a result. */
	public interface SDDataSetTransformer<T> {
		T transform(DataSet ds) throws SQLException;
	}

	public static <T> T execQuery(SelectQuery query, SDDataSetTransformer<T> transformer) throws Exception {
		// The query runs before the try, so if executeQuery throws there is no DataSet to close.
		DataSet ds = RelationalAPI.getInstance().executeQuery(query);
		try {
			return transformer.transform(ds);
		} finally {
			// The DataSet is closed whether transform returns or throws, and any exception from
			// transform still reaches the caller.
			ds.close();
		}
	}
}
