/*
 * Builds a patient from only an id, storing that id as its name too.
 */
package com.seldeno.messenger.data.models;

import org.json.JSONObject;

public class HCPatientPlaceholder extends HCPatient {
    public HCPatientPlaceholder(String patient_id) {
        super(new JSONObject());
        set_id(patient_id);
        setStringField("name", patient_id);
    }
}
