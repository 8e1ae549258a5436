package com.seldeno.messenger.util;

import com.seldeno.messenger.data.models.HCMacro;
import unnamed.SessionManager;
import com.seldeno.messenger.util.LogHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client data sets of one data store (the user's macros among them): the sets as last sent by the server,
 * the server's time of their last change, and when they were last checked.
 * The server sends {@code {"time_updated": <ms>, "<set name>": <set>, ...}}; a set it does not send is unchanged.
 */
public class ClientDataSetManager {

    private static final String TAG = "ClientDataSetManager";

    // how long the data sets are used before the server is asked again
    private static final long UPDATE_INTERVAL_MILLIS = 60 * 60 * 1000L;

    private static final Map<SessionManager, ClientDataSetManager> instances = new HashMap<SessionManager, ClientDataSetManager>();

    private final SessionManager dataStore;
    private JSONObject dataSets = new JSONObject();
    private long timeUpdated;
    private long lastChecked;

    private ClientDataSetManager(SessionManager dataStore) {
        this.dataStore = dataStore;
    }

    public static synchronized ClientDataSetManager getInstance(SessionManager dataStore) {
        ClientDataSetManager manager = instances.get(dataStore);
        if (manager == null) {
            manager = new ClientDataSetManager(dataStore);
            instances.put(dataStore, manager);
        }
        return manager;
    }

    public synchronized boolean shouldUpdate() {
        return System.currentTimeMillis() - lastChecked >= UPDATE_INTERVAL_MILLIS;
    }

    public synchronized void update(JSONObject data) {
        if (data == null) {
            return;
        }
        lastChecked = System.currentTimeMillis();
        if (data.has("time_updated")) {
            timeUpdated = data.optLong("time_updated", timeUpdated);
        }
        try {
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!key.equals("time_updated") && !key.equals("status") && !key.equals("message")) {
                    dataSets.put(key, data.get(key));
                }
            }
        } catch (JSONException e) {
            LogHelper.logError(TAG, "error updating client data sets", e);
        }

        JSONArray macroArray = data.optJSONArray("macros");
        if (macroArray != null) {
            List<HCMacro> macros = new ArrayList<HCMacro>();
            for (int i = 0; i < macroArray.length(); i++) {
                JSONObject macro = macroArray.optJSONObject(i);
                if (macro != null) {
                    macros.add(new HCMacro(macro));
                }
            }
            dataStore.setMacros(macros);
        }
    }

    public synchronized JSONObject serialize() {
        try {
            JSONObject json = new JSONObject(dataSets.toString());
            json.put("time_updated", timeUpdated);
            return json;
        } catch (JSONException e) {
            LogHelper.logError(TAG, "error serializing client data sets", e);
            return null;
        }
    }

    public synchronized long getTimeUpdated() {
        return timeUpdated;
    }
}
