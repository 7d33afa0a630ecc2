// Stand-in for the SDK core that hosts the plug-in (not served by any registry): only what the plug-in calls.
package com.ey.sdk.base.model;

/** The user that a login reports; empty when the channel has no account of its own. */
public class UserInfo {
    private String userId;
    private String userName;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public String toString() {
        return "UserInfo{userId=" + userId + ", userName=" + userName + "}";
    }
}
