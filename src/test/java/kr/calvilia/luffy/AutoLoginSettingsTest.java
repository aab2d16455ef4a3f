/*
 * Drives the auto-login and licence-keeping endpoints and checks three effects of each change: the
 * value stored in /license, the cron expression of the MaintainLicenseJob schedule, and the newest
 * SETTING_CHANGE entry in system history. latestSettingKey reads the first row of the search
 * result and treats it as the newest.
 */
package kr.calvilia.luffy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobId;
import com.google.gson.JsonObject;

import kr.calvilia.luffy.jobs.MaintainLicenseJob;

import org.junit.jupiter.api.Test;

/** Job 21: auto-login and licence-keeping settings, with the host licence tier at 10. */
class AutoLoginSettingsTest extends HostTestBase {

    private static String keepingConfig(String body) throws Exception {
        return rest("PUT", "/auto-login/keeping-license/config", body).json().getAsJsonObject().get("resultMsg").getAsString();
    }

    private static String latestSettingKey() throws Exception {
        return get("/systemHistory/search?actionTypes=SETTING_CHANGE").getAsJsonArray().get(0).getAsJsonObject().get("actionDKey").getAsString();
    }

    @Test
    void settingsAreStoredScheduledCheckedAndLogged() throws Exception {
        rest("PUT", "/auto-login/", "{\"isAutoLogin\":false}");
        assertFalse(get("/license").getAsJsonObject().get("isAutoLogin").getAsBoolean());
        assertEquals("auto.login.setup.inuse.change", latestSettingKey());
        assertEquals(10, get("/auto-login/license-count").getAsJsonObject().get("limit").getAsInt());

        // A count of 9 is answered success while keeping is still off, yet /license then reports
        // 0, so the test expects nothing stored at this point.
        assertEquals("success", keepingConfig("{\"licenseKeepingCount\":9}"));
        assertEquals(0, get("/license").getAsJsonObject().get("licenseKeepingCount").getAsInt());

        rest("PUT", "/auto-login/keeping-license", "{\"isKeepingLicense\":true}");
        assertEquals("maintain.license.setup.inuse.change", latestSettingKey());
        SchedulerService scheduler = host.component(SchedulerService.class);
        JobId job = JobId.of(MaintainLicenseJob.class.getName());
        assertEquals("0 0/30 * * * ? *", scheduler.getJobDetails(job).getSchedule().getCronExpression());

        // With the host tier at 10, the expected replies are ZERO for 0, EXCEED for 11 and LOWER
        // for 6. The value 7 is the one the test shows being accepted.
        assertEquals("ZERO", keepingConfig("{\"licenseKeepingCount\":0}"));
        assertEquals("EXCEED", keepingConfig("{\"licenseKeepingCount\":11}"));
        assertEquals("LOWER", keepingConfig("{\"licenseKeepingCount\":6}"));
        // These settings must turn the schedule from every 30 minutes into "0 0 0/6 * * ? *",
        // which fires at minute 0 of every sixth hour.
        assertEquals("success", keepingConfig("{\"licenseKeepingCount\":7,\"licenseKeepingTimeUnit\":60,\"licenseKeepingInterval\":6}"));
        JsonObject license = get("/license").getAsJsonObject();
        assertEquals(7, license.get("licenseKeepingCount").getAsInt());
        assertEquals("0 0 0/6 * * ? *", scheduler.getJobDetails(job).getSchedule().getCronExpression());
        assertEquals("maintain.license.setup.change", latestSettingKey());

        rest("PUT", "/auto-login/config", "{\"isReactive\":true}");
        assertEquals("auto.login.setup.change", latestSettingKey());
        // Four rows: the auto-login switch, the keeping switch, the accepted keeping config and
        // the auto-login config. The rejected configs and the first count of 9 must add none.
        assertEquals(4, get("/systemHistory/search?actionTypes=SETTING_CHANGE").getAsJsonArray().size());
    }
}
