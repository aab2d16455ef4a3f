// Stand-in for the host (Confluence) API, which no registry serves: only what the plugin calls. See README.
package com.atlassian.bandana;

import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A key/value store, kept for the life of the host. */
public class BandanaManager {
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public Object getValue(ConfluenceBandanaContext context, String key) {
        return values.get(key);
    }

    public void setValue(ConfluenceBandanaContext context, String key, Object value) {
        values.put(key, value);
    }
}
