package org.belrenex.android.service;

/**
 * Failure of a service call: the string resource of the message to show and, when the server
 * answered, its operation code.
 */
public class ServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int messageResId;
	private final Integer errorCode;

	public ServiceException(int msgResId) {
		this(msgResId, null);
	}

	public ServiceException(int msgResId, Integer errorCode) {
		super("Service error, message resource " + msgResId + ", code " + errorCode);
		this.messageResId = msgResId;
		this.errorCode = errorCode;
	}

	public Integer getErrorCode() {
		return errorCode;
	}

	public int getMessageResId() {
		return messageResId;
	}
}
