/*
 * Exercises the forced reduction to a target count in three calls. A check endpoint comes first,
 * then a DELETE that creates a progress row and returns its id, then a run call that removes
 * members and completes that row. The outcome is checked in the directory, the progress endpoints,
 * the UserHistoryEntity rows tied to the progress id, and system history.
 */
package kr.calvilia.luffy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.HashSet;

import kr.calvilia.luffy.entity.UserHistoryEntity;

import net.java.ao.Query;

import org.junit.jupiter.api.Test;

/** Job 11: the forced reduction with its progress row. */
class ReductionTest extends HostTestBase {

    @Test
    void reductionCutsTheGroupOldestFirstAndRecordsItsProgress() throws Exception {
        user("a-old", 80, "licensed");
        user("b-mid", 20, "licensed");
        user("c-new", 1, "licensed");
        user("d-never", null, "licensed");
        user("e-kept", 99, "licensed");
        rest("POST", "/license/save/excludeTarget", "{\"excludeTargetType\":2,\"excludeTarget\":\"e-kept\"}");
        rest("PUT", "/groups/setGroupMapping", "{\"sourceGroup\":\"\",\"targetGroup\":\"licensed\"}");

        // There are five members, so a target of 6 cuts nobody, and both the check and the create
        // answer "exceed".
        assertEquals("exceed", get("/license/reduce/count/check?count=6").getAsJsonObject().get("resultMsg").getAsString());
        assertEquals("exceed", rest("DELETE", "/license/reduce/count?count=6", null).json().getAsJsonObject().get("resultMsg").getAsString());
        assertEquals("success", get("/license/reduce/count/check?count=3").getAsJsonObject().get("resultMsg").getAsString());

        // This creates only the progress row, in PROCESSING state; nobody is removed until the run
        // call passes its id.
        JsonObject created = rest("DELETE", "/license/reduce/count?count=3", null).json().getAsJsonObject();
        int id = created.get("id").getAsInt();
        assertEquals("PROCESSING", get("/license/reduce/progress").getAsJsonObject().get("jobStatus").getAsString());

        // With exclude=true, e-kept stays as an exclude target. Reducing five members to three
        // removes a-old and b-mid and leaves c-new, d-never and e-kept.
        assertEquals("\"progress...\"", rest("DELETE", "/license/reduce/count/run?count=3&exclude=true&id=" + id, null).body);

        assertEquals(new HashSet<>(Arrays.asList("c-new", "d-never", "e-kept")), new HashSet<>(directory.memberNames("licensed")));
        JsonObject progress = get("/license/reduce/progress/" + id).getAsJsonObject();
        assertEquals("COMPLETE", progress.get("jobStatus").getAsString());
        // total counts the members removed, here two.
        assertEquals(2, progress.get("total").getAsInt());
        assertEquals(100.0, progress.get("progressedPercentage").getAsDouble());
        assertEquals(id, get("/license/reduce/progress").getAsJsonObject().get("id").getAsInt());

        UserHistoryEntity[] rows = host.component(ActiveObjects.class).find(UserHistoryEntity.class, Query.select().where("PROGRESS_ID = ?", id));
        assertEquals(2, rows.length);
        // Rows are written as FORCE_REMOVE and credited to the admin who made the call.
        assertEquals("FORCE_REMOVE", rows[0].getHistoryType());
        assertEquals("admin", rows[0].getCreatedBy());
        String logged = get("/systemHistory/search?actionTypes=FORCE_REMOVE_EXECUTE").toString();
        assertEquals(true, logged.contains("2 users"), logged);
    }
}
