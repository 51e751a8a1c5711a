package com.gallavio.client.account;

import com.gallavio.org.json.me.JSONObject;

/**
 * A role of the user, as listed by the server's profile/role call.
 */
public class UserRole {

    private final String name;

    public UserRole(String name) {
        this.name = name;
    }

    /**
     * Builds a role from one entry of the "roles" array.
     */
    public static UserRole from(JSONObject role) {
        return new UserRole(role.optString("name", null));
    }

    public String getName() {
        return name;
    }
}
