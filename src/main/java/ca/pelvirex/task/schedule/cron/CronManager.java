/*
 * Factory for Crontab objects: one reads the user's installed crontab, the other parses a given
 * file. Checked parse errors become RuntimeExceptions.
 */
package ca.pelvirex.task.schedule.cron;

import java.io.File;
import java.text.ParseException;

public class CronManager {

	public static Crontab getCron() {
		try {
			return new UnixCrontab();
		} catch (ParseException e) {
			throw new RuntimeException("Error getting crontab", e);
		}
	}

	public static Crontab getCron(File file) {
		return new UnixCrontab(file);
	}

}
