package org.belrenex.android.util;

import java.util.List;

/**
 * Turns a list of example sentences into the one text stored in the example column. The value is
 * bound as an SQL parameter, so no SQL quoting is needed; a null list gives an empty string,
 * because bindString rejects null.
 */
public class TextEscaper {

	public static String escape(List<String> lines) {
		return lines == null ? "" : String.join("\n", lines);
	}
}
