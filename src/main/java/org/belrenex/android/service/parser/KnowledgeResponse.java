package org.belrenex.android.service.parser;

import java.util.List;

import org.belrenex.android.model.KnowledgeRecord;

/**
 * Template of how does JSON look when converted to POJO.
 * 
 */
public class KnowledgeResponse extends AbstractResponse {

	/**
	 * Filled from the JSON key "knowledge" and stays null when the key is absent.
	 */
	private List<KnowledgeRecord> knowledge;

	public List<KnowledgeRecord> getKnowledge() {
		return knowledge;
	}

	public void setKnowledge(List<KnowledgeRecord> knowledge) {
		this.knowledge = knowledge;
	}
}
