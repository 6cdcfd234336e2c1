/*
 * Turns a typed time entry into three zero-padded two-digit pairs joined by colons. It accepts one
 * to six digits, entries with colons, or "t" for the current clock time. parser checks the shape
 * and picks a helper by length; each helper fills a Calendar that formatTime prints, and
 * out-of-range pairs are clamped rather than rejected.
 */
package dravedor.erp.gotmodel.sqlquery;

import dravedor.erp.framework.exception.ERPException;

import java.util.Calendar;

public class QueryTimeParser {
	
	private static QueryTimeParser instance = null;
	
	private QueryTimeParser(){}
	
	/**
	 * Lazily creates the one shared instance, and synchronized means concurrent first calls build
	 * only one; the parser keeps no state between calls.
	 */
	public static synchronized QueryTimeParser getTimeParser(){
		if(instance == null)
			instance = new QueryTimeParser();
		return instance;
	}
	
	/**
	 * 解析日期时间
	 * 008 解析为00:08:00
	 * 204 解析为02:04:00
	 * 2314 解析为23:14:00
	 * t表示当前时间
	 */
	public String parser(String value) {
		
		// value must be non-null, and blank input is rejected before any other check.
		if("".equals(value.trim()))
			throw new ERPException("时间不允许为空！");
		
		if("t".equals(value))
			return this.formatTime(Calendar.getInstance());
		
		int length = value.length();
		
		if(this.isTimeFormat(value)){
			// Colon entries are padded to six digits first, so "9:5:30" becomes "090530" and
			// prints as "09:05:30".
			if(value.indexOf(":")!=-1)
				return this.parseHourSecondMinute(this.normalizeColonTime(value));
			
			if(length>6)
				throw new ERPException("无法解析为合适的时间：" + value);
			
			// Length decides the pairs: 1-2 digits are an hour, 3-4 an hour plus one pair, and 5-6
			// all three; odd lengths get a leading zero, so "204" reads as "0204" and gives
			// "02:04:00".
			switch (length) {
			case 1:
				return this.parseHourOnly(value);
			case 2:
				return this.parseHourOnly(value);
			case 3:
				return this.parseHourSecond(value);
			case 4:
				return this.parseHourSecond(value);
			case 5:
				return this.parseHourSecondMinute(value);
			case 6:
				return this.parseHourSecondMinute(value);
			default:
				return this.currentTime();
			}
		}else{
			throw new ERPException("无法解析为合适的时间：" + value);
		}
	}
	
	private boolean isTimeFormat(String value){
		String patternNum = "\\d{1,6}";
		// Without colons, both patterns cap the entry at six digits.
		String patternTime = "\\d{1,2}:?\\d{1,2}:?\\d{1,2}";
		if(value.matches(patternNum)||value.matches(patternTime))
			return true;
		else
			return false;
	}
	
	private String currentTime(){
		return this.formatTime(Calendar.getInstance());
	}
	
	private String parseHourOnly(String value){
		Calendar toTime = Calendar.getInstance();
		int date = Integer.parseInt(value);
		// An hour outside 0-23 falls back to 0, so "30" gives "00:00:00".
		if(date <= 23 && date >= 0)
			toTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(value));
		else {
			toTime.set(Calendar.HOUR_OF_DAY, 0);
		}
		
		toTime.set(Calendar.SECOND, 0);
		toTime.set(Calendar.MINUTE, 0);
		
		return this.formatTime(toTime);
	}
	
	private String parseHourSecond(String value){
		Calendar toTime = Calendar.getInstance();
		if(value.length()==3)
			value = "0" + value;
		
		int hour = Integer.parseInt(value.substring(0, 2));
		// The second pair is stored in Calendar.SECOND, and formatTime prints that field in the
		// middle, so the text keeps the order typed.
		int second =Integer.parseInt( value.substring(2, 4));
		
		if(hour <= 23 && hour >= 0)
			toTime.set(Calendar.HOUR_OF_DAY, hour);
		else {
			toTime.set(Calendar.HOUR_OF_DAY, 0);
		}
		
		// Values of 59 or more clamp to 59, so "2375" gives "23:59:00".
		if(second < 59 && second >= 0)
			toTime.set(Calendar.SECOND, second);
		else {
			toTime.set(Calendar.SECOND, 59);
		}
		
		toTime.set(Calendar.MINUTE, 0);
		
		return this.formatTime(toTime);
	}
	
	private String parseHourSecondMinute(String value){
		Calendar toTime = Calendar.getInstance();
		if(value.length()==5)
			value = "0" + value;
		
		int hour = Integer.parseInt(value.substring(0, 2));
		int second =Integer.parseInt( value.substring(2, 4));
		// The last pair goes into Calendar.MINUTE and is printed last, so "12345" becomes "012345"
		// and gives "01:23:45".
		int minute = Integer.parseInt(value.substring(4, 6));
		
		if(hour <= 23 && hour >= 0)
			toTime.set(Calendar.HOUR_OF_DAY, hour);
		else {
			toTime.set(Calendar.HOUR_OF_DAY, 0);
		}
		
		if(second < 59 && second >= 0)
			toTime.set(Calendar.SECOND, second);
		else {
			toTime.set(Calendar.SECOND, 59);
		}
		
		if(minute < 59 && minute >= 0)
			toTime.set(Calendar.MINUTE, minute);
		else {
			toTime.set(Calendar.MINUTE, 59);
		}
		
		return this.formatTime(toTime);
	}
	
	/**
	 * Prints only the three time fields, so the Calendar's date and milliseconds never reach the
	 * result.
	 */
	private String formatTime(Calendar time){
		String content = "";
		String hour = String.valueOf(time.get(Calendar.HOUR_OF_DAY));
		String second =String.valueOf( time.get(Calendar.SECOND));
		String minute = String.valueOf(time.get(Calendar.MINUTE));
		
		if(hour.length() == 1)
			content = content.concat("0" + hour + ":");
		else {
			content = content.concat(hour + ":");
		}
		
		if(second.length() == 1)
			content = content.concat("0" + second + ":");
		else {
			content = content.concat(second + ":");
		}
		
		if(minute.length() == 1)
			content = content.concat("0" + minute);
		else {
			content = content.concat(minute);
		}
		
		return content;
	}
	
	private String normalizeColonTime(String value){
		// Each one-digit part gets a leading zero so the joined six digits line up with
		// parseHourSecondMinute's fixed offsets.
		String[] array = value.split(":");
		String hour = array[0];
		String min = array[1];
		String second = array[2];
		
		if(hour.length()==1)
			hour = "0"+hour;
		if(min.length()==1)
			min = "0"+min;
		if(second.length()==1)
			second = "0" + second;
		
		return hour + min + second;
	}
}
