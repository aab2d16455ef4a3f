/*
 * Tests the daily count job and the weekly report endpoint. The first test restarts the host,
 * checks the job's cron schedule, runs the job once and reads today's entry back through /report.
 * The second writes count rows straight into storage and checks how the report averages them per
 * day and per week, including a week with no rows.
 */
package kr.calvilia.luffy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobId;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import kr.calvilia.luffy.entity.ReportEntity;
import kr.calvilia.luffy.jobs.ReportJob;

import org.junit.jupiter.api.Test;

/** Job 24: the daily count job and the weekly report averaged from the stored counts. */
class ReportTest extends HostTestBase {

    /**
     * Writes a count row directly, bypassing the job; ActiveObjects keeps setter values on the
     * entity until save() writes them.
     */
    private static void count(Date checkDate, int count) {
        ReportEntity report = host.component(ActiveObjects.class).create(ReportEntity.class);
        report.setCheckDate(checkDate);
        report.setCount(count);
        report.save();
    }

    /**
     * WEEK_OF_YEAR follows the default locale's first day of week, and the report is keyed by the
     * number this gives.
     */
    private static int week(Calendar calendar) {
        return calendar.get(Calendar.WEEK_OF_YEAR);
    }

    @Test
    void dailyJobStoresTheLicenceGroupCount() throws Exception {
        user("rp-a", 1, "licensed");
        user("rp-b", 1, "licensed");
        rest("PUT", "/groups/setGroupMapping", "{\"sourceGroup\":\"\",\"targetGroup\":\"licensed\"}");
        restartHost();
        SchedulerService scheduler = host.component(SchedulerService.class);
        JobId job = JobId.of(ReportJob.class.getName());
        // Quartz cron fields: second 0, minute 0, hour 1, any day of month, any month, no day of
        // week, so the job runs once a day at 01:00.
        assertEquals("0 0 1 * * ?", scheduler.getJobDetails(job).getSchedule().getCronExpression());

        scheduler.runJob(job);

        Calendar today = Calendar.getInstance();
        JsonObject week = get("/report?year=" + today.get(Calendar.YEAR) + "&startWeek=" + week(today) + "&endWeek=" + week(today))
                .getAsJsonObject().getAsJsonObject(String.valueOf(week(today)));
        // Today's key uses the yyyy.MM.dd form, and 2 is the two users put in licensed above.
        assertEquals(2, week.get(new SimpleDateFormat("yyyy.MM.dd").format(today.getTime())).getAsInt());
        assertEquals(2, week.get("Average").getAsInt());
    }

    @Test
    void reportAveragesEachDayAndTheWeekOverDaysWithCounts() throws Exception {
        count(new GregorianCalendar(2026, Calendar.MARCH, 10, 9, 0).getTime(), 100);
        count(new GregorianCalendar(2026, Calendar.MARCH, 10, 15, 0).getTime(), 105);
        count(new GregorianCalendar(2026, Calendar.MARCH, 12, 9, 0).getTime(), 91);
        int week = week(new GregorianCalendar(2026, Calendar.MARCH, 10));

        JsonObject report = get("/report?year=2026&startWeek=" + week + "&endWeek=" + (week + 1)).getAsJsonObject();
        JsonObject counted = report.getAsJsonObject(String.valueOf(week));
        // The two rows on the 10th, 100 and 105, average to 102.5, which is read back as 102.
        assertEquals(102, counted.get("2026.03.10").getAsInt());
        assertEquals(0, counted.get("2026.03.11").getAsInt());
        assertEquals(91, counted.get("2026.03.12").getAsInt());
        // Only the two days with rows are averaged: (102 + 91) / 2 = 96.5, read as 96. Averaging
        // the three raw rows would give 98 instead.
        assertEquals(96, counted.get("Average").getAsInt());
        // Seven day keys plus Average.
        assertEquals(8, counted.size());
        // A week with no rows still gets an Average of 0.
        assertEquals(0, report.getAsJsonObject(String.valueOf(week + 1)).get("Average").getAsInt());
    }
}
