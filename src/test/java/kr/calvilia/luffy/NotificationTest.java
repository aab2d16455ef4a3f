/*
 * Stores notification targets and the alert schedule over REST, then checks them through the
 * search, autocomplete and system-history endpoints. As these tests use them, type 1 is a group,
 * type 2 a user name and type 3 an email address. The last test seeds licensed members, sets a
 * limit and runs the count check both on demand and through the scheduler. It reads what was sent
 * from the mail files and the NOTIFICATION_EXECUTE history.
 */
package kr.calvilia.luffy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobId;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import kr.calvilia.luffy.jobs.UserCountJob;

import org.junit.jupiter.api.Test;

/** Jobs 17 to 19 and 26: notification targets, the schedule, and the mail when the count reaches the limit. */
class NotificationTest extends HostTestBase {

    /**
     * Builds the JSON by plain concatenation, so target must not contain quotes or backslashes.
     */
    private static String target(int type, String target) {
        return "{\"notificationType\":" + type + ",\"notificationTarget\":\"" + target + "\"}";
    }

    @Test
    void targetsAreStoredOnceSearchedAndRemoved() throws Exception {
        user("n-bella", 1, "licensed");
        assertEquals("[]", rest("POST", "/notification/save/noti", target(3, "n-ops@example.com")).body);
        // Saving the same type and target again answers "existed" and stores nothing new.
        assertEquals("[\"existed\"]", rest("POST", "/notification/save/noti", target(3, "n-ops@example.com")).body);
        rest("POST", "/notification/save/noti", target(2, "n-bella"));
        assertEquals("[{\"notificationType\":3,\"notificationTarget\":\"n-ops@example.com\"}]", get("/notification/get/list?searchType=3").toString());
        assertEquals("false", rest("GET", "/notification/get/notification", null).body);
        // Autocomplete matches a prefix of stored addresses. With no match it answers a
        // one-element list holding "No Matches" rather than an empty list.
        assertEquals("[\"n-ops@example.com\"]", get("/notification/email/autocomplete?email=n-ops").toString());
        assertEquals("[\"No Matches\"]", get("/notification/email/autocomplete?email=zz").toString());
        assertEquals("[\"n-ops@example.com\"]", get("/notification/search/email?email=n-ops@example.com").toString());
        // User lookups match name prefixes against the directory, where n-bella exists through the
        // user call above.
        assertEquals("[\"n-bella\"]", get("/notification/search/user?userName=n-b").toString());
        assertEquals("[\"n-bella\"]", get("/notification/UserCheck?userName=n-b").toString());
        assertEquals("[\"No Matches\"]", get("/notification/UserCheck?userName=zz").toString());
        assertEquals("[\"n-bella\"]", get("/notification/username?username=n-bel").toString());

        assertEquals("[\"success\"]", rest("POST", "/notification/remove/noti", target(3, "n-ops@example.com")).body);
        // Removing a target that is already gone answers "failed".
        assertEquals("[\"failed\"]", rest("POST", "/notification/remove/noti", target(3, "n-ops@example.com")).body);
        JsonArray history = get("/systemHistory/search?actionTypes=SETTING_CHANGE").getAsJsonArray();
        // There are three rows: the two saves that stored something and the successful remove. The
        // duplicate save and the failed remove write nothing, and the remove, as the newest, sits
        // at index 0.
        assertEquals(3, history.size());
        assertTrue(history.get(0).getAsJsonObject().get("attributes").getAsString().contains("\"action\":\"remove\""));
    }

    @Test
    void emailSearchAnswersOnlyTheStoredAddressAsked() throws Exception {
        rest("POST", "/notification/save/noti", target(3, "ops@example.org"));
        rest("POST", "/notification/save/noti", target(3, "audit@example.org"));
        // Search needs the exact stored address, so another address in the same domain, or an
        // empty one, finds nothing.
        assertEquals("[\"No Matches\"]", get("/notification/search/email?email=x@example.org").toString());
        assertEquals("[\"ops@example.org\"]", get("/notification/search/email?email=ops@example.org").toString());
        assertEquals("[\"No Matches\"]", get("/notification/search/email?email=").toString());
    }

