/*
 * Macro model whose ID lives in a plain string "id" field and whose message is stored in "body",
 * encoded by TextCodec and decoded when read.
 */
package com.seldeno.messenger.data.models;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.TextCodec;

public class HCMacro extends HCBase {

    public HCMacro() {
        // Calls the overridden set_id, so this writes an empty string to "id".
        set_id("");
    }

    public HCMacro(JSONObject json_object) {
        super(json_object);
    }

    public HCMacro(HCMacro clone) throws JSONException {
        super(clone);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;

        HCMacro rhs = (HCMacro) o;

        // Equality needs both the id and the decoded message to match, unlike HCBase, which
        // compares ids only.
        if (!get_id().equals(rhs.get_id())) return false;
        if (!getMessage().equals(rhs.getMessage())) return false;

        return true;
    }

    public String getMessage() {
        return TextCodec.decode(getStringField("body"));
    }

    @Override
    public String get_id() {
        return getStringField("id");
    }

    @Override
    public int hashCode() {
        int result = 17;
        result += get_id().hashCode();
        result *= getMessage().hashCode();
        return result;
    }

    public void setMessage(String message) {
        message = message.replace('\u00A0', ' '); // convert nbsp to regular spaces
        setStringField("body", TextCodec.encode(message));
    }

    @Override
    public void set_id(String _id) {
        // Always writes the plain string form, bypassing HCBase's choice of the {"$oid": ...}
        // form.
        set_id_new("id", _id);
    }
}
