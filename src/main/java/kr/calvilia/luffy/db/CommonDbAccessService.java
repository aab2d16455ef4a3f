/*
 * Reads user and group statistics from the host database. Each public method takes SQL text from
 * QueryLoader, fills in placeholders or picks a database-specific variant, binds parameters in
 * order, and runs them through a fresh read-only QueryExecutor. Result column names arrive
 * lowercased, so every lookup uses lowercase keys. Group names come from
 * activateObjectsService.getGroupList. Query failures inside QueryExecutor are logged there and
 * surface here as empty results, which getGroupUserCount turns into zero and getUserGroupsInfo
 * into an empty map.
 */
package kr.calvilia.luffy.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import kr.calvilia.luffy.entity.GroupListEntity;
import kr.calvilia.luffy.services.ActivateObjectsService;
import kr.calvilia.luffy.utils.DateUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class CommonDbAccessService {
    private static final Logger log = LoggerFactory.getLogger(CommonDbAccessService.class);

    private final ActivateObjectsService activateObjectsService;

    @Inject
    public CommonDbAccessService(ActivateObjectsService activateObjectsService){
        this.activateObjectsService = activateObjectsService;
    }

    /**
     * Counts all active users in one aggregate row. The USER_COUNT alias is read back as
     * user_count because QueryExecutor lowercases keys. toString followed by parseInt copes with
     * driver-specific numeric types such as Long or BigDecimal.
     */
    public int getTotalUserCount(){
        String query = QueryLoader.getTotalUserCount();
        QueryExecutor queryExecutor = new QueryExecutor();
        List<Map<String, Object>> results = queryExecutor.executeQuery(query, new ArrayList<>());
        Object obj = results.get(0).get("user_count");
        return Integer.parseInt(obj.toString());

    }

    public Map<String, Object> getUserGroupsInfo() {
        List<String> groupNames = getParamGroupNames();

        // Adds one "?" for each group name, so three names give "?, ?, ?". The names themselves
        // are bound as parameters in the same order and are never spliced into the SQL.
        String inClause = groupNames.stream()
                .map(s -> "?")
                .collect(Collectors.joining(", "));

        String query = QueryLoader.getTotalUserCountByGroups().replace("{IN_VALUES}", inClause);
        List<Object> params = new ArrayList<>(groupNames);

        QueryExecutor queryExecutor = new QueryExecutor();
        List<Map<String, Object>> results = queryExecutor.executeQuery(query, params);

        // The map stays empty when no row comes back. Otherwise it holds the comma-joined names
        // and the count of distinct active users across all listed groups, so a user in two groups
        // counts once.
        Map<String, Object> resultMap = new HashMap<>();
        if(results.size() > 0){
            Object obj = results.get(0).get("user_count");
            resultMap.put("userGroupsNames", String.join(", ", groupNames));
            resultMap.put("userGroupsCount", Integer.parseInt(obj.toString()));
        }

        return resultMap;
    }

    /**
     * Returns total_users, which counts distinct members of the group whether active or not. A
     * group with no members, or a name that matches no group, produces no row and yields 0.
     */
    public int getGroupUserCount(String targetGroup){
        String query = QueryLoader.getGroupUserCount();
        List<Object> params = new ArrayList<>();
        params.add(targetGroup);

        QueryExecutor queryExecutor = new QueryExecutor();
        List<Map<String, Object>> results = queryExecutor.executeQuery(query, params);
        int count = 0;
        if(results.size() > 0){
            Object totalUsersCount = results.get(0).get("total_users");
            count = Integer.parseInt(totalUsersCount.toString());
        }
        return count;
    }

    /**
     * With excludeNoLoginUsers true, only users whose latest login is on or before the cutoff are
     * counted. Otherwise, every member not logged in after the cutoff is counted, including
     * members with no login record.
     */
    public int getRemoveUserInfo(String canuseGroup, int days, boolean excludeNoLoginUsers) throws Exception {
        // This is fetched before the try block, so the figure includes inactive members as well as
        // active ones.
        int totalCount = getGroupUserCount(canuseGroup);
        List<Object> params = new ArrayList<>();
        int removeCount = 0;

        try{
            params.add(canuseGroup); //라이선스 그룹명
            String daysAgoDate = DateUtils.calcDateByLastLoginDays(days);

            // 쿼리의 네 가지 날짜 비교에 같은 기준 날짜를 바인딩
            for(int i = 0; i <4 ; i++){
                params.add(daysAgoDate);
            }

            QueryExecutor queryExecutor = new QueryExecutor();
            // The lowercased, trimmed product name selects the CAST variant in QueryLoader.
            String query = QueryLoader.getRemoveUserCount(queryExecutor.getDatabaseName().toLowerCase().trim());
            List<Map<String, Object>> results = queryExecutor.executeQuery(query, params);

            if(results.size() > 0){
                Object activeUserOver = results.get(0).get("activeusersover");
                Object activeUserUnder = results.get(0).get("activeusersunder");

                int activeUserOverCnt = Integer.parseInt(activeUserOver.toString());
                int activeUserUnderCnt = Integer.parseInt(activeUserUnder.toString());

                // Example: 50 members, 30 logged in after the cutoff, 12 on or before it and 8
                // never. With the flag the result is 12; without it the result is 50 - 30 = 20,
                // which is the 12 plus the 8 who never logged in.
                if(excludeNoLoginUsers){  //기록없는 인원을 삭제 목록에서 뺌 (exclude = 제외)
                    removeCount = activeUserOverCnt; //삭제조건에 해당하는 사람만 결과값
                }else{
                    removeCount = totalCount - activeUserUnderCnt;  //(totalCount)현재 인원 - (유지대상자)기준날짜 이내사람 인원
                }
            }
        }catch(Exception e){
            // Any failure is logged and the method returns 0 instead of propagating the exception.
            log.error("getRemoveUserInfo error", e);
        }

        return removeCount;
    }

    /**
     * Candidate usernames come from the list query and are then passed through
     * activateObjectsService.filterRemoveUsersByExcludeEntity, whose result is returned.
     */
    public List<String> getRemoveUserListInfo(String canuseGroup, int days, boolean excludeNoLoginUsers) throws Exception {
        List<Object> params = new ArrayList<>();
        List<String> removeUserList = new ArrayList<>();
        List<String> filteredRemoveUserList = new ArrayList<>();

        try{
            String daysAgoDate = DateUtils.calcDateByLastLoginDays(days);
            // Bound in this order to match the query's two placeholders: group name first, then
            // the cutoff date.
            params.add(canuseGroup);
            params.add(daysAgoDate);

            QueryExecutor queryExecutor = new QueryExecutor();
            // When the flag is false, users with no login record are added through an OR on the
            // HAVING clause.
            String query = QueryLoader.getRemoveUserList(queryExecutor.getDatabaseName().toLowerCase().trim(),excludeNoLoginUsers);
            List<Map<String, Object>> results = queryExecutor.executeQuery(query, params);

            results.forEach(result -> {
                Object username = result.get("user_name");
                removeUserList.add(username.toString());
            });

            // Assigned last, so any earlier exception leaves the empty list that was initialised
            // above.
            filteredRemoveUserList = activateObjectsService.filterRemoveUsersByExcludeEntity(removeUserList);

        }catch(Exception e){
            log.error("getRemoveUserListInfo error", e);
        }
        return filteredRemoveUserList;
    }

    /**
     * Returns raw rows keyed user_count and group_name, one for each listed group that exists.
     * Groups with no active members are included with a count of 0, and rows are ordered by
     * highest count first.
     */
    public List<Map<String, Object>> getGroupMappingList() {
        List<String> groupNames = getParamGroupNames();
        String inClause = groupNames.stream()
                .map(s -> "?")
                .collect(Collectors.joining(", "));

        String query = QueryLoader.getUserCountsByGroups().replace("{IN_VALUES}", inClause);
        List<Object> params = new ArrayList<>(groupNames);

        QueryExecutor queryExecutor = new QueryExecutor();
        return queryExecutor.executeQuery(query, params);
    }

    // 그룹 명
    private List<String> getParamGroupNames() {
        // Skips entries whose name equals "N". A null array from the service yields an empty list.
        GroupListEntity[] entities = activateObjectsService.getGroupList();
        List<String> groupNames = new ArrayList<>();

        if(entities != null){
            for (GroupListEntity entity : entities) {
                if(!Objects.equals(entity.getUserGroupName(), "N")){
                    log.debug("groupname :" + entity.getUserGroupName());
                    groupNames.add(entity.getUserGroupName());
                }
            }
        }

        return groupNames;
    }

    /**
     * Returns the active members of licenseGroup with their latest login, oldest first. When
     * excludeNotLogin is true, members with no login record are dropped.
     */
    public List<Map<String, Object>> getLastLoginInfoList(boolean excludeNotLogin, String licenseGroup) {
        String query = QueryLoader.getLastLoginInfoList(excludeNotLogin);

        List<Object> params = new ArrayList<>();
        params.add(licenseGroup);

        QueryExecutor queryExecutor = new QueryExecutor();
        return queryExecutor.executeQuery(query, params);
    }

}
