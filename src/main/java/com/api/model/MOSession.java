package com.api.model;

/**
 * The answer to a login: the session token and, for a user's session, the backend's session id.
 */
public class MOSession extends BaseEntity {

    private String key;
    /**
     * Present for a user's session; may be null otherwise.
     */
    private String moSessionId;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getMoSessionId() {
        return moSessionId;
    }

    public void setMoSessionId(String moSessionId) {
        this.moSessionId = moSessionId;
    }
}
