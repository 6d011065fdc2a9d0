package com.adventnet.servicedesk.utils;

/**
 * Global settings (table GlobalConfig) read by parameter and category. Note the order: the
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
		return ServiceDeskUtil.getInstance().getGlobalConfigParamValue(category, parameter);
	}

	/** As above, with the default value when unset. */
	public String getGlobalConfigValue(String parameter, String category, String defaultValue) throws Exception {
		String value = getGlobalConfigValue(parameter, category);
		return value == null ? defaultValue : value;
	}
}
