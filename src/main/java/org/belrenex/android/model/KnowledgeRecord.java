/*
 * Pairs a word id with a knowledge status value; the constructor stores wordId as id, and both
 * values can be replaced later through the setters.
 */
package org.belrenex.android.model;

public final class KnowledgeRecord {

	private Integer id;
	private Integer knowledgestatus;

	public KnowledgeRecord(Integer wordId, Integer knowledgeStatus){
		this.id = wordId;
		this.knowledgestatus = knowledgeStatus;
	}
	
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public Integer getKnowledgestatus() {
		return knowledgestatus;
	}
	public void setKnowledgestatus(Integer knowledgestatus) {
		this.knowledgestatus = knowledgestatus;
	}
}
