/*
 * Turns a short time typed by a user into an "HH:mm:ss" string. Input is either "t" for the
 * current time, up to six digits, or three groups of one or two digits separated by colons. Colon
 * input is padded to six digits first. Digit input is split by length into hour, hour-minute or
 * hour-minute-second, and out-of-range parts are clamped. The result carries only the time of day,
 * taken from a Calendar set to now.
 */
package dravedor.erp.gotmodel.query;

import dravedor.erp.framework.exception.ERPException;

import java.util.Calendar;

public class QueryTimeParser {

	/**
	 * Created lazily by getTimeParser; the parser holds no other state, so one shared instance
	 * serves every caller.
	 */
	private static QueryTimeParser instance=null;
	
	private QueryTimeParser()
	{
	}
	
	/**
	 * synchronized so that concurrent first calls cannot create two instances.
	 */
	public synchronized static QueryTimeParser getTimeParser()
	{
		if(instance==null){
			instance=new QueryTimeParser();
		}
		
		return instance;
	}
	
	//对用户输入时刻进行运算
	public String parser(String value){
		
		// Blank or all-whitespace input is rejected; a null value fails on trim() before this
		// check.
		if("".equals(value.trim())){
			throw new ERPException("时间不允许为空！");
		}
		
		//表示当前的时刻
		if("t".equals(value)){
			
			// Only a lowercase, untrimmed "t" means now.
			return formatTime(Calendar.getInstance());
			
		}else{
		
			// Length of the untrimmed input, which after the format check is between 1 and 6 for
			// digit input.
			int length =value.length();
			
			//判断是时刻的格式
			if(this.isTimeFormat(value)){
				
				//如果输入的是字符串中包含":"
				if(value.indexOf(":")!=-1){
					// "9:5:30" is padded to "090530" and parsed as 09:05:30; fewer than three
					// colon parts throw.
					String targetTime = joinTimeParts(value);
					return parseHourMinuteSecond(targetTime);
				//数字的形式，需要判断
				}else{
					
					if(length>6){
						
						throw new ERPException("无法解析为合适的时间："+value);
						
					}
					
					// Lengths 1–2 are an hour, 3–4 hour and minute, 5–6 hour, minute and second;
					// for example "930" gives 09:30:00.
					switch(length) {
					
					case 1:
						
						//只有小时
						return parseHourOnly(value);
					
					case 2:
						
						//只有小时
						return parseHourOnly(value);
						
					case 3:
						
						//小时加两位数字
						return parseHourMinute(value);
						
					case 4:
						
						//小时加两位数字
						return parseHourMinute(value);
						
					case 5:
						
						//小时加四位数字
						return parseHourMinuteSecond(value);
						
					case 6:
						
						//小时加四位数字
						return parseHourMinuteSecond(value);
						
					default:
						
						//当前时刻
						return currentTime();
						
						
					}
								
				}
					
			}else{
				
				throw new ERPException("无法解析为合适的时间："+value);
				
			}
		
		}
		
	}
	
	//判断字符串要符合某种格式
	private boolean isTimeFormat(String value){
		
		// A value passes if it is 1 to 6 digits, or three groups of 1 to 2 digits with optional
		// colons between them.
		String patternNum = "\\d{1,6}";
		String patternTime = "\\d{1,2}:?\\d{1,2}:?\\d{1,2}";
	
		/*
		 * 两种格式
		 * 数字，最多支持6个整数长度
		 * 含有分隔符 ":"
		 */
		if(!value.matches(patternNum) && !value.matches(patternTime)){
			
			return false;
			
		}else{
			
			return true;
			
		}

	}
	
	//当前时刻
	private String currentTime(){
		return formatTime(Calendar.getInstance());
	}
	
	
	/*
	 * 按照小时计算
	 * 小时超出0-23时取0，其余部分置0
	 */
	private String parseHourOnly(String value){
		
		// "7" gives 07:00:00; "30" is out of range and gives 00:00:00.
		Calendar toTime=Calendar.getInstance();
		
		int date=Integer.parseInt(value);
		
		if(date<=23&&date>=0){
			toTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(value));
		}else{
			toTime.set(Calendar.HOUR_OF_DAY, 0);
		}
		
