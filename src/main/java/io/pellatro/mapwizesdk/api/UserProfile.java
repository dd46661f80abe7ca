/*
 * Holds the signed-in user's display name, email and organisations. The organisations list is
 * stored and returned as passed, so every caller shares the same list.
 */
package io.pellatro.mapwizesdk.api;

import java.util.List;

/**
 * The signed-in user, as answered by users/me.
 */
public class UserProfile {
    private String displayName;
    private String email;
    private List<Organization> organizations;

    public UserProfile(String displayName, String email, List<Organization> organizations) {
        this.displayName = displayName;
        this.email = email;
        this.organizations = organizations;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public List<Organization> getOrganizations() {
        return organizations;
    }
}
