/*
 * Reads go through ServiceDeskUtil.getGlobalConfigParamValue. Writes look the row up by CATEGORY
 * and PARAMETER and then either add a new GlobalConfig row or update the one found. One shared,
 * stateless instance is reached through getInstance.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * Global settings (table GlobalConfig) read and set by parameter and category. Note the order: the
 * parameter comes first, the category second.
 */
public class GlobalConfigUtil {

	private static final GlobalConfigUtil INSTANCE = new GlobalConfigUtil();

	private GlobalConfigUtil() {
	}

	public static GlobalConfigUtil getInstance() {
		return INSTANCE;
	}

	/** GlobalConfig.PARAMVALUE of the parameter in the category; null when unset. */
	public String getGlobalConfigValue(String parameter, String category) throws Exception {
		// ServiceDeskUtil takes the category first, so the two arguments are swapped on this call;
		// putting them back in this method's order would look up the wrong row.
		return ServiceDeskUtil.getInstance().getGlobalConfigParamValue(category, parameter);
	}

	/** As above, with the default value when unset. */
	public String getGlobalConfigValue(String parameter, String category, String defaultValue) throws Exception {
		String value = getGlobalConfigValue(parameter, category);
		// Only null falls back to the default; a stored empty string is returned as it is.
		return value == null ? defaultValue : value;
	}

	/** Sets GlobalConfig.PARAMVALUE of the parameter in the category, adding the row when there is none. */
	public void setGlobalConfigValue(String parameter, String category, String value) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL));
		DataObject configDO = DataAccessUtil.getInstance().get("GlobalConfig", criteria);
		// When there is no row yet, the new row carries all three columns, so the next lookup
		// finds it.
		if (configDO.isEmpty()) {
			Row row = new Row("GlobalConfig");
			row.set("CATEGORY", category);
			row.set("PARAMETER", parameter);
			row.set("PARAMVALUE", value);
			configDO.addRow(row);
			DataAccessUtil.getInstance().add(configDO);
		} else {
			// set changes PARAMVALUE on the fetched row in memory, and update then writes that
			// change.
			configDO.set("GlobalConfig", "PARAMVALUE", value);
			DataAccessUtil.getInstance().update(configDO);
		}
	}
}
