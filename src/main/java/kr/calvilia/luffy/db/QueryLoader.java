/*
 * Builds SQL strings over the cwd_user, cwd_membership and cwd_group tables, joining user_mapping
 * and logininfo where last-login dates are needed; no method here runs a query. Text containing
 * {IN_VALUES} must have that token replaced by the caller with a list of placeholders before
 * execution. The two removal queries take the lowercased product name and switch CAST ... AS
 * DATETIME to AS TIMESTAMP for H2, Oracle and PostgreSQL. Callers read unquoted aliases such as
 * USER_COUNT in lowercase after QueryExecutor folds the keys.
 */
package kr.calvilia.luffy.db;

import kr.calvilia.luffy.constants.DBConstants;

public class QueryLoader {
    public static String getTotalUserCount(){
        // An aggregate without GROUP BY always yields exactly one row, even when there are no
        // active users (count 0).
        return "SELECT COUNT(1) USER_COUNT "
                +"FROM cwd_user "
                +"WHERE active = 'T' "
                ;
    }

    public static String getGroupUserCount(){
        // Binds one group name. Because of the inner joins, a group with no members, or no such
        // group, yields no row. TOTAL_USERS counts active and inactive members together.
        return "SELECT cwd_group.group_name, " +
                "COUNT(DISTINCT CASE WHEN cwd_user.active = 'T' THEN cwd_user.user_name END) AS active_users, " +
                "COUNT(DISTINCT CASE WHEN cwd_user.active = 'F' THEN cwd_user.user_name END) AS inactive_users, " +
                "COUNT(DISTINCT cwd_user.user_name) AS TOTAL_USERS " +
                "FROM cwd_group " +
                "INNER JOIN cwd_membership ON cwd_membership.parent_id = cwd_group.id " +
                "INNER JOIN cwd_user ON cwd_user.id = cwd_membership.child_user_id " +
                "WHERE cwd_group.group_name = ? " +
                "GROUP BY cwd_group.group_name " +
                "ORDER BY TOTAL_USERS DESC "
                ;
    }

    public static String getTotalUserCountByGroups() {
        // Counts distinct active usernames across all listed groups, so a user in several of them
        // counts once; the result is a single row.
        return "SELECT COUNT(DISTINCT cwd_user.user_name) AS USER_COUNT "
                +"FROM cwd_group "
                +"INNER JOIN cwd_membership ON cwd_membership.parent_id = cwd_group.id "
                +"INNER JOIN cwd_user ON cwd_user.id = cwd_membership.child_user_id "
                +"WHERE cwd_group.group_name IN ({IN_VALUES}) "
                +"AND cwd_user.active = 'T' "
                ;
    }
    
    public static String getUserCountsByGroups() {
        // The active filter sits in the LEFT JOIN condition instead of WHERE, so a group with no
        // active members still returns a row with count 0 instead of disappearing.
        return "SELECT COALESCE(COUNT(DISTINCT cwd_user.user_name), 0) AS USER_COUNT, cwd_group.group_name " +
                "FROM cwd_group " +
                "LEFT JOIN cwd_membership ON cwd_membership.parent_id = cwd_group.id " +
                "LEFT JOIN cwd_user ON cwd_user.id = cwd_membership.child_user_id " +
                "AND cwd_user.active = 'T' " +
                "WHERE cwd_group.group_name IN ({IN_VALUES}) " +
                "GROUP BY cwd_group.group_name " +
                "ORDER BY COUNT(cwd_user.user_name) DESC "   ;
    }

