package ca.pelvirex.task.schedule;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Specification of when a task should run. This is a simple class for holding a time when 
 * a task should run. It can be created with an exact Date object, or using the cron format.
 * 
 */
public class OccurrenceSpecification {
	
	/** Serial version ID */
	private static final long serialVersionUID = 1L;

	/** The days of the week */
	public static enum DayOfWeek {
		/**
		 * Ordinal 0 is Sunday, as in cron. Stored day-of-week ints index values(), so they must be
		 * 0 to 6.
		 */
		Sunday,
		Monday,
		Tuesday,
		Wednesday,
		Thursday,
		Friday,
		Saturday
	}
	
	/**
	 * Ordinals are 0-based, with January at 0. getDescription indexes values() with the stored
	 * month ints.
	 */
	public static enum Month {
		January,
		February, 
		March,
		April,
		May,
		June,
		July,
		August,
		September,
		October,
		November,
		December
	}
	
	/**
	 * SimpleDateFormat built from a pattern alone uses the default locale and time zone for day
	 * and month names. It is not safe across threads, so it is used under its own lock.
	 */
	private static final SimpleDateFormat SDF_DESC = 
			new SimpleDateFormat("HH:mm EEEE MMMM dd yyyy");
	
	/* Fields from cron format */

	/** Set of minutes of hour when this should run */
	private int[] minute;

	/** If this was specified as * / min */
	private boolean minRepeat;

	/** Set of hours of day when this should run */
	private int[] hour;

	/** If this was specified as * / hr */
	private boolean hourRepeat;

	/** Days of month when this should run */
	private int[] dayOfMonth;
	
	/** If this was specified as * / d */
	private boolean dayOfMonthRepeat;
	
	/** Months of year when this should run */
	private int[] month;

	/** If this was specified as * / mon */
	private boolean monthRepeat;
	
	/** Days of the week when this should run */
	private int[] dayOfWeek;
	
	/** If this was specified as * / d */
	private boolean dayOfWeekRepeat;

	/** The exact date of the specification */
	private Date date;
	
	/** Blank */
	public OccurrenceSpecification() {
		
	}
	
	/**
	 * One-off form. Once date is set, getDescription and toString report only the date and ignore
	 * the cron fields.
	 */
	public OccurrenceSpecification(Date at) {
		date = at;
	}

	/**
	 * Runs daily at hour:minute. Unlike setHour and setMinute, this does no range check.
	 */
	public OccurrenceSpecification(int hour, int minute) {
		this.hour = new int[]{hour};
		this.minute = new int[]{minute};
	}
	
	/** Assign values from a CRON format string */
	public OccurrenceSpecification(String cronspec) throws ParseException {
		
		// Remove any tabs and trim whitespace
		cronspec = cronspec.replace("\t", " ").trim();
		
		// And then split to parts, at each run of spaces
		String[] split = cronspec.split(" +");
		// Fields past the fifth are not read, so "0 3 * * 1 extra" still parses.
		if(split.length < 5) {
			throw new ParseException("Expected at least 5 space separated values (min hr dom m dow) in: "+cronspec, -1);
		}
		minute = parseFrom(split[0]);
		minRepeat = split[0].contains("/");
		hour = parseFrom(split[1]);
		hourRepeat = split[1].contains("/");
		dayOfMonth = parseFrom(split[2]);
		dayOfMonthRepeat = split[2].contains("/");
		month = parseFrom(split[3]);
		monthRepeat = split[3].contains("/");
		// Months are held 0-based (January 0); a */n step stays n.
		for(int i = 0; month != null && !monthRepeat && i < month.length; i++) {
			month[i]--;
		}
		dayOfWeek = parseFrom(split[4]);
		dayOfWeekRepeat = split[4].contains("/");
	}
	
	/** Get the exact time . */
	public Date getDate() {
		return date;
	}

