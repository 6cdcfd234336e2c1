/*
 * Turns the free-form date text a user enters in a query into yyyy-MM-dd. parser maps blank input
 * to an empty string and t or 0 to today, then validates the text. A dashed form is split apart;
 * plain digits go to a handler chosen by their count. Each path fills the missing leading parts
 * from the current clock and hands an eight-character yyyyMMdd string to normalizeDate, which
 * clamps month and day.
 */
package dravedor.erp.gotmodel.query;

import dravedor.erp.framework.exception.ERPException;

import java.util.Calendar;

public class QueryDateParser {

	private QueryDateParser(){

	}
	/**
	 * A single shared instance, created lazily; the parser keeps no other state, so one object can
	 * serve every caller.
	 */
	private static QueryDateParser instance = null;
	public static synchronized QueryDateParser getDateParser() {
		if (instance == null) {
			instance = new QueryDateParser();
		}
		return instance;
	}

	/**
	 * 此方法用于将用户选取的日期转化为yyyy-MM-dd 格式
	 * 
	 * @param value
	 *            用户选取日期的文本,或为0或为t
	 * @return
	 */
	public String parser(String value) {

		// Blank text or a pair of single quotes means no date and yields an empty string rather
		// than an error.
		if ("".equals(value.trim())) {
			return "";
		}
		if ("''".equals(value.trim())) {
			return "";
		}
		// Unlike the blank checks above, this compares the untrimmed text.
		if ("t".equals(value) || "0".equals(value)) {
			return this.formatDate(Calendar.getInstance());
		}
		int length = value.length();
		// Accepts one to eight digits, or up to four year digits followed by a one- or two-digit
		// month and day with optional dashes between them.
		if (!isValidDateText(value)) {
			throw new ERPException("无法解析为合适的日期："+ value);
		}
			//判断横线
		if(value.indexOf("-") !=-1){
			return normalizeDate(parseDashedDate(value));
		}else {
			if(length >8){
				throw new ERPException("无法解析为合适的日期："+ value);
			}
			// The digit count decides what is taken from today. One or two digits are a day in the
			// current month, three or four are MMdd, five to seven are a year tail plus MMdd, and
			// eight are a full yyyyMMdd.
			switch (length) {
			case 1:
				return parseOneDigit(value);
			case 2:
				return parseTwoDigits(value);
			case 3:
				return parseThreeDigits(value);
			case 4:
				return parseFourDigits(value);
			case 5:
				return parseFiveDigits(value);
			case 6:
				return parseSixDigits(value);
			case 7:
				return parseSevenDigits(value);
			case 8:
				return normalizeDate(value);
			default:
				throw new ERPException("无法解析为合适的日期："+ value);
			}
		}
	}

	/**
	 * 将日期格式化为yyyy-MM-dd
	 * 
	 * @param date
	 * @return
	 */
	private String formatDate(Calendar date) {
		// The year is not padded; month and day are zero-padded to two digits.
		String year = String.valueOf(date.get(Calendar.YEAR));
		// 月份从0开始后加1
		String month = String.valueOf(date.get(Calendar.MONTH) + 1);
		String day = String.valueOf(date.get(Calendar.DAY_OF_MONTH));
		if (month.length() == 1) {
			month = "0" + month;
		}
		if (day.length() == 1) {
			day = "0" + day;
		}
		return year + "-" + month + "-" + day;
	}


	/**
	 * 检查文本是否为1到8位数字或带横线的日期
	 * 
	 * @param value
	 *            需要检查的文本
	 * @return 格式合法时返回true
	 */
	private boolean isValidDateText(String value) {
		String regex = "\\d{1,8}";
		String regexDate  = "^\\d{1,4}-?\\d{1,2}-?\\d{1,2}$";
		if (value.matches(regex) || value.matches(regexDate)) {
			return true;
		}else {
			return false;
		}
	}

	/**
	 * For example, 5-3-7 becomes a completed four-digit year plus 0307, the eight-character
	 * yyyyMMdd that normalizeDate reads.
	 */
	private String parseDashedDate(String value) {
		String[] arr = value.split("-");
		String year = arr[0];
		year = completeYear(year);
		String month = arr[1];
		String day = arr[2];
		if (month.length() == 1) {
			month = "0" + month;
		}
		if (day.length() == 1) {
			day = "0" + day;
		}
		return year + month + day;
	}
	
