package org.belrenex.android.service.parser;

/**
 * Template of how does JSON look when converted to POJO. Every response carries the operation
 * code; this class also parses the responses that carry nothing else.
 * 
 */
public class AbstractResponse {

	private Integer operationCode;
	private String message;

	public Integer getOperationCode() {
		return operationCode;
	}

	public void setOperationCode(Integer operationCode) {
		this.operationCode = operationCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
