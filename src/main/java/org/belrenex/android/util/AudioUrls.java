package org.belrenex.android.util;

import org.belrenex.android.db.VocabRepository;
import org.belrenex.android.model.ContentBundle;
import org.belrenex.android.model.DictionaryEntry;

/**
 * Word audio lives under the base audio URL of the chapter's reader dictionary.
 */
public class AudioUrls {

	/**
	 * The entry's audio file joined to the base URL of the dictionary stored for the chapter; null
	 * when the entry has no audio file or the chapter has no dictionary.
	 */
	public static String getAudioUrl(DictionaryEntry entry, Long chapterId) {
		if (entry == null || entry.getAudioFile() == null || entry.getAudioFile().length() == 0) {
			return null;
		}
		ContentBundle dictionary = VocabRepository.getResource(ContentBundle.class, chapterId);
		if (dictionary == null || dictionary.getBaseAudioURL() == null) {
			return null;
		}
		return dictionary.getBaseAudioURL() + entry.getAudioFile();
	}
}
