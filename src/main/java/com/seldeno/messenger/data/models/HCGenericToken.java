/*
 * Carries an id and a name between screens as a Parcelable. writeToParcel writes the id and then
 * the name, and the Parcel constructor reads them back in that same order, so the two must stay
 * matched when fields change.
 */
package com.seldeno.messenger.data.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An item picked in the admin pickers (id and name), handed back and forth in the intent's "GENERIC_DATA".
 */
public class HCGenericToken implements Parcelable {
    private String id;
    private String name;

    /**
     * The platform uses this to rebuild tokens from a parcel. newArray only allocates an empty
     * array of the given size.
     */
    public static final Creator<HCGenericToken> CREATOR = new Creator<HCGenericToken>() {
        @Override
        public HCGenericToken createFromParcel(Parcel in) {
            return new HCGenericToken(in);
        }

        @Override
        public HCGenericToken[] newArray(int size) {
            return new HCGenericToken[size];
        }
    };

    protected HCGenericToken(Parcel in) {
        id = in.readString();
        name = in.readString();
    }

    public HCGenericToken() {
    }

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

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(id);
        parcel.writeString(name);
    }
}
