/*
 * Formats instants as "yyyy-MM-dd HH:mm:ss" strings with Joda-Time in the JVM default time zone.
 */
package kr.calvilia.luffy.utils;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateUtils {
  public static String calcDateByLastLoginDays(int days) {
    // The time is cut to midnight, so days=0 gives the start of today and days=1 the start of
    // yesterday.
    DateTime daysAgo = DateTime.now().minusDays(days).withTimeAtStartOfDay();
    DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
    return formatter.print(daysAgo);
  }

  public static String formatTimestampToDate(Date date) {
    // A null date is formatted as the current moment.
    if(date == null) {
      date = new Date();
    }
    try {
      DateTime dateTime = new DateTime(date);
      DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
      return formatter.print(dateTime);
    } catch (Exception e) {
      return date.toString();
    }
  }
}
