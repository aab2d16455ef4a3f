// Stand-in for the host (Confluence) API, which no registry serves: only what the plugin calls. See README.
package com.atlassian.confluence.user;

import com.atlassian.user.Group;
import com.atlassian.user.User;
import com.atlassian.user.search.page.Pager;
import com.atlassian.user.security.password.Credential;

import host.Directory;

import java.util.ArrayList;
import java.util.List;

/** Users and memberships of the host directory. */
public class UserAccessor {
    private final Directory directory;

    public UserAccessor(Directory directory) {
        this.directory = directory;
    }

    public ConfluenceUser getUserByName(String name) {
        return directory.user(name);
    }

    public Group getGroup(String name) {
        return directory.group(name);
    }

    /** A list the caller may change; empty for a missing group. */
    public List<String> getMemberNamesAsList(Group group) {
        return group == null ? new ArrayList<>() : directory.memberNames(group.getName());
    }

    public Pager<ConfluenceUser> getMembers(Group group) {
        List<ConfluenceUser> members = new ArrayList<>();
        for (String name : getMemberNamesAsList(group)) {
            members.add(directory.user(name));
        }
        return members::iterator;
    }

    public Pager<User> getUsers() {
        List<User> users = new ArrayList<>(directory.users());
        return users::iterator;
    }

    public int countLicenseConsumingUsers() {
        return directory.licensedUserNames().size();
    }

    public List<String> getUserNamesWithConfluenceAccess() {
        return directory.licensedUserNames();
    }

    public void addMembership(String groupName, String userName) {
        directory.addMember(groupName, userName);
    }

    public ConfluenceUser createUser(User user, Credential credential) {
        if (!directory.createUser(user.getName(), user.getFullName(), user.getEmail(), credential.getPassword())) {
            throw new IllegalArgumentException("User " + user.getName() + " already exists");
        }
        return directory.user(user.getName());
    }

    public void deactivateUser(User user) {
        directory.setActive(user.getName(), false);
    }

    public void reactivateUser(User user) {
        directory.setActive(user.getName(), true);
    }

    public boolean isDeactivated(User user) {
        return isDeactivated(user.getName());
    }

    public boolean isDeactivated(String userName) {
        return !directory.isActive(userName);
    }
}
