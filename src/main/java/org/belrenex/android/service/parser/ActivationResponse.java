package org.belrenex.android.service.parser;

import java.util.ArrayList;
import java.util.List;

import org.belrenex.android.model.ActivatedContent;

/**
 * Template of how does JSON look when converted to POJO.
 * 
 */
public class ActivationResponse extends AbstractResponse {

	private List<ActivatedBook> book;

	public List<ActivatedBook> getBook() {
		return book;
	}

	public void setBook(List<ActivatedBook> book) {
		this.book = book;
	}
	
	/**
	 * Converts JSON response to plain list of activated content - books and all chapters.
	 * @return List of activated content.
	 */
	public List<ActivatedContent> convertToPlainList() {					
		// Each book adds one type-0 entry followed by its chapters as type-1 entries, so the order
		// is book, its chapters, then the next book. A null book or chapter list adds nothing, and
		// the result is never null.
		List<ActivatedContent> result = new ArrayList<ActivatedContent>();
		
		if(book != null) {
			for(ActivatedBook b : book) {
				// content type 0 marks a book, 1 a chapter
				result.add(new ActivatedContent(Long.valueOf(b.getId()), Integer.valueOf(0)));
				if(b.getChapter() != null) {
					for(Long c : b.getChapter()) {
						result.add(new ActivatedContent(c, Integer.valueOf(1)));
					}
				}
			}
		}
		
		return result;
	}
	
	public static class ActivatedBook {
		
		private long id;
		private List<Long> chapter;
		
		public long getId() {
			return id;
		}
		public void setId(long id) {
			this.id = id;
		}
		public List<Long> getChapter() {
			return chapter;
		}
		public void setChapter(List<Long> chapter) {
			this.chapter = chapter;
		}
	}
}
