package org.belrenex.android.util;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import org.belrenex.android.VocabApplication;
import org.belrenex.android.bookshelf.R;
import org.belrenex.android.model.DictionaryEntry;

/**
 * The font size chosen in the settings (0 small, 1 medium, 2 large) and the word texts shown in
 * that size. Empty fields are left out of the texts.
 */
public class FontSettings {

	private static final String FONT_SIZE = "fontSize";

	private static int getFontSize(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(FONT_SIZE, 1);
	}

	public static int getFontButtonId(Context context) {
		switch (getFontSize(context)) {
		case 0:
			return R.id.rbFontSmall;
		case 2:
			return R.id.rbFontLarge;
		default:
			return R.id.rbFontMedium;
		}
	}

	public static void setFontSize(Context context, int size) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(FONT_SIZE, size).commit();
	}

	/**
	 * The word as the heading, then the entry's translation, meanings and examples.
	 */
	public static Spanned formatTranslation(String word, DictionaryEntry entry) {
		StringBuilder html = new StringBuilder();
		add(html, "", "b", word);
		add(html, " ", "i", entry.getPartfspeech());
		return toSized(addDetails(html, entry));
	}

	/**
	 * The numbered base form and its translation, for the collapsed panel.
	 */
	public static Spanned formatPreview(DictionaryEntry entry, int number) {
		StringBuilder html = new StringBuilder(number + ". ");
		add(html, "", "b", entry.getBaseform());
		add(html, " ", "i", entry.getPartfspeech());
		add(html, "<br/>", "span", entry.getTranslation());
		return toSized(html);
	}

	/**
	 * The numbered base form with all the entry's details, for the expanded panel.
	 */
	public static Spanned formatDetails(DictionaryEntry entry, int number) {
		StringBuilder html = new StringBuilder(number + ". ");
		add(html, "", "b", entry.getBaseform());
		add(html, " ", "i", entry.getPartfspeech());
		add(html, " ", "span", entry.getInflection());
		return toSized(addDetails(html, entry));
	}

	private static StringBuilder addDetails(StringBuilder html, DictionaryEntry entry) {
		add(html, "<br/>", "span", entry.getTranslation());
		add(html, "<br/>", "span", entry.getTranslationmeaning());
		add(html, "<br/>", "span", entry.getDefinition());
		add(html, "<br/>", "span", entry.getTranslationdefinition());
		add(html, "<br/>", "i", entry.getExampleStr());
		add(html, "<br/>", "i", entry.getTranslationexample());
		return html;
	}

	private static void add(StringBuilder html, String separator, String tag, String value) {
		if (value != null && value.length() > 0) {
			html.append(separator).append('<').append(tag).append('>').append(TextUtils.htmlEncode(value))
					.append("</").append(tag).append('>');
		}
	}

	@SuppressWarnings("deprecation")
	private static Spanned toSized(StringBuilder html) {
		switch (getFontSize(VocabApplication.getInstance())) {
		case 0:
			return Html.fromHtml("<small>" + html + "</small>");
		case 2:
			return Html.fromHtml("<big>" + html + "</big>");
		default:
			return Html.fromHtml(html.toString());
		}
	}
}
