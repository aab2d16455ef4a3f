// Part of the host stand-in (see README): Confluence's user directory is not served by any registry.
package host;

/** One directory group, seen both as a Confluence group and as a Crowd group. */
public class DirectoryGroup implements com.atlassian.user.Group, com.atlassian.crowd.embedded.api.Group {
    private final String name;

    public DirectoryGroup(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
