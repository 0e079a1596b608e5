package org.belrenex.android.service.parser;

import java.util.List;

/**
 * Template of the JSON posted to create lesson sets for a chapter's saved words.
 * 
 */
public class TSCreateRequest {

	private List<ExerciseReqInfo> exerciseReqInfo;

	public List<ExerciseReqInfo> getExerciseReqInfo() {
		return exerciseReqInfo;
	}

	public void setExerciseReqInfo(List<ExerciseReqInfo> exerciseReqInfo) {
		this.exerciseReqInfo = exerciseReqInfo;
	}
}
