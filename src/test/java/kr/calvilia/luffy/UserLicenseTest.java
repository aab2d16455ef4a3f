/*
 * Exercises the user-level licence calls against the test host: saving and reading the active
 * term, reading and toggling one user's membership of the licence group, the language, date and
 * health calls, and the assign endpoints. For assign, the caller, user, source-group and
 * administrator checks are each tried before the cases that succeed.
 */
package kr.calvilia.luffy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.util.Locale;

import org.junit.jupiter.api.Test;

/** Jobs 13 to 16: active term, one user's licence membership, the small info calls and the assign API. */
class UserLicenseTest extends HostTestBase {

    /**
     * Posts through rest(). When the same request is sent through call() with no caller, it gets
     * 401.
     */
    private static Reply assign(String userId) throws Exception {
        return rest("POST", "/license/assign?userId=" + userId, null);
    }

    @Test
    void activeTermIsStoredAndReturned() throws Exception {
        // Before anything is saved, the active term reads as an empty JSON object.
        assertEquals("{}", rest("GET", "/license/get/active-term", null).body);
        assertEquals("ok", rest("POST", "/license/save/active-term", "{\"activeUserCnt\":\"12\",\"activeUserTerm\":\"30\",\"activeTerm\":true}").body);
        // The saved body comes back exactly as sent, with the counts still as strings.
        assertEquals("{\"activeUserCnt\":\"12\",\"activeUserTerm\":\"30\",\"activeTerm\":true}", rest("GET", "/license/get/active-term", null).body);
    }

    @Test
    void membershipCallsShowAndChangeOneUsersLicence() throws Exception {
        user("u-park", 2, "u-source");
        rest("POST", "/groups/save", "{\"userGroupName\":\"u-source\"}");
        rest("PUT", "/groups/setGroupMapping", "{\"sourceGroup\":\"u-source\",\"targetGroup\":\"licensed\"}");
        assertEquals("\"licensed\"", rest("GET", "/license/target/group", null).body);
        // The second element is licence-group membership: false here, and true once the add below
        // has run.
        assertEquals("[true,false,\"u-park Test\",\"u-park\"]", get("/license/user/group?username=u-park").toString());
        // An empty username is answered with this plain text.
        assertEquals("userName is null", rest("GET", "/license/user/group?username=", null).body);

        // Sent as u-park itself rather than through rest(), the add changes nothing, as the next
        // check shows.
        call("GET", REST + "/license/user/login/test?username=u-park&actionType=add", "u-park", null);
        assertFalse(directory.isMember("u-park", "licensed"));
        assertEquals("add user to canuse group", rest("GET", "/license/user/login/test?username=u-park&actionType=add", null).body);
        assertEquals("[true,true,\"u-park Test\",\"u-park\"]", get("/license/user/group?username=u-park").toString());
        assertEquals("remove user from canuse group", rest("GET", "/license/user/login/test?username=u-park&actionType=out", null).body);
        assertFalse(directory.isMember("u-park", "licensed"));
        // The add and the removal each leave one history entry.
        assertEquals(2, get("/history/userhistory/search?keyword=u-park&actionTypes=ADD&actionTypes=REMOVE").getAsJsonArray().size());
    }

    @Test
    void infoCallsAnswerAndHealthCheckNeedsNoSignIn() throws Exception {
        assertEquals(Locale.getDefault().getLanguage(), rest("GET", "/license/get/getLanguage", null).body);
        assertEquals(200, rest("GET", "/license/sys/date", null).status);
        // The health check answers even with no caller, giving 200 in its JSON body.
        assertEquals(200, call("GET", REST + "/license/healthCheck", null, null).json().getAsJsonObject().get("status").getAsInt());
    }

    @Test
    void assignAddsSourceMembersOnlyAndThenKeepsTheLicenceCount() throws Exception {
        // k1 to k7 fill the licence group and are made with 11 to 17. The drops expected below
        // fall on k7 and k6, the two with the largest numbers.
        for (int i = 1; i <= 7; i++) {
            user("k" + i, 10 + i, "licensed");
        }
        user("a-new", 1, "a-source");
        user("a-react", 1, "a-source");
        user("a-outside", 1);
        directory.setActive("a-react", false);
        rest("POST", "/groups/save", "{\"userGroupName\":\"a-source\"}");
        rest("PUT", "/groups/setGroupMapping", "{\"sourceGroup\":\"a-source\",\"targetGroup\":\"licensed\"}");
        rest("PUT", "/auto-login/keeping-license", "{\"isKeepingLicense\":true}");
        assertEquals("success", rest("PUT", "/auto-login/keeping-license/config", "{\"licenseKeepingCount\":7}").json().getAsJsonObject().get("resultMsg").getAsString());

        // The refusals come in this order: no caller gives 401, an unknown user 404, and a user
        // outside the source group 400.
        assertEquals(401, call("POST", REST + "/license/assign?userId=a-new", null, null).status);
        assertEquals(404, assign("nobody").status);
        assertEquals(400, assign("a-outside").status);
        // k1 is licensed but not in a-source, so it also gets 400. After it joins a-source further
        // down, the same call reports it as already licensed, which shows the source check runs
        // first.
        assertEquals(400, assign("k1").status);

        Reply added = assign("a-new");
        assertEquals("Success Add to Group", added.json().getAsJsonObject().get("description").getAsString());
        // 8 licensed users against a kept count of 7: the two oldest logins go, never the one just added.
        assertTrue(directory.isMember("a-new", "licensed"));
        assertFalse(directory.isMember("k7", "licensed"));
        assertFalse(directory.isMember("k6", "licensed"));
        assertEquals(6, directory.memberNames("licensed").size());
        // The add leaves one AUTO_ADD entry in the history.
        assertEquals(1, get("/history/userhistory/search?keyword=a-new&actionTypes=AUTO_ADD").getAsJsonArray().size());
        directory.addMember("a-source", "k1");
        assertEquals("This User Already in License Group", assign("k1").json().getAsJsonObject().get("description").getAsString());

        // rest() passes the caller check in the calls below, so this 401 comes from adminId k1 not
        // being an administrator.
        Reply noAdmin = rest("POST", "/license/assign-reactivate", "{\"userId\":\"a-react\",\"reactivate\":true,\"adminId\":\"k1\"}");
        assertEquals(401, noAdmin.status);
        // Naming an administrator is not enough: the caller must be one.
        assertEquals(401, call("POST", REST + "/license/assign-reactivate", null, "{\"userId\":\"a-react\",\"reactivate\":true,\"adminId\":\"admin\"}").status);
        assertFalse(directory.isActive("a-react"));
        // Leaving out adminId gives 400 instead.
        assertEquals(400, rest("POST", "/license/assign-reactivate", "{\"userId\":\"a-react\",\"reactivate\":true}").status);
        JsonObject reactivated = rest("POST", "/license/assign-reactivate",
                "{\"userId\":\"a-react\",\"reactivate\":true,\"adminId\":\"admin\"}").json().getAsJsonObject();
        assertEquals("Success Add to Group", reactivated.get("description").getAsString());
        // With an administrator as both caller and adminId, a single call reactivates the user and
        // adds them to the licence group.
        assertTrue(directory.isActive("a-react"));
        assertTrue(directory.isMember("a-react", "licensed"));
    }
}
