// Stand-in for the host (Confluence) API, which no registry serves: only what the plugin calls. See README.
package com.atlassian.user.search.page;

/** The results of a directory search, to iterate over. */
public interface Pager<T> extends Iterable<T> {
}
