/*
 * A mutable holder for one notification, filled through setters. The service arrays sType and
 * sName are stored and handed back as the same array objects, so a caller that changes one changes
 * it here as well.
 */
package com.seldeno.messenger.data.models;

/**
 * A service-team notification of the user's status (role_notify): who changed which services, and when.
 */
public class HCNotificationItem {
    private String userId;
    private String[] sType;
    private String[] sName;
    /**
     * Kept as whatever string the caller set; nothing here parses or formats it.
     */
    private String date;
    private String event;
    private String firstName;
    private String lastName;

    public String getDate() {
        return date;
    }

    public String getEvent() {
        return event;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getUserId() {
        return userId;
    }

    public String[] getsName() {
        return sName;
    }

    public String[] getsType() {
        return sType;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setsName(String[] sName) {
        this.sName = sName;
    }

    public void setsType(String[] sType) {
        this.sType = sType;
    }
}
