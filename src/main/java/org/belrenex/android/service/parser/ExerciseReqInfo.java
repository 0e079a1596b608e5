package org.belrenex.android.service.parser;

/**
 * One saved word sent to the server to get its lesson sets created.
 * 
 */
public class ExerciseReqInfo {

	private Long translation;
	private Long timestamp;

	public Long getTranslation() {
		return translation;
	}

	public void setTranslation(Long translation) {
		this.translation = translation;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}
}
