/*
 * Drives the licence keeping job and the login listener through the host's scheduler, REST
 * settings and the login endpoint, then checks group membership and history. Keeping needs the
 * licence group mapped with an empty source group and keeping switched on. The login test instead
 * maps and lists a source group, so that a login adds that group's members.
 */
package kr.calvilia.luffy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobId;

import java.util.Arrays;
import java.util.HashSet;

import kr.calvilia.luffy.jobs.MaintainLicenseJob;
import kr.calvilia.luffy.listeners.AuthenticationEventListener;

import org.junit.jupiter.api.Test;

/** Jobs 27 and 28: the scheduled licence keeping, and the auto add at login. */
class KeepingAndLoginTest extends HostTestBase {

    private static void runKeeping() {
        // Runs the job at once, under the id it is registered with (the job class name), instead
        // of waiting for its schedule.
        host.component(SchedulerService.class).runJob(JobId.of(MaintainLicenseJob.class.getName()));
    }

    @Test
    void keepingCutsTheGroupBelowTheKeptCountOldestFirstMinusExcluded() throws Exception {
        for (int i = 1; i <= 7; i++) {
            user("m" + i, i, "licensed");
        }
        user("m-never", null, "licensed");
        user("m-kept", 300, "licensed");
        // Type 2 excludes a single user by name.
        rest("POST", "/license/save/excludeTarget", "{\"excludeTargetType\":2,\"excludeTarget\":\"m-kept\"}");
        rest("PUT", "/groups/setGroupMapping", "{\"sourceGroup\":\"\",\"targetGroup\":\"licensed\"}");
        rest("PUT", "/auto-login/keeping-license", "{\"isKeepingLicense\":true}");
        // Time unit 1 with interval 1 yields the every-minute cron asserted below.
        // isNotLoginInLicense leaves members who never signed in out of the cut.
        rest("PUT", "/auto-login/keeping-license/config", "{\"licenseKeepingCount\":8,\"isNotLoginInLicense\":true,\"licenseKeepingTimeUnit\":1,\"licenseKeepingInterval\":1}");
        assertEquals("0 0/1 * * * ? *", host.component(SchedulerService.class)
                .getJobDetails(JobId.of(MaintainLicenseJob.class.getName())).getSchedule().getCronExpression());

        runKeeping();
        // 9 licensed users, kept count 8: two go, the oldest logins; the excluded user and the one
        // who never signed in (left out by the setting) stay.
        assertEquals(new HashSet<>(Arrays.asList("m1", "m2", "m3", "m4", "m5", "m-never", "m-kept")), new HashSet<>(directory.memberNames("licensed")));
        assertTrue(get("/systemHistory/search?actionTypes=MAINTAIN_LICENSE_USER_COUNT_EXECUTE").toString().contains("2 users"));

        // A second run removes nobody, because the 7 members are already below the kept count of
        // 8.
        runKeeping();
        assertEquals(7, directory.memberNames("licensed").size());
    }

    @Test
    void withoutAKeptCountTheHostTierIsTheCeiling() throws Exception {
        for (int i = 1; i <= 10; i++) {
            user("t" + i, i, "licensed");
        }
        rest("PUT", "/groups/setGroupMapping", "{\"sourceGroup\":\"\",\"targetGroup\":\"licensed\"}");
        rest("PUT", "/auto-login/keeping-license", "{\"isKeepingLicense\":true}");
        // There are ten members, tier 10 and no kept count, so the oldest login goes: t10, at ten
        // days. That leaves 9, and a second run changes nothing.
        runKeeping();
        assertEquals(9, directory.memberNames("licensed").size());
        assertFalse(directory.isMember("t10", "licensed"));
        runKeeping();
        assertEquals(9, directory.memberNames("licensed").size());
    }

    @Test
    void loginAddsMembersOfListedSourceGroupsWhileAutoLoginIsOn() throws Exception {
        user("l-src", 1, "l-source");
        user("l-other", 1, "l-elsewhere");
        user("l-late", 1, "l-source");
        rest("PUT", "/groups/setGroupMapping", "{\"sourceGroup\":\"l-source\",\"targetGroup\":\"licensed\"}");
        rest("POST", "/groups/save", "{\"userGroupName\":\"l-source\"}");

        assertEquals("ok", call("POST", "/login", "l-src", null).body);
        // l-other is not in a listed source group, so signing in adds nothing.
        call("POST", "/login", "l-other", null);
        assertEquals(Arrays.asList("l-src"), directory.memberNames("licensed"));
        // Only the first login wrote an AUTO_ADD row.
        assertEquals(1, get("/history/userhistory/search?keyword=l-src&actionTypes=AUTO_ADD").getAsJsonArray().size());

        // With auto login off, a source-group member who signs in is not added.
        rest("PUT", "/auto-login/", "{\"isAutoLogin\":false}");
        call("POST", "/login", "l-late", null);
        assertFalse(directory.isMember("l-late", "licensed"));

        // Reactivating a source member runs as the admin, who then leaves this thread again.
        directory.setActive("l-late", false);
        assertTrue(host.component(AuthenticationEventListener.class).reactivateLoginUser(directory.user("l-late")));
        assertTrue(directory.isActive("l-late"));
        assertNull(AuthenticatedUserThreadLocal.get());
    }
}