    public static String getRemoveUserCount(String dbName){
        // Parameters: the group name, then the same cutoff four times for the four CASTs; the last
        // column needs none. The CTE keeps one row per active member with the latest SUCCESSDATE,
        // found by matching user_mapping.lower_username to LOWER(user_name) and its user_key to
        // logininfo.USERNAME. The LEFT JOINs keep members who never logged in, with a NULL date.
        // Those NULLs fail both comparisons, so such users land only in userswithoutloginrecord. A
        // login exactly at the cutoff counts as over.
        String query  = " WITH UserLoginStatus AS ( " +
                "    SELECT " +
                "        CU.user_name, " +
                "        CU.active, " +
                "        MAX(LI.SUCCESSDATE) AS LastLoginDate " +
                "    FROM " +
                "        cwd_user CU " +
                "        LEFT JOIN user_mapping UM ON UM.lower_username  = LOWER(CU.user_name) " +
                "        LEFT JOIN logininfo LI ON UM.user_key = LI.USERNAME " +
                "    WHERE CU.active = 'T' " +
                "    AND user_name IN (SELECT cwd_user.user_name " +
                "                      FROM cwd_user " +
                "                      JOIN cwd_membership ON cwd_membership.child_user_id =  cwd_user.id " +
                "                      JOIN cwd_group ON cwd_group.id = cwd_membership.parent_id " +
                "                      WHERE cwd_group.group_name = ? " +
                "                      GROUP BY cwd_user.user_name " +
                "    ) " +
                "    GROUP BY CU.user_name, CU.active " +
                " ) " +
                " SELECT " +
                "    COUNT(DISTINCT CASE WHEN active = 'T' AND LastLoginDate <= CAST( ? AS DATETIME) THEN user_name END) AS activeusersover, " +
                "    COUNT(DISTINCT CASE WHEN active = 'T' AND LastLoginDate > CAST( ? AS DATETIME) THEN user_name END) AS activeusersunder, " +
                "    COUNT(DISTINCT CASE WHEN active = 'F' AND LastLoginDate <= CAST( ? AS DATETIME) THEN user_name END) AS inactiveusersover, " +
                "    COUNT(DISTINCT CASE WHEN active = 'F' AND LastLoginDate > CAST( ? AS DATETIME) THEN user_name END) AS inactiveusersunder, " +
                "    COUNT(DISTINCT CASE WHEN LastLoginDate IS NULL THEN user_name END) AS userswithoutloginrecord " +
                " FROM UserLoginStatus ";


        // Matching is by substring of the lowercased product name. "mysql" and "microsoft sql
        // server" keep the DATETIME text above, while "h2", "oracle" and "postgresql" take this
        // copy, which differs only in casting to TIMESTAMP.
        if(dbName.contains(DBConstants.H2) || dbName.contains(DBConstants.ORACLE)  || dbName.contains(DBConstants.POSTGRESQL) ){ //DB 타입별..
            query = " WITH UserLoginStatus AS ( " +
                    "    SELECT " +
                    "        CU.user_name, " +
                    "        CU.active, " +
                    "        MAX(LI.SUCCESSDATE) AS LastLoginDate " +
                    "    FROM " +
                    "        cwd_user CU " +
                    "        LEFT JOIN user_mapping UM ON UM.lower_username  = LOWER(CU.user_name) " +
                    "        LEFT JOIN logininfo LI ON UM.user_key = LI.USERNAME " +
                    "    WHERE CU.active = 'T' " +
                    "    AND user_name IN (SELECT cwd_user.user_name " +
                    "                      FROM cwd_user " +
                    "                      JOIN cwd_membership ON cwd_membership.child_user_id =  cwd_user.id " +
                    "                      JOIN cwd_group ON cwd_group.id = cwd_membership.parent_id " +
                    "                      WHERE cwd_group.group_name = ? " +
                    "                      GROUP BY cwd_user.user_name " +
                    "    ) " +
                    "    GROUP BY CU.user_name, CU.active " +
                    ") SELECT " +
                    "    COUNT(DISTINCT CASE WHEN active = 'T' AND LastLoginDate <= CAST( ? AS TIMESTAMP) THEN user_name END) AS activeusersover, " +
                    "    COUNT(DISTINCT CASE WHEN active = 'T' AND LastLoginDate > CAST( ? AS TIMESTAMP) THEN user_name END) AS activeusersunder, " +
                    "    COUNT(DISTINCT CASE WHEN active = 'F' AND LastLoginDate <= CAST( ? AS TIMESTAMP) THEN user_name END) AS inactiveusersover, " +
                    "    COUNT(DISTINCT CASE WHEN active = 'F' AND LastLoginDate > CAST( ? AS TIMESTAMP) THEN user_name END) AS inactiveusersunder, " +
                    "    COUNT(DISTINCT CASE WHEN LastLoginDate IS NULL THEN user_name END) AS userswithoutloginrecord " +
                    "FROM UserLoginStatus ";
        }

        return query;
    }

