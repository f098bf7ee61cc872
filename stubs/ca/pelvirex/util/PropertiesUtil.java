// Replacement of the framework class ca.pelvirex.util.PropertiesUtil, written for this project.
package ca.pelvirex.util;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;

/**
 * Properties of the running JVM.
 */
public class PropertiesUtil {
	public static String JAVA_HOME = System.getProperty("java.home");
	public static String CLASS_PATH = System.getProperty("java.class.path");
	public static String FILE_SEPARATOR = File.separator;

	/**
	 * The -D properties this JVM was started with.
	 */
	public static Map<String, String> getNonStandardProperties() {
		Map<String, String> props = new HashMap<String, String>();
		for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
			if (arg.startsWith("-D")) {
				int pos = arg.indexOf('=');
				props.put(pos == -1 ? arg.substring(2) : arg.substring(2, pos), pos == -1 ? "" : arg.substring(pos + 1));
			}
		}
		return props;
	}
}
