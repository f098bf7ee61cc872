// Replacement of the framework class xsl.TimeFormat, written for this project.
package xsl;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A point in time as readable local date and time, e.g. 2026-12-18 13:05:09.
 */
public class TimeFormat {
	private final long millis;

	/**
	 * The flag is not used.
	 */
	public TimeFormat(long millis, boolean flag) {
		this.millis = millis;
	}

	@Override
	public String toString() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}
}
