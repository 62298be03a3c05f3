package com.api.model;

import org.json.JSONObject;

/**
 * An error from the backend, or a text the library shows when the backend cannot be reached. Its
 * message is what the listener's onError receives; its type is the backend's error type.
 */
public class APIException extends Exception {

    /**
     * Set only by parseError; null for an exception built from a message alone.
     */
    private String type;

    public APIException(String message) {
        super(message);
    }

    public String getType() {
        return type;
    }

    /**
     * Reads an error body {"type": ..., "message": ...}; the type stands in for a missing message.
     * Returns null when the body names neither, and throws when it is not a JSON object.
     */
    public static APIException parseError(String json) throws Exception {
        // Throws JSONException when the body is not a JSON object.
        JSONObject error = new JSONObject(json);
        String type = error.optString("type", null);
        // A missing message falls back to the type, so {"type": "AUTH"} gives the message AUTH.
        String message = error.optString("message", type);
        // When neither field names a text, no exception is made and the caller gets null.
        if (message == null || message.length() == 0) {
            return null;
        }
        APIException exception = new APIException(message);
        exception.type = type;
        return exception;
    }
}
