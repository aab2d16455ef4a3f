/*
 * Exercises the group REST endpoints: prefix and exact group search, mapping of source and target
 * groups, membership statistics, the stored list of user groups, and the tools that create groups
 * and copy members. Several endpoints report the outcome in the JSON body rather than the HTTP
 * status. Group saves answer "00" when accepted and "99" for an unknown or duplicate group.
 * Searches with no result answer a one-element list, "No Matches".
 */
package kr.calvilia.luffy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

/** Jobs 3 to 7: group search, mapping, statistics, the user-group list and the group tools. */
class GroupResourceTest extends HostTestBase {

    @Test
    void searchesFindGroupsAndUsersOrSayNoMatches() throws Exception {
        user("g-ann", 1, "g-team", "licensed");
        // search matches a name prefix (g-te), checkGroupMatch only the whole name (g-tea fails),
        // and GroupCheck is queried with patterns ending in .*.
        assertEquals("[\"g-team\"]", get("/groups/search?search=g-te").toString());
        assertEquals("[\"No Matches\"]", get("/groups/search?search=nothing").toString());
        assertEquals("[\"g-team\"]", get("/groups/checkGroupMatch?search=g-team").toString());
        assertEquals("[\"No Matches\"]", get("/groups/checkGroupMatch?search=g-tea").toString());
        assertEquals("[\"g-team\"]", get("/license/GroupCheck?groupName=g-t.*").toString());
        assertEquals("[\"No Matches\"]", get("/license/GroupCheck?groupName=zz.*").toString());

        // The mapping is set before the username search, and the test relies on that to find
        // g-ann.
        rest("PUT", "/groups/setGroupMapping", "{\"sourceGroup\":\"g-team\",\"targetGroup\":\"licensed\"}");
        assertTrue(get("/groups/search/username?username=g-a").toString().contains("\"g-ann\""));
        assertEquals("[\"No Matches\"]", get("/groups/search/username?username=zz").toString());
    }

    @Test
    void groupMappingStoresKnownGroupsAndTheAdministrator() throws Exception {
        user("m-user", 1, "m-source");
        // m-source exists and answers 00 under souceGroup, and the missing m-nothing answers 99.
        // The source is still stored, as the next line checks.
        JsonObject mapped = rest("PUT", "/groups/setGroupMapping", "{\"sourceGroup\":\"m-source\",\"targetGroup\":\"m-nothing\"}").json().getAsJsonObject();
        assertEquals("00", mapped.get("souceGroup").getAsString());
        assertEquals("99", mapped.get("targetGroup").getAsString());
        assertEquals("m-source", get("/license").getAsJsonObject().get("sourceGroup").getAsString());
        // The mapping call also records the signed-in administrator under a global Bandana key.
        assertEquals("admin", host.component(com.atlassian.bandana.BandanaManager.class).getValue(
                com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext.GLOBAL_CONTEXT, "kr.calvilia.luffy.entity.admin.user"));

        // The plain target and source endpoints echo the raw body back and overwrite the mapping
        // set above. An empty body is refused with 500.
        assertEquals("m-target", rest("POST", "/groups/target", "m-target").body);
        assertEquals("m-source2", rest("POST", "/groups/source", "m-source2").body);
        JsonObject license = get("/license").getAsJsonObject();
        assertEquals("m-target", license.get("targetGroup").getAsString());
        assertEquals("m-source2", license.get("sourceGroup").getAsString());
        assertEquals(500, rest("POST", "/groups/target", "").status);
    }

    @Test
    void statisticsCountMembersAndStoreTheCountWithTheDate() throws Exception {
        user("st-a", 1, "st-source", "st-target");
        user("st-b", 1, "st-source");
        // st-a is active and in both groups, while st-b is inactive and only in the source. The
        // expected counts are source 2 and canuse 1, and both are saved into /license with the day
        // of the source count.
        directory.setActive("st-b", false);
        rest("PUT", "/groups/setGroupMapping", "{\"sourceGroup\":\"st-source\",\"targetGroup\":\"st-target\"}");

        JsonObject source = get("/groups/stat/source").getAsJsonObject();
        assertEquals(2, source.get("count").getAsInt());
        JsonObject canuse = get("/groups/stat/canuse").getAsJsonObject();
        assertEquals(1, canuse.get("count").getAsInt());
        JsonObject license = get("/license").getAsJsonObject();
        assertEquals(2, license.get("countSourceGroup").getAsInt());
        assertEquals(source.get("day").getAsString(), license.get("countSourceDate").getAsString());
        assertEquals(1, license.get("countCanuseGroup").getAsInt());
    }

