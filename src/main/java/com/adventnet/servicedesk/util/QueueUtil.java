/*
 * Reads technician groups into an id-to-name Hashtable through DataAccessUtil; one shared,
 * stateless instance is reached through getInstance.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Hashtable;
import java.util.Iterator;

/**
 * Technician groups (QueueDefinition rows).
 */
public class QueueUtil {

	private static final QueueUtil INSTANCE = new QueueUtil();

	private QueueUtil() {
	}

	public static QueueUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * The groups of the site that are not deleted: id -> name. A null site gives the default
	 * groups, those that belong to no site.
	 */
	public Hashtable getAllQueues(Long siteId) throws Exception {
		Hashtable queues = new Hashtable();
		Criteria crit = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), siteId, QueryConstants.EQUAL);
		// Deleted groups are filtered out in the query itself, so they never reach the map.
		crit = crit.and(new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));
		DataObject queueDO = DataAccessUtil.getInstance().get("QueueDefinition", crit);
		for (Iterator it = queueDO.getRows("QueueDefinition"); it.hasNext();) {
			Row row = (Row) it.next();
			// Keys are QUEUEIDs, one per row. Hashtable.put throws on a null value, so a group row
			// without a name makes the whole call throw.
			queues.put(row.get("QUEUEID"), row.get("QUEUENAME"));
		}
		return queues;
	}
}
