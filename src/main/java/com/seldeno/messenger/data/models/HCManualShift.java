/*
 * Shift whose status getters return fixed values: always active, manual and valid, with id "0" and
 * a start time at the epoch.
 */
package com.seldeno.messenger.data.models;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class HCManualShift extends HCShift {
    public HCManualShift() {
        super();
    }

    public HCManualShift(List<HCRole> roles) {
        // An empty role list writes nothing; otherwise "roles" and "role_types" are parallel
        // arrays where index i holds the name and type of the same role.
        if (roles.size() > 0) {
            JSONArray roleNames = new JSONArray();
            JSONArray roleTypes = new JSONArray();
            for (HCRole role : roles) {
                roleNames.put(role.getName());
                roleTypes.put(role.getType());
            }
            try {
                getJson_data().put("roles", roleNames);
                getJson_data().put("role_types", roleTypes);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean getIsActive() {
        return true;
    }

    @Override
    public boolean getIsManual() {
        return true;
    }

    @Override
    public Date getStartDateTime() {
        return new Date(0);
    }

    @Override
    public String get_id() {
        return "0";
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
