package org.belrenex.android.service.parser;

import org.belrenex.android.model.ContentBundle;

/**
 * Template of how does JSON look when converted to POJO.
 * 
 * 
 */
public class DictionaryResponse extends AbstractResponse {

	/**
	 * Filled from the JSON key "readerDictionary" and stays null when the key is absent.
	 */
	private ContentBundle readerDictionary;

	public ContentBundle getReaderDictionary() {
		return readerDictionary;
	}

	public void setReaderDictionary(ContentBundle readerDictionary) {
		this.readerDictionary = readerDictionary;
	}		
}
