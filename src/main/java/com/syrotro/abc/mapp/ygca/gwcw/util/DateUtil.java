/*
 * Parses timestamps written in one fixed pattern.
 */
package com.syrotro.abc.mapp.ygca.gwcw.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {
    public static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * 按 yyyy-MM-dd HH:mm:ss 解析
     */
    public static Date parse(String date) throws ParseException {
        // A new SimpleDateFormat is made on each call, so no instance is shared between threads.
        // It uses the default time zone and ignores trailing text after a match; text that does
        // not match throws ParseException.
        return new SimpleDateFormat(PATTERN).parse(date);
    }
}
