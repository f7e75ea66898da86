/*
 * Turns Unix timestamps given in seconds into Chinese display strings, using the device's default
 * time zone and locale. getMelmedorTime builds a date, a day label in parentheses and a clock
 * time. It picks the label from the calendar-day gap that minusData computes, falling back to
 * getWeekOfDate for the weekday name. The two getTimeFromClassOn overloads count down to a start
 * time in at most two units, the largest that fit.
 */
package com.melmedor.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtil {

    // 一分钟的秒数
    private static final int MINUTE = 60;
    // 一小时的秒数
    private static final int HOUR = 60 * 60;
    // 一天的秒数
    private static final int DAY = 60 * 60 * 24;

    // 周
    private static String[] weekOfDays = { "周日", "周一", "周二", "周三", "周四", "周五",
            "周六" };

    private static SimpleDateFormat SHORT_DATA_FORMAT=new SimpleDateFormat("MM月dd日");
    private static SimpleDateFormat LONG_DATA_FORMAT=new SimpleDateFormat("yyyy年MM月dd日");
    /**
     * The pattern keeps a space after the colon, so 9:05 prints as "09: 05".
     */
    private static SimpleDateFormat TIME_FORMAT=new SimpleDateFormat("HH: mm");

    /**
     * The argument is in seconds and is scaled to milliseconds. For a date two days before today
     * in the same year, e.g. 03月05日 14:30, the result is "3月05日 (周X) 14: 30", with X the weekday
     * name.
     */
    public final static String getMelmedorTime(long timestemp){
        Date date=new Date(timestemp*1000);
        Date now=new Date();
        StringBuilder sb=new StringBuilder();
        // getYear returns the year minus 1900, but comparing two such values still tells whether
        // the years differ. A date in another year keeps the full year and its leading zero.
        if(date.getYear()!=now.getYear()){
            sb.append(LONG_DATA_FORMAT.format(date));
        }else{
            //去掉0
            String s=SHORT_DATA_FORMAT.format(date);
            // Only the first character is tested, so only the month's leading zero is dropped:
            // "03月05日" becomes "3月05日", while the day keeps its zero.
            if(s.substring(0,1).equals("0")){
                s=s.substring(1,s.length());
            }
            sb.append(s);
        }
        sb.append(" (");
        try {
            // The gap is now minus the date in calendar days, so -1 means tomorrow and 1 means
            // yesterday. Any other gap, such as 2 days ago or 3 days ahead, falls to the weekday
            // name.
            int minusData=minusData(date,now);
            if(minusData==-1){
                sb.append("明天");
            }else if(minusData==0){
                sb.append("今天");
            }else if(minusData==1){
                sb.append("昨天");
            }else{
                sb.append(getWeekOfDate(date));
            }
        } catch (ParseException e) {
            // If parsing fails, no label is added and the output contains " () ".
            e.printStackTrace();
        }
        sb.append(") ");
        sb.append(TIME_FORMAT.format(date));
        return sb.toString();
    }

    /**
     * 从现在离上课还有多久的形式
     */
    public static String getTimeFromClassOn(long fromTimestemp,long toTimestemp){
        StringBuilder sb=new StringBuilder();
        long nowTimestemp=System.currentTimeMillis()/1000;
        // The end time is tested first. At or before the start, the prefix is added and the
        // countdown follows. After the start but not past the end, the course counts as in
        // progress.
        if(nowTimestemp>toTimestemp){
            return "已完课";
        }else if(nowTimestemp>fromTimestemp){
            return "课程正在进行";

        }else{
            sb.append("距离上课时间还有");
        }

        // 以秒表示的剩余时间
        long lastTimestemp = fromTimestemp - nowTimestemp;
        // The test is strict, so exactly 86400 seconds becomes "24小时". For 90061 seconds:
        // 90061/86400 = 1 day, and the remaining 3661/3600 = 1 hour, giving "1天1小时". Minutes are
        // dropped in this branch.
        if (lastTimestemp>DAY) { // 计算天数
            sb.append(lastTimestemp/DAY);
            sb.append("天");
            int lastHour=(int) (lastTimestemp%DAY)/HOUR;
            if(lastHour>0){
                sb.append(lastHour);
                sb.append("小时");
            }

        } else if (lastTimestemp>HOUR) { // 计算时
            // For 3700 seconds: 3700/3600 = 1 hour, and the remaining 100/60 = 1 minute, giving
            // "1小时1分钟". Leftover seconds are dropped.
            sb.append(lastTimestemp / HOUR);
            sb.append("小时");
            int lastMinute=(int)(lastTimestemp%HOUR)/MINUTE;
            if(lastMinute>0){
                sb.append(lastMinute);
                sb.append("分钟");
            }
        } else if (lastTimestemp > MINUTE) { // 计算分
            sb.append(lastTimestemp / MINUTE);
            sb.append("分钟");
        }else{
            // Sixty seconds or fewer print as a raw count, e.g. 60 gives "60秒".
            sb.append(lastTimestemp + "秒");
        }
        return sb.toString();
    }




    /**
     * Unlike the two-argument version, this adds no prefix and no finished or in-progress check. A
     * start time already past gives a negative count, e.g. "-30秒".
     */
    public static String getTimeFromClassOn(long fromTimestemp){
        StringBuilder sb=new StringBuilder();

        long nowTimestemp=System.currentTimeMillis()/1000;

        // 以秒表示的剩余时间
        long lastTimestemp = fromTimestemp - nowTimestemp;
        if (lastTimestemp>DAY) { // 计算天数
            sb.append(lastTimestemp/DAY);
            sb.append("天");
            int lastHour=(int) (lastTimestemp%DAY)/HOUR;
            if(lastHour>0){
                sb.append(lastHour);
                sb.append("小时");
            }

        } else if (lastTimestemp>HOUR) { // 计算时
            sb.append(lastTimestemp / HOUR);
            sb.append("小时");
            int lastMinute=(int)(lastTimestemp%HOUR)/MINUTE;
            if(lastMinute>0){
                sb.append(lastMinute);
                sb.append("分钟");
            }
        } else if (lastTimestemp > MINUTE) { // 计算分
            sb.append(lastTimestemp / MINUTE);
            sb.append("分钟");
        }else{
            sb.append(lastTimestemp + "秒");
        }
        return sb.toString();
    }

    /**
     * Formatting to yyyy-MM-dd and parsing back cuts both dates to local midnight. Their
     * difference is then divided by 86,400,000 ms to count whole days, giving bdate minus smdate.
     */
    private static int minusData(Date smdate, Date bdate) throws ParseException {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date = sdf.parse(sdf.format(smdate));
        Date date1 = sdf.parse(sdf.format(bdate));
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        long time1 = cal.getTimeInMillis();
        cal.setTime(date1);
        long time2 = cal.getTimeInMillis();
        long between_days = (time2 - time1) / (1000 * 3600 * 24);
        return Integer.parseInt(String.valueOf(between_days));
    }

    /**
     * 获得星期几
     */
    private static String getWeekOfDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        // With a null date, the calendar keeps the current time, so today's weekday is returned.
        if (date != null) {
            calendar.setTime(date);
        }
        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 indexes
        // weekOfDays, which starts at 周日.
        int w = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        if (w < 0) {
            w = 0;
        }
        return weekOfDays[w];
    }

}