	private String completeYear(String value) {
			String fullYear = Calendar.getInstance().get(Calendar.YEAR)+"";
			// Prepends as many leading current-year digits as the text lacks, so a one-digit 5
			// gets the first three digits of the current year.
			return fullYear.substring(0, 4-value.length())+value;
		
	} 

	
	/**
	 * Padding makes 5 read as day 05.
	 */
	private String parseOneDigit(String value) {
		return parseTwoDigits("0" + value);
	}


	/**
	 * A lone day takes the current month, zero-padded, and then the current year through
	 * parseFourDigits.
	 */
	private String parseTwoDigits(String value) {
		String month = String.valueOf((Calendar.getInstance().get(Calendar.MONTH)+1));
		if (month.length() == 1) {
			month = "0" + month;
		}
		return parseFourDigits(month + value);
	}


	/**
	 * For example, 305 becomes 0305, read as month 03, day 05.
	 */
	private String parseThreeDigits(String value) {
		return parseFourDigits("0" + value);
	}

	

	private String parseFourDigits(String value) {
		String fullYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
		return normalizeDate(fullYear + value);
	}
	
	/**
	 * The input supplies only the year's last digit; the first three come from the current year.
	 */
	private String parseFiveDigits(String value) {
		String fullYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
		return normalizeDate(fullYear.substring(0, 3) + value);
	}
	/**
	 * Likewise, six digits are yyMMdd and seven are yyyMMdd, borrowing the remaining leading year
	 * digits.
	 */
	private String parseSixDigits(String value) {
		String fullYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
		return normalizeDate(fullYear.substring(0, 2) + value);
	}
	private String parseSevenDigits(String value) {
		String fullYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
		return normalizeDate(fullYear.substring(0, 1) + value);
	}

	/**
	 * 标准化日期
	 * @param value 日期的数字表示，按yyyyMMdd解析，并矫正越界的月和日
	 * @return yyyy-MM-dd
	 */
	private String normalizeDate(String value) {
		String fullYear = String.valueOf(parseYearPart(value));
		String month = value.substring(4, 6);
		String day = value.substring(6, 8);
		// A month outside 1 to 12 becomes 12, so month 13 day 40 ends up as the 31st of December.
		if(Integer.parseInt(month) > 12 || Integer.parseInt(month) < 1 ){
			month = "12";
		}
		int totalDay = daysInMonth(Integer.parseInt(month),Integer.parseInt(fullYear));
		// A day past the month's end, or day 00, becomes the last day, so the 31st of February in
		// a non-leap year gives 28.
		if(Integer.parseInt(day) > totalDay || Integer.parseInt(day) < 1 ){
			day = String.valueOf(totalDay);
		}
		return fullYear +"-"+month+"-"+day;
	}

	/**
	 * For eight characters this is the first four digits. Shorter inputs use their leading digits
	 * as the year tail and borrow the rest from today's formatted date.
	 */
	private int parseYearPart(String value){
		int length = value.length();
		
		String year = "";
		String _date =  formatDate(Calendar.getInstance());
		String nowYear =  "";
		switch (length) {
		case 5:
			year = value.substring(0, 1);
			nowYear = _date.substring(0, 3);
			nowYear = nowYear.concat(year);
			return Integer.parseInt(nowYear);
		case 6:
			year = value.substring(0, 2);
			nowYear = _date.substring(0, 2);
			nowYear = nowYear.concat(year);
			return Integer.parseInt(nowYear);
		case 7:
			year = value.substring(0, 3);
			nowYear = _date.substring(0, 1);
			nowYear = nowYear.concat(year);
			return Integer.parseInt(nowYear);
		case 8:
			year = value.substring(0, 4);
			return Integer.parseInt(year);
		default:
			return length;
		}
	}
	

	/**
	 * 返回对应月份的天数
	 */
	private int daysInMonth( int month, int year) { 
		// Entries are compared as ints, so padded and unpadded forms match the same month.
		String[] days31 = {"01","03","05","07","08","10","12","1","3","5","7","8"};
		String[] days30 = {"04","06","09","11","4","6","9"};
        for(int i = 0; i < days31.length; i++){
            if(month==Integer.parseInt(days31[i]))
            	return 31;
        }
        for(int i = 0; i < days30.length; i++){
            if(month==Integer.parseInt(days30[i]))
            	return 30;
        }
        if(month==2){
            // Gregorian rule: a year divisible by 400, or by 4 but not by 100, is a leap year.
            if( (year%400==0)  || (year%4==0 && year%100!=0)  )
                return 29;
            else
                return 28;
        }
        // Reached only for months outside 1 to 12, which normalizeDate has already replaced with
        // 12.
        throw new ERPException("取得月份最末日期时出错：" + year +"/"+month);
    }
}
