/*
 * Writes history through the login test endpoint and the settings endpoints, then reads it back
 * through the list, search and CSV export endpoints. Along the way it checks ordering, translated
 * labels, filters and column layout.
 */
package kr.calvilia.luffy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

/** Jobs 22 and 23: the user and system history, their search filters and CSV exports. */
class HistoryTest extends HostTestBase {

    /**
     * Adding 86400000 ms (24 × 60 × 60 × 1000) gives the same clock time one day later. Used as
     * both ends of the range, this date must match no row written now.
     */
    private static final String TOMORROW = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 86400000L));

    @Test
    void userHistoryListsSearchesAndExportsRowsWrittenByTheJobs() throws Exception {
        user("h-kim", 1, "h-source");
        user("h-lee", 1, "h-source");
        rest("PUT", "/groups/setGroupMapping", "{\"sourceGroup\":\"h-source\",\"targetGroup\":\"licensed\"}");
        // Two add logins and one out give three rows. The newest, h-kim's removal, comes first and
        // is labelled Removed.
        rest("GET", "/license/user/login/test?username=h-kim&actionType=add", null);
        rest("GET", "/license/user/login/test?username=h-lee&actionType=add", null);
        rest("GET", "/license/user/login/test?username=h-kim&actionType=out", null);

        JsonArray all = get("/history/userhistory").getAsJsonArray();
        assertEquals(3, all.size());
        JsonObject newest = all.get(0).getAsJsonObject();
        assertEquals("Removed", newest.get("historyType").getAsString());
        assertEquals("admin", newest.get("createdBy").getAsString());

        // The keyword matches user names and, as lee@example shows, e-mail addresses. Several
        // actionTypes parameters widen the filter: h-kim has two rows, h- with REMOVE has one, and
        // lee with ADD or REMOVE has one.
        assertEquals(2, get("/history/userhistory/search?keyword=h-kim&actionTypes=ALL").getAsJsonArray().size());
        assertEquals(1, get("/history/userhistory/search?keyword=h-&actionTypes=REMOVE").getAsJsonArray().size());
        assertEquals(1, get("/history/userhistory/search?keyword=lee@example&actionTypes=ADD&actionTypes=REMOVE").getAsJsonArray().size());
        assertEquals(0, get("/history/userhistory/search?keyword=&actionTypes=ALL&beforeDate=" + TOMORROW + "&afterDate=" + TOMORROW).getAsJsonArray().size());
        // A date that is not in yyyy-MM-dd form makes the search fail with 500 rather than being
        // ignored.
        assertEquals(500, rest("GET", "/history/userhistory/search?keyword=&actionTypes=ALL&beforeDate=yesterday", null).status);

        // The export numbers rows from 1, newest first, writes the translated status and ends each
        // row with the actor. Only h-kim's two rows follow the header.
        Reply csv = rest("GET", "/history/userhistory/export/csv?keyword=h-kim&actionTypes=ALL", null);
        String[] lines = csv.body.split("\n");
        assertEquals("No.,User name,E-mail,Status,Date,By", lines[0]);
        assertTrue(lines[1].startsWith("1,h-kim,h-kim@example.com,Removed,"), lines[1]);
        assertTrue(lines[2].startsWith("2,h-kim,h-kim@example.com,Added,") && lines[2].endsWith(",admin"), lines[2]);
        assertEquals(3, lines.length);
    }

    @Test
    void systemHistoryTranslatesFiltersAndExportsRows() throws Exception {
        // One exclude-target save and one auto-login switch give two rows. The switch, written
        // second, is listed first.
        rest("POST", "/license/save/excludeTarget", "{\"excludeTargetType\":1,\"excludeTarget\":\"h-group\"}");
        rest("PUT", "/auto-login/", "{\"isAutoLogin\":true}");

        JsonArray all = get("/systemHistory").getAsJsonArray();
        assertEquals(2, all.size());
        JsonObject autoLogin = all.get(0).getAsJsonObject();
        assertEquals("Auto login switched", autoLogin.get("logStatus").getAsString());
        assertEquals("Auto login was switched on or off.", autoLogin.get("logSummary").getAsString());
        // attributes is a JSON string, not an array. Each element holds the translated name, an
        // HTML lozenge for a boolean value, the key and the dataType.
        assertEquals("[{\"name\":\"Auto login in use\",\"value\":\"<span class=\\\"aui-lozenge aui-lozenge-success\\\">True<\\/span>\","
                + "\"key\":\"auto.login.inuse\",\"dataType\":\"boolean\"}]", autoLogin.get("attributes").getAsString());

        JsonArray excluded = get("/systemHistory/search?actionTypes=EXCLUDE_TARGET_SETTING_CHANGE").getAsJsonArray();
        assertEquals(1, excluded.size());
        assertEquals("admin", excluded.get(0).getAsJsonObject().get("createdBy").getAsString());
        assertEquals(0, get("/systemHistory/search?actionTypes=ALL&beforeDate=" + TOMORROW + "&afterDate=" + TOMORROW).getAsJsonArray().size());

        String[] lines = rest("GET", "/systemHistory/export/csv?actionTypes=SETTING_CHANGE", null).body.split("\n");
        assertEquals("No.,Type,Summary,Date,By,Details", lines[0]);
        // In CSV the details column is quoted and holds plain text such as "Auto login in use:
        // true" followed by a line break. Splitting on \n therefore leaves the closing quote alone
        // on the next line.
        assertTrue(lines[1].startsWith("1,Setting change,Auto login was switched on or off.,") && lines[1].endsWith(",admin,\"Auto login in use: true"), lines[1]);
        assertEquals("\"", lines[2]);
    }
}
