// Stand-in for the host (Confluence) API, which no registry serves: only what the plugin calls. See README.
package com.atlassian.sal.api.component;

import java.util.function.Function;

/** Finds a host component by type, through the lookup the host sets at start. */
public class ComponentLocator {
    private static Function<Class<?>, Object> lookup;

    public static void setLookup(Function<Class<?>, Object> hostLookup) {
        lookup = hostLookup;
    }

    public static <T> T getComponent(Class<T> type) {
        return type.cast(lookup.apply(type));
    }
}
