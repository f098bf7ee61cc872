// Replacement of the framework class ca.pelvirex.java.util.TextUtil, written for this project.
package ca.pelvirex.java.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Text helpers.
 */
public class TextUtil {

	/**
	 * A readable duration, e.g. 3723000 gives "1h 2m 3s".
	 */
	public static String millisToString(long millis) {
		long secs = millis / 1000;
		if (secs == 0) {
			return millis + "ms";
		}
		String text = "";
		if (secs >= 86400) text += (secs / 86400) + "d ";
		if (secs >= 3600) text += (secs / 3600 % 24) + "h ";
		if (secs >= 60) text += (secs / 60 % 60) + "m ";
		return text + (secs % 60) + "s";
	}

	public static String arrayToString(String[] ary) {
		return String.join(" ", ary);
	}

	public static String arrayToCSV(String[] ary) {
		return String.join(",", ary);
	}

	/**
	 * Reads "--name value" pairs; a double-quoted value may hold spaces. Other tokens are ignored.
	 */
	public static Map<String, String> parseParameterString(String text) {
		List<String> tokens = new ArrayList<String>();
		String curr = null;
		boolean quoted = false;
		for (char c : text.toCharArray()) {
			if (c == '"') {
				quoted = !quoted;
				if (curr == null) curr = "";
			} else if (Character.isWhitespace(c) && !quoted) {
				if (curr != null) tokens.add(curr);
				curr = null;
			} else {
				curr = (curr == null ? "" : curr) + c;
			}
		}
		if (curr != null) tokens.add(curr);

		Map<String, String> params = new HashMap<String, String>();
		for (int i = 0; i + 1 < tokens.size(); i++) {
			if (tokens.get(i).startsWith("--") && !tokens.get(i + 1).startsWith("--")) {
				params.put(tokens.get(i), tokens.get(++i));
			}
		}
		return params;
	}
}
