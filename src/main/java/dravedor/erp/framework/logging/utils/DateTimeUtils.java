/*
 * Formats java.util.Date values with fixed patterns, parses the millisecond pattern back, and
 * builds the current date and time as java.sql types. Every format and parse call goes through the
 * one shared SimpleDateFormat, resetting its pattern inside a class-level synchronized method, so
 * concurrent callers never interleave one caller's pattern change with another's formatting.
 */
package dravedor.erp.framework.logging.utils;

import java.sql.Time;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateTimeUtils {
	//共享的SimpleDateFormat实例，每次使用前重新设置格式
	private final static SimpleDateFormat formatter = new SimpleDateFormat();

    public static String formatToMillisecond(java.util.Date date) {
    	return formatWithPattern("yyyy-MM-dd HH:mm:ss.SSS", date);
    }
    
    public static String formatToDateTime(java.util.Date date) {
    	return formatWithPattern("yyyy-MM-dd HH:mm:ss", date);
    }

    public static String formatToDate(java.util.Date date) {
    	return formatWithPattern("yyyy-MM-dd", date);
    }

    public static String formatToTime(java.util.Date date) {
    	return formatWithPattern("HH:mm:ss", date);
    }
    
    private static synchronized String formatWithPattern(String pattern,java.util.Date date) {
    	formatter.applyPattern(pattern);
    	return formatter.format(date);
    }

    public static java.sql.Date currentDate() {
    	long curr = System.currentTimeMillis();
    	// Round-trips through the yyyy-MM-dd string so the time of day is dropped, with the day
    	// taken in the formatter's default time zone.
    	return java.sql.Date.valueOf(formatToDate(new Date(curr)));
    }
    
    public static java.sql.Time currentTime() {
    	long curr = System.currentTimeMillis();
    	// Keeps only the millisecond offset into the current UTC day, e.g. 90000000 % 86400000 =
    	// 3600000, so the date part becomes the epoch day.
    	return new java.sql.Time(curr % 86400000); //24 * 3600 * 1000 = 86400000
    }

    public static java.util.Date parseForMillisecond(String source) throws ParseException {
		return parseWithPattern("yyyy-MM-dd HH:mm:ss.SSS", source);
	}

    private static synchronized java.util.Date parseWithPattern(String pattern,String source) throws ParseException {
    	formatter.applyPattern(pattern);
    	return formatter.parse(source);
	}

}
