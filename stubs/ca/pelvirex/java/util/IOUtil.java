// Replacement of the framework class ca.pelvirex.java.util.IOUtil, written for this project.
package ca.pelvirex.java.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * File helpers.
 */
public class IOUtil {
	public static String readFromFile(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}
}