    @Test
    void userGroupListAddsOnceCountsActiveMembersAndRemoves() throws Exception {
        user("l-a", 1, "l-one");
        user("l-b", 1, "l-one");
        directory.setActive("l-b", false);
        directory.createGroup("l-empty");
        // The first save of l-one answers 00. A second save of the same name, and a group that
        // does not exist, both answer 99, so l-one is listed once.
        assertEquals("00", rest("POST", "/groups/save", "{\"userGroupName\":\"l-one\"}").json().getAsJsonObject().get("souceGroup").getAsString());
        assertEquals("99", rest("POST", "/groups/save", "{\"userGroupName\":\"l-one\"}").json().getAsJsonObject().get("souceGroup").getAsString());
        assertEquals("99", rest("POST", "/groups/save", "{\"userGroupName\":\"l-unknown\"}").json().getAsJsonObject().get("souceGroup").getAsString());
        rest("POST", "/groups/save", "{\"userGroupName\":\"l-empty\"}");

        // l-one is listed first with user_count 1, not 2, because l-b is inactive. The empty group
        // shows 0.
        JsonArray listed = get("/groups/source").getAsJsonArray();
        assertEquals(2, listed.size());
        assertEquals("l-one", listed.get(0).getAsJsonObject().get("group_name").getAsString());
        assertEquals(1, listed.get(0).getAsJsonObject().get("user_count").getAsInt());
        assertEquals(0, listed.get(1).getAsJsonObject().get("user_count").getAsInt());

        assertEquals(200, rest("POST", "/groups/del", "{\"userGroupName\":\"l-one\"}").status);
        // After deletion only l-empty remains, serialised with user_count before group_name.
        assertEquals("[{\"user_count\":0,\"group_name\":\"l-empty\"}]", get("/groups/source").toString());
    }

    @Test
    void groupToolsCreateCountAndMoveMembers() throws Exception {
        user("t-a", 1, "t-one");
        user("t-b", 1, "t-one", "t-two");
        user("t-c", 1, "t-two");
        assertEquals("{\"name\":\"t-dest\"}", rest("POST", "/groups/group", "t-dest").body);
        // Creating a group that already exists answers 400.
        assertEquals(400, rest("POST", "/groups/group", "t-dest").status);

        // t-b belongs to both sources, yet the reply has three elements and t-dest three distinct
        // members, so a shared member is added once.
        JsonArray moved = rest("POST", "/groups/move/group", "{\"sourceGroup\":[\"t-one\",\"t-two\"],\"destiGroup\":\"t-dest\"}").json().getAsJsonArray();
        assertEquals(3, moved.size());
        assertEquals(new HashSet<>(Arrays.asList("t-a", "t-b", "t-c")), new HashSet<>(directory.memberNames("t-dest")));
        // The size comes back as the string "3", not as a number.
        assertEquals("[{\"size\":\"3\",\"group\":\"t-dest\"}]", get("/groups/group/member/count?groupName=t-dest").toString());
        // Counting an unknown group, or moving from an empty source list, is refused with 400.
        assertEquals(400, rest("GET", "/groups/group/member/count?groupName=t-unknown", null).status);
        assertEquals(400, rest("POST", "/groups/move/group", "{\"sourceGroup\":[],\"destiGroup\":\"t-dest\"}").status);

        // move/user adds the named user to a group called active, which must exist first. It
        // answers Done on success and something else for an unknown user. It answers 403 when a
        // non-administrator signs in, and active stays unchanged.
        directory.createGroup("active");
        assertEquals("Done", rest("GET", "/groups/move/user?userName=t-a", null).body);
        assertEquals(new ArrayList<>(Arrays.asList("t-a")), directory.memberNames("active"));
        assertFalse(rest("GET", "/groups/move/user?userName=t-nobody", null).body.equals("Done"));
        assertEquals(403, call("GET", REST + "/groups/move/user?userName=t-b", "t-a", null).status);
        assertEquals(new ArrayList<>(Arrays.asList("t-a")), directory.memberNames("active"));
    }
}
