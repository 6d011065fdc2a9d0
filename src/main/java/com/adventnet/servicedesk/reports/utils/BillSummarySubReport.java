/*
 * Adds no behaviour of its own: both constructor arguments go straight to SummarySubReport.
 */
package com.adventnet.servicedesk.reports.utils;

import java.util.HashMap;

/**
 * Sub report of the billing summary report (bill details, request charges, additional charges).
 * BillSummaryReport loads it by name through its (String language, HashMap columnDetails)
 * constructor.
 */
public class BillSummarySubReport extends SummarySubReport {

	public BillSummarySubReport(String language, HashMap columnDetails) {
		super(language, columnDetails);
	}
}
