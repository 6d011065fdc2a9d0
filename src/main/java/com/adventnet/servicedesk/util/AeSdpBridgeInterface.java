package com.adventnet.servicedesk.util;

/**
 * Settings of the asset part that the help desk reads. Implemented by
 * com.adventnet.servicedesk.utils.AeSdpBridgeImpl, which callers load by name.
 */
public interface AeSdpBridgeInterface {

	/** Whether an SMS gateway is set up, so that SMS notices go to mobile numbers. */
	boolean isSMSGatewayConfigured() throws Exception;
}
