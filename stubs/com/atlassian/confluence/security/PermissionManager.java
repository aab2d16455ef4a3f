// Stand-in for the host (Confluence) API, which no registry serves: only what the plugin calls. See README.
package com.atlassian.confluence.security;

import com.atlassian.user.User;

import host.Directory;

/** Administrators are the members of confluence-administrators. */
public class PermissionManager {
    private final Directory directory;

    public PermissionManager(Directory directory) {
        this.directory = directory;
    }

    public boolean isConfluenceAdministrator(User user) {
        return user != null && directory.isMember(user.getName(), Directory.ADMIN_GROUP);
    }
}
