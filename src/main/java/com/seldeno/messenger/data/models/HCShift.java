/*
 * Wraps a shift's JSON record. A one-off shift uses ISO start and end date-times. A recurring
 * shift also keeps a nested "recurring" object with day codes, start and end times of day, and a
 * time zone. The private recurring readers return null when that object is absent, while
 * setRecurringField creates it on demand, so any recurring setter makes getIsRecurring true. Roles
 * are stored as parallel "roles" and "role_types" arrays, and isValid checks the fields together.
 */
package com.seldeno.messenger.data.models;

import android.text.TextUtils;

import com.seldeno.messenger.util.JsonUtils;
import com.seldeno.messenger.util.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a JSONObject containing data for a shift schedule
 */
public class HCShift extends HCBase {

    /**
     * Starts from an empty JSON object, which the setters below write into.
     */
    public HCShift() {
        super(new JSONObject());
    }

    public HCShift(String jsonData) {
        super(jsonData);
    }

    public HCShift(JSONObject json) {
        super(json);
    }

    private JSONArray getJSONRoleTypes() {
        return getJson_data().optJSONArray("role_types");
    }

    private JSONArray getJSONRoles() {
        return getJson_data().optJSONArray("roles");
    }

    private JSONArray getRecurringArrayField(String key) {
        JSONArray results = null;
        JSONObject recurringObj = getJson_data().optJSONObject("recurring");
        if (recurringObj != null) {
            results = recurringObj.optJSONArray(key);
        }
        return results;
    }

    /**
     * Returns null when the recurring object is absent. Otherwise it passes null as the default to
     * JsonUtils.optStringWithDefault.
     */
    private String getRecurringStringField(String key) {
        String results = null;
        JSONObject recurringObj = getJson_data().optJSONObject("recurring");
        if (recurringObj != null) {
            results = JsonUtils.optStringWithDefault(recurringObj, key, null);
        }
        return results;
    }

    private void removeRecurringField(String key) {
        JSONObject recurringObj = getJson_data().optJSONObject("recurring");
        if (recurringObj != null) {
            recurringObj.remove(key);
        }
    }

