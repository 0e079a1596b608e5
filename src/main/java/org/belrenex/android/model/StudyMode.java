/*
 * Three study modes, each with a fixed integer code from 0 to 2 that fromCode maps back.
 */
package org.belrenex.android.model;

public enum StudyMode {
	passive(0), active(1), fib(2);
	
	private Integer id;
	
	StudyMode(Integer id){
		this.id = id;
	}
	
	public Integer getCode(){
		return id;
	}
	
	/**
	 * Returns null for a code outside 0 to 2 or for null.
	 */
	public static StudyMode fromCode(Integer code){
		for(StudyMode studyMode: values()){
			if(studyMode.id.equals(code)) return studyMode;
		}
		return null;
	}
}
