/*
 * Produces lists of epoch-millisecond time points from a start to an inclusive end, either by a
 * fixed millisecond step or by a calendar granularity string, and formats dates with a pattern.
 * getTimeLstByIntervalsStr calls addTimeGranStr with the same start date and a growing multiplier
 * k, so each point is computed from the start, not from the previous point.
 */
package com.renrirex.common.utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DateUtils {

	/**
	 * 从start起每隔step毫秒取一个时间点，直到end（含end）
	 */
	public static List<Long> getTimeLstByIntervals(long start, long end, long step) {
		List<Long> timeLst = new ArrayList<Long>();
		// A step of zero or less gives an empty list instead of an endless loop; start 0, end 10,
		// step 5 gives [0, 5, 10].
		for (long time = start; step > 0 && time <= end; time += step) {
			timeLst.add(time);
		}
		return timeLst;
	}

	/**
	 * 从start起按时间粒度（如15m、1d、1M）取时间点，直到end（含end）；
	 * 第k个时间点为start加k个粒度，月末不会因逐月累加而漂移
	 */
	public static List<Long> getTimeLstByIntervalsStr(long start, long end, String gran) {
		List<Long> timeLst = new ArrayList<Long>();
		Date startDate = new Date(start);
		for (int k = 0; ; k++) {
			long time = addTimeGranStr(startDate, gran, k).getTime();
			// The second test ends the loop when a point does not move past the previous one, as
			// with a count of 0 or below.
			if (time > end || (k > 0 && time <= timeLst.get(k - 1))) {
				break;
			}
			timeLst.add(time);
		}
		return timeLst;
	}

	/**
	 * 在date上加n个时间粒度，粒度为个数加单位，单位同日期格式：
	 * y年 M月 w周 d日 H/h时 m分 s秒 S毫秒
	 */
	public static Date addTimeGranStr(Date date, String gran, int n) {
		int count = Integer.parseInt(gran.substring(0, gran.length() - 1));
		int field;
		switch (gran.charAt(gran.length() - 1)) {
		case 'y':
			field = Calendar.YEAR;
			break;
		case 'M':
			field = Calendar.MONTH;
			break;
		case 'w':
			field = Calendar.WEEK_OF_YEAR;
			break;
		case 'd':
			field = Calendar.DAY_OF_MONTH;
			break;
		case 'H':
		case 'h':
			field = Calendar.HOUR_OF_DAY;
			break;
		case 'm':
			field = Calendar.MINUTE;
			break;
		case 's':
			field = Calendar.SECOND;
			break;
		case 'S':
			field = Calendar.MILLISECOND;
			break;
		default:
			throw new IllegalArgumentException("时间粒度不合法：" + gran);
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(field, count * n);
		return calendar.getTime();
	}

	/**
	 * 按pattern格式化日期
	 */
	public static String getPartInDateString(String pattern, Date date) {
		return new SimpleDateFormat(pattern).format(date);
	}
}
