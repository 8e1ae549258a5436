/*
 * A plain holder of an institute's id and name, filled through its setters; both fields stay null
 * until set.
 */
package com.seldeno.messenger.data.models;

/**
 * An institute in the admin institute search.
 */
public class HCAdminInstitute {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
