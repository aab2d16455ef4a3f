// Stand-in for the host (Confluence) API, which no registry serves: only what the plugin calls. See README.
package com.atlassian.confluence.user;

/** One directory user, seen both as a Confluence user and as a Crowd user. */
public class ConfluenceUserImpl implements ConfluenceUser, com.atlassian.crowd.embedded.api.User {
    private final String name;
    private final String fullName;
    private final String email;
    private final String key;

    public ConfluenceUserImpl(String name, String fullName, String email) {
        this(name, fullName, email, null);
    }

    public ConfluenceUserImpl(String name, String fullName, String email, String key) {
        this.name = name;
        this.fullName = fullName;
        this.email = email;
        this.key = key;
    }

    public String getName() { return name; }
    public String getFullName() { return fullName; }
    public String getEmail() { return email; }
    public String getKey() { return key; }

    @Override
    public String toString() {
        return name;
    }
}
