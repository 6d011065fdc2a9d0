/*
 * Reads the SMS gateway switch from GlobalConfig through DBUtilities. The public no-argument
 * constructor is what allows an instance to be created from the class name.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;

/**
 * The SMS gateway is set up when GlobalConfig SMSGateway/ENABLED is "true".
 */
public class AeSdpBridgeImpl implements AeSdpBridgeInterface {

	public AeSdpBridgeImpl() {
	}

	public boolean isSMSGatewayConfigured() throws Exception {
		Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SMSGateway", QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "ENABLED", QueryConstants.EQUAL));
		Object value = DBUtilities.getInstance().getResultObject("GlobalConfig", crit, "PARAMVALUE");
		// The value is trimmed and its case ignored, so " TRUE " counts; a missing row or any
		// other text means the gateway is not set up.
		return value != null && "true".equalsIgnoreCase(value.toString().trim());
	}
}