		toTime.set(Calendar.SECOND, 0);
		toTime.set(Calendar.MINUTE, 0);
	
		return formatTime(toTime);
		
	}
	
	
	/*
	 * 按照小时和后两位数字计算
	 * 超出范围的小时取0，超出范围的后两位取59
	 */
	private String parseHourMinute(String value){
		
		Calendar toTime=Calendar.getInstance();
		
		//当数字只有3位是，默认第一位是小时,需要补充这一位
		if( value.length()==3){
			// The odd length means a one-digit hour, so "930" becomes "0930".
			value="0"+value;
		}
		
		int hour=Integer.parseInt(value.substring(0,2));
		
		int second=Integer.parseInt(value.substring(2,4));
		
		if(hour<=23&&hour>=0){
			toTime.set(Calendar.HOUR_OF_DAY,hour);
		}else{
			toTime.set(Calendar.HOUR_OF_DAY, 0);
		}
		
		// A minute of 59 or more becomes 59, so "2599" gives 00:59:00.
		if(second<59&&second>=0){
			toTime.set(Calendar.MINUTE, second);
		}else{
			toTime.set(Calendar.MINUTE, 59);
		}
		
		toTime.set(Calendar.SECOND, 0);
		
		return formatTime(toTime);
		
	}
	
	/*
	 * 按照小时和后四位数字计算
	 * 超出范围的小时取0，超出范围的其余两组取59
	 */
	private String parseHourMinuteSecond(String value){
		
		Calendar toTime=Calendar.getInstance();
		
		//当数字5位时候，默认第一位作为小时，需要补充
		if(value.length()==5){
			value="0"+value;
		}
			
		// The middle pair is kept in the variable second but sets MINUTE, and the last pair in
		// minute sets SECOND; "123045" gives 12:30:45.
		int hour=Integer.parseInt(value.substring(0,2));
		int second=Integer.parseInt(value.substring(2,4));
		int minute=Integer.parseInt(value.substring(4,6));
		
		if(hour<=23&&hour>=0){
			toTime.set(Calendar.HOUR_OF_DAY,hour);
		}else{
			toTime.set(Calendar.HOUR_OF_DAY, 0);
		}
		
		if(second<59&&second>=0){
			toTime.set(Calendar.MINUTE, second);
		}else{
			toTime.set(Calendar.MINUTE, 59);
		}
		
		if(minute<59&&minute>=0){
			toTime.set(Calendar.SECOND, minute);
		}else{
			toTime.set(Calendar.SECOND, 59);
		}
		
		return formatTime(toTime);
		
	}
	
	//格式化时刻的输出
	private String formatTime(Calendar time){
		
		String content="";
		
		// Each field is zero-padded to two digits and the fields are joined hour, minute, second
		// with colons.
		String hour = String.valueOf(time.get(Calendar.HOUR_OF_DAY));
		
		String second = String.valueOf(time.get(Calendar.SECOND));
		
		String minute = String.valueOf(time.get(Calendar.MINUTE));
		
		if(hour.length()==1){
			content=content.concat("0"+hour+":");
		}else{
			content=content.concat(hour+":");
		}
		
		if(minute.length()==1){
			content=content.concat("0"+minute+":");
		}else{
			content=content.concat(minute+":");
		}
		
		if(second.length()==1){
			content=content.concat("0"+second);
		}else{
			content=content.concat(second);
		}
		
		return content;
		
	}
	
	//将时刻按照时分秒进行拼接
	private String joinTimeParts(String value){
		
		String[] array=value.split(":");
		
		// At least three colon-separated parts are required; any extra parts are ignored.
		if(array.length<3){
			throw new ERPException("无法解析为合适的时间："+value);
		}
		
		String hour=array[0];
		String min=array[1];
		String second=array[2];
		
		if(hour.length()==1){
			hour="0"+hour;
		}
		
		if(min.length()==1){
			min="0"+min;
		}
		
		if(second.length()==1){
			second="0"+second;
		}
		
		return hour+min+second;
		
	}
}
