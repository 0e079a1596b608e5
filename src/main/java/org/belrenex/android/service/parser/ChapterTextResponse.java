package org.belrenex.android.service.parser;

import java.util.List;

import org.belrenex.android.model.TextContent;

/**
 * Template of how does JSON look when converted to POJO.
 * 
 */
public class ChapterTextResponse extends AbstractResponse {

	/**
	 * Filled from the JSON key "section" and stays null when the key is absent.
	 */
	private List<TextContent.Section> section;

	public List<TextContent.Section> getSection() {
		return section;
	}

	public void setSection(List<TextContent.Section> section) {
		this.section = section;
	}
}
