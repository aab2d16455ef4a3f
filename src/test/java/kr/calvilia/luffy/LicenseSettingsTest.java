/*
 * Saves licence control settings over REST, then checks the stored values, the auto-remove job's
 * cron in the scheduler and the SETTING_CHANGE rows in system history, which come newest first.
 * Three saves in a row show that a row is written only when something changed. A direct call to
 * the resource then checks how a schedule the scheduler rejects surfaces.
 */
package kr.calvilia.luffy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.scheduler.SchedulerServiceException;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import kr.calvilia.luffy.entity.License;
import kr.calvilia.luffy.rest.LicenseResource;

import org.junit.jupiter.api.Test;

/** Job 8: licence settings, the auto-remove schedule and the one history row each save writes. */
class LicenseSettingsTest extends HostTestBase {

    private static JsonArray settingHistory() throws Exception {
        return get("/systemHistory/search?actionTypes=SETTING_CHANGE").getAsJsonArray();
    }

    @Test
    void controlStoresSettingsReschedulesAutoRemoveAndWritesOneHistoryRowPerChange() throws Exception {
        // Interval 7 with week 3 is a weekly schedule, so hour 2 becomes "0 0 2 ? * 3".
        JsonObject saved = rest("PUT", "/license/control", "{\"lastLogin\":45,\"deactiveScheduleHour\":2,\"deactiveScheduleInterval\":7,"
                + "\"deactiveScheduleWeek\":3,\"deactiveEnabled\":true,\"isInactive\":true,\"targetGroup\":\"licensed\"}").json().getAsJsonObject();
        assertEquals(45, saved.get("lastLogin").getAsInt());
        assertEquals(45, get("/license").getAsJsonObject().get("lastLogin").getAsInt());
        // nextRunTime is a formatted date and time; only its hour part is fixed by these settings.
        JsonObject job = get("/license/scheduler/check").getAsJsonArray().get(0).getAsJsonObject().getAsJsonObject("autoRemoveJob");
        assertTrue(job.get("nextRunTime").getAsString().endsWith(" 02:00:00"), job.toString());
        assertEquals("0 0 2 ? * 3", host.component(com.atlassian.scheduler.SchedulerService.class)
                .getJobDetails(com.atlassian.scheduler.config.JobId.of(kr.calvilia.luffy.jobs.UserCountController.class.getName()))
                .getSchedule().getCronExpression());

        // Enabling hides the schedule change made in the same save.
        JsonArray history = settingHistory();
        assertEquals(1, history.size());
        assertEquals("auto.remove.setup.enabled.change", history.get(0).getAsJsonObject().get("actionDKey").getAsString());
        assertEquals("Auto remove switched", history.get(0).getAsJsonObject().get("logStatus").getAsString());

        // Only lastLogin changes, from 45 to 60, so the new row is a schedule change whose
        // attributes carry just that one value.
        rest("PUT", "/license/control", "{\"lastLogin\":60,\"deactiveScheduleHour\":2,\"deactiveScheduleInterval\":7,"
                + "\"deactiveScheduleWeek\":3,\"deactiveEnabled\":true,\"isInactive\":true,\"targetGroup\":\"licensed\"}");
        history = settingHistory();
        assertEquals(2, history.size());
        JsonObject latest = history.get(0).getAsJsonObject();
        assertEquals("auto.remove.setup.schedule.change", latest.get("actionDKey").getAsString());
        assertEquals("[{\"name\":\"Days since last login\",\"value\":\"60 days\",\"key\":\"auto.remove.last.login\",\"dataType\":\"days\"}]",
                latest.get("attributes").getAsString());

        // An identical save writes no row, leaving the count at 2.
        rest("PUT", "/license/control", "{\"lastLogin\":60,\"deactiveScheduleHour\":2,\"deactiveScheduleInterval\":7,"
                + "\"deactiveScheduleWeek\":3,\"deactiveEnabled\":true,\"isInactive\":true,\"targetGroup\":\"licensed\"}");
        assertEquals(2, settingHistory().size());

        // A monthly schedule on a day the scheduler refuses fails with the scheduler's own error.
        License monthly = new Gson().fromJson("{\"lastLogin\":60,\"deactiveScheduleHour\":2,\"deactiveScheduleInterval\":30,\"deactiveScheduleDay\":\"x\"}", License.class);
        // The resource is called directly so the thrown exception, not an HTTP status, can be
        // examined. Interval 30 is the monthly form, which reads deactiveScheduleDay.
        Exception refused = assertThrows(RuntimeException.class, () -> host.component(LicenseResource.class).updateControl(monthly));
        assertTrue(refused.getCause() instanceof SchedulerServiceException, String.valueOf(refused));
    }
}
