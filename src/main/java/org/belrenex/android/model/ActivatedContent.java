/*
 * Pairs a content id with its kind; both are set once in the constructor and have no setters.
 */
package org.belrenex.android.model;

/**
 * contentType 0 is a book, 1 a chapter.
 */
public class ActivatedContent {

	private Long contentId;
	private Integer contentType;

	public ActivatedContent(Long contentId, Integer contentType) {
		this.contentId = contentId;
		this.contentType = contentType;
	}

	public Long getContentId() {
		return contentId;
	}
	public Integer getContentType() {
		return contentType;
	}
}
