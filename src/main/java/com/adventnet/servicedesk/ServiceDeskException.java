/*
 * A checked exception for failed help desk operations; the error code starts null and is set only
 * through setErrorCode.
 */
package com.adventnet.servicedesk;

/** A failure of a help desk operation, with the error code (a data-access error name) when known. */
public class ServiceDeskException extends Exception {

	private String errorCode;

	public ServiceDeskException(String message) {
		super(message);
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
}
