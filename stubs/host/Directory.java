// Part of the host stand-in (see README): Confluence's user directory is not served by any registry.
package host;

import com.atlassian.confluence.user.ConfluenceUserImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.sql.DataSource;

/**
 * Users, groups, memberships and sign-ins, read and written in Confluence's own tables cwd_user
 * (active 'T'/'F'), cwd_group, cwd_membership, user_mapping (user key) and logininfo, the tables
 * the plugin's own SQL reads, so that both paths see the same directory.
 */
public class Directory {
    public static final String ADMIN_GROUP = "confluence-administrators";
    private final DataSource dataSource;
    private final List<String> useGroups;

    public Directory(DataSource dataSource, List<String> useGroups) {
        this.dataSource = dataSource;
        this.useGroups = useGroups;
    }

    public ConfluenceUserImpl user(String name) {
        return name == null ? null : first(users("WHERE U.LOWER_USER_NAME = ?", lower(name)));
    }

    public ConfluenceUserImpl userByKey(String key) {
        return first(users("WHERE M.USER_KEY = ?", key));
    }

    public List<ConfluenceUserImpl> users() {
        return users("ORDER BY U.USER_NAME");
    }

    public DirectoryGroup group(String name) {
        List<String> names = strings("SELECT GROUP_NAME FROM CWD_GROUP WHERE LOWER_GROUP_NAME = ?", lower(name));
        return names.isEmpty() ? null : new DirectoryGroup(names.get(0));
    }

    public List<DirectoryGroup> groups() {
        List<DirectoryGroup> groups = new ArrayList<>();
        for (String name : strings("SELECT GROUP_NAME FROM CWD_GROUP ORDER BY GROUP_NAME")) {
            groups.add(new DirectoryGroup(name));
        }
        return groups;
    }

    public List<String> memberNames(String group) {
        return strings("SELECT U.USER_NAME FROM CWD_USER U JOIN CWD_MEMBERSHIP M ON M.CHILD_USER_ID = U.ID"
                + " JOIN CWD_GROUP G ON G.ID = M.PARENT_ID WHERE G.LOWER_GROUP_NAME = ? ORDER BY U.USER_NAME", lower(group));
    }

    public boolean isMember(String user, String group) {
        return !strings("SELECT U.USER_NAME FROM CWD_USER U JOIN CWD_MEMBERSHIP M ON M.CHILD_USER_ID = U.ID"
                + " JOIN CWD_GROUP G ON G.ID = M.PARENT_ID WHERE G.LOWER_GROUP_NAME = ? AND U.LOWER_USER_NAME = ?", lower(group), lower(user)).isEmpty();
    }

    public boolean addMember(String group, String user) {
        return update("INSERT INTO CWD_MEMBERSHIP (PARENT_ID, CHILD_USER_ID) SELECT G.ID, U.ID FROM CWD_GROUP G, CWD_USER U"
                + " WHERE G.LOWER_GROUP_NAME = ? AND U.LOWER_USER_NAME = ? AND NOT EXISTS (SELECT 1 FROM CWD_MEMBERSHIP M"
                + " WHERE M.PARENT_ID = G.ID AND M.CHILD_USER_ID = U.ID)", lower(group), lower(user)) > 0;
    }

    public boolean removeMember(String group, String user) {
        return update("DELETE FROM CWD_MEMBERSHIP WHERE PARENT_ID = (SELECT ID FROM CWD_GROUP WHERE LOWER_GROUP_NAME = ?)"
                + " AND CHILD_USER_ID = (SELECT ID FROM CWD_USER WHERE LOWER_USER_NAME = ?)", lower(group), lower(user)) > 0;
    }

    public boolean createGroup(String name) {
        return group(name) == null && update("INSERT INTO CWD_GROUP (GROUP_NAME, LOWER_GROUP_NAME) VALUES (?, ?)", name, lower(name)) > 0;
    }