    /**
     * If no "recurring" object exists, an empty one is attached first, which makes getIsRecurring
     * report true.
     */
    private void setRecurringField(String key, Object value) {
        JSONObject recurringObj = getJson_data().optJSONObject("recurring");
        if (recurringObj == null) {
            recurringObj = new JSONObject();
            try {
                getJson_data().put("recurring", recurringObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            recurringObj.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Date getEndDateTime() {
        return getDateTimeField("end");
    }

    // day codes: 0 = Sunday ... 6 = Saturday
    public boolean getEveryFriday() {
        return isDayRecurring(5);
    }

    public boolean getEveryMonday() {
        return isDayRecurring(1);
    }

    public boolean getEverySaturday() {
        return isDayRecurring(6);
    }

    public boolean getEverySunday() {
        return isDayRecurring(0);
    }

    public boolean getEveryThursday() {
        return isDayRecurring(4);
    }

    public boolean getEveryTuesday() {
        return isDayRecurring(2);
    }

    public boolean getEveryWednesday() {
        return isDayRecurring(3);
    }

    /**
     * Returns null, not an empty string, when there are no roles.
     */
    public String getFirstRoleName() {
        String results = null;
        JSONArray jsonRoles = getJSONRoles();
        if (jsonRoles != null && jsonRoles.length() > 0) {
            results = jsonRoles.optString(0, null);
        }
        return results;
    }

    public boolean getIsActive() {
        return getJson_data().optBoolean("currently_active");
    }

    /**
     * Matches "manual" case-insensitively. A missing key or a read failure counts as not manual.
     */
    public boolean getIsManual() {
        if (getJson_data().has("scheduler_type")) {
            try {
                return getJson_data().getString("scheduler_type").equalsIgnoreCase("manual");
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Recurrence depends only on whether the "recurring" key is present, whatever it contains.
     */
    public boolean getIsRecurring() {
        return getJson_data().has("recurring");
    }

    public int getRecurringDayCount() {
        int results = 0;
        ArrayList<Integer> days = getRecurringDays();
        if (days != null) {
            results = days.size();
        }
        return results;
    }

    /**
     * Null means there is no "days" array, which differs from the empty list returned for an empty
     * array. Entries optInt cannot read as an int fall back to -1 and are dropped, so a literal -1
     * entry is dropped too.
     */
    public ArrayList<Integer> getRecurringDays() {
        ArrayList<Integer> results = null;
        JSONArray days = getRecurringArrayField("days");
        if (days != null) {
            results = new ArrayList<>();
            for (int i = 0; i < days.length(); i++) {
                int code = days.optInt(i, -1);
                if (code != -1) {
                    results.add(code);
                }
            }
        }
        return results;
    }

    public Date getRecurringEndTime() {
        return DateUtils.parseTimeOfDay(getRecurringStringField("end_time"));
    }

    public Date getRecurringStartTime() {
        return DateUtils.parseTimeOfDay(getRecurringStringField("start_time"));
    }

    public String getRecurringTimeZone() {
        return getRecurringStringField("timezone");
    }

    public int getRoleCount() {
        int results = 0;
        JSONArray jsonRoles = getJSONRoles();
        if (jsonRoles != null) {
            results = jsonRoles.length();
        }
        return results;
    }

    /**
     * Pairs roles with role_types by index. When role_types is missing or shorter, optString gives
     * an empty type. Example: roles ["A","B"] with role_types ["integrated"] yields A as
     * integrated and B with type "". The objects are new on each call, so editing them changes the
     * shift only after they are passed to setRoles.
     */
    public ArrayList<HCRole> getRoles() {
        ArrayList<HCRole> results = new ArrayList<>();
        JSONArray jsonRoles = getJSONRoles();
        JSONArray jsonRoleTypes = getJSONRoleTypes();
        if (jsonRoles != null) {
            for (int i = 0; i < jsonRoles.length(); i++) {
                String roleName = jsonRoles.optString(i);
                if (roleName != null) {
                    HCRole role = new HCRole();
                    role.setName(roleName);
                    role.setType(jsonRoleTypes != null ? jsonRoleTypes.optString(i) : "");

                    results.add(role);
                }
            }
        }
        return results;
    }

    @Override
    public String get_id() {
        return getIdField("id");
    }

    public Date getStartDateTime() {
        return getDateTimeField("start");
    }

    public boolean isDayRecurring(int day) {
        ArrayList<Integer> days = getRecurringDays();
        if (days != null) {
            for (Integer recurDay : days) {
                if (recurDay == day) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * While the list has no duplicates (setDayRecurring never adds one), five days without Sunday
     * (0) or Saturday (6) must be codes 1 to 5. Example: [1,2,3,4,6] fails because 6 is present.
     */
    public boolean isEveryWeekday() {
        return getRecurringDayCount() == 5 && !isDayRecurring(0) && !isDayRecurring(6);
    }

    public boolean isEveryday() {
        return getRecurringDayCount() == 7;
    }

    /**
     * A shift needs at least one role. A one-off shift needs both date-times, with start strictly
     * before end. A recurring shift needs a start date and both times of day. Its end date is
     * optional, but when present DateUtils.compareDays must place the start before it. The two
     * times must differ, though a start later than the end passes, and at least one day must be
     * set.
     */
    public boolean isValid() {
        if (getRoleCount() == 0) {
            return false;
        }
        if (!getIsRecurring()) {
            if (getStartDateTime() == null || getEndDateTime() == null || getStartDateTime().compareTo(getEndDateTime()) >= 0) {
                return false;
            }
        } else {
            if (getStartDateTime() == null || getRecurringStartTime() == null || getRecurringEndTime() == null) {
                return false;
            }
            if (getEndDateTime() != null && DateUtils.compareDays(getStartDateTime(), getEndDateTime()) >= 0) {
                return false;
            }
            if (getRecurringStartTime().compareTo(getRecurringEndTime()) == 0) {
                return false;
            }
            if (getRecurringDayCount() == 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Does nothing if the day is already in the wanted state, which keeps the list free of
     * duplicates. Additions are re-sorted, so adding 2 to [1,5] stores [1,2,5]. Integer.valueOf
     * makes remove delete the value rather than the element at that index. Removing the last day
     * leaves an empty list, and setRecurringDays then drops the "days" key.
     */
    public void setDayRecurring(int day, boolean isRecurring) {
        if (isDayRecurring(day) != isRecurring) {
            ArrayList<Integer> days = getRecurringDays();
            if (isRecurring) {
                if (days == null) {
                    days = new ArrayList<>();
                }
                days.add(day);
                Collections.sort(days);
            } else {
                if (days != null) {
                    days.remove(Integer.valueOf(day));
                }
            }

            setRecurringDays(days);
        }
    }

    /**
     * A null date removes "end". isValid rejects that for a one-off shift but accepts it for a
     * recurring one.
     */
    public void setEndDateTime(Date endDate) {
        if (endDate != null) {
            setStringField("end", DateUtils.formatIsoDateTime(endDate));
        } else {
            getJson_data().remove("end");
        }
    }

    public void setEveryFriday(boolean fridayRecurring) {
        setDayRecurring(5, fridayRecurring);
    }

    public void setEveryMonday(boolean mondayRecurring) {
        setDayRecurring(1, mondayRecurring);
    }

    public void setEverySaturday(boolean saturdayRecurring) {
        setDayRecurring(6, saturdayRecurring);
    }

    public void setEverySunday(boolean sundayRecurring) {
        setDayRecurring(0, sundayRecurring);
    }

    public void setEveryThursday(boolean thursdayRecurring) {
        setDayRecurring(4, thursdayRecurring);
    }

    public void setEveryTuesday(boolean tuesdayRecurring) {
        setDayRecurring(2, tuesdayRecurring);
    }

    public void setEveryWednesday(boolean wednesdayRecurring) {
        setDayRecurring(3, wednesdayRecurring);
    }

    /**
     * Turning recurrence on creates the recurring object by storing the device's default time zone
     * ID. Turning it off drops the whole object, so days and times are gone if it is turned on
     * again.
     */
    public void setIsRecurring(boolean isRecurring) {
        if (getIsRecurring() != isRecurring) {
            if (isRecurring) {
                setRecurringTimeZone(TimeZone.getDefault().getID());
            } else {
                getJson_data().remove("recurring");
            }
        }
    }

    /**
     * Codes are written in the order given. Null or empty removes only "days" and leaves the
     * recurring object, so getIsRecurring stays true.
     */
    public void setRecurringDays(ArrayList<Integer> daysCodes) {
        if (daysCodes != null && daysCodes.size() > 0) {
            JSONArray days = new JSONArray();
            for (Integer code : daysCodes) {
                days.put(code.intValue());
            }
            setRecurringField("days", days);
        } else {
            removeRecurringField("days");
        }
    }

    /**
     * Stored as DateUtils.formatTimeOfDay text, which getRecurringEndTime reads back with
     * parseTimeOfDay. Null removes the key.
     */
    public void setRecurringEndTime(Date endTime) {
        if (endTime != null) {
            setRecurringField("end_time", DateUtils.formatTimeOfDay(endTime));
        } else {
            removeRecurringField("end_time");
        }
    }

    public void setRecurringStartTime(Date startTime) {
        if (startTime != null) {
            setRecurringField("start_time", DateUtils.formatTimeOfDay(startTime));
        } else {
            removeRecurringField("start_time");
        }
    }

    public void setRecurringTimeZone(String timeZone) {
        if (!TextUtils.isEmpty(timeZone)) {
            setRecurringField("timezone", timeZone);
        } else {
            removeRecurringField("timezone");
        }
    }

    /**
     * Writes each role's name and type at matching indexes, replacing any earlier arrays. Null or
     * empty removes both keys, which makes isValid fail.
     */
    public void setRoles(ArrayList<HCRole> roles) {
        if (roles != null && roles.size() > 0) {
            JSONArray rolesArray = new JSONArray();
            JSONArray roleTypesArray = new JSONArray();
            for (HCRole role : roles) {
                rolesArray.put(role.getName());
                roleTypesArray.put(role.getType());
            }
            try {
                getJson_data().put("roles", rolesArray);
                getJson_data().put("role_types", roleTypesArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            getJson_data().remove("roles");
            getJson_data().remove("role_types");
        }
    }

    /**
     * Stored as ISO text through DateUtils.formatIsoDateTime. Null removes the key, which makes
     * isValid fail.
     */
    public void setStartDateTime(Date startDate) {
        if (startDate != null) {
            setStringField("start", DateUtils.formatIsoDateTime(startDate));
        } else {
            getJson_data().remove("start");
        }
    }
}
