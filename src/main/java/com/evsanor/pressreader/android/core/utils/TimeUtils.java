/*
 * Decides whether the current wall-clock time lies inside a daily window given as two "HH:mm"
 * strings. isNowInInterval formats the current Date through the shared sFormat, turns it and both
 * bounds into Time values with Time.parse, and passes them to Time.checkInterval. That method
 * converts each value to milliseconds since midnight through getTime and compares them, including
 * windows that wrap past midnight.
 */
package com.evsanor.pressreader.android.core.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtils {


    
    /**
     * @param startTime start of the interval in format "HH:MM"
     * @param endTime end of the interval in format "HH:MM"
     * @return true if now is part of the interval or false otherwise
     * 
     */
    public static boolean isNowInInterval(String startTime, String endTime) {
        // Going through sFormat drops seconds, so now is compared at minute precision.
        String nowStr = Time.sFormat.format(new Date());
        Time now = Time.parse(nowStr);    
        
        
        // parse returns null for malformed bounds and checkInterval dereferences every argument,
        // so both strings must be two colon-separated integers.
        Time start = Time.parse(startTime);
        Time end = Time.parse(endTime);
        
        return Time.checkInterval(now, start, end);
    }
    
    public static class Time {
        
        private int mHour;
        private int mMinute;
        private Time() {
        }
        
        public int hour() { 
            return mHour;
        }
        
        public int minute() {
            return mMinute;
        }

        
        public static final SimpleDateFormat sFormat = new SimpleDateFormat("HH:mm");
        public static final int MILLIS_IN_DAY = 24 * 60 * 60 * 1000;
        
        public static final int MILLIS_IN_MINUTE = 60 * 1000;

        /**
         * Anything other than exactly two integer parts gives null. Hours and minutes are not
         * range-checked, so "25:70" yields a Time past one day.
         */
        public static Time parse(String strTime) {
            Time time = null;
            try {
                String[] arr = strTime.split("\\:");
                if (arr != null && arr.length == 2) {
                    time = new Time();
                    time.mHour = Integer.parseInt(arr[0]);
                    time.mMinute = Integer.parseInt(arr[1]);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            
            return time;
        }
        
        public static boolean checkInterval(Time check, Time start, Time end) {
            boolean res = true;
            int endMillis = getTime(end);
            int startMillis = getTime(start);
            int checkMillis = getTime(check);
            
            // Bounds are inclusive, and equal start and end mean an empty window that always gives
            // false.
            if (startMillis == endMillis) {
                res = false;
            }
            else {
                //check if end time bigger then start time
                //then comparing is clear: one interval
                //otherwise it's an interval that starts on one day and finishes
                //next day.
                
                Calendar cal = Calendar.getInstance();
                TimeZone tz = cal.getTimeZone();
                
                // Only the checked time is shifted, by the default zone's current offset with
                // daylight saving included. Start and end stay unshifted. At +2h, 10:30 becomes
                // 08:30 (30,600,000 ms).
                checkMillis -= tz.getOffset(cal.getTimeInMillis());
                // Adding a day before the second modulo keeps the result in 0..86,399,999 when the
                // shift goes negative. At +2h, 01:00 gives -3,600,000, which wraps to 82,800,000
                // (23:00).
                checkMillis = ((checkMillis % MILLIS_IN_DAY) + MILLIS_IN_DAY) % MILLIS_IN_DAY;
                
                if (endMillis > startMillis) {
                    if (checkMillis < startMillis || checkMillis > endMillis) {
                        res = false;
                    }
                }
                else {
                    //interval spans over two days
                    endMillis += MILLIS_IN_DAY;
                    // For a 22:00 to 06:00 window the end becomes 108,000,000. A check at 03:00
                    // (10,800,000) is below start, moves to 97,200,000 and lands inside.
                    if (checkMillis < startMillis) {
                        checkMillis += MILLIS_IN_DAY;
                    }
                    if (checkMillis < startMillis || checkMillis > endMillis) {
                        res = false;
                    }
                }
            }
            
            return res;
        }
        
        private static int getTime(Time time) {
            return time.mHour * MILLIS_IN_MINUTE * 60 + time.mMinute * MILLIS_IN_MINUTE;
        }
        
    }
    
}