    public boolean createUser(String name, String fullName, String email, String password) {
        if (user(name) != null) {
            return false;
        }
        update("INSERT INTO CWD_USER (USER_NAME, LOWER_USER_NAME, ACTIVE, DISPLAY_NAME, EMAIL_ADDRESS, CREDENTIAL) VALUES (?, ?, 'T', ?, ?, ?)",
                name, lower(name), fullName, email, password);
        update("INSERT INTO USER_MAPPING (USER_KEY, USERNAME, LOWER_USERNAME) VALUES (?, ?, ?)",
                UUID.randomUUID().toString().replace("-", ""), name, lower(name));
        return true;
    }

    public void setActive(String user, boolean active) {
        update("UPDATE CWD_USER SET ACTIVE = ? WHERE LOWER_USER_NAME = ?", active ? "T" : "F", lower(user));
    }

    public boolean isActive(String user) {
        return strings("SELECT ACTIVE FROM CWD_USER WHERE LOWER_USER_NAME = ?", lower(user)).contains("T");
    }

    /**
     * The CREDENTIAL column is compared with the given password as plain text; Confluence keeps a
     * password hash in that column and checks the password against the hash.
     */
    public boolean checkPassword(String user, String password) {
        return password != null && strings("SELECT CREDENTIAL FROM CWD_USER WHERE LOWER_USER_NAME = ? AND ACTIVE = 'T'", lower(user)).contains(password);
    }

    /** Latest successful sign-in, or null for a user who never signed in. */
    public Date lastLogin(String user) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT MAX(L.SUCCESSDATE) FROM LOGININFO L"
                     + " JOIN USER_MAPPING M ON M.USER_KEY = L.USERNAME WHERE M.LOWER_USERNAME = ?")) {
            statement.setString(1, lower(user));
            try (ResultSet resultSet = statement.executeQuery()) {
                resultSet.next();
                return resultSet.getTimestamp(1);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each sign-in adds a new LOGININFO row, so lastLogin takes the latest one through MAX;
     * Confluence keeps one LOGININFO row per user and updates its success date there.
     */
    public void recordLogin(String user) {
        update("INSERT INTO LOGININFO (USERNAME, SUCCESSDATE) SELECT USER_KEY, ? FROM USER_MAPPING WHERE LOWER_USERNAME = ?",
                new Timestamp(System.currentTimeMillis()), lower(user));
    }

    /** Active users in the groups that grant use of Confluence: those who hold a host licence. */
    public List<String> licensedUserNames() {
        // Only membership in the configured groups counts here; Confluence can also give the use
        // permission to single users, and they count towards its licence as well.
        if (useGroups.isEmpty()) {
            return new ArrayList<>();
        }
        List<Object> params = new ArrayList<>();
        for (String group : useGroups) {
            params.add(lower(group));
        }
        return strings("SELECT DISTINCT U.USER_NAME FROM CWD_USER U JOIN CWD_MEMBERSHIP M ON M.CHILD_USER_ID = U.ID"
                + " JOIN CWD_GROUP G ON G.ID = M.PARENT_ID WHERE U.ACTIVE = 'T' AND G.LOWER_GROUP_NAME IN ("
                + String.join(", ", Collections.nCopies(useGroups.size(), "?")) + ") ORDER BY U.USER_NAME", params.toArray());
    }

    private List<ConfluenceUserImpl> users(String where, Object... params) {
        List<ConfluenceUserImpl> users = new ArrayList<>();
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = prepare(connection, "SELECT U.USER_NAME, U.DISPLAY_NAME, U.EMAIL_ADDRESS, M.USER_KEY FROM CWD_USER U"
                     + " LEFT JOIN USER_MAPPING M ON M.LOWER_USERNAME = U.LOWER_USER_NAME " + where, params);
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                users.add(new ConfluenceUserImpl(resultSet.getString(1), resultSet.getString(2), resultSet.getString(3), resultSet.getString(4)));
            }
            return users;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private List<String> strings(String sql, Object... params) {
        List<String> values = new ArrayList<>();
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = prepare(connection, sql, params);
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                values.add(resultSet.getString(1));
            }
            return values;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private int update(String sql, Object... params) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = prepare(connection, sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object... params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }

    private static <T> T first(List<T> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    private static String lower(String name) {
        return name == null ? null : name.toLowerCase(Locale.ROOT);
    }
}