    @Test
    void scheduleIsStoredScheduledWhenInUseAndLogged() throws Exception {
        // Saved with inUse false, the settings are stored but no job is scheduled, hence the null
        // job details below.
        rest("POST", "/notification/save/notification", "{\"inUse\":false,\"scheduleHour\":9,\"scheduleInterval\":1,\"notiLimit\":3}");
        assertEquals(3, get("/notification/get/notiSetup").getAsJsonObject().get("notiLimit").getAsInt());
        assertEquals(3, get("/notification/get/notificationSettings").getAsJsonArray().get(0).getAsInt());
        SchedulerService scheduler = host.component(SchedulerService.class);
        JobId job = JobId.of(UserCountJob.class.getName());
        assertEquals(null, scheduler.getJobDetails(job));

        // Interval 30 is monthly and day "L" is the last day of the month, giving "0 0 7 L * ?".
        rest("POST", "/notification/save/notiSetup", "{\"inUse\":true,\"scheduleHour\":7,\"scheduleInterval\":30,\"scheduleDay\":\"L\",\"notiLimit\":4}");
        assertEquals("0 0 7 L * ?", scheduler.getJobDetails(job).getSchedule().getCronExpression());
        JsonObject logged = get("/systemHistory/search?actionTypes=SETTING_CHANGE").getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("noti.setup.schedule.change", logged.get("actionDKey").getAsString());
        String attributes = logged.get("attributes").getAsString();
        assertTrue(attributes.contains("\"value\":\"07:00\"") && attributes.contains("\"value\":\"Monthly\"")
                && attributes.contains("\"value\":\"Last day of the month\"") && attributes.contains("\"value\":\"4 users\""), attributes);

        // A body with only inUse switches it off, and the row written is an in-use change rather
        // than a schedule change.
        rest("PUT", "/notification/save/notiSetup", "{\"inUse\":false}");
        assertFalse(get("/notification/get/notiSetup").getAsJsonObject().get("inUse").getAsBoolean());
        assertEquals("noti.setup.inuse.change", get("/systemHistory/search?actionTypes=SETTING_CHANGE").getAsJsonArray()
                .get(0).getAsJsonObject().get("actionDKey").getAsString());
    }

    @Test
    void reachingTheLimitMailsEveryTargetAndLogsThem() throws Exception {
        // r-one and r-two belong to r-admins, which is stored below as a group target.
        user("r-one", 1, "licensed", "r-admins");
        user("r-two", 1, "licensed", "r-admins");
        user("r-three", 1, "licensed");
        rest("POST", "/notification/save/noti", target(1, "r-admins"));
        rest("POST", "/notification/save/noti", target(2, "r-three"));
        rest("POST", "/notification/save/noti", target(3, "r-ops@example.com"));
        rest("POST", "/notification/save/notiSetup", "{\"inUse\":true,\"scheduleHour\":7,\"scheduleInterval\":1,\"notiLimit\":4}");
        // Mails are counted from this point, so the checks do not depend on any mail written
        // earlier.
        int before = mails().size();

        // Three licensed members against a limit of 4 gives a false result and no mail.
        JsonObject under = get("/notification/run/job").getAsJsonObject();
        assertFalse(under.get("result").getAsBoolean());
        assertEquals(before, mails().size());

        user("r-four", 1, "licensed");
        // A fourth member reaches the limit of 4, so this run sends one mail.
        assertTrue(get("/notification/run/job").getAsJsonObject().get("result").getAsBoolean());
        List<String> mails = mails();
        assertEquals(before + 1, mails.size());
        String mail = mails.get(mails.size() - 1);
        for (String address : new String[] {"r-one@example.com", "r-two@example.com", "r-three@example.com", "r-ops@example.com"}) {
            // One mail carries every recipient on its first line. The group target expands to its
            // two members' addresses, the user target gives r-three's address, and the plain
            // address is added as is.
            assertTrue(mail.split("\n")[0].contains(address), mail);
        }
        assertTrue(mail.contains("Subject: [Confluence] Licensed user count alert"), mail);
        // The mail body shows the current count, 4.
        assertTrue(mail.contains("<strong style=\"color:#0052cc;\">4</strong>"), mail);

        JsonObject sent = get("/systemHistory/search?actionTypes=NOTIFICATION_EXECUTE").getAsJsonArray().get(0).getAsJsonObject();
        // There is one log per stored target, three in all, not one per address.
        assertEquals(3, sent.getAsJsonArray("ntfTrgLogs").size());
        JsonArray targets = get("/systemHistory/notification/target?id=" + sent.get("id").getAsInt()).getAsJsonArray();
        assertEquals("Group", targets.get(0).getAsJsonObject().get("notificationType").getAsString());
        assertEquals("r-admins", targets.get(0).getAsJsonObject().get("notificationTarget").getAsString());

        // Job 26: the scheduled notification runs the same way.
        host.component(SchedulerService.class).runJob(JobId.of(UserCountJob.class.getName()));
        // The scheduled run finds the count still at the limit and sends a second mail.
        assertEquals(before + 2, mails().size());
    }
}
