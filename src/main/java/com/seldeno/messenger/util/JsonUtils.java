/*
 * Helpers for org.json values. One group compares JSON trees structurally. The other reads fields
 * that may arrive either as plain strings or as wrapper objects such as {"$date": millis},
 * {"$oid": id} or {"name": ...}, returning null or a default instead of throwing when the data has
 * the wrong shape.
 */
package com.seldeno.messenger.util;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * Both values must have the same runtime class. Integer 1 and Long 1 are unequal, while nested
     * objects and arrays are compared recursively.
     */
    private static boolean jsonEquals(Object a, Object b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        if (a.getClass() != b.getClass()) return false;
        if (a.getClass().equals(JSONObject.class))
            return jsonObjectEquals((JSONObject)a, (JSONObject)b);
        if (a.getClass().equals(JSONArray.class))
            return jsonArrayEquals((JSONArray)a, (JSONArray)b);

        return (a.equals(b));
    }

    /**
     * Compares element by element in order, so the same items in a different order are unequal.
     */
    public static boolean jsonArrayEquals(JSONArray a, JSONArray b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        if (a.length() != b.length()) return false;

        for(int index = 0; index < a.length(); index++) {
            if (!jsonEquals(a.opt(index), b.opt(index)))
                return false;
        }
        return true;
    }

    /**
     * Equal lengths plus a match in b for every key of a together mean both objects have the same
     * key set. A key missing from b gives null from opt and fails the match.
     */
    public static boolean jsonObjectEquals(JSONObject a, JSONObject b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        if (a.length() != b.length()) return false;

        Iterator<String> keys = a.keys();
        while(keys.hasNext()) {
            String key = keys.next();

            if (!jsonEquals(a.opt(key), b.opt(key)))
                return false;
        }
        return true;
    }

    /**
     * A string value is returned as stored. Otherwise the field must be an object whose "$date"
     * holds epoch milliseconds, which are formatted as ISO text. A missing key or another shape
     * gives null.
     */
    public static String getDateAsString(final JSONObject o, final String key) {
        try {
            Object obj = o.get(key);
            if (obj instanceof String)
                return (String)obj;

            return DateUtils.formatIsoDateTime(new Date(o.getJSONObject(key).getLong("$date")));
        } catch(JSONException e) {
            return null;
        }
    }

    /**
     * The same two input forms as getDateAsString, but the result is a Date: strings are parsed as
     * ISO text and "$date" is read as epoch milliseconds.
     */
    public static Date getDate(final JSONObject o, final String key) {
        try {
            Object obj = o.get(key);
            if (obj instanceof String) {
                return DateUtils.parseIsoDateTime((String) obj);
            }
            return new Date(o.getJSONObject(key).getLong("$date"));
        } catch(JSONException e) {
            return null;
        }
    }

    public static String getIdString(final JSONObject o, final String key) {
        try {
            Object obj = o.get(key);
            if (obj instanceof String)
                return (String)obj;

            return ((JSONObject)obj).getString("$oid");
        } catch(JSONException e) {
            return null;
        }
    }

    /**
     * Keys whose value getString rejects are printed and left out of the map, so the map can have
     * fewer entries than the object.
     */
    public static HashMap<String, String> toStringMap(final JSONObject o) {
        HashMap<String, String> map = new HashMap<>();

        Iterator<String> keys = o.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            try {
                map.put(key, o.getString(key));
            } catch(JSONException e) {
                e.printStackTrace();
            }
        }

        return map;
    }

    public static String getNameString(Object obj) {
        try {
            if (obj instanceof String)
                return (String)obj;

            return ((JSONObject)obj).getString("name");
        } catch(JSONException e) {
            return null;
        }
    }

    public static String getIdValue(Object obj) {
        try {
            if (obj instanceof String)
                return (String)obj;

            return ((JSONObject)obj).getString("$oid");
        } catch(JSONException e) {
            return null;
        }
    }

    /**
     * Non-string values are converted with String.valueOf. Example: 5 gives "5". A missing key or
     * JSON null gives dflt.
     */
    public static String optStringWithDefault(JSONObject obj, String key, String dflt) {
        Object val = obj.opt(key);

        if (val instanceof String)
            return (String)val;

        if (val != null && val != JSONObject.NULL)
            return String.valueOf(val);

        return dflt;
    }
}
