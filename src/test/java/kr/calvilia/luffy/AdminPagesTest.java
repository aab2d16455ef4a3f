/*
 * Checks that each of the seven admin servlet pages answers 200 with the unlicensed message, both
 * for the administrator and for an ordinary user. It then checks that the report page renders its
 * form.
 */
package kr.calvilia.luffy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 2: the admin pages, with the licence stand-in that always refuses. */
class AdminPagesTest extends HostTestBase {

    @Test
    void everyAdminPageShowsTheLicenceMessageAndTheReportPageRenders() throws Exception {
        user("p-user", 1, "licensed");
        for (String page : new String[] {"summary", "group", "notification", "remove", "log", "auto-login", "license"}) {
            for (String signedIn : new String[] {"admin", "p-user"}) {
                Reply reply = call("GET", "/plugins/servlet/luffy/" + page, signedIn, null);
                assertEquals(200, reply.status, page);
                assertTrue(reply.body.contains("Unlicensed."), page + " as " + signedIn + ": " + reply.body);
            }
        }
        Reply report = call("GET", "/plugins/servlet/luffy/report", "admin", null);
        // The relative action climbs three levels from /plugins/servlet/luffy/report to the
        // context root, then enters rest/luffy/1.0/report.
        assertTrue(report.body.contains("<form action=\"../../../rest/luffy/1.0/report\""), report.body);
    }
}
