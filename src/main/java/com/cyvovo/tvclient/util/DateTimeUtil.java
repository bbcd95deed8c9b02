/*
 * Turns an activity's start and end times, given as "yyyy-MM-dd HH:mm:ss" strings, into a
 * countdown text in hours:minutes:seconds, using the private formatter below.
 */
package com.cyvovo.tvclient.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 处理时间的公共类
 */
public class DateTimeUtil {
	
	/**
	 * 获取活动时间信息
	 * 
	 * @param endTimeStr 活动结束时间
	 * @param startTimeStr 活动开始时间
	 * @return 有效的(正在进行和即将开始的活动)活动返回活动时间信息字符串，否则，返回空字符串。
	 */
	public static String getActivityTimeInfo(String endTimeStr, String startTimeStr) {
		String activityTimeInfo = "";
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date activityEndTime;
		Date activityStartTime;
		// A ParseException from either string returns the empty string.
		try {
			activityEndTime = simpleDateFormat.parse(endTimeStr);
			activityStartTime = simpleDateFormat.parse(startTimeStr);
		} catch (ParseException e) {
			return activityTimeInfo;
		}
		// 处理未开始活动
		long activityStartTimeMillis = activityStartTime.getTime();
		long millisUntilStart = activityStartTimeMillis - System.currentTimeMillis();
		// Not started yet: a leading minus marks the time until start. For example, 5,400,000 ms
		// ahead gives sec 5400, hour 1, minute 30 and second 0, so the text is "-1:30:0".
		if (millisUntilStart > 0) {
			activityTimeInfo = "-" + getTimeLengthStrByMillis(millisUntilStart);
			return activityTimeInfo;
		}
		// 处理正在进行活动
		long activityEndTimeMillis = activityEndTime.getTime();
		long millisUntilEnd = activityEndTimeMillis - System.currentTimeMillis();
		// An activity that has already ended returns the empty string; otherwise the remaining
		// time is shown without a sign.
		if (millisUntilEnd <= 0) {
			return activityTimeInfo;
		} else {
			activityTimeInfo = getTimeLengthStrByMillis(millisUntilEnd);
		}
		return activityTimeInfo;
	}
	
	/**根据一个时间差（毫秒），获取格式化字符串 xx:xx:xx
	 * @param millis 时间差（毫秒）
	 * @return 时:分:秒
	 */
	private static String getTimeLengthStrByMillis(long millis) {
		long sec = millis / 1000;
		long hour = sec / 3600;
		long minute = (sec % 3600) / 60;
		long second = (sec % 3600) % 60;
		// Fields are not zero-padded and hours do not wrap at 24, so 90,061,000 ms gives "25:1:1".
		return new StringBuilder().append(hour).append(":").append(minute).append(":").append(second).toString();
	}

	
}