	/**
	 * Hour in the default time zone, or null when no exact date is set.
	 */
	public Integer getDateHour() {
		if(date == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal.get(Calendar.HOUR_OF_DAY);
	}

	public Integer getDateMinute() {
		if(date == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal.get(Calendar.MINUTE);
	}
	
	/** 
	 * Get a human readable description of the when this is scheduled 
	 */	
	public String getDescription() {
		if(date != null) {
			synchronized(SDF_DESC) {
				return SDF_DESC.format(date);
			}
		}
		// A lone "*" field parses to null, so "* * * * *" lands here.
		if(minute == null && hour == null && dayOfWeek == null && dayOfMonth == null && month == null) {
			return "never(?!)";
		}
		String desc = "";
		if(minute != null && minute.length > 0) {
			if(minute.length == 1) {
				desc += "min: "+minute[0];
			} else {
				desc += "mins: ";
				for(int i = 0; i < minute.length; i++) {
					if(i > 0) desc += ",";
					desc += minute[i];
				}
			}
		}
		if(hour != null && hour.length > 0) {
			if(hour.length == 1) {
				desc += "hr: "+hour[0];
			} else {
				desc += "hrs: ";
				for(int i = 0; i < hour.length; i++) {
					if(i > 0) desc += ",";
					desc += hour[i];
				}
			}
		}
		if(dayOfWeek != null && dayOfWeek.length > 0) {
			if(dayOfWeek.length == 1) {
				// The stored int must be 0 to 6 or values() indexing throws.
				desc += " dayOfWeek: "+DayOfWeek.values()[dayOfWeek[0]];
			} else {
				desc += " daysOfWeek: ";
				for(int i = 0; i < dayOfWeek.length; i++) {
					if(i > 0) desc += ",";
					desc += DayOfWeek.values()[dayOfWeek[i]];
				}
			}
		}
		if(dayOfMonth != null && dayOfMonth.length > 0) {
			if(dayOfMonth.length == 1) {
				desc += " day of month: "+dayOfMonth[0];
			} else {
				desc += " days of month: ";
				for(int i = 0; i < dayOfMonth.length; i++) {
					if(i > 0) desc += ",";
					desc += dayOfMonth[i];
				}
			}
		}
		if(month != null && month.length > 0) {
			if(month.length == 1) {
				// Here 0 means January, because the int indexes Month directly.
				desc += " month: "+Month.values()[month[0]];
			} else {
				desc += " months: ";
				for(int i = 0; i < month.length; i++) {
					if(i > 0) desc += ",";
					desc += Month.values()[month[i]];
				}
			}
		}
		return desc;
	}

	/**
	 * Each element is unboxed, so a null entry throws NullPointerException.
	 */
	private int[] intListToArray(List<Integer> intList) {
		int[] res = new int[intList.size()];
		for(int i = 0; i < intList.size(); i++) {
			res[i] = intList.get(i);
		}
		return res;
	}
	
	/** Parse a part of a cron table to an array of ints */
	private int[] parseFrom(String field) {
		if(field == null || field == "*") {
			return null;
		}
		String[] parts;
		if(field.contains("/")) {
			parts = field.split("/");
		} else {
			parts = field.split(",");
		}
		int[] read = new int[parts.length];
		int pos = 0;
		for(int i = 0; i < parts.length; i++) {
			String curr = parts[i];
			if(!curr.equals("*")) {
				read[pos++] = Integer.parseInt(curr);
			}
		}
		// If every part was "*", the result is null, which is treated as unrestricted.
		if(pos == 0) {
			return null;
		} 
		int[] vals = new int[pos];
		for(int i = 0; i < pos; i++) {
			vals[i] = read[i];
		}
		return vals;
	}
	
	/** Set date */
	public void setDate(Date date){
		this.date = date;
	}
	
	/** Set the day of the month */
	public void setDayOfMonth(int dom) {
		this.dayOfMonth = new int[]{dom};
	}

	/** Set the day of the week */
	public void setDayOfWeek(DayOfWeek dow) {
		// Stored as an ordinal, so Sunday becomes 0.
		this.dayOfWeek = new int[]{dow.ordinal()};
	}
	
	/** Set the days of the month */
	public void setDaysOfMonth(int[] dom) {
		// The array is stored as given, with no range check and no copy.
		this.dayOfMonth = dom;
	}
	
	/** Set the days of the month */
	public void setDaysOfMonth(List<Integer> dayOfMonth) {
		setDaysOfMonth(intListToArray(dayOfMonth));
	}

	/** Set the days of the week */
	public void setDaysOfWeek(DayOfWeek[] dow) {
		int[] vals = new int[dow.length];
		int pos = 0;
		for(DayOfWeek d : dow) {
			vals[pos++] = d.ordinal();
		}
		this.dayOfWeek = vals;
	}
	
	/** Set a day of the month to repeat */
	public void setEveryDayOfMonth(int dom) {
		this.dayOfMonth = new int[]{dom};
		dayOfMonthRepeat = true;
	}

	/** Set number of days to run */
	public void setEveryDayOfWeek(int days) {
		this.dayOfWeek = new int[]{days};
		dayOfWeekRepeat = true;
	}

	/** Set the hour to repeat */
	public void setEveryHour(int hours) {
		this.hour = new int[]{hours};
		hourRepeat = true;
	}

	/** Set the minute to repeat */
	public void setEveryMinute(int mins) {
		this.minute = new int[]{mins};
		minRepeat = true;
	}

	/** Set the month to repeat */
	public void setEveryMonth(int months) {
		this.month = new int[]{months};
		monthRepeat = true;
	}
	
	/** Set the hour of the day (don't use with a set date) */
	public void setHour(int hour) {
		if(hour < 0 || hour > 23) {
			throw new IllegalArgumentException("Bad hour: "+hour+" must be between 0 and 23 inclusive.");
		}
		this.hour = new int[]{hour};
	}

	/** Set the hours of the day (don't use with a set date) */
	public void setHours(int[] hours) {
		// Every value is checked before assignment, so one bad entry leaves the hours unchanged.
		for(int hour : hours) {
			if(hour < 0 || hour > 23) {
				throw new IllegalArgumentException("Bad hour: "+hour+" must be between 0 and 23 inclusive.");
			}
		}
		this.hour = hours;
	}
	
	/** Set the hours of the day (don't use with a set date) */
	public void setHours(List<Integer> hourOfDay) {
		setHours(intListToArray(hourOfDay));
	}
	
	/** Set the minute of the hour (don't use with a set date) */
	public void setMinute(int min) {
		if(min < 0 || min > 59) {
			throw new IllegalArgumentException("Bad minute: "+min+" must be between 0 and 59 inclusive.");
		}
		minute = new int[]{min};
	}
	
	/** Set the minutes of the hour (don't use with a set date) */
	public void setMinutes(int[] mins) {
		for(int min : mins) {
			if(min < 0 || min > 59) {
				throw new IllegalArgumentException("Bad minute: "+min+" must be between 0 and 59 inclusive.");
			}
		}
		this.minute = mins;
	}
	
	/** Set the minutes of the hour (don't use with a set date) */
	public void setMinutes(List<Integer> minuteOfHour) {
		setMinutes(intListToArray(minuteOfHour));
	}
	
	/** Set the month to run in */
	public void setMonth(Month month) {
		this.month = new int[]{month.ordinal()};
	}
	
	/** Set the months to run in */
	public void setMonths(Month[] months) {
		int[] vals = new int[months.length];
		int pos = 0;
		for(Month d : months) {
			vals[pos++] = d.ordinal();
		}
		this.month = vals;
	}

	/**
	 * Equal when both write the same cron fields, or hold the same date.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof OccurrenceSpecification && Objects.equals(date, ((OccurrenceSpecification)obj).date) && toString().equals(obj.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		// An exact date takes precedence over all cron fields.
		if(date != null){
			return "at: "+date;
		}
		String ret = "";
		// Writes five tab-terminated fields, with "*" for null. For example, minute {0,30} and
		// hour {2} give "0,30\t2\t*\t*\t*\t".
		if(minute == null) ret += "*\t";
		else if(minRepeat) ret += "*/"+minute[0]+"\t";
		else if(minute.length > 1) {
			for(int i = 0; i < minute.length; i++) {
				if(i > 0) ret += ",";
				ret += minute[i];				
			}
			ret += "\t";
		} else ret += minute[0]+"\t";
		if(hour == null) ret += "*\t";
		else if(hourRepeat) ret += "*/"+hour[0]+"\t";
		else if(hour.length > 1) {
			for(int i = 0; i < hour.length; i++) {
				if(i > 0) ret += ",";
				ret += hour[i];
			}
			ret += "\t";
		} else ret += hour[0]+"\t";
		if(dayOfMonth == null) ret += "*\t";
		else if(dayOfMonthRepeat) ret += "*/"+dayOfMonth[0]+"\t";
		else if(dayOfMonth.length > 1) {
			for(int i = 0; i < dayOfMonth.length; i++) {
				if(i > 0) ret += ",";
				ret += dayOfMonth[i];
			}
			ret += "\t";
		} else ret += dayOfMonth[0]+"\t";
		if(month == null) ret += "*\t";
		else if(monthRepeat) ret += "*/"+month[0]+"\t";
		else if(month.length > 1) {
			for(int i = 0; i < month.length; i++) {
				if(i > 0) ret += ",";
				ret += (month[i]+1);
			}
			ret += "\t";
		} else ret += (month[0]+1)+"\t";
		if(dayOfWeek == null) ret += "*\t";
		else if(dayOfWeekRepeat) ret += "*/"+dayOfWeek[0]+"\t";
		else if(dayOfWeek.length > 1) {
			for(int i = 0; i < dayOfWeek.length; i++) {
				if(i > 0) ret += ",";
				ret += dayOfWeek[i];
			}
			ret += "\t";
		} else if(dayOfWeek.length > 0) ret += dayOfWeek[0]+"\t";
		else ret += "*\t";

		return ret;		
	}
}
