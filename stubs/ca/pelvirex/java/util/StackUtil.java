// Replacement of the framework class ca.pelvirex.java.util.StackUtil, written for this project.
package ca.pelvirex.java.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stack traces as text.
 */
public class StackUtil {

	/**
	 * The stack of the calling thread.
	 */
	public static String getStackTrace() {
		return getStackTrace(new Throwable("Stack"));
	}

	/**
	 * The throwable's stack, or null for no throwable.
	 */
	public static String getStackTrace(Throwable t) {
		if (t == null) {
			return null;
		}
		StringWriter out = new StringWriter();
		t.printStackTrace(new PrintWriter(out));
		return out.toString();
	}

	/**
	 * Frame n of the throwable's stack, or an empty text when it has no such frame.
	 */
	public static String getStackLine(Throwable t, int n) {
		StackTraceElement[] stack = t.getStackTrace();
		return n < stack.length ? stack[n].toString() : "";
	}
}
