/*
 * Formats the current or a given Date with SimpleDateFormat patterns, parses text back into a
 * Date, and derives whole years of age and whole days between two dates. getTime, getYYYY and
 * getMMDD all format the current moment through parseDateToStr.
 */
package com.obvalor.common.core.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.Date;

/**
 * 时间工具类
 */
public class DateUtils {

    public static final String YYYY = "yyyy";

    public static final String YYYY_MM_DD = "yyyy-MM-dd";

    public static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";

    /**
     * 当前时间, 格式 yyyy-MM-dd HH:mm:ss
     */
    public static String getTime() {
        return parseDateToStr(YYYY_MM_DD_HH_MM_SS, new Date());
    }

    /**
     * 当前年份, 格式 yyyy
     */
    public static String getYYYY() {
        return parseDateToStr(YYYY, new Date());
    }

    /**
     * 当前月日, 格式 MM-dd
     */
    public static String getMMDD() {
        return parseDateToStr("MM-dd", new Date());
    }

    public static String parseDateToStr(String format, Date date) {
        // A new formatter is built on each call, since SimpleDateFormat keeps mutable state; it
        // uses the JVM default time zone and locale.
        return new SimpleDateFormat(format).format(date);
    }

    /**
     * 按格式解析日期, 无法解析时抛出异常
     */
    public static Date dateTime(String format, String text) {
        try {
            // Parsing is lenient by default and needs only a leading match, so a month of 13 rolls
            // into the next year and trailing text is ignored.
            return new SimpleDateFormat(format).parse(text);
        } catch (ParseException e) {
            // The checked ParseException is wrapped unchecked, and isDate relies on catching
            // exactly this type.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * 能否按格式解析日期, 空值不能
     */
    public static boolean isDate(String format, String text) {
        try {
            return text != null && dateTime(format, text) != null;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * 出生日期到今天的周岁
     */
    public static int getAge(Date birthday) {
        // The system default zone decides the local birth date, so the same instant can give a
        // different day on another server.
        LocalDate birth = birthday.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        return Period.between(birth, LocalDate.now()).getYears();
    }

    /**
     * 从 start 到 end 的整天数
     */
    public static long getDateDifDay(Date end, Date start) {
        // Counts whole 24-hour spans, truncated toward zero: 36 hours gives 1, and minus 36 hours
        // gives -1.
        return (end.getTime() - start.getTime()) / (1000 * 60 * 60 * 24);
    }
}
