/*
 * Builds three members of d-source, two of them also in licensed, maps d-source to licensed, saves
 * it as a user group, and sets a removal rule and two e-mail notification targets. It then reads
 * the four dashboard endpoints. The data helper fails unless resultCode is 200 and returns the
 * resultData object.
 */
package kr.calvilia.luffy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

/** Job 20: the dashboard's figures. */
class DashboardTest extends HostTestBase {

    private static JsonObject data(String path) throws Exception {
        JsonObject result = get(path).getAsJsonObject();
        assertEquals(200, result.get("resultCode").getAsInt(), result.toString());
        return result.getAsJsonObject("resultData");
    }

    @Test
    void dashboardShowsDirectoryAndSettingFigures() throws Exception {
        user("d-one", 1, "licensed", "d-source");
        user("d-two", 50, "licensed", "d-source");
        user("d-three", null, "d-source");
        rest("PUT", "/groups/setGroupMapping", "{\"sourceGroup\":\"d-source\",\"targetGroup\":\"licensed\"}");
        rest("POST", "/groups/save", "{\"userGroupName\":\"d-source\"}");
        rest("PUT", "/license/control", "{\"lastLogin\":30,\"deactiveScheduleHour\":1,\"deactiveScheduleInterval\":1,\"targetGroup\":\"licensed\"}");
        rest("POST", "/notification/save/noti", "{\"notificationType\":3,\"notificationTarget\":\"d1@example.com\"}");
        rest("POST", "/notification/save/noti", "{\"notificationType\":3,\"notificationTarget\":\"d2@example.com\"}");

        JsonObject limit = data("/dashboard/get/licenseLimit");
        // countLicense is 2 because d-one and d-two are in licensed; maximumNumberOfUsers matches
        // the host tier of 10.
        assertEquals(2, limit.get("countLicense").getAsInt());
        assertEquals(10, limit.get("maximumNumberOfUsers").getAsInt());
        JsonObject registered = data("/dashboard/get/registeredUsers");
        assertEquals(directory.users().size(), registered.get("countRegisterUsers").getAsInt());

        JsonObject mapping = data("/dashboard/get/groupMapping");
        assertEquals("d-source", mapping.get("userGroupsNames").getAsString());
        // userGroupsCount counts all three d-source members, including d-three, who was created
        // with null in place of the number. The licence group count stays 2.
        assertEquals(3, mapping.get("userGroupsCount").getAsInt());
        assertEquals(2, mapping.getAsJsonObject("licenseGroup").get("count").getAsInt());

        JsonObject schedule = data("/dashboard/get/scheduleSettings");
        assertEquals(1, schedule.get("removeUsersCount").getAsInt());
        // The expected value is the first saved address followed by _1; the second address does
        // not appear.
        assertEquals("d1@example.com_1", schedule.get("notiOtherEmailInfo").getAsString());
    }
}
