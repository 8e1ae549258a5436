/*
 * Holds an immutable id and name pair taken from an HCPatient, used to pick a recipient drawable
 * and a display name. Nulls become empty strings, so isKnown, equals and hashCode never see null.
 */
package com.seldeno.messenger.data.models;

import com.amsconnectapp.messenger.R;

public class HCPatientToken {

    private final String mID;
    private final String mName;

    private HCPatientToken(String id, String name) {
        mID = id != null ? id : "";
        mName = name != null ? name : "";
    }

    public static HCPatientToken from(HCBase base) {
        if (base instanceof HCPatient) {
            return fromPatient((HCPatient) base);
        }

        // Anything that is not an HCPatient, null included, yields null.
        return null;
    }

    private static HCPatientToken fromPatient(HCPatient patient) {
        return new HCPatientToken(patient.get_id(), patient.getName());
    }

    private String getID() {
        return mID;
    }

    private String getName() {
        return mName;
    }

    public int getBackground() {
        return isKnown() ?
                R.drawable.recipient_patient :
                R.drawable.recipient_patient_unknown;
    }

    public String getDisplayName() {
        if (isKnown()) {
            return mName;
        } else {
            // An unknown token with a name shows it in quotes, and with no name it shows Unknown.
            if (mName.length() > 0) {
                return "\"" + mName + "\"";
            } else {
                return "Unknown";
            }
        }
    }

    public boolean isKnown() {
        return !mID.isEmpty();
    }

    @Override
    public boolean equals(Object rhs) {
        if (this == rhs) return true;
        if (!(rhs instanceof HCPatientToken)) return false;
        HCPatientToken r = ((HCPatientToken) rhs);
        // Compares both fields, which keeps it consistent with hashCode.
        return mID.equals(r.getID()) && mName.equals(r.getName());
    }

    @Override
    public int hashCode() {
        // Combines both field hashes as 37 × hash(id) + hash(name), so equal tokens always hash
        // alike.
        return 37 * mID.hashCode() + mName.hashCode();
    }
}
