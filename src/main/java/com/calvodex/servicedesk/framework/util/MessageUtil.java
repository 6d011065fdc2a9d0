/*
 * Holds no state and no behaviour; only a public no-argument constructor.
 */
package com.calvodex.servicedesk.framework.util;

/**
 * Messages of the help desk. The code names the type only (MSPTopicUtil holds a field of it).
 */
public class MessageUtil {

	public MessageUtil() {
	}
}
