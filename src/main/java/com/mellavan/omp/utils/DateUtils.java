/*
 * Checks whether an expiry date lies more than 30 days ahead.
 */
package com.mellavan.omp.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * 证书有效期的日期计算
 */
public class DateUtils {

    /** 到期时间（yyyy-MM-dd 开头）离现在是否还有 30 天以上；读不出日期时为 false */
    public static boolean dateDiff(String notAfter) {
        try {
            // Only the leading yyyy-MM-dd is parsed, so any time after it is ignored and the end
            // is that day's midnight in the default time zone.
            long end = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(notAfter).getTime();
            return end - System.currentTimeMillis() > TimeUnit.DAYS.toMillis(30);
        } catch (ParseException | NullPointerException e) {
            return false;
        }
    }
}
