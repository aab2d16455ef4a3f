// Stand-in for the host (Confluence) API, which no registry serves: only what the plugin calls. See README.
package com.atlassian.crowd.exception;

public class OperationFailedException extends Exception {
    public OperationFailedException(String message) {
        super(message);
    }
}
