/*
 * Plain holder for a service team entry's pager number, role and start and end date-times. The
 * date-times are kept as strings, so any parsing or ordering is left to the code that uses them.
 */
package com.seldeno.messenger.data.models;

public class HCServiceTeamListItem {
    private String pagerNumber;
    private String endDateTime;
    private String startDateTime;
    private String role;

    public String getEndDateTime() {
        return endDateTime;
    }

    public String getPagerNumber() {
        return pagerNumber;
    }

    public String getRole() {
        return role;
    }

    public String getStartDateTime() {
        return startDateTime;
    }

    public void setEndDateTime(String endDateTime) {
        this.endDateTime = endDateTime;
    }

    public void setPagerNumber(String pagerNumber) {
        this.pagerNumber = pagerNumber;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setStartDateTime(String startDateTime) {
        this.startDateTime = startDateTime;
    }
}
