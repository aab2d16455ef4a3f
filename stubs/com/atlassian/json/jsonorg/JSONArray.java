// Stand-in for the host (Confluence) API, which no registry serves: only what the plugin calls. See README.
package com.atlassian.json.jsonorg;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** org.json's array; iterating it yields this package's JSONObject for each object element. */
public class JSONArray extends org.json.JSONArray {
    public JSONArray() {
        super();
    }

    public JSONArray(String source) {
        super(source);
    }

    @Override
    public Iterator<Object> iterator() {
        List<Object> elements = new ArrayList<>();
        for (Object element : (Iterable<Object>) super::iterator) {
            elements.add(element instanceof org.json.JSONObject ? new JSONObject((org.json.JSONObject) element) : element);
        }
        return elements.iterator();
    }
}
