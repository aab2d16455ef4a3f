// Stand-in for the host (Confluence) API, which no registry serves: only what the plugin calls. See README.
package com.atlassian.sal.api.user;

import com.atlassian.confluence.user.ConfluenceUser;

import host.Directory;

/** Administrators are the members of confluence-administrators. */
public class UserManager {
    private final Directory directory;

    public UserManager(Directory directory) {
        this.directory = directory;
    }

    public boolean isAdmin(String userKey) {
        ConfluenceUser user = directory.userByKey(userKey);
        return user != null && directory.isMember(user.getName(), Directory.ADMIN_GROUP);
    }
}
