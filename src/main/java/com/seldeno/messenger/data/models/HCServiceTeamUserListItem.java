package com.seldeno.messenger.data.models;

/**
 * A user in the admin's service-team user search; selected users are (or are to be) on the team.
 */
public class HCServiceTeamUserListItem {
    private String name;
    private String email;
    private boolean selected;

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