    public static String getRemoveUserList(String dbName, boolean excludeNoLoginUsers){
        // Parameters: the group name, then the cutoff. Unlike the count query, this list has no
        // active filter, so inactive members whose last login is on or before the cutoff are
        // returned too. Members with no login record have a NULL maximum and are left out unless
        // the OR below is added.
        String query = "SELECT CU.user_name, CU.active, " +
                "      MAX(LI.SUCCESSDATE) AS LastLoginDate " +
                "FROM " +
                "     cwd_user CU " +
                "     LEFT JOIN user_mapping UM ON UM.lower_username  = LOWER(CU.user_name) " +
                "     LEFT JOIN logininfo LI ON UM.user_key = LI.USERNAME " +
                "WHERE   " +
                " CU.user_name IN ( " +
                "        SELECT cwd_user.user_name " +
                "        FROM cwd_user " +
                "        JOIN cwd_membership ON cwd_membership.child_user_id = cwd_user.id " +
                "        JOIN cwd_group ON cwd_group.id = cwd_membership.parent_id " +
                "        WHERE cwd_group.group_name = ? " +
                "        GROUP BY cwd_user.user_name " +
                "    ) " +
                "GROUP BY CU.user_name, CU.active " +
                "HAVING MAX(LI.SUCCESSDATE) <= CAST( ? AS DATETIME) ";

        // Follows the same substring rule as getRemoveUserCount; only the CAST target type
        // changes.
        if(dbName.contains(DBConstants.H2) || dbName.contains(DBConstants.ORACLE)  || dbName.contains(DBConstants.POSTGRESQL) ){ //DB 타입별.. 오라클에서 안됩니다...CAST( date AS DATETIME) 안됨
            query = "SELECT CU.user_name, CU.active, " +
                    "      MAX(LI.SUCCESSDATE) AS LastLoginDate " +
                    "FROM " +
                    "     cwd_user CU " +
                    "     LEFT JOIN user_mapping UM ON UM.lower_username  = LOWER(CU.user_name) " +
                    "     LEFT JOIN logininfo LI ON UM.user_key = LI.USERNAME " +
                    "WHERE   " +
                    " CU.user_name IN ( " +
                    "        SELECT cwd_user.user_name " +
                    "        FROM cwd_user " +
                    "        JOIN cwd_membership ON cwd_membership.child_user_id = cwd_user.id " +
                    "        JOIN cwd_group ON cwd_group.id = cwd_membership.parent_id " +
                    "        WHERE cwd_group.group_name = ? " +
                    "        GROUP BY cwd_user.user_name " +
                    "    ) " +
                    "GROUP BY CU.user_name, CU.active " +
                    "HAVING MAX(LI.SUCCESSDATE) <= CAST( ? AS TIMESTAMP) " ;
        }

        // 필요한 경우에만 "no_login_users" 조건 추가
        if (!excludeNoLoginUsers) {
            // Appended after the HAVING condition, so the base text must keep HAVING as its final
            // clause. When excludeNoLoginUsers is false, this brings users who never logged in
            // into the list.
            query += " OR MAX(LI.SUCCESSDATE) IS NULL";
        }

        return query;
    }

    public static String getLastLoginInfoList(boolean excludeNotLogin) {
        // Takes one group name parameter and lists only active members.
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append(" SELECT ")
                .append("   CU.user_name, ")
                .append("   CU.active, ")
                .append("   MAX(LI.SUCCESSDATE) AS LastLoginDate ")
                .append(" FROM cwd_user CU ")
                .append(" JOIN cwd_membership CM ON CM.child_user_id = CU.id ")
                .append(" JOIN cwd_group CG ON CG.id = CM.parent_id ")
                .append(" LEFT JOIN user_mapping UM ON UM.lower_username = LOWER(CU.user_name) ")
                .append(" LEFT JOIN logininfo LI ON UM.user_key = LI.USERNAME ")
                .append(" WHERE CU.active = 'T' ")
                .append(" AND CG.group_name = ? ")
                .append(" GROUP BY CU.user_name, CU.active ");
        // Without this clause, members lacking any login record are returned with a NULL
        // LastLoginDate.
        if (excludeNotLogin) {
            queryBuilder.append(" HAVING MAX(LI.SUCCESSDATE) IS NOT NULL ");
        }
        // Oldest login comes first, and the username breaks ties. Where NULL dates sort depends on
        // the database's default null ordering.
        queryBuilder.append(" ORDER BY MAX(LI.SUCCESSDATE), CU.user_name ");
        return queryBuilder.toString();
    }
}
