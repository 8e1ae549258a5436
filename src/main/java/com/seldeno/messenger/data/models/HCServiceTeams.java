/*
 * Holds a team's id, iid, description, tag and role type as strings and makes the object
 * Parcelable, so Android can pass it between components. writeToParcel and the Parcel constructor
 * must handle the five fields in the same order, because a Parcel is read back in sequence.
 */
package com.seldeno.messenger.data.models;

import android.os.Parcel;
import android.os.Parcelable;

public class HCServiceTeams implements Parcelable {
    private String id;
    private String iid;
    private String description;
    private String tag;
    private String roleType;

    /**
     * Android uses this creator to rebuild instances from a Parcel and to allocate typed arrays of
     * them.
     */
    public static final Creator<HCServiceTeams> CREATOR = new Creator<HCServiceTeams>() {
        @Override
        public HCServiceTeams createFromParcel(Parcel in) {
            return new HCServiceTeams(in);
        }

        @Override
        public HCServiceTeams[] newArray(int size) {
            return new HCServiceTeams[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Adding a field means
     * changing both methods in step.
     */
    protected HCServiceTeams(Parcel in) {
        id = in.readString();
        iid = in.readString();
        description = in.readString();
        tag = in.readString();
        roleType = in.readString();
    }

    public HCServiceTeams() {
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public String getIid() {
        return iid;
    }

    public String getRoleType() {
        return roleType;
    }

    public String getTag() {
        return tag;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIid(String iid) {
        this.iid = iid;
    }

    public void setRoleType(String roleType) {
        this.roleType = roleType;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * 0 means the parcel carries no file descriptors or other special objects.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(id);
        parcel.writeString(iid);
        parcel.writeString(description);
        parcel.writeString(tag);
        parcel.writeString(roleType);
    }
}
