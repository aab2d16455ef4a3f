/*
 * Builds a licence group with idle, recent, never-signed-in and excluded members. It then removes
 * members by days since last login and by target count, through REST, the scheduled auto-remove
 * job and the service. Each test checks who is left, who is deactivated, the history rows and the
 * mail. The settings helper maps the licence group with an empty source group and saves the
 * control flags, so tests call it again whenever a flag must change.
 */
package kr.calvilia.luffy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobId;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import kr.calvilia.luffy.jobs.UserCountController;
import kr.calvilia.luffy.services.ActivateObjectsService;

import org.junit.jupiter.api.Test;

/** Jobs 9, 10, 12 and 25: removal from the licence group by last login and by count, minus exclude targets. */
class RemovalTest extends HostTestBase {

    /**
     * lastLogin 30 at hour 3 with interval 1 gives a daily schedule. isNotLogin spares members who
     * never signed in, and isInactive also deactivates the members removed. deactiveEnabled lets
     * the scheduled job act.
     */
    private static void settings(boolean excludeNeverLoggedIn, boolean deactivate, boolean enabled) throws Exception {
        rest("PUT", "/groups/setGroupMapping", "{\"sourceGroup\":\"\",\"targetGroup\":\"licensed\"}");
        rest("PUT", "/license/control", "{\"lastLogin\":30,\"deactiveScheduleHour\":3,\"deactiveScheduleInterval\":1,\"deactiveEnabled\":" + enabled
                + ",\"isInactive\":" + deactivate + ",\"isNotLogin\":" + excludeNeverLoggedIn + ",\"targetGroup\":\"licensed\"}");
    }

    /** Members of the licence group: two idle, one recent, one who never signed in, and two excluded idle ones. */
    private static void directoryWithExcludes() throws Exception {
        user("old", 40, "licensed");
        user("older", 90, "licensed");
        user("recent", 5, "licensed");
        user("never", null, "licensed");
        user("kept", 60, "licensed");
        user("vip", 70, "licensed", "vips");
        // An empty list means the target was stored; the repeat answers "existed".
        assertEquals("[]", rest("POST", "/license/save/excludeTarget", "{\"excludeTargetType\":2,\"excludeTarget\":\"kept\"}").body);
        assertEquals("[\"existed\"]", rest("POST", "/license/save/excludeTarget", "{\"excludeTargetType\":2,\"excludeTarget\":\"kept\"}").body);
        // Type 1 excludes every member of a group, here vip.
        rest("POST", "/license/save/excludeTarget", "{\"excludeTargetType\":1,\"excludeTarget\":\"vips\"}");
        assertEquals("[{\"excludeTargetType\":1,\"excludeTarget\":\"vips\"}]", get("/license/get/excludeTarget/list?searchType=1").toString());
    }

    private static HashSet<String> members() {
        return new HashSet<>(directory.memberNames("licensed"));
    }

    @Test
    void removeByDaysTakesIdleAndNeverLoggedInMembersButNotExcludedOnes() throws Exception {
        directoryWithExcludes();
        settings(false, true, false);
        rest("POST", "/notification/save/noti", "{\"notificationType\":3,\"notificationTarget\":\"watch@example.com\"}");
        // At 30 days, old (40), older (90) and never are counted, while kept and vip are excluded,
        // giving 3. Leaving out the never-signed-in member gives 2.
        assertEquals(3, get("/license/test/days?days=30").getAsJsonObject().get("count").getAsInt());
        assertEquals(2, get("/license/test/days?days=30&excludeNoLoginUsers=true").getAsJsonObject().get("count").getAsInt());

        JsonObject removed = rest("DELETE", "/license/remove/days?days=30", null).json().getAsJsonObject();
        assertEquals(3, removed.get("count").getAsInt());
        assertEquals(new HashSet<>(Arrays.asList("recent", "kept", "vip")), members());
        // isInactive was on, so removed members are also deactivated, while those who stay remain
        // active.
        assertFalse(directory.isActive("older"));
        assertTrue(directory.isActive("recent"));
        assertEquals(3, get("/history/userhistory/search?keyword=&actionTypes=AUTO_REMOVE").getAsJsonArray().size());
        assertTrue(get("/systemHistory/search?actionTypes=AUTO_REMOVE_EXECUTE").toString().contains("3 users"));
        List<String> mails = mails();
        // The single mail goes to the stored email target.
        assertEquals(1, mails.size());
        assertTrue(mails.get(0).startsWith("To: watch@example.com\nSubject: [Confluence] Licensed users removed"), mails.get(0));

        // Removing an exclude target answers "success" once and "failed" after that.
        assertEquals("[\"success\"]", rest("POST", "/license/remove/excludeTarget", "{\"excludeTargetType\":2,\"excludeTarget\":\"kept\"}").body);
        assertEquals("[\"failed\"]", rest("POST", "/license/remove/excludeTarget", "{\"excludeTargetType\":2,\"excludeTarget\":\"kept\"}").body);
        // kept is no longer excluded and its 60 days exceed 30, so it goes too.
        rest("DELETE", "/license/remove/days?days=30", null);
        assertEquals(new HashSet<>(Arrays.asList("recent", "vip")), members());
    }

