// Stand-in for the host (Confluence) API, which no registry serves: only what the plugin calls. See README.
package com.atlassian.crowd.embedded.api;

import host.Directory;

/** Crowd's view of the host directory; a missing user or group is null and a member of nothing. */
public class CrowdService {
    private final Directory directory;

    public CrowdService(Directory directory) {
        this.directory = directory;
    }

    public User getUser(String name) {
        return directory.user(name);
    }

    public Group getGroup(String name) {
        return directory.group(name);
    }

    public boolean isUserMemberOfGroup(User user, Group group) {
        return user != null && group != null && directory.isMember(user.getName(), group.getName());
    }

    /** True when the membership existed and is gone. */
    public boolean removeUserFromGroup(User user, Group group) {
        return user != null && group != null && directory.removeMember(group.getName(), user.getName());
    }
}
