// Replacement of the framework class ca.pelvirex.java.log.LogManager, written for this project.
package ca.pelvirex.java.log;

import org.apache.log4j.Logger;

/**
 * Gives classes their log4j loggers.
 */
public class LogManager {

	/**
	 * The logger of the class that calls this.
	 */
	public static Logger declareLogger() {
		return Logger.getLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
	}
}
