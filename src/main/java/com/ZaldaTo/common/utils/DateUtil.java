/*
 * Static helpers that turn the current time, epoch values and date strings into text and back,
 * each building a SimpleDateFormat per call, except getNowDate, which keeps its formatter in a
 * static field. They also look up a sign name from a month and day.
 */
package com.ZaldaTo.common.utils;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Description: 时间相关的工具类
 *
 */
public final class DateUtil {

    // 月份     1   2   3   4   5   6   7   8   9   10  11  12
    // 下天数   20  19  21  20  21  22  23  23  23  24  23  22

    private final static int[] dayArr = new int[] { 20, 19, 21, 20, 21, 22, 23,
            23, 23, 24, 23, 22 };

    /**
     * Index month-1 is the sign before that month's cutoff day, and index month is the sign from
     * it on, so December past its cutoff reads index 12.
     */
    private static final String[] constellationArr = new String[] { "摩羯座",
            "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座", "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座",
            "射手座", "摩羯座" };

    private static SimpleDateFormat sdf;

    public static final String YMDHMS_FORMAT = "yyyy-MM-dd_HHmmss";
    public static final String YMD_FORMAT = "yyyy-MM-dd";
    public static final String DEF_FORMAT = "yyyy-MM-dd HH:mm:ss";



    public static String getNowDate(String pattern) {
        String format = pattern;
        Date currentTime = new Date();
        if (format.length() <= 0) {
            format = DEF_FORMAT;
        }
        sdf = new SimpleDateFormat(format);
        return sdf.format(currentTime);

    }


    public static Long strToTimestamp(String time) {
        // A string that Timestamp.valueOf rejects leaves the current time in place, so bad input
        // returns now in milliseconds.
        Timestamp ts = new Timestamp(System.currentTimeMillis());
        try {
            ts = Timestamp.valueOf(time);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ts.getTime();
    }

    public static Date strToDate(String strDate) {
        SimpleDateFormat formatter = new SimpleDateFormat(DEF_FORMAT);
        Date date = null;
        try {
            date = formatter.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * 格式化日期为可读的字符串.
     */
    public static String formatDate(long date, String formatStr) {
        if (formatStr == null || formatStr.length() <= 0) {
            formatStr = DEF_FORMAT;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
        // Values up to Integer.MAX_VALUE are taken as epoch seconds, so 1,600,000,000 becomes
        // 1,600,000,000,000 ms. Larger values are used as milliseconds.
        if (date <= Integer.MAX_VALUE) {
            date = date * 1000;
        }
        return sdf.format(date);
    }

    public static String formatSec(long millis) {
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        // GMT removes the zone offset, so the milliseconds print as a duration: 3,725,000 gives
        // 01:02:05.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return formatter.format(millis);
    }

    /**
     * 数据上传时间显示
     *
     * @param sec
     */
    public static String videoUploadSec(long sec) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日   HH:mm");
        return formatter.format(sec * 1000);
    }

    /**
     * 时间格式化
     *
     * @param time 毫秒数
     */
    public static String formatTime(long time) {
        // Each unit subtracts the larger units already taken. For 3,725,000 ms: h=1, m=62-60=2,
        // s=3725-3600-120=5, giving 01:02:05. For 125,000 ms, with no hours, the result is 02:05.
        // Whole days are not printed.
        long d = time / (86400000);
        long h = time / (3600000) - d * 24;
        long m = time / (60000) - d * 24 * 60 - h * 60;
        long s = time / 1000 - d * 24 * 60 * 60 - h * 60 * 60 - m * 60;
        StringBuffer sb = new StringBuffer();
        if (h > 0) {
            sb.append(h < 10 ? "0" + h + ":" : String.valueOf(h) + ":");
        }
        sb.append(m < 10 ? "0" + m + ":" : String.valueOf(m) + ":");
        sb.append(s < 10 ? "0" + s : String.valueOf(s));
        return sb.toString();
    }

    /**
     * 根据月份和日期算出星座
     *
     * @param month
     * @param day
     */
    public static String getStarByMonthAndDay(int month, int day) {
        // month is 1-based. For month 3, day 25, the cutoff is dayArr[2]=21, so index 3 is
        // returned, while day 20 would give index 2.
        if (day < dayArr[month - 1]) {
            return constellationArr[month - 1];
        } else
            return constellationArr[month];
    }

    /**
     * 毫秒值转换为天、时间的方法
     *
     * @param millis 毫秒
     * @param pattern 格式
     * @return 返回值
     */
    public static String getDateFormat(long millis, String pattern) {
        Date date = new Date(millis);
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(date);
    }

}
