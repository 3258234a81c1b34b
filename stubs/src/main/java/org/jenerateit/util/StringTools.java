/* Stand-in for the maker's library (see README): only what this plug-in calls. */
package org.jenerateit.util;

public final class StringTools {

	private StringTools() {
	}

	/** @return true if the text holds more than white space */
	public static boolean isText(String text) {
		return text != null && !text.isBlank();
	}
}
