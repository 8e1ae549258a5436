/*
 * Wires a ProfileListAdapter in search rendering mode into the inherited token field. The setter
 * methods only forward options to that adapter, and before every search the current tokens are
 * handed to it. Each token object gets one chip view, cached through weak references in the
 * inherited chipViews map and relabelled each time it is requested. For saved state, the tokens
 * are packed into a single JSON string grouped by type; deserializeObjects rebuilds them from it,
 * profiles first, then groups, then roles.
 */
package com.seldeno.messenger.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seldeno.messenger.data.models.HCBase;
import com.seldeno.messenger.data.models.HCProfile;
import com.seldeno.messenger.data.models.HCRecipient;
import com.seldeno.messenger.data.models.HCRecipientGroup;
import com.seldeno.messenger.data.models.HCRole;
import com.seldeno.messenger.util.LogHelper;
import com.amsconnectapp.messenger.R;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DirectorySearchCallbacks;
import unnamed.ProfileListAdapter;

/**
 * The recipients field: tokens for people, services and groups, picked from a directory search of the typed text
 * (or, before anything is typed, from the recent contacts).
 */
public class DirectoryCompletionView extends TokenCompletionBase {
	/**
	 * Keys of the three arrays in the saved-state JSON. getSerializableObjects and
	 * deserializeObjects must use the same ones, or saved tokens come back missing.
	 */
	private static final String KEY_PROFILES = "profiles";
	private static final String KEY_GROUPS = "groups";
	private static final String KEY_ROLES = "roles";

	/**
	 * Runs the searches and supplies the suggestion rows; it is created once in the constructor
	 * and given to the field with setAdapter.
	 */
	private final ProfileListAdapter adapter;

	/**
	 * A token for typed text that matched nobody.
	 */
	public static class PlaceholderItem {
	}

