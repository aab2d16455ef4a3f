// Stand-in for the host (Confluence) API, which no registry serves: only what the plugin calls. See README.
package com.atlassian.confluence.security.login;

import host.Directory;

/** Sign-in records: the latest logininfo success of the user's key. */
public class LoginManager {
    private final Directory directory;

    public LoginManager(Directory directory) {
        this.directory = directory;
    }

    public LoginInfo getLoginInfo(String userName) {
        return new LoginInfo(directory.lastLogin(userName));
    }
}
