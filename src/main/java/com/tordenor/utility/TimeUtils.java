/*
 * Turns day counts and date pairs into short age labels such as 5d, 3m or 2y. It also computes
 * absolute day differences and formats the current time. The two-date getTimeString moves the
 * later date back ten minutes and delegates to getTimeDiff, which rounds each unit. getDifference
 * instead truncates, using 365-day years and 30-day months.
 */
package com.tordenor.utility;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {

	/**
	 * Months are 30 days here: 45 gives "1m", 364 gives "12m", and 400 gives "1y".
	 */
	public static String getTimeString(int days) {
		if (days < 31) {
			return days + "d";
		} else if (days < 365) {
			return (days / 30) + "m";
		} else {
			return (days / 365) + "y";
		}
	}

	public static String getTimeString(Date first, Date last) {
		// 600000 ms is ten minutes.
		return getTimeDiff(first, new Date(last.getTime() - 600000));
	}

	public static String getTimeDiff(Date first, Date last) {
		long different = last.getTime() - first.getTime();

		// The long division truncates to whole seconds before the value becomes a double.
		double elapsedSeconds = different / 1000;
		double elapsedMinutes = elapsedSeconds / 60;
		double elapsedHours = elapsedSeconds / 3600;
		double elapsedDays = elapsedHours / 24;

		int seconds = (int) Math.round(elapsedSeconds), minutes = (int) Math.round(elapsedMinutes), hours = (int) Math.round(elapsedHours), days = (int) Math.round(elapsedDays), months = (int) Math.round(elapsedDays / 30), years = (int) Math
				.round(elapsedDays / 365);

		// A unit wins only if the next smaller unit passes its rollover. For 90 s, minutes rounds
		// 1.5 to 2 and seconds is 90, so the result is "2m". A negative diff falls through to
		// "0s".
		if (years >= 1 && months > 11) {
			return years + "y";
		} else if (months >= 1 && days > 29) {
			return months + "mo";
		} else if (days >= 1 && hours > 23) {
			return days + "d";
		} else if (hours >= 1 && minutes > 59) {
			return hours + "h";
		} else if (minutes >= 1 && seconds > 59) {
			return minutes + "m";
		} else {
			return (seconds < 1 ? 0 : seconds) + "s";
		}

	}

	/**
	 * Get a diff between two dates as a short string
	 * 
	 * @param date1
	 *            the oldest date
	 * @param date2
	 *            the newest date
	 * @return the largest non-zero unit of the diff, e.g. "3d"
	 */
	public static String getDifference(Date date1, Date date2) {
		String time;
		// Truncation means 90 s gives mi=1 and so "1m". Minutes and months share the "m" suffix.
		long diffInMillisec = date2.getTime() - date1.getTime();

		// 365 days in milliseconds
		long yy = diffInMillisec / 31536000000L;
		long yearRest = diffInMillisec % 31536000000L;
		// 30-day months
		long mm = yearRest / 2592000000L;
		long monthRest = yearRest % 2592000000L;
		long dd = monthRest / 86400000L;
		long dayRest = monthRest % 86400000L;
		long hh = dayRest / 3600000L;
		long hourRest = dayRest % 3600000L;
		long mi = hourRest / 60000L;
		long ss = hourRest % 60000L / 1000L;
		if (yy >= 1) {
			time = yy + "y";
		} else if (mm >= 1) {
			time = mm + "m";
		} else if (dd >= 1) {
			time = dd + "d";
		} else if (hh >= 1) {
			time = hh + "h";
		} else if (mi >= 1) {
			time = mi + "m";
		} else {
			time = (ss >= 1 ? ss : 0L) + "s";
		}

		System.out.printf("%d days, %d hours, %d minutes, %d seconds%n", dd, hh, mi, ss);
		Log.e("", "time : " + time);
		return time;
	}

	/**
	 * Truncates toward zero before taking the absolute value, so 36 hours either way gives 1.
	 */
	public static int getDaysBetween(Date date1, Date date2) {

		final long DAY_IN_MS = 1000 * 60 * 60 * 24;
		long diff = (date2.getTime() - date1.getTime()) / DAY_IN_MS;
		if (diff <= 0) {
			diff = diff * -1;
		}

		return (int) diff;
	}

	/**
	 * format is a SimpleDateFormat pattern, applied in the default locale and time zone.
	 */
	public static String getCurrentTimeDate(String format) {
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
		return simpleDateFormat.format(calendar.getTime());
	}
}
