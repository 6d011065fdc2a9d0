/*
 * Keeps the site and account filters as plain fields of a per-thread object, so values set while
 * serving one request are seen only by code on the same thread. clear has to run before a pooled
 * thread serves another request; otherwise the old filters would still be there.
 */
package com.calvodex.servicedesk.reports.apifw.config;

/**
 * Settings of the report being served on the current thread: the site and the account the report's
 * data is filtered by. Each thread has its own config, made on first use and cleared when the
 * request is done.
 */
public class APIReportConfig {

	private static final APIReportConfig INSTANCE = new APIReportConfig();

	/**
	 * withInitial means get never returns null; after clear, the next get builds a new config with
	 * both filters null.
	 */
	private static final ThreadLocal<APIReportConfig> CURRENT = ThreadLocal.withInitial(APIReportConfig::new);

	private String filterSiteID;
	private String filterAccountID;

	private APIReportConfig() {
	}

	public static APIReportConfig getInstance() {
		return INSTANCE;
	}

	/** The config of the report served on the current thread. */
	public APIReportConfig getAPIReportConfig() {
		return CURRENT.get();
	}

	/** Drops the current thread's config (the next use makes a new one). */
	public void clear() {
		CURRENT.remove();
	}

	public String getFilterSiteID() {
		return filterSiteID;
	}

	public String getFilterAccountID() {
		return filterAccountID;
	}

	public void setFilterSiteID(String filterSiteID) {
		this.filterSiteID = filterSiteID;
	}

	public void setFilterAccountID(String filterAccountID) {
		this.filterAccountID = filterAccountID;
	}
}
