/*
 * Feature switches as public static booleans that code reads directly. All start false, and since
 * they are not final, an assignment changes them for the whole JVM.
 */
package com.calvodex.servicedesk.utils;

/**
 * Switches of optional features. None of them is part of this edition, so all are off.
 */
public class FeatureConfigurator {

	public static boolean IS_ACCOUNT_CI_ADDITIONAL_ENABLED = false;

	public static boolean IS_ACCOUNT_PORTAL_ADDITIONAL_ENABLED = false;

	public static boolean IS_SALES_REP_GLOBAL = false;

	public static boolean IS_SALESREP_ENABLED = false;

	public static boolean IS_SGT_BASED_REPORTS_ENABLED = false;

	public static boolean IS_ZOOM_VISIBLE_IN_UI = false;

	private FeatureConfigurator() {
	}
}
