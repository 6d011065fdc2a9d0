package com.calvodex.licence;

/**
 * Stand-in for the licence server. It always refuses: no edition is licensed, no licence type is known
 * and remote assistance is not enabled. Nothing switches it on.
 */
public final class LicenceStandIn {

	private LicenceStandIn() {
	}

	public static boolean isMSPLicense() {
		return false;
	}

	public static boolean isSCPLicense() {
		return false;
	}

	public static String getLicenseType() {
		return null;
	}

	public static boolean isRemoteAssistanceEnabled() {
		return false;
	}
}
