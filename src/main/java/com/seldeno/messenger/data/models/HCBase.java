/*
 * Wraps a JSON object as the backing store of a data model and gives subclasses typed read and
 * write helpers over its fields. Getters fall back to defaults such as false, 0 or an empty string
 * when a key or nested object is absent. Setters write into the same object, so every later read
 * sees the new value. Identity comes from get_id, which equals, hashCode and getUniqueId all read,
 * so a subclass that overrides get_id changes all three. Static helpers turn lists of models into
 * JSON strings and back, and build comma separated summaries.
 */
package com.seldeno.messenger.data.models;

import android.util.Pair;

import com.seldeno.messenger.util.JsonUtils;
import com.seldeno.messenger.util.LogHelper;
import com.seldeno.messenger.util.WrappedRuntimeException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HCBase {
    private static final String TAG = LogHelper.getTag(HCBase.class);
    public static final String BASE_ID = "_id";
    /**
     * Single backing object for every field accessor; subclasses and callers holding the same
     * JSONObject see each other's changes.
     */
    private JSONObject json_data;

    public HCBase() {
        json_data = new JSONObject();
    }

    public HCBase(String json_str) {
        // Runs first so json_data is an empty object, not null, when the string fails to parse.
        this();
        try {
            json_data = (JSONObject) new JSONTokener(json_str).nextValue();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public HCBase(JSONObject json_object) {
        // Keeps the caller's object by reference with no copy; a null argument leaves json_data
        // null, the case setJson_data checks for.
        this.json_data = json_object;
    }

    public HCBase(HCBase clone) throws JSONException {
        // Round-trips through text to get an independent deep copy, so edits to the clone do not
        // reach the source.
        this.json_data = new JSONObject(clone.getJson_data().toString());
    }

    /**
     * Return a Pair comprised of a comma separated String of all list items, and the number of list items actually processed.
     */
    protected static Pair<String, Integer> getCommaSeparatedList(List<?> list, String field, int maxItems) {
        // Each element's text comes from calling the no-argument method named by field, found with
        // getDeclaredMethod so it must be declared on the element's own class, and cast to String.
        // A null field, a missing method or a failing call leaves "error". A negative maxItems
        // means no limit; otherwise later items are only counted, e.g. five items with maxItems 2
        // give "a, b + 3" and a count of 2.
        StringBuilder builder = new StringBuilder();
        boolean firstItem = true;
        int extraItems = 0;
        int itemsProcessed = 0;
        for (int i = 0; i < list.size(); i++) {
            if (maxItems >= 0 && itemsProcessed >= maxItems) {
                extraItems++;
                continue;
            }
            if (!firstItem)
                builder.append(", ");
            Object item = list.get(i);
            String str = "error";
            try {
                Method m = null;
                if (field != null) {
                    m = item.getClass().getDeclaredMethod(field);
                }
                if (m != null)
                    str = (String) m.invoke(item);
            } catch (Exception e) {
                LogHelper.logError(TAG, "error assembling comma separated list", e);
            }
            builder.append(str);
            itemsProcessed++;
            firstItem = false;
        }
        if (extraItems > 0) {
            builder.append(" + ");
            builder.append(extraItems);
        }
        return new Pair<>(builder.toString(), itemsProcessed);
    }

    /**
     * Return a Pair comprised of a comma separated String of all list items, and the number of list items actually processed.
     */
    protected static Pair<String, Integer> getCommaSeparatedString(List<String> list, int maxItems) {
        // Same layout and limit rule as getCommaSeparatedList, but uses each element's toString; a
        // null element throws inside the try and is written as "error".
        StringBuilder builder = new StringBuilder();

        boolean firstItem = true;
        int extraItems = 0;
        int itemsProcessed = 0;
        for (int i = 0; i < list.size(); i++) {
            if (maxItems >= 0 && itemsProcessed >= maxItems) {
                extraItems++;
                continue;
            }
            if (!firstItem)
                builder.append(", ");
            String str;
            try {
                str = list.get(i).toString();
            } catch (Exception e) {
                str = "error";
                LogHelper.logError(TAG, "error assembling comma separated list", e);
            }
            builder.append(str);
            itemsProcessed++;
            firstItem = false;
        }
        if (extraItems > 0) {
            builder.append(" + ");
            builder.append(extraItems);
        }
        return new Pair<>(builder.toString(), itemsProcessed);
    }

    @Override
    public boolean equals(Object another_object) {
        if (this == another_object) return true;
        if (another_object == null) return false;
        if (getClass() != another_object.getClass()) return false;

        // Two distinct objects are equal only when both have a non-null id; the class check above
        // keeps subclasses with the same id apart.
        if (get_id() == null) return false;
        HCBase objectItem = (HCBase) another_object;
        if (objectItem.get_id() == null) return false;
        return get_id().equals(objectItem.get_id());
    }

    @Override
    public int hashCode() {
        String _id = get_id();

        // Mixes the class hash with the id to stay consistent with equals; without an id it falls
        // back to identity hashing, matching equals, which then accepts only the same instance.
        if (_id != null) {
            int result = getClass().hashCode();
            result = 37 * result + _id.hashCode();
            return result;
        }

        return super.hashCode();
    }

    public JSONObject serialize() {
        try {
            // Returns a deep copy through text so callers can change the result without touching
            // this model; the checked JSONException is rethrown unchecked.
            return new JSONObject(getJson_data().toString());
        } catch (JSONException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    /**
     * Convert a List of Json items into a List of the specified class.
     */
    public static <T extends HCBase> ArrayList<T> jsonToItems(ArrayList<String> jsonItems, Class<T> classItem) {
        // The class must have a public constructor taking a JSONObject. Strings that fail to parse
        // or construct are skipped with a stack trace, so the result can be shorter than the
        // input; a null input list yields null rather than an empty list.
        ArrayList<T> items = null;
        if (jsonItems != null) {
            items = new ArrayList<>();
            for (String json : jsonItems) {
                try {
                    T item = classItem.getConstructor(JSONObject.class).newInstance(new JSONObject(json));
                    items.add(item);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return items;
    }

    /**
     * Convert a List of items of subclasses of HCBase into a List of Json Strings.
     */
    public static <T extends HCBase> ArrayList<String> itemsToJson(ArrayList<T> items) {
        ArrayList<String> jsonItems = new ArrayList<>();
        for (T item : items) {
            jsonItems.add(item.getJson_data().toString());
        }

        return jsonItems;
    }

    protected int getArrayFieldSize(String field) {
        int size = 0;
        // optJSONArray returns null for a missing key or a non-array value, and both count as size
        // 0.
        JSONArray jsonArray = getJson_data().optJSONArray(field);
        if (jsonArray != null)
            size = jsonArray.length();
        return size;
    }

    protected boolean getBooleanField(String field) {
        boolean result = false;
        if (json_data.has(field)) {
            try {
                // A value getBoolean cannot read as a boolean prints a stack trace and leaves the
                // result false.
                result = json_data.getBoolean(field);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    protected boolean getBooleanSubfield(String pri, String sec) {
        boolean result = false;
        try {
            result = json_data.getJSONObject(pri).getBoolean(sec);
        } catch (JSONException ignored) {
        }
        return result;
    }

    protected Date getDateTimeField(String field) {
        return JsonUtils.getDate(json_data, field);
    }

    protected String getIdField(String field) {
        return JsonUtils.getIdString(json_data, field);
    }

    protected int getIntField(String field) {
        return json_data.optInt(field);
    }

    protected int getIntSubfield(String pri, String sec) {
        int result = 0;
        if (json_data.has(pri)) {
            try {
                // Only reached when pri exists; if it is not a JSON object the exception is
                // printed and 0 is returned.
                result = json_data.getJSONObject(pri).optInt(sec);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public JSONObject getJson_data() {
        return json_data;
    }

    public String getRefType() {
        return getClass().getSimpleName();
    }

    protected List<String> getStringArray(String field) {
        List<String> result = new ArrayList<>();

        JSONArray jsonArray = getJson_data().optJSONArray(field);
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                // Non-string entries come back in text form; entries for which optString yields
                // null are dropped.
                String item = jsonArray.optString(i, null);
                if (item != null) result.add(item);
            }
        }

        return result;
    }

    protected String getStringField(String field) {
        return getStringField(field, "");
    }

    protected String getStringField(String field, String defaultVal) {
        // isNull is true for both a missing key and an explicit JSON null, so either case returns
        // defaultVal without consulting JsonUtils.
        return (!json_data.isNull(field)) ? JsonUtils.optStringWithDefault(json_data, field, defaultVal) : defaultVal;
    }

    protected String getStringSubfield(String pri, String sec) {
        return getStringSubfield(pri, sec, "");
    }

    protected String getStringSubfield(String field, String subField, String defaultVal) {
        JSONObject jsonObject = json_data.optJSONObject(field);
        // The default is returned when field is missing or not an object, or when subField is
        // missing or null.
        return (jsonObject != null && !jsonObject.isNull(subField)) ?
                JsonUtils.optStringWithDefault(jsonObject, subField, defaultVal) : defaultVal;
    }

    protected String getStringSubSubfield(String pri, String sec, String tert) {
        return getStringSubSubfield(pri, sec, tert, "");
    }

    protected String getStringSubSubfield(String pri, String sec, String tert, String def) {
        JSONObject priObj = json_data.optJSONObject(pri);
        if (priObj != null) {
            JSONObject secObj = priObj.optJSONObject(sec);
            if (secObj != null && !secObj.isNull(tert)) {
                return JsonUtils.optStringWithDefault(secObj, tert, def);
            }
        }
        return def;
    }

    protected String getSubfieldSubString(String pri, String sec, String tert) {
        String result = "";
        try {
            // Any missing or mistyped level throws and is swallowed, leaving the empty string.
            result = json_data.getJSONObject(pri).getJSONObject(sec).getString(tert);
        } catch (JSONException ignored) {
        }
        return result;
    }

    protected JSONArray getSubfieldSubArray(String pri, String sec, String tert) {
        JSONArray result = new JSONArray();
        try {
            // When found, the returned array is the one stored in json_data, so changing it
            // changes the model; otherwise a new empty array is returned.
            result = json_data.getJSONObject(pri).getJSONObject(sec).getJSONArray(tert);
        } catch (JSONException ignored) {
        }
        return result;
    }

    public Date getTimeCreated() {
        return getDateTimeField("time_created");
    }

    public String getUniqueId() {
        // Appends the type name so models of different classes sharing an id stay distinct, e.g.
        // id "42" on an HCMacro gives "42HCMacro"; a null id gives "null" followed by the type.
        return get_id() + getRefType();
    }

    public String get_id() {
        return getIdField(BASE_ID);
    }

    protected boolean hasField(String field) {
        return !json_data.isNull(field);
    }

    protected boolean hasSubField(String field, String subField) {
        boolean result = false;
        JSONObject jsonObject = json_data.optJSONObject(field);
        if (jsonObject != null)
            result = !jsonObject.isNull(subField);

        return result;
    }

    protected void setBooleanField(String field, boolean value) {
        try {
            json_data.put(field, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void setIntField(String field, int value) {
        try {
            json_data.put(field, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void setJSONArrayField(String field, JSONArray array) {
        try {
            json_data.put(field, array);
        } catch (JSONException e) {
            LogHelper.logError(TAG, "unable to set field", e);
        }
    }

    protected void setJSONField(String field, JSONObject obj) {
        try {
            json_data.put(field, obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setJson_data(JSONObject json_data) {
        // A null json_data only arises from the JSONObject constructor given null; then the
        // incoming object is adopted by reference.
        if (this.json_data == null) {
            this.json_data = json_data;
        } else {
            // Merges rather than replaces: incoming keys overwrite and the rest stay, e.g.
            // {a:1,b:2} merged with {b:3} becomes {a:1,b:3}.
            Iterator<String> iter = json_data.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                try {
                    this.json_data.put(key, json_data.get(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    protected void setStringField(String field, String value) {
        try {
            // Passing a null value removes the key, since JSONObject.put drops the mapping for
            // null.
            json_data.put(field, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void setStringSubfield(String pri, String sec, String val) {
        try {
            // pri must already hold a JSON object; otherwise nothing is written and a stack trace
            // is printed.
            json_data.getJSONObject(pri).put(sec, val);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void set_id(String id) {
        set_id(BASE_ID, id);
    }

    public void set_id(String field, String id) {
        // The format follows what the field holds now: a string value is replaced by the plain id,
        // while a missing field or any other value becomes {"$oid": id}, so a fresh empty model
        // gets the object form.
        if (json_data.opt(field) instanceof String) {
            set_id_new(field, id);
        } else {
            set_id_old(field, id);
        }
    }

    // New format
    public void set_id_new(String field, String id) {
        try {
            json_data.put(field, id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Old format
    private void set_id_old(String field, String id) {
        try {
            JSONObject oidObject = new JSONObject();
            oidObject.put("$oid", id);
            json_data.put(field, oidObject);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
