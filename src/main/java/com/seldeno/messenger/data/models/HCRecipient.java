/*
 * Immutable view of a message recipient, built by the from factories out of a profile, a recipient
 * group or a role. It tells the UI which drawable to show and tells a send request which key and
 * value to post. Null id, group id and name become empty strings. The kind is read from these
 * fields: a non-empty group id marks a group, the role flag marks a role, and anything else is a
 * person. Equality and hashing use the id, group id and name but ignore the owner and flags.
 */
package com.seldeno.messenger.data.models;

import com.amsconnectapp.messenger.R;

import java.util.ArrayList;
import java.util.List;

public class HCRecipient {
    // region Fields

    private final String mID;
    private final String mGroupID;
    private final String mName;
    private final HCBase mOwner;
    private final boolean mIsRole;
    private final boolean mIsActiveUser;

    // endregion

    // region Creation

    private HCRecipient(String id, String groupID, String name, HCBase owner, boolean isRole, boolean isActiveUser) {
        // Normalizing null to "" lets equals, hashCode and the is checks call String methods
        // without null guards.
        mID = id != null ? id : "";
        mGroupID = groupID != null ? groupID : "";
        mName = name != null ? name : "";
        mOwner = owner;
        mIsRole = isRole;
        mIsActiveUser = isActiveUser;
    }

    public static HCRecipient from(Object object) {
        if (object instanceof HCProfile) {
            return fromProfile((HCProfile) object);
        } else if (object instanceof HCRecipientGroup) {
            return fromRecipientGroup((HCRecipientGroup) object);
        } else if (object instanceof HCRole)  {
            return fromRole((HCRole) object);
        } else if (object instanceof HCRecipient) {
            return (HCRecipient) object;
        } else {
            // Unsupported types throw IllegalArgumentException carrying the object's text, and a
            // null argument fails with NullPointerException at toString.
            throw new IllegalArgumentException(object.toString());
        }
    }

    public static <T extends HCBase> List<HCRecipient> from(List<T> list) {
        List<HCRecipient> recipients = new ArrayList<>();
        for (T base : list) {
            // from(Object) either returns a recipient or throws, so a single unsupported element
            // aborts the whole list conversion.
            HCRecipient recipient = from(base);
            if (recipient != null) {
                recipients.add(recipient);
            }
        }
        return recipients;
    }

    private static HCRecipient fromProfile(HCProfile profile) {
        // Profiles use their id and their name with the Basic suffix, so a basic user shows as
        // e.g. "Ann Lee (Basic)".
        return new HCRecipient(profile.get_id(), null, profile.getFullNameWithBasic(), profile, false, profile.isActiveUser());
    }

    private static HCRecipient fromRecipientGroup(HCRecipientGroup recipientGroup) {
        // Groups carry only a group id, so isRecipientGroup is true and isCureatrUser is false,
        // and the name includes the member count.
        return new HCRecipient(null, recipientGroup.get_id(), recipientGroup.getNameExtended(), recipientGroup, false, false);
    }

    private static HCRecipient fromRole(HCRole role) {
        // Roles keep the role's id, so isCureatrUser is true for them, while getServerPostValue
        // still posts the role name.
        return new HCRecipient(role.get_id(), null, role.getName(), role, true, false);
    }

    // endregion

    // region Equality

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if ((other instanceof HCRecipient)) {
            HCRecipient otherRecipient = (HCRecipient) other;
            return (mID.equals(otherRecipient.getID()) && mGroupID.equals(otherRecipient.getGroupID()) && mName.equals(otherRecipient.getName()));
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Mixes the same three strings that equals compares, using multiplier 37, so equal
        // recipients always hash alike.
        int result = mID.hashCode();
        result = 37 * result + mGroupID.hashCode();
        return 37 * result + mName.hashCode();
    }

    // endregion

    // region Getters

    public int getBackground() {
        // Groups are checked first, then roles, then people, with inactive people getting the
        // provisioned icon.
        if (isRecipientGroup()) {
            return R.drawable.recipient_group;
        } else if (isRole()) {
            return R.drawable.recipient_service;
        } else if (isActiveUser()) {
            return R.drawable.recipient_cureatr;
        } else {
            return R.drawable.recipient_cureatr_provisioned;
        }
    }

    public String getDisplayName() {
        return mName.length() > 0 ? mName : "Unknown";
    }

    public String getGroupID() {
        return mGroupID;
    }

    public String getID() {
        return mID;
    }

    public String getName() {
        return mName;
    }

    public HCBase getOwner() {
        return mOwner;
    }

    /**
     * Pairs with getServerPostValue: groups post their group id under "groups", roles post their
     * name under "roles", and everyone else posts their user id under "recipients".
     */
    public String getServerPostKey() {
        if (isRecipientGroup()) {
            return "groups";
        } else if (isRole()) {
            return "roles";
        } else {
            return "recipients";
        }
    }

    public String getServerPostValue() {
        if (isRecipientGroup()) {
            return mGroupID;
        } else if (isRole()) {
            return mName;
        } else {
            return mID;
        }
    }

    public boolean isActiveUser() {
        return mIsActiveUser;
    }

    public boolean isCureatrUser() {
        return mID.length() > 0;
    }

    public boolean isRecipientGroup() {
        return mGroupID.length() > 0;
    }

    public boolean isRole() {
        return mIsRole;
    }

    // endregion
}
