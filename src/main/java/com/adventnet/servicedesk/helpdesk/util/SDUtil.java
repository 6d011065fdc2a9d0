/*
 * Loads id-to-name lookups for request fields. The four definition methods share getDefinition,
 * which reads the id and name columns of every row of one table; categories and technicians come
 * from WorkOrderUtil and ServiceDeskUtil and are reordered by SortUtil, ignoring case. Every call
 * queries afresh; nothing is cached.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.SortUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * The choices of request fields: impact, urgency, request type and service (id -> name), and the
 * categories and technicians sorted by name.
 */
public class SDUtil {

	private SDUtil() {
	}

	/**
	 * Rows with a null id or name are skipped, as Hashtable refuses nulls; the id column must hold
	 * Long values or the cast fails.
	 */
	private static Hashtable<Long, String> getDefinition(String table, String idColumn, String nameColumn) throws Exception {
		Hashtable<Long, String> hash = new Hashtable<Long, String>();
		SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
		sq.addSelectColumn(Column.getColumn(table, idColumn));
		sq.addSelectColumn(Column.getColumn(table, nameColumn));
		DataObject dobj = DataAccessUtil.getInstance().get(sq);
		for (Iterator it = dobj.getRows(table); it.hasNext();) {
			Row row = (Row) it.next();
			// A duplicate id keeps the name of the last row read.
			if (row.get(idColumn) != null && row.get(nameColumn) != null) {
				hash.put((Long) row.get(idColumn), (String) row.get(nameColumn));
			}
		}
		// An empty table gives an empty map, and the map has no order; only getCategoryMap and
		// getTechMap return name order.
		return hash;
	}

	public static Hashtable<Long, String> impactDefinition() throws Exception {
		return getDefinition("ImpactDefinition", "IMPACTID", "NAME");
	}

	public static Hashtable<Long, String> urgencyDefinition() throws Exception {
		return getDefinition("UrgencyDefinition", "URGENCYID", "NAME");
	}

	public static Hashtable<Long, String> requestTypeDefinition() throws Exception {
		return getDefinition("RequestTypeDefinition", "REQUESTTYPEID", "NAME");
	}

	public static Hashtable<Long, String> serviceDefinition() throws Exception {
		return getDefinition("ServiceDefinition", "SERVICEID", "NAME");
	}

	/** Category id -> name, in name order. */
	public static Map getCategoryMap() throws Exception {
		return SortUtil.caseInSensitiveAlphabaticSortByValue(WorkOrderUtil.getInstance().categoryDefinition());
	}

	/** Technician id -> name, in name order. */
	public static Map getTechMap() throws Exception {
		return SortUtil.caseInSensitiveAlphabaticSortByValue(ServiceDeskUtil.getInstance().getAllTechnician());
	}
}
