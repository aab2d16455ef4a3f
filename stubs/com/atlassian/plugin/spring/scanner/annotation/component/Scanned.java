// Stand-in for the host (Confluence) API, which no registry serves: only what the plugin calls. See README.
package com.atlassian.plugin.spring.scanner.annotation.component;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a class that the host builds as a component although it carries no @Named. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Scanned {
}