	public DirectoryCompletionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		adapter = new ProfileListAdapter(context);
		adapter.setRenderMode(ProfileListAdapter.RenderMode.RENDER_SEARCH);
		setAdapter(adapter);
	}

	/**
	 * The weak reference lets a chip that nothing else holds be collected. When that has happened,
	 * or the object has no chip yet, a new one is inflated and cached. The parent is passed only
	 * for layout params, with attachToRoot false.
	 */
	@Override
	protected View createChipView(Object object) {
		WeakReference<View> wr = chipViews.get(object);
		View view = (wr != null) ? wr.get() : null;
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(R.layout.recipient_chip, (ViewGroup) getParent(), false);
			chipViews.put(object, new WeakReference<View>(view));
		}

		// Only directory entries get a label and a background; a PlaceholderItem keeps the chip
		// layout's defaults.
		if (object instanceof HCBase) {
			HCRecipient recipient = HCRecipient.from(object);
			((TextView) view).setText(recipient.getDisplayName());
			view.setBackgroundResource(recipient.getBackground());
		}

		// A cached chip may have been left selected, so each call hands it out unselected.
		view.setSelected(false);
		return view;
	}

	/**
	 * The typed text is dropped: the placeholder carries nothing, and both getTokenItems and the
	 * saved state skip it.
	 */
	@Override
	protected Object createPlaceholder(String text) {
		return new PlaceholderItem();
	}

	// Search

	public void setSearchListener(DirectorySearchCallbacks.SearchListener listener) {
		adapter.setSearchListener(listener);
	}

	public void setResultsListener(DirectorySearchCallbacks.ResultsListener listener) {
		adapter.setResultsListener(listener);
	}

	public void setFilterListener(DirectorySearchCallbacks.FilterListener listener) {
		adapter.setFilterListener(listener);
	}

	/**
	 * Shows each person's status (available, busy, off) in the results.
	 */
	public void setDisplayStatusTypeText(boolean display) {
		adapter.setDisplayStatusTypeText(display);
	}

	public void setIncludeAPIUsers(boolean include) {
		adapter.setIncludeAPIUsers(include);
	}

	public void setIgnoreRoles(boolean ignore) {
		adapter.setIgnoreRoles(ignore);
	}

	public void setIgnoreGroups(boolean ignore) {
		adapter.setIgnoreGroups(ignore);
	}

	/**
	 * Starts over: no results, and answers to earlier searches are dropped.
	 */
	public void initializeSearch() {
		adapter.clearResults();
	}

	/**
	 * Shows the directory before anything is typed: the recent contacts.
	 */
	public void startDirectorySearch() {
		// The adapter gets the current tokens right before the recent-contacts search, so it works
		// from the picks as they are now.
		adapter.setExistingItems(getTokenItems());
		adapter.searchRecent();
	}

	@Override
	protected void performFiltering(CharSequence text, int start, int end, int keyCode) {
		// Refreshed before each typed search as well, since tokens can be added or removed between
		// keystrokes.
		adapter.setExistingItems(getTokenItems());
		super.performFiltering(text, start, end, keyCode);
	}

	/**
	 * Collects the tokens that are directory entries, in token order, leaving out placeholders.
	 */
	private List<HCBase> getTokenItems() {
		List<HCBase> items = new ArrayList<HCBase>();
		for (Object object : getObjects()) {
			if (object instanceof HCBase) {
				items.add((HCBase) object);
			}
		}
		return items;
	}

	// State

	@Override
	protected ArrayList<Serializable> getSerializableObjects() {
		// All tokens go into one JSON object, stored as the list's only element. Example: two
		// profiles and a role give {"profiles":[p1,p2],"roles":[r1]}, with no groups key. Objects
		// of any other type, placeholders included, are not saved.
		ArrayList<Serializable> serializableRecipients = new ArrayList<Serializable>(1);
		JSONObject json = new JSONObject();

		for (Object object : getObjects()) {
			String key = null;
			if (object instanceof HCProfile) {
				key = KEY_PROFILES;
			} else if (object instanceof HCRecipientGroup) {
				key = KEY_GROUPS;
			} else if (object instanceof HCRole) {
				key = KEY_ROLES;
			}

			if (key != null) {
				// The array for a key is created with the first token of that type, so a type with
				// no tokens has no key.
				JSONArray recipientArray = json.optJSONArray(key);
				if (recipientArray == null) {
					recipientArray = new JSONArray();
					try {
						json.put(key, recipientArray);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Each token is saved as its getJson_data value, and that value is what the
				// HCProfile, HCRecipientGroup and HCRole constructors receive on restore.
				recipientArray.put(((HCBase) object).getJson_data());
			}
		}

		serializableRecipients.add(json.toString());
		return serializableRecipients;
	}

	@Override
	protected ArrayList<Object> deserializeObjects(ArrayList<Serializable> serializableObjects) {
		ArrayList<Object> recipients = new ArrayList<Object>();
		// An empty list restores no tokens.
		if (serializableObjects.size() < 1) {
			return recipients;
		}

		// Only the first element is read, matching the single string that getSerializableObjects
		// writes.
		String serialized = (String) serializableObjects.get(0);
		JSONObject json;
		try {
			// A string that is not valid JSON is logged and restores no tokens, rather than
			// failing the restore.
			json = new JSONObject(serialized);
		} catch (JSONException e) {
			LogHelper.logError("DirectoryCompletionView", "error deserializing tokens from %s", e, serialized);
			return recipients;
		}

		// Tokens come back grouped, profiles first, then groups, then roles, so a saved order of
		// role then profile is restored as profile then role.
		JSONArray profiles = json.optJSONArray(KEY_PROFILES);
		if (profiles != null) {
			for (int i = 0; i < profiles.length(); i++) {
				recipients.add(new HCProfile(profiles.optJSONObject(i)));
			}
		}
		JSONArray groups = json.optJSONArray(KEY_GROUPS);
		if (groups != null) {
			for (int i = 0; i < groups.length(); i++) {
				recipients.add(new HCRecipientGroup(groups.optJSONObject(i)));
			}
		}
		JSONArray roles = json.optJSONArray(KEY_ROLES);
		if (roles != null) {
			for (int i = 0; i < roles.length(); i++) {
				recipients.add(new HCRole(roles.optJSONObject(i)));
			}
		}

		return recipients;
	}
}
