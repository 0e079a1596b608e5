package org.belrenex.android.service.parser;

import java.util.List;

import org.belrenex.android.model.Book2;

/**
 * Template of how does JSON look when converted to POJO.
 * 
 *
 */
public class BookTitlesResponse extends AbstractResponse {

	/**
	 * Filled from the JSON key "book" and stays null when the key is absent.
	 */
	private List<Book2> book;

	public List<Book2> getBook() {
		return book;
	}

	public void setBook(List<Book2> book) {
		this.book = book;
	}	
}
