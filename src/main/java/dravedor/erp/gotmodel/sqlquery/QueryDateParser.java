/*
 * Turns loose date input into a yyyy-MM-dd string, borrowing missing year and month digits from
 * today. parser validates the shape, then either rebuilds a dashed form or dispatches on digit
 * count; both paths pad the value to eight digits (yyyyMMdd) for normalizeCompactDate, which
 * clamps month and day. Callers share one lazy instance from getDateParser.
 */
package dravedor.erp.gotmodel.sqlquery;

import dravedor.erp.framework.exception.ERPException;

import java.util.Calendar;

public class QueryDateParser {

	/**
	 * Lazily created by getDateParser; the parser holds no other state.
	 */
	private static QueryDateParser instance = null;

	private QueryDateParser() {
	}

	public static synchronized QueryDateParser getDateParser() {
		if (instance == null) {
			instance = new QueryDateParser();
		}
		return instance;
	}

	public String parser(String value) {
		// Only these checks trim, so ' 12' with a leading space later fails validation and throws.
		if ("".equals(value.trim())) {
			return "";
		}
		if ("''".equals(value.trim())) {
			return "";
		}
		if ("t".equals(value) || "0".equals(value)) {
			return formatDate(Calendar.getInstance());
		}
		int length = value.length();
		// Accepts up to eight digits, optionally split by dashes into year, month and day groups
		// of at most four, two and two digits.
		if (!isValidDateInput(value)) {
			throw new ERPException("无法解析为合适的日期：" + value);
		}
		// Expects exactly three parts: '24-3-5' becomes the current year's first two digits plus
		// '240305'.
		if (value.indexOf("-") != -1) {
			return normalizeCompactDate(toCompactDate(value));
		}
		if (length > 8) {
			throw new ERPException("无法解析为合适的日期：" + value);
		}
		// 8 digits borrow nothing from today, 5 to 7 borrow leading year digits, 1 to 4 borrow the
		// whole year, and 1 or 2 borrow the month too.
		switch (length) {
		case 8:
			return normalizeCompactDate(value);
		case 7:
			return fromSevenDigitYearMonthDay(value);
		case 6:
			return fromSixDigitYearMonthDay(value);
		case 5:
			return fromFiveDigitYearMonthDay(value);
		case 4:
			return fromFourDigitMonthDay(value);
		case 3:
			return fromThreeDigitMonthDay(value);
		case 2:
			return fromTwoDigitDay(value);
		case 1:
			return fromSingleDigitDay(value);
		default:
			throw new ERPException("无法解析为合适的日期：" + value);
		}
	}

	/**
	 * get(2) is Calendar's zero-based month, hence the +1; month 3 is padded to '03'.
	 */
	private String formatDate(Calendar date) {
		String year = String.valueOf(date.get(1));
		String month = String.valueOf(date.get(2) + 1);
		String day = String.valueOf(date.get(Calendar.DAY_OF_MONTH));
		if (month.length() == 1) {
			month = '0' + month;
		}
		if (day.length() == 1) {
			day = '0' + day;
		}
		return year + '-' + month + '-' + day;
	}

	private boolean isValidDateInput(String value) {
		String regex = "\\d{1,8}";
		String regexDate = "^\\d{1,4}-?\\d{1,2}-?\\d{1,2}$";
		if (!value.matches(regex) && !value.matches(regexDate)) {
			return false;
		}
		return true;
	}

	private String toCompactDate(String value) {
		String[] arr = value.split("-");
		String year = expandYear(arr[0]);
		String month = arr[1];
		String day = arr[2];
		if (month.length() == 1) {
			month = '0' + month;
		}
		if (day.length() == 1) {
			day = '0' + day;
		}
		return year + month + day;
	}

	/**
	 * Keeps 4 minus n leading digits of the current year, so '7' takes the first three.
	 */
	private String expandYear(String value) {
		String fullYear = Calendar.getInstance().get(1) + "";
		return fullYear.substring(0, 4 - value.length()) + value;
	}

	private String fromSingleDigitDay(String value) {
		return fromTwoDigitDay('0' + value);
	}

