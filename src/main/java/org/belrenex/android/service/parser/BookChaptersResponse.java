package org.belrenex.android.service.parser;

import java.util.List;

import org.belrenex.android.model.Chapter;

/**
 * Template of how does JSON look when converted to POJO.
 * 
 *
 */
public class BookChaptersResponse extends AbstractResponse {

	/**
	 * Filled from the JSON key "chapter" and stays null when the key is absent.
	 */
	private List<Chapter> chapter;

	public List<Chapter> getChapter() {
		return chapter;
	}

	public void setChapter(List<Chapter> chapter) {
		this.chapter = chapter;
	}	
}
