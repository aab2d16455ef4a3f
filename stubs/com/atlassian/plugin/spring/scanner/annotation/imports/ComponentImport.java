// Stand-in for the host (Confluence) API, which no registry serves: only what the plugin calls. See README.
package com.atlassian.plugin.spring.scanner.annotation.imports;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a field or parameter that the host hands in. */
@Retention(RetentionPolicy.RUNTIME)
public @interface ComponentImport {
}
