/*
 * Checks what a host restart does with stored plugin settings. The test reads the defaults, then
 * saves a removal schedule, a group mapping, a notification schedule and licence keeping, and
 * starts a licence reduction. After a restart it expects the removal, notification and maintenance
 * jobs to be scheduled at the saved hours, the unfinished reduction to read FAIL, and auto-login
 * to still be on.
 */
package kr.calvilia.luffy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

/** Job 1: the host starts the plugin through its servlet-context listener. */
class StartUpTest extends HostTestBase {

    @Test
    void startUpRegistersStoredJobsFailsRunningReductionsAndTurnsAutoLoginOn() throws Exception {
        assertTrue(get("/license").getAsJsonObject().get("isAutoLogin").getAsBoolean());
        JsonObject before = get("/license/scheduler/check").getAsJsonArray().get(0).getAsJsonObject();
        assertFalse(before.getAsJsonObject("autoRemoveJob").get("registed").getAsBoolean());

        user("s-member", 3, "licensed");
        rest("PUT", "/license/control", "{\"lastLogin\":30,\"deactiveScheduleHour\":4,\"deactiveScheduleInterval\":1,\"targetGroup\":\"licensed\"}");
        rest("PUT", "/groups/setGroupMapping", "{\"sourceGroup\":\"\",\"targetGroup\":\"licensed\"}");
        rest("POST", "/notification/save/notiSetup", "{\"inUse\":true,\"scheduleHour\":6,\"scheduleInterval\":1,\"notiLimit\":5}");
        rest("PUT", "/auto-login/keeping-license", "{\"isKeepingLicense\":true}");
        // The reduction's progress id is kept so its status can be read once the restart has cut
        // it off.
        int progressId = rest("DELETE", "/license/reduce/count?count=1", null).json().getAsJsonObject().get("id").getAsInt();

        restartHost();

        JsonObject jobs = get("/license/scheduler/check").getAsJsonArray().get(0).getAsJsonObject();
        assertTrue(jobs.getAsJsonObject("autoRemoveJob").get("registed").getAsBoolean());
        // The time part matches deactiveScheduleHour 4 from the control settings.
        assertTrue(jobs.getAsJsonObject("autoRemoveJob").get("nextRunTime").getAsString().endsWith(" 04:00:00"));
        // This matches scheduleHour 6 from the notification setup.
        assertTrue(jobs.getAsJsonObject("notiRegisteredJob").get("nextRunTime").getAsString().endsWith(" 06:00:00"));
        assertTrue(jobs.getAsJsonObject("maintainLicenseJob").get("registed").getAsBoolean());
        // The reduction started before the restart reads FAIL afterwards.
        assertEquals("FAIL", get("/license/reduce/progress/" + progressId).getAsJsonObject().get("jobStatus").getAsString());
        assertTrue(get("/license").getAsJsonObject().get("isAutoLogin").getAsBoolean());
    }
}