	/**
	 * A single digit such as '5' arrives already padded to '05'; the current month and then the
	 * current year are prefixed.
	 */
	private String fromTwoDigitDay(String value) {
		String month = String.valueOf(Calendar.getInstance().get(2) + 1);
		if (month.length() == 1) {
			month = '0' + month;
		}
		return fromFourDigitMonthDay(month + value);
	}

	/**
	 * '315' becomes '0315', read as month 03, day 15.
	 */
	private String fromThreeDigitMonthDay(String value) {
		return fromFourDigitMonthDay('0' + value);
	}

	private String fromFourDigitMonthDay(String value) {
		String fullYear = String.valueOf(Calendar.getInstance().get(1));
		return normalizeCompactDate(fullYear + value);
	}

	// 用当年的前三位补全年份
	private String fromFiveDigitYearMonthDay(String value) {
		String fullYear = String.valueOf(Calendar.getInstance().get(1));
		return normalizeCompactDate(fullYear.substring(0, 3) + value);
	}

	// 用当年的前两位补全年份
	private String fromSixDigitYearMonthDay(String value) {
		String fullYear = String.valueOf(Calendar.getInstance().get(1));
		return normalizeCompactDate(fullYear.substring(0, 2) + value);
	}

	// 用当年的第一位补全年份
	private String fromSevenDigitYearMonthDay(String value) {
		String fullYear = String.valueOf(Calendar.getInstance().get(1));
		return normalizeCompactDate(fullYear.substring(0, 1) + value);
	}

	/**
	 * Every caller passes eight characters; a month outside 1 to 12 becomes 12, so month 13, day
	 * 40 yields 12-31.
	 */
	private String normalizeCompactDate(String value) {
		String fullYear = String.valueOf(this.parseYearPrefix(value));
		String month = value.substring(4, 6);
		String day = value.substring(6, 8);
		if (Integer.parseInt(month) > 12 || Integer.parseInt(month) < 1) {
			month = "12";
		}
		int totalDay = this.getDaysInMonth(Integer.parseInt(month), Integer.parseInt(fullYear));
		// For example, day 31 in month 04 becomes 30.
		if (Integer.parseInt(day) > totalDay || Integer.parseInt(day) < 0) {
			day = String.valueOf(totalDay);
		}
		return fullYear + "-" + month + "-" + day;
	}

	/**
	 * Callers always pass eight characters, so the first four digits are returned as the year.
	 */
	private int parseYearPrefix(String value) {
		int length = value.length();
		String year;
		String nowYear;
		String _date = this.formatDate(Calendar.getInstance());
		switch (length) {
		case 8:
			year = value.substring(0, 4);
			return Integer.parseInt(year);
		case 7:
			year = value.substring(0, 3);
			nowYear = _date.substring(0, 1);
			nowYear = nowYear.concat(year);
			return Integer.parseInt(nowYear);
		case 6:
			year = value.substring(0, 2);
			nowYear = _date.substring(0, 2);
			nowYear = nowYear.concat(year);
			return Integer.parseInt(nowYear);
		case 5:
			year = value.substring(0, 1);
			nowYear = _date.substring(0, 3);
			nowYear = nowYear.concat(year);
			return Integer.parseInt(nowYear);
		default:
			return length;
		}
	}

	/**
	 * February follows the Gregorian leap rule; padded and unpadded list entries parse to the same
	 * number.
	 */
	private int getDaysInMonth(int month, int year) {
		String[] days31 = { "01", "03", "05", "07", "08", "10", "12", "1", "3", "5", "7", "8" };
		String[] days30 = { "04", "06", "09", "11", "4", "6", "9" };
		for (int i = 0; i < days31.length; ++i) {
			if (month == Integer.parseInt(days31[i])) {
				return 31;
			}
		}
		for (int i = 0; i < days30.length; ++i) {
			if (month == Integer.parseInt(days30[i])) {
				return 30;
			}
		}
		if (month == 2) {
			if (year % 400 == 0 || (year % 4 == 0 && year % 100 != 0)) {
				return 29;
			}
			return 28;
		}
		throw new ERPException("取得月份最末日期时出错：" + year + "/" + month);
	}
}
