// Stand-in for the host (Confluence) API, which no registry serves: only what the plugin calls. See README.
package com.atlassian.json.jsonorg;

/** org.json's object, where getString gives the text of any value, numbers included. */
public class JSONObject extends org.json.JSONObject {
    public JSONObject() {
        super();
    }

    JSONObject(org.json.JSONObject source) {
        super(source, org.json.JSONObject.getNames(source) == null ? new String[0] : org.json.JSONObject.getNames(source));
    }

    @Override
    public String getString(String key) {
        return String.valueOf(get(key));
    }

    @Override
    public JSONObject put(String key, Object value) {
        super.put(key, value);
        return this;
    }
}
