/*
 * Each validate call builds one query: an IN over the given ids on the base column's table, ANDed
 * with whatever getCustomCriteria returns. It then compares the ids found against the ids asked
 * for. Subclasses narrow what counts as valid by overriding getCustomCriteria; currentBean and the
 * id list are passed through only for that override.
 */
package com.adventnet.mspdesk.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Checks the record ids a v3 bean refers to against the database: every value must be a row of
 * the column's table that also meets the subclass's custom criteria.
 */
public class MSPV3DataBaseModelValidator {

	public MSPV3DataBaseModelValidator() {
	}

	/**
	 * Whether every value in targetColumnValues is in baseColumn of a row that meets
	 * getCustomCriteria (no values: true).
	 */
	public boolean validate(Column baseColumn, EntityBeanObject currentBean, ArrayList<Long> targetColumnValues) throws Exception {
		if (targetColumnValues == null || targetColumnValues.isEmpty()) {
			return true;
		}
		// The column's table alias is used as the table name, so baseColumn has to carry the real
		// table name as its alias.
		String tableName = baseColumn.getTableAlias();
		SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
		sq.addSelectColumn(Column.getColumn(tableName, "*"));
		Criteria criteria = new Criteria(Column.getColumn(tableName, baseColumn.getColumnName()), targetColumnValues.toArray(), QueryConstants.IN);
		Criteria customCriteria = getCustomCriteria(baseColumn, currentBean, targetColumnValues);
		if (customCriteria != null) {
			criteria = criteria.and(customCriteria);
		}
		sq.setCriteria(criteria);
		DataObject dataObject = DataAccessUtil.getInstance().get(sq);
		HashSet<Object> found = new HashSet<>();
		Iterator values = dataObject.get(tableName, baseColumn.getColumnName());
		while (values.hasNext()) {
			found.add(values.next());
		}
		// Both sides become sets, so duplicate ids in the input count once and extra rows found do
		// no harm. Example: asking for [4, 4, 9] when only 4 exists gives false.
		return found.containsAll(new HashSet<>(targetColumnValues));
	}

	/** Further criteria the referred rows must meet; the plain one has none (null). */
	protected Criteria getCustomCriteria(Column baseColumn, EntityBeanObject currentBean, ArrayList<Long> targetColumnValues) throws Exception {
		return null;
	}
}
