// Stand-in for the host (Confluence) API, which no registry serves: only what the plugin calls. See README.
package com.atlassian.user;

import com.atlassian.user.search.page.Pager;

import host.Directory;

import java.util.ArrayList;
import java.util.List;

/** Groups and memberships of the host directory. */
public class GroupManager {
    private final Directory directory;

    public GroupManager(Directory directory) {
        this.directory = directory;
    }

    /** Null when there is no such group. */
    public Group getGroup(String name) throws EntityException {
        return directory.group(name);
    }

    public Pager<Group> getGroups() throws EntityException {
        List<Group> groups = new ArrayList<>(directory.groups());
        return groups::iterator;
    }

    public Group createGroup(String name) throws EntityException {
        if (!directory.createGroup(name)) {
            throw new EntityException("Group " + name + " already exists");
        }
        return directory.group(name);
    }

    public void addMembership(Group group, User user) throws EntityException {
        check(group, user);
        directory.addMember(group.getName(), user.getName());
    }

    public void removeMembership(Group group, User user) throws EntityException {
        check(group, user);
        directory.removeMember(group.getName(), user.getName());
    }

    public boolean hasMembership(Group group, User user) throws EntityException {
        return group != null && user != null && directory.isMember(user.getName(), group.getName());
    }

    private static void check(Group group, User user) throws EntityException {
        if (group == null || user == null) {
            throw new EntityException("Group or user does not exist");
        }
    }
}
