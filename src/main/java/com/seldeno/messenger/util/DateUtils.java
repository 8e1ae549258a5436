/*
 * Converts Dates to and from the strings the app shows and exchanges with the server. Server
 * timestamps use UTC ISO formats with a six-digit fraction. Display methods pick a pattern from
 * how far the date lies from now, comparing calendar fields in the device time zone. All
 * formatters are static and shared, and several methods set a formatter's time zone or symbols, so
 * every caller of that formatter sees those settings. Null input yields an empty string from
 * formatters and null from parsers.
 */
package com.seldeno.messenger.util;

import android.content.Context;
import android.text.TextUtils;

import com.amsconnectapp.messenger.R;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DateUtils {
	private static final SimpleDateFormat isoDateTimeFormat = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
	private static final SimpleDateFormat isoDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd", Locale.US);
	private static final SimpleDateFormat dateFormatAlt = new SimpleDateFormat(
			"yyyy-MM-dd", Locale.US);

	private static final SimpleDateFormat timeOfDayFormat = new SimpleDateFormat(
			"HH:mm", Locale.US);

	/**
	 * With the am/pm strings replaced below, this renders a time such as 9:05p.
	 */
	private static final SimpleDateFormat shortTimeFormat = new SimpleDateFormat(
			"h:mma", Locale.US);

	private static final SimpleDateFormat weekdayDateFormat = new SimpleDateFormat(
			"E, MMM d", Locale.US);
	static {
		DateFormatSymbols syms = shortTimeFormat.getDateFormatSymbols();
		syms.setAmPmStrings(new String[] {"a", "p"});
		shortTimeFormat.setDateFormatSymbols(syms);
	}


	private static final SimpleDateFormat timeFormat = new SimpleDateFormat(
			"h:mm a", Locale.US);

	/**
	 * Unlike the other formatters, this one follows the device's default locale and short date
	 * style.
	 */
	private static final DateFormat mediumDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

	private static final SimpleDateFormat timeOnlyFormat = new SimpleDateFormat(
			"h:mm a", Locale.US);

	private static final SimpleDateFormat monthDayTimeFormat = new SimpleDateFormat(
			"MMM d h:mm a", Locale.US);

	private static final SimpleDateFormat shortDateTimeFormat = new SimpleDateFormat(
			"M/d/yy h:mm a", Locale.US);

	/**
	 * These three are built lazily by formatRecentTimestamp from string resources, since reading
	 * the patterns needs a Context. They are set together, and only recentDateFormat is tested for
	 * null.
	 */
	private static SimpleDateFormat recentDateFormat = null;
	private static SimpleDateFormat midDateFormat = null;
	private static SimpleDateFormat longDateFormat = null;

	static {
		DateFormatSymbols syms = timeFormat.getDateFormatSymbols();
		// Gives timeFormat lowercase suffixes, so times print like 9:05 pm.
		syms.setAmPmStrings(new String[] {"am", "pm"});
		timeFormat.setDateFormatSymbols(syms);
	}

    private static final SimpleDateFormat fullDateTimeFormat = new SimpleDateFormat(
            "EEE, MMM d, y, h:mm a", Locale.US);

    private static final SimpleDateFormat weekdayDateTimeFormat = new SimpleDateFormat(
            "EEE, MMM d, h:mm a", Locale.US);


    private static final SimpleDateFormat dateWithYearFormat = new SimpleDateFormat(
	        "MMM d, y", Locale.US);

    private static final SimpleDateFormat timeAmPmFormat = new SimpleDateFormat(
	        "h:mm a", Locale.US);


    private static final SimpleDateFormat dateTimeSecondsFormat = new SimpleDateFormat(
	        "MMM d y, h:mm:ss a", Locale.US);

    private static final SimpleDateFormat fullMonthDateFormat = new SimpleDateFormat(
            "MMMM d, yyyy", Locale.US);


    private static final SimpleDateFormat monthDayFormat = new SimpleDateFormat(
            "MMM d", Locale.US);


    private static final SimpleDateFormat shortDateFormat = new SimpleDateFormat(
            "M/d/yy", Locale.US);

    public static String formatUtcDate(Date date) {
        if (date != null) {
            // The shared formatter is switched to UTC on each call, so the day returned is the UTC
            // calendar day, not the local one.
            isoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            return isoDateFormat.format(date);
        } else {
            return "";
        }
    }

    public static String formatIsoDateTime(Date date) {
		if (date != null) {
			isoDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			// The three added zeros pad milliseconds to the six-digit fraction the server format
			// uses; parseIsoDateTime cuts such strings back to 23 characters.
			return isoDateTimeFormat.format(date) + "000";
		} else {
			return "";
		}
	}

	public static int compareDates(Date d1, Date d2) {
		// null dates sort after all others
		if (d1 == d2) {
			return 0;
		} else if (d1 == null) {
			return 1;
		} else if (d2 == null) {
			return -1;
		} else {
			return d1.compareTo(d2);
		}
	}

	/**
	 * Compares only the calendar day in the default time zone, returning -1, 0 or 1. Within one
	 * year, the sign of the day-of-year difference decides. Across years, the year difference
	 * alone decides: day 2 of one year against day 360 of the previous year gives yearDif 1, and
	 * so 1.
	 */
	public static int compareDays(Date d1, Date d2) {
		// null dates sort after all others
		if (d1 == d2) {
			return 0;
		}
		if (d1 == null) {
			return 1;
		}
		if (d2 == null) {
			return -1;
		}

		Calendar c1 = Calendar.getInstance();
		c1.setTime(d1);
		Calendar c2 = Calendar.getInstance();
		c2.setTime(d2);
		int year1 = c1.get(Calendar.YEAR);
		int year2 = c2.get(Calendar.YEAR);
		int yearDif = year1 - year2;
		int dayDif;
		if (yearDif == 0) {
			int dayInYear1 = c1.get(Calendar.DAY_OF_YEAR);
			int dayInYear2 = c2.get(Calendar.DAY_OF_YEAR);
			dayDif = dayInYear1 - dayInYear2;
		} else {
			dayDif = yearDif;
		}
		return Integer.compare(dayDif, 0);
	}

	public static String formatShortDateTime(Date date) {
		if (date != null) {
			return shortDateTimeFormat.format(date);
		} else {
			return "";
		}
	}

	public static Date parseIsoDateTime(String dateTimeString) {
		if (!TextUtils.isEmpty(dateTimeString)) {
			// yyyy-MM-ddTHH:mm:ss.SSS is exactly 23 characters, so shorter input is parsed
			// unchanged; input without the fractional part throws ParseException, and null is
			// returned.
			isoDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				// the server writes microseconds: read the first three digits of the fraction as milliseconds
				return isoDateTimeFormat.parse(dateTimeString.length() > 23 ? dateTimeString.substring(0, 23) : dateTimeString);
			} catch (ParseException e) {
				e.printStackTrace();
				return null;
			}
		} else {
			return null;
		}
	}

	public static boolean isSameDay(Date d1, Date d2) {
		// Goes through compareDays, so two nulls count as the same day and a single null as a
		// different day.
		final int diff = compareDays(d1, d2);
		return diff == 0;
	}

    public static String formatDateWithYear(Date date) {
		if (date != null) {
			return dateWithYearFormat.format(date);
		} else {
			return "";
		}
	}

    public static String formatFullDateTime(Date date) {
		if (date != null) {
			return fullDateTimeFormat.format(date);
		} else {
			return "";
		}
	}

    public static String formatDateTimeWithSeconds(Date date) {
		if (date != null) {
			return dateTimeSecondsFormat.format(date);
		} else {
			return "";
		}
	}


	public static String formatTimeAmPm(Date date) {
		if (date != null) {
			return timeAmPmFormat.format(date);
		} else {
			return "";
		}
	}


    /**
     * Picks the label by calendar day. Today gives only the time, and the day before gives the
     * time inside the yesterday_format string. An earlier date in this year gives month, day and
     * time, and anything older gives the numeric date with time. A future date on a later day also
     * falls through to the last two branches.
     */
    public static String formatChatTimestamp(Date date, Context context) {
        if (date == null) {
            return "";
        }

        Calendar today = Calendar.getInstance();
        int todayYear = today.get(Calendar.YEAR);
        int todayMonth = today.get(Calendar.MONTH);
        int todayDayOfMonth = today.get(Calendar.DAY_OF_MONTH);

        Calendar sentCal = Calendar.getInstance();
        sentCal.setTime(date);
        int sentYear = sentCal.get(Calendar.YEAR);
        int sentMonth = sentCal.get(Calendar.MONTH);
        int sentDayOfMonth = sentCal.get(Calendar.DAY_OF_MONTH);

        if (todayDayOfMonth == sentDayOfMonth && todayMonth == sentMonth && todayYear == sentYear) {
            return timeOnlyFormat.format(date);
        }

        // Stepping the calendar back one day also crosses month and year ends, so on the first day
        // of a year "yesterday" is the last day of the previous year.
        today.add(Calendar.DAY_OF_YEAR, -1);
        int yesterdayYear = today.get(Calendar.YEAR);
        int yesterdayMonth = today.get(Calendar.MONTH);
        int yesterdayDayOfMonth = today.get(Calendar.DAY_OF_MONTH);

        if (yesterdayDayOfMonth == sentDayOfMonth && yesterdayMonth == sentMonth
                && yesterdayYear == sentYear) {
            return context.getString(R.string.yesterday_format,timeOnlyFormat.format(date));
        }

        if (todayYear == sentYear) {
            return monthDayTimeFormat.format(date);
        }

        return shortDateTimeFormat.format(date);
    }


    public static String formatRecentTimestamp(Date date, Context context) {
        if (date == null) {
            return "";
        }

        Calendar today = Calendar.getInstance();
        int todayYear = today.get(Calendar.YEAR);
        int todayMonth = today.get(Calendar.MONTH);
        int todayDayOfMonth = today.get(Calendar.DAY_OF_MONTH);

        Calendar sentCal = Calendar.getInstance();
        sentCal.setTime(date);
        int sentYear = sentCal.get(Calendar.YEAR);
        int sentMonth = sentCal.get(Calendar.MONTH);
        int sentDayOfMonth = sentCal.get(Calendar.DAY_OF_MONTH);

        if (todayDayOfMonth == sentDayOfMonth && todayMonth == sentMonth && todayYear == sentYear) {
            return timeOnlyFormat.format(date);
        }

        today.add(Calendar.DAY_OF_YEAR, -1);
        int yesterdayYear = today.get(Calendar.YEAR);
        int yesterdayMonth = today.get(Calendar.MONTH);
        int yesterdayDayOfMonth = today.get(Calendar.DAY_OF_MONTH);

        if (yesterdayDayOfMonth == sentDayOfMonth && yesterdayMonth == sentMonth
                && yesterdayYear == sentYear) {
                return context.getString(R.string.yesterday_at_format,timeOnlyFormat.format(date));
        }

        // Only the Context of the first call that reaches here is used to read the three patterns;
        // later calls reuse them.
        if (recentDateFormat == null) {
            recentDateFormat = new SimpleDateFormat(context.getString(R.string.relative_timestamp_recent_date_format), Locale.US);
            midDateFormat = new SimpleDateFormat(context.getString(R.string.relative_timestamp_mid_date_format), Locale.US);
            longDateFormat = new SimpleDateFormat(context.getString(R.string.relative_timestamp_long_date_format), Locale.US);
        }

        // Whole days are truncated. A message 7 days 23 hours old gives days 7 and still uses the
        // recent pattern, while 8 days uses the mid or long pattern depending on the year. A
        // future date gives a negative delta, and so also the recent pattern.
        long delta = System.currentTimeMillis() - date.getTime();
        long days = TimeUnit.DAYS.convert(delta, TimeUnit.MILLISECONDS);
        if (days <= 7) {
            return recentDateFormat.format(date);
        } else if (todayYear == sentYear) {
            return midDateFormat.format(date);
        } else {
            return longDateFormat.format(date);
        }
    }

    /**
     * Today's dates show only the time with lowercase am/pm; any other day, past or future, shows
     * the locale's short date.
     */
    public static String formatTimeOrDate(Date date) {
        if (date == null) {
            return "";
        }

        Calendar today = Calendar.getInstance();
        int todayYear = today.get(Calendar.YEAR);
        int todayMonth = today.get(Calendar.MONTH);
        int todayDayOfMonth = today.get(Calendar.DAY_OF_MONTH);

        Calendar sentCal = Calendar.getInstance();
        sentCal.setTime(date);
        int sentYear = sentCal.get(Calendar.YEAR);
        int sentMonth = sentCal.get(Calendar.MONTH);
        int sentDayOfMonth = sentCal.get(Calendar.DAY_OF_MONTH);

        DateFormat dateFormat;
        if (todayDayOfMonth == sentDayOfMonth && todayMonth == sentMonth && todayYear == sentYear) {
            dateFormat = timeFormat;
        } else {
            dateFormat = mediumDateFormat;
        }

        return dateFormat.format(date);
    }

    /**
     * Returns a relative string describing the time until the given
     * date, or an empty string if the date is null.
     */
    public static String formatTimeUntil(Date endTime, Context context) {
        if (endTime == null) {
            return "";
        }

        Date now = new Date();
        long diff = endTime.getTime() - now.getTime();
        // Conversions truncate, so the largest unit holding at least one whole unit wins: a gap of
        // 90 minutes gives 0 days, then 1 hour. A past endTime gives zero or negative counts and
        // ends in the minutes branch. The int cast selects the plural form, and the long is the
        // format argument.
        long days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
        if (days > 0) {
            return context.getResources().getQuantityString(R.plurals.days, (int)days, days);
        }

        long hours = TimeUnit.HOURS.convert(diff, TimeUnit.MILLISECONDS);
        if (hours > 0) {
            return context.getResources().getQuantityString(R.plurals.hours, (int)hours, hours);
        }

        long minutes = TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS);
        return context.getResources().getQuantityString(R.plurals.minutes, (int)minutes, minutes);
    }

    public static String formatTimeOfDay(Date date) {
		if (date != null) {
			return timeOfDayFormat.format(date);
		} else {
			return "";
		}
	}


    /**
     * Parses HH:mm in the default time zone. The result carries that time on the epoch day, so
     * only its hour and minute are meaningful. Unparsable input is printed and gives null.
     */
    public static Date parseTimeOfDay(String time) {
		if (!TextUtils.isEmpty(time)) {
			try {
				return timeOfDayFormat.parse(time);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return null;
	}


}
