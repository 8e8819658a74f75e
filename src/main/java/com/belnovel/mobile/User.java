package com.belnovel.mobile;

import java.io.Serializable;
import java.util.Objects;

/**
 * A user of the host app: the organisation id, the user id and the access token the host app holds for it. The
 * platform's own id for the user is set once the platform has authorized it.
 */
public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String orgId;
    private final String userId;
    private final String accessToken;
    private volatile String belnovelUserID;

    public User(String orgId, String userId, String accessToken) {

        this.orgId = orgId;
        this.userId = userId;
        this.accessToken = accessToken;
    }

    public String getOrgId() {

        return orgId;
    }

    public String getUserId() {

        return userId;
    }

    public String getAccessToken() {

        return accessToken;
    }

    /**
     * @return the platform's id for the user, or null until the platform has authorized it
     */
    public String getBelnovelUserID() {

        return belnovelUserID;
    }

    public void setBelnovelUserID(String belnovelUserID) {

        this.belnovelUserID = belnovelUserID;
    }

    /**
     * Users are equal when the org id, user id and access token all are; the platform id is left out.
     */
    @Override
    public boolean equals(Object other) {

        if (this == other) {
            return true;
        }
        if (!(other instanceof User)) {
            return false;
        }
        User user = (User) other;
        return Objects.equals(orgId, user.orgId) && Objects.equals(userId, user.userId)
                && Objects.equals(accessToken, user.accessToken);
    }

    @Override
    public int hashCode() {

        return Objects.hash(orgId, userId, accessToken);
    }
}
