/*
 * Measures elapsed time in milliseconds or nanoseconds through two shared instances that differ
 * only in their time source; callers call start, optionally stop, then spendTime.
 */
package dravedor.erp.framework.tools;

public abstract class Clock {
	private long startTime;//开始时间
	private long stopTime;//结束时间
	
	private Clock(){
	}
	
	/**
	 * 毫秒级时钟
	 */
	private final static Clock millisecondClock = new Clock(){
		@Override
		protected long getCurrentTime() {
			return System.currentTimeMillis();
		}};
		
	private final static Clock nanoSecondClock = new Clock(){
			@Override
			protected long getCurrentTime() {
				return System.nanoTime();
			}};
			
			public static Clock getMillisSecondClock(){
				return millisecondClock;
			}
			
			public static Clock getNanoSecondClock(){
				return nanoSecondClock;
			}
	
	public long spendTime(){
		// A zero stopTime means stop was not called since start, so the interval ends now: start
		// at 1000 and read at 1250 gives 250.
		if(stopTime == 0){
			stop();
		}
		return stopTime - startTime;//结束时间减去开始时间
	}
	
	public void start(){
		stopTime = 0;
		startTime = getCurrentTime();
	}
	
	public void stop(){
		stopTime = getCurrentTime();
	}
	
	protected abstract long getCurrentTime();

}