    @Test
    void scheduledAutoRemoveKeepsNeverLoggedInMembersWhenSetAndRunsOnlyWhenEnabled() throws Exception {
        directoryWithExcludes();
        settings(true, false, false);
        JobId job = JobId.of(UserCountController.class.getName());
        SchedulerService scheduler = host.component(SchedulerService.class);
        assertEquals("0 0 3 * * ?", scheduler.getJobDetails(job).getSchedule().getCronExpression());
        // deactiveEnabled is false, so running the job removes nobody and all 6 stay.
        scheduler.runJob(job);
        assertEquals(6, members().size());

        settings(true, false, true);
        scheduler.runJob(job);
        // isNotLogin keeps never, and with isInactive off, older is removed but left active.
        assertEquals(new HashSet<>(Arrays.asList("recent", "never", "kept", "vip")), members());
        assertTrue(directory.isActive("older"));

        // The on-demand run answers true and leaves the same 4, who are all recent,
        // never-signed-in or excluded.
        assertTrue(get("/license/run/job").getAsJsonObject().get("result").getAsBoolean());
        assertEquals(4, members().size());

        // Deactivating runs as the admin, who leaves the scheduler's thread afterwards.
        settings(true, true, true);
        scheduler.runJob(job);
        assertNull(AuthenticatedUserThreadLocal.get());
    }

    @Test
    void removeByCountKeepsTheNewestLoginsAndPreviewsTheCandidates() throws Exception {
        directoryWithExcludes();
        settings(false, false, false);
        // Reducing six members to 3 picks three of the four not excluded: never first, then the
        // oldest logins. earliest and latest are the day counts of the oldest and newest login
        // among them, 90 and 40.
        JsonObject preview = get("/license/test/remove?count=3&withuser=true").getAsJsonObject();
        assertEquals(3, preview.get("count").getAsInt());
        assertEquals("[\"never\",\"older\",\"old\"]", preview.get("users").toString());
        assertEquals(90, preview.get("earliest").getAsInt());
        assertEquals(40, preview.get("latest").getAsInt());
        // Reducing to 4 takes two members, never and older, so both day bounds are older's 90.
        JsonObject reduce = get("/license/test/reduce?count=4").getAsJsonObject();
        assertEquals(2, reduce.get("count").getAsInt());
        assertEquals(90, reduce.get("earliest").getAsInt());
        assertEquals(90, reduce.get("latest").getAsInt());

        settings(true, false, false);
        // With isNotLogin on, never is spared and the two oldest logins go instead.
        JsonObject removed = rest("DELETE", "/license/remove/count?count=4", null).json().getAsJsonObject();
        assertEquals("[\"older\",\"old\"]", removed.get("users").toString());
        assertEquals(new HashSet<>(Arrays.asList("recent", "never", "kept", "vip")), members());
        assertEquals(2, get("/history/userhistory/search?keyword=&actionTypes=FORCE_REMOVE").getAsJsonArray().size());

        // Reducing to 3 of the 4 members takes one, the one who never signed in.
        settings(false, false, false);
        assertEquals(Arrays.asList("never"), host.component(ActivateObjectsService.class).reduceUsersByCount(3));
        assertEquals(new HashSet<>(Arrays.asList("recent", "kept", "vip")), members());
    }

    @Test
    void previewsAnswerZerosWhenNoOneIsToBeRemoved() throws Exception {
        user("only", 5, "licensed");
        settings(false, false, false);
        // One member against targets of 10 and 5 leaves nothing to remove, so count and both day
        // bounds are 0 and the user list is empty.
        JsonObject preview = get("/license/test/remove?count=10&withuser=true").getAsJsonObject();
        JsonObject reduce = get("/license/test/reduce?count=5").getAsJsonObject();
        for (JsonObject answer : new JsonObject[] {preview, reduce}) {
            assertEquals(0, answer.get("count").getAsInt());
            assertEquals(0, answer.get("earliest").getAsInt());
            assertEquals(0, answer.get("latest").getAsInt());
        }
        assertEquals("[]", preview.get("users").toString());
    }
}
