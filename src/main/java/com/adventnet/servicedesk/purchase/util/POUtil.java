/*
 * Loads a purchase order and its items into plain maps. getPODetails runs
 * getPOItemDetailsSelectQuery and passes the resulting DataObject to getPOItemDetails, which
 * copies each row's columns into a map. The query and the mapping are both protected so a
 * registered subclass can change either one. The instance is resolved once and shared afterwards.
 */
package com.adventnet.servicedesk.purchase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Purchase orders (PurchaseOrder) and their items (PurchaseOrderItem). getInstance() returns the
 * class registered under PO_UTIL, so callers reach the MSP override.
 */
public class POUtil {

	/**
	 * Cached for the life of the class once created; the synchronized getInstance makes concurrent
	 * first calls create only one.
	 */
	private static POUtil poUtil = null;

	public POUtil() {
	}

	public static synchronized POUtil getInstance() {
		if (poUtil == null) {
			// Resolved only on the first call, so a registration under PO_UTIL made after that
			// call is never seen.
			poUtil = ServiceDeskUtil.getUtilClassInstance("PO_UTIL", POUtil.class, POUtil::new);
		}
		return poUtil;
	}

	/** The purchase order's details with its items (getPOItemDetails of its getPOItemDetailsSelectQuery). */
	public HashMap getPODetails(Long poID) throws Exception {
		return getPOItemDetails(DataAccessUtil.getInstance().get(getPOItemDetailsSelectQuery(poID)));
	}

	/** The purchase order with its items, in item order. */
	protected SelectQuery getPOItemDetailsSelectQuery(Long poID) {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
		// A left join, so an order with no items still returns its PurchaseOrder row; the rows are
		// sorted by ITEMID.
		selectQuery.addJoin(new Join("PurchaseOrder", "PurchaseOrderItem", new String[] { "PURCHASEORDERID" }, new String[] { "PURCHASEORDERID" }, Join.LEFT_JOIN));
		selectQuery.addSelectColumn(Column.getColumn("PurchaseOrder", "*"));
		selectQuery.addSelectColumn(Column.getColumn("PurchaseOrderItem", "*"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), poID, QueryConstants.EQUAL));
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("PurchaseOrderItem", "ITEMID"), true));
		return selectQuery;
	}

	/**
	 * The purchase order's columns (by column name) and, under "items", one map of columns per
	 * item. Empty when the DataObject holds no purchase order.
	 */
	protected HashMap getPOItemDetails(DataObject poDO) throws Exception {
		HashMap item_details = new HashMap();
		// An unknown order id gives an empty map with no "items" key, unlike an order without
		// items, which gets an empty "items" list.
		if (!poDO.containsTable("PurchaseOrder")) {
			return item_details;
		}
		// Order columns sit at the top level, and "items" is put after them, so it replaces any
		// order column of that name.
		item_details.putAll(getColumnValues(poDO.getFirstRow("PurchaseOrder")));
		ArrayList items = new ArrayList();
		if (poDO.containsTable("PurchaseOrderItem")) {
			for (Iterator it = poDO.getRows("PurchaseOrderItem"); it.hasNext();) {
				items.add(getColumnValues((Row) it.next()));
			}
		}
		item_details.put("items", items);
		return item_details;
	}

	/**
	 * Keys are bare column names and values stay as stored, with no date or text formatting. Null
	 * columns are kept as entries with null values.
	 */
	private HashMap getColumnValues(Row row) {
		HashMap values = new HashMap();
		for (Iterator it = row.getColumns().iterator(); it.hasNext();) {
			String column = (String) it.next();
			values.put(column, row.get(column));
		}
		return values;
	}
}
