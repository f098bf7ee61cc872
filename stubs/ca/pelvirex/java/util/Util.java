// Replacement of the framework class ca.pelvirex.java.util.Util, written for this project.
package ca.pelvirex.java.util;

/**
 * Facts about the running system.
 */
public class Util {
	public static boolean isLinux() {
		return System.getProperty("os.name").toLowerCase().contains("linux");
	}
}
