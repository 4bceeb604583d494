/*
 * Holds time-unit constants, shared date formats and a duration formatter. The formatter splits a
 * millisecond count into days, hours, minutes, seconds and milliseconds and fills those numbers
 * into a pattern. It also cuts the marked sections of units that are zero. Every getDuration
 * overload ends in the (long, String) version, which relies on StringUtil.removeBoundedAreas for
 * the cutting. The DateFormat helpers lock on the format passed in, so callers going through them
 * never run the same format instance at the same time.
 */
package com.novell.nam.common.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimeUtil {
    public static final long HOURS_ONE_DAY = 24;
    
    public static final long DAYS_ONE_WEEK = 7;
    /**
     * Month and year are fixed counts of 30 and 365 days, so leap years and real month lengths are
     * ignored.
     */
    public static final long DAYS_ONE_MONTH = 30;
    public static final long DAYS_ONE_YEAR = 365;
    public static final long WEEKS_ONE_YEAR = 52;
    public static final long YEARS_ONE_CENTURY = 100;
    public static final long CENTURY_ONE_MILLENIUM = 10;
    
    public static final long MILLISECONDS_MULTIPLIER = 1000;
    public static final long MILLISECONDS_FIVE = 5;
    public static final long MILLISECONDS_TEN = 10;
    public static final long MILLISECONDS_TWENTY = 20;
    public static final long MILLISECONDS_ONEHUNDRED = 100;
    public static final long MILLISECONDS_FIVEHUNDRED = 500;
    public static final long MILLISECONDS_ONE_SECOND = 1 * MILLISECONDS_MULTIPLIER;
    public static final long MILLISECONDS_TWO_SECOND = 2 * MILLISECONDS_MULTIPLIER;
    public static final long MILLISECONDS_FIVE_SECOND = 5 * MILLISECONDS_MULTIPLIER;
    public static final long MILLISECONDS_TEN_SECONDS = 10 * MILLISECONDS_MULTIPLIER;
    public static final long MILLISECONDS_FIFTEEN_SECONDS = 15 * MILLISECONDS_MULTIPLIER;
    public static final long MILLISECONDS_TWENTY_SECONDS = 20 * MILLISECONDS_MULTIPLIER;
    public static final long MILLISECONDS_THIRTY_SECONDS = 30 * MILLISECONDS_MULTIPLIER;
    public static final long MILLISECONDS_FOURTY_SECONDS = 40 * MILLISECONDS_MULTIPLIER;
    public static final long MILLISECONDS_FIFTY_SECONDS = 50 * MILLISECONDS_MULTIPLIER;
    /**
     * The qualified name lets this line refer to SECONDS_ONE_MINUTE, which is declared further
     * down. Because these are compile-time constants, their values are already set, so this gives
     * 1 * 1000 * 60 = 60000 rather than 0.
     */
    public static final long MILLISECONDS_ONE_MINUTE = 1 * MILLISECONDS_MULTIPLIER * DateTimeUtil.SECONDS_ONE_MINUTE;
    public static final long MILLISECONDS_FIVE_MINUTES = 5 * MILLISECONDS_MULTIPLIER * DateTimeUtil.SECONDS_ONE_MINUTE;
    public static final long MILLISECONDS_TEN_MINUTES = 10 * MILLISECONDS_MULTIPLIER * DateTimeUtil.SECONDS_ONE_MINUTE;
    public static final long MILLISECONDS_TWENTY_MINUTES = 20 * MILLISECONDS_MULTIPLIER * DateTimeUtil.SECONDS_ONE_MINUTE;
    public static final long MILLISECONDS_THIRTY_MINUTES = 30 * MILLISECONDS_MULTIPLIER * DateTimeUtil.SECONDS_ONE_MINUTE;
    public static final long MILLISECONDS_FOURTY_MINUTES = 40 * MILLISECONDS_MULTIPLIER * DateTimeUtil.SECONDS_ONE_MINUTE;
    public static final long MILLISECONDS_FIFTY_MINUTES = 50 * MILLISECONDS_MULTIPLIER * DateTimeUtil.SECONDS_ONE_MINUTE;
    public static final long MILLISECONDS_ONE_HOUR = 1 * MILLISECONDS_MULTIPLIER * DateTimeUtil.SECONDS_ONE_HOUR;
    public static final long MILLISECONDS_FIVE_HOUR = 5 * MILLISECONDS_MULTIPLIER * DateTimeUtil.SECONDS_ONE_HOUR;
    public static final long MILLISECONDS_TEN_HOUR = 10 * MILLISECONDS_MULTIPLIER * DateTimeUtil.SECONDS_ONE_HOUR;
    public static final long MILLISECONDS_ONE_DAY = 1 * MILLISECONDS_MULTIPLIER * DateTimeUtil.SECONDS_ONE_DAY;
    public static final long MILLISECONDS_TWO_DAY = 2 * MILLISECONDS_MULTIPLIER * DateTimeUtil.SECONDS_ONE_DAY;
    public static final long MILLISECONDS_THREE_DAY = 3 * MILLISECONDS_MULTIPLIER * DateTimeUtil.SECONDS_ONE_DAY;
    public static final long MILLISECONDS_FOUR_DAY = 4 * MILLISECONDS_MULTIPLIER * DateTimeUtil.SECONDS_ONE_DAY;
    public static final long MILLISECONDS_FIVE_DAY = 5 * MILLISECONDS_MULTIPLIER * DateTimeUtil.SECONDS_ONE_DAY;
    public static final long MILLISECONDS_ONE_WEEK = 1 * MILLISECONDS_MULTIPLIER * DateTimeUtil.SECONDS_ONE_WEEK;
    /**
     * All operands are long, so the product does not overflow int: a month is 1000 * 60 * 43200 =
     * 2,592,000,000 ms, and a year is 1000 * 60 * 525600 = 31,536,000,000 ms.
     */
    public static final long MILLISECONDS_ONE_MONTH = 1 * MILLISECONDS_MULTIPLIER * DateTimeUtil.SECONDS_ONE_MINUTE * DateTimeUtil.MINUTES_ONE_MONTH;
    public static final long MILLISECONDS_ONE_YEAR = 1 * MILLISECONDS_MULTIPLIER * DateTimeUtil.SECONDS_ONE_MINUTE * DateTimeUtil.MINUTES_ONE_YEAR;
    
    public static final long SECONDS_TEN = 10;
    public static final long SECONDS_ONE_MINUTE = 60;
    public static final long SECONDS_TEN_MINUTES = 10 * SECONDS_ONE_MINUTE;
    public static final long SECONDS_ONE_HOUR = 60 * SECONDS_ONE_MINUTE;
    public static final long SECONDS_ONE_DAY = 24 * SECONDS_ONE_HOUR;
    public static final long SECONDS_ONE_WEEK = 7 * SECONDS_ONE_DAY;
    
    public static final long MINUTES_ONE = 1;
    public static final long MINUTES_TWO = 2;
    public static final long MINUTES_FIVE = 5;
    public static final long MINUTES_TEN = 10;
    public static final long MINUTES_THIRTY = 30;
    public static final long MINUTES_ONE_HOUR = 60;
    public static final long MINUTES_ONE_DAY = 24 * MINUTES_ONE_HOUR;
    public static final long MINUTES_ONE_WEEK = 7 * MINUTES_ONE_DAY;
    public static final long MINUTES_ONE_MONTH = 30 * MINUTES_ONE_DAY;
    public static final long MINUTES_ONE_YEAR = 365 * MINUTES_ONE_DAY;
    
    /**
     * These formats are shared static instances, so changing the pattern or time zone of one
     * affects every caller. getCurrentTime and getTime format under the format's own lock.
     */
    public static SimpleDateFormat DF_YMD = new SimpleDateFormat("yyyy-MM-dd");;
    public static SimpleDateFormat DF_YMDHMS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * With "SSSS" the millisecond field is zero-padded to four digits, so 7 ms prints as "0007".
     */
    public static SimpleDateFormat DF_YMDHMSM = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSSS");
    
    public static SimpleDateFormat DF_MDHMS = new SimpleDateFormat("MM-dd HH:mm:ss");
    public static SimpleDateFormat DF_MDHMSM = new SimpleDateFormat("MM-dd HH:mm:ss SSSS");
    
    public static SimpleDateFormat DF_HMS = new SimpleDateFormat("HH:mm:ss");
    public static SimpleDateFormat DF_HMSM = new SimpleDateFormat("HH:mm:ss SSSS");
    
    /**
     * The quoted 'at' is literal text, and z appends the time zone name of the format's zone.
     */
    public static SimpleDateFormat DF_YMDatHMSZ = new SimpleDateFormat("yyyy.MM.dd 'at' HH:mm:ss SSSS z");
    
    /**
     * The five unit tokens are replaced with plain decimal numbers in getDuration. Digits never
     * contain "%", so a filled-in number can never be read as a later token or marker.
     */
    public static final String DURATION_PLACEHOLDER_MILLISECONDS = "%I";
    public static final String DURATION_PLACEHOLDER_SECONDS = "%S";
    public static final String DURATION_PLACEHOLDER_MINUTES = "%M";
    public static final String DURATION_PLACEHOLDER_HOURS = "%H";
    public static final String DURATION_PLACEHOLDER_DAYS = "%D";
    /**
     * Each unit has a start and end marker pair. When that unit's value is zero the text between
     * its pair is removed; otherwise only the markers themselves are deleted.
     */
    public static final String DURATION_PLACEHOLDER_START_REMOVAL_AREA_DAYS = "%[";
    public static final String DURATION_PLACEHOLDER_END_REMOVAL_AREA_DAYS = "%]";
    public static final String DURATION_PLACEHOLDER_START_REMOVAL_AREA_HOURS = "%{";
    public static final String DURATION_PLACEHOLDER_END_REMOVAL_AREA_HOURS = "%}";
    public static final String DURATION_PLACEHOLDER_START_REMOVAL_AREA_MINUTES = "%<";
    public static final String DURATION_PLACEHOLDER_END_REMOVAL_AREA_MINUTES = "%>";
    public static final String DURATION_PLACEHOLDER_START_REMOVAL_AREA_SECONDS = "%(";
    public static final String DURATION_PLACEHOLDER_END_REMOVAL_AREA_SECONDS = "%)";
    public static final String DURATION_PLACEHOLDER_START_REMOVAL_AREA_MILLISECONDS = "%!";
    public static final String DURATION_PLACEHOLDER_END_REMOVAL_AREA_MILLISECONDS = "%@";
    
    /**
     * Each unit is wrapped in its own removal area, so zero units disappear. For 3,723,004 ms the
     * days section is cut and the result is "1H 2M 3S 4Ms".
     */
    public static final String DURATION_FORMAT_DEFAULT = DURATION_PLACEHOLDER_START_REMOVAL_AREA_DAYS + DURATION_PLACEHOLDER_DAYS + "D " + DURATION_PLACEHOLDER_END_REMOVAL_AREA_DAYS +
                                            DURATION_PLACEHOLDER_START_REMOVAL_AREA_HOURS + DURATION_PLACEHOLDER_HOURS + "H " + DURATION_PLACEHOLDER_END_REMOVAL_AREA_HOURS +
                                            DURATION_PLACEHOLDER_START_REMOVAL_AREA_MINUTES + DURATION_PLACEHOLDER_MINUTES + "M " + DURATION_PLACEHOLDER_END_REMOVAL_AREA_MINUTES +
                                            DURATION_PLACEHOLDER_START_REMOVAL_AREA_SECONDS + DURATION_PLACEHOLDER_SECONDS + "S " + DURATION_PLACEHOLDER_END_REMOVAL_AREA_SECONDS +
                                            DURATION_PLACEHOLDER_START_REMOVAL_AREA_MILLISECONDS + DURATION_PLACEHOLDER_MILLISECONDS + "Ms" + DURATION_PLACEHOLDER_END_REMOVAL_AREA_MILLISECONDS;
    
    public static String getDuration(long lStartTime, long lEndTime) {
    	return(getDuration(lStartTime, lEndTime, DURATION_FORMAT_DEFAULT));
    }

    public static String getDuration(long lStartTime, long lEndTime, String strFormat) {
    	// The duration is end minus start, so an end before the start gives a negative duration
    	// and a "-" prefix on the result.
    	return(getDuration((lEndTime - lStartTime), strFormat));
    }

    public static String getDuration(long lDuration) {
    	return(getDuration(lDuration, DURATION_FORMAT_DEFAULT));
    }

    public static String getDuration(long lDuration, String strFormat) {
    	// The sign is recorded and the unit fields are computed from the absolute value, so every
    	// unit is non-negative.
    	boolean bNegative = (lDuration < 0);
    	lDuration = Math.abs(lDuration);
		// The millisecond remainder is taken before any other split, so it is set even when the
		// duration is under one second.
		long lMilliseconds = lDuration % MILLISECONDS_MULTIPLIER;
        long lSeconds = 0;
        long lMinutes = 0;
        long lHours = 0;
        long lDays = 0;
        // Each larger unit is computed only once the smaller one reaches a full unit, and stays 0
        // otherwise. Days have no upper cap. For example, 90,061,001 ms gives 90061 s, then 1501
        // min 1 s, then 25 h 1 min, then 1 day 1 h, printed as "1D 1H 1M 1S 1Ms".
        if (MILLISECONDS_MULTIPLIER <= lDuration) {
	        lSeconds = lDuration/MILLISECONDS_MULTIPLIER;
	        if (SECONDS_ONE_MINUTE <= lSeconds) {
	            lMinutes = lSeconds/SECONDS_ONE_MINUTE;
	        	lSeconds = lSeconds%SECONDS_ONE_MINUTE;
		        if (MINUTES_ONE_HOUR <= lMinutes) {
		        	lHours = lMinutes / MINUTES_ONE_HOUR;
		        	lMinutes = lMinutes % MINUTES_ONE_HOUR;
		        	if (HOURS_ONE_DAY <= lHours) {
		        		lDays = lHours / HOURS_ONE_DAY;
		        		lHours = lHours % HOURS_ONE_DAY;
		        	}// if (HOURS_ONE_DAY <= lHours)
		        }// if (MINUTES_ONE_HOUR <= lMinutes)
	        }// if (SECONDS_ONE_MINUTE <= lSeconds)
        }// if (MILLISECONDS_MULTIPLIER <= lDuration)
        String strResult = strFormat;
        // All numbers are filled in before any section is removed. Removal is keyed only on the
        // unit values, not on the text.
        strResult = strResult.replace(DURATION_PLACEHOLDER_MILLISECONDS, "" + (lMilliseconds));
        strResult = strResult.replace(DURATION_PLACEHOLDER_SECONDS, "" + (lSeconds));
        strResult = strResult.replace(DURATION_PLACEHOLDER_MINUTES, "" + (lMinutes));
        strResult = strResult.replace(DURATION_PLACEHOLDER_HOURS, "" + (lHours));
        strResult = strResult.replace(DURATION_PLACEHOLDER_DAYS, "" + (lDays));
        if (0 == lDays) {
        	// The loop repeats until indexOf finds no start marker for days. It therefore depends
        	// on each removeBoundedAreas call taking away at least one start marker, and it
        	// handles a pattern that repeats the same area.
        	for(int iIndex = strResult.indexOf(DURATION_PLACEHOLDER_START_REMOVAL_AREA_DAYS); -1 != iIndex; iIndex = strResult.indexOf(DURATION_PLACEHOLDER_START_REMOVAL_AREA_DAYS)) {
				strResult = StringUtil.removeBoundedAreas(strResult, DURATION_PLACEHOLDER_START_REMOVAL_AREA_DAYS, DURATION_PLACEHOLDER_END_REMOVAL_AREA_DAYS);
        	}
        }// if (0 == lDays)
        if (0 == lHours) {
        	for(int iIndex = strResult.indexOf(DURATION_PLACEHOLDER_START_REMOVAL_AREA_HOURS); -1 != iIndex; iIndex = strResult.indexOf(DURATION_PLACEHOLDER_START_REMOVAL_AREA_HOURS)) {
				strResult = StringUtil.removeBoundedAreas(strResult, DURATION_PLACEHOLDER_START_REMOVAL_AREA_HOURS, DURATION_PLACEHOLDER_END_REMOVAL_AREA_HOURS);
        	}
        }// if (0 == lHours)
        if (0 == lMinutes) {
        	for(int iIndex = strResult.indexOf(DURATION_PLACEHOLDER_START_REMOVAL_AREA_MINUTES); -1 != iIndex; iIndex = strResult.indexOf(DURATION_PLACEHOLDER_START_REMOVAL_AREA_MINUTES)) {
				strResult = StringUtil.removeBoundedAreas(strResult, DURATION_PLACEHOLDER_START_REMOVAL_AREA_MINUTES, DURATION_PLACEHOLDER_END_REMOVAL_AREA_MINUTES);
        	}
        }// if (0 == lMinutes)
        if (0 == lSeconds) {
        	for(int iIndex = strResult.indexOf(DURATION_PLACEHOLDER_START_REMOVAL_AREA_SECONDS); -1 != iIndex; iIndex = strResult.indexOf(DURATION_PLACEHOLDER_START_REMOVAL_AREA_SECONDS)) {
				strResult = StringUtil.removeBoundedAreas(strResult, DURATION_PLACEHOLDER_START_REMOVAL_AREA_SECONDS, DURATION_PLACEHOLDER_END_REMOVAL_AREA_SECONDS);
        	}
        }// if (0 == lSeconds)
        if (0 == lMilliseconds) {
        	for(int iIndex = strResult.indexOf(DURATION_PLACEHOLDER_START_REMOVAL_AREA_MILLISECONDS); -1 != iIndex; iIndex = strResult.indexOf(DURATION_PLACEHOLDER_START_REMOVAL_AREA_MILLISECONDS)) {
				strResult = StringUtil.removeBoundedAreas(strResult, DURATION_PLACEHOLDER_START_REMOVAL_AREA_MILLISECONDS, DURATION_PLACEHOLDER_END_REMOVAL_AREA_MILLISECONDS);
        	}
        }// if (0 == lMilliseconds)
        // This strips the markers left around units that are nonzero, or whose removal did not
        // take them, so no marker text reaches the caller.
        strResult = strResult.replace(DURATION_PLACEHOLDER_START_REMOVAL_AREA_DAYS, "");
        strResult = strResult.replace(DURATION_PLACEHOLDER_END_REMOVAL_AREA_DAYS, "");
        strResult = strResult.replace(DURATION_PLACEHOLDER_START_REMOVAL_AREA_HOURS, "");
        strResult = strResult.replace(DURATION_PLACEHOLDER_END_REMOVAL_AREA_HOURS, "");
        strResult = strResult.replace(DURATION_PLACEHOLDER_START_REMOVAL_AREA_MINUTES, "");
        strResult = strResult.replace(DURATION_PLACEHOLDER_END_REMOVAL_AREA_MINUTES, "");
        strResult = strResult.replace(DURATION_PLACEHOLDER_START_REMOVAL_AREA_SECONDS, "");
        strResult = strResult.replace(DURATION_PLACEHOLDER_END_REMOVAL_AREA_SECONDS, "");
        strResult = strResult.replace(DURATION_PLACEHOLDER_START_REMOVAL_AREA_MILLISECONDS, "");
        strResult = strResult.replace(DURATION_PLACEHOLDER_END_REMOVAL_AREA_MILLISECONDS, "");
        // The sign is added after formatting because the fields were built from the absolute
        // value; for example, -1500 with the default pattern becomes "-1S 500Ms".
        if (bNegative) {
        	strResult = "-" + strResult;
        }
		return(strResult);
    }// public static String getDuration(long lDuration, String strFormat)

    public static String getCurrentTime(DateFormat df) {
        Date d = new Date(System.currentTimeMillis());
        // SimpleDateFormat keeps mutable state while it formats, so the given instance is locked
        // for the call. This matters because the DF_ formats are static and shared.
        synchronized (df) {
            return(df.format(d));
        }
    }
    
    public static String getTime(DateFormat df, long lTimeInMillis) {
        synchronized (df) {
            return(df.format(new Date(lTimeInMillis)));
        }
    }
    
    public static String getTime(DateFormat df, Calendar calendar) {
        synchronized (df) {
            // calendar.getTime() runs inside the lock, and a null calendar throws
            // NullPointerException before any formatting.
            return(df.format(calendar.getTime()));
        }
    }

    public static long secondsToMillis(long lSeconds) {
        // For example, 90 seconds gives 90000. There is no range check, so values above
        // Long.MAX_VALUE / 1000 wrap around.
        return(lSeconds * MILLISECONDS_MULTIPLIER);
    }
    
} // end class DateTimeUtil
