// Stand-in for the host (Confluence) API, which no registry serves: only what the plugin calls. See README.
package com.atlassian.json.jsonorg;

public class JSONException extends org.json.JSONException {
    public JSONException(String message) {
        super(message);
    }
}
