/*
 * Token field for picking patients. Typing, or switching to recent mode, drives
 * PatientSearchAdapter, chosen items appear as patient chips, and the tokens are saved and
 * restored as one JSON string. Filtering first hands the current tokens to the adapter. Chip views
 * are cached per object through weak references so they can be reused while still alive.
 */
package com.seldeno.messenger.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.seldeno.messenger.data.models.HCBase;
import com.seldeno.messenger.data.models.HCPatient;
import com.seldeno.messenger.data.models.HCPatientToken;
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
import unnamed.PatientSearchAdapter;

public class PatientCompletionView extends TokenCompletionBase {
	private PatientSearchAdapter adapter;

	public class PlaceholderItem {
	}

	public PatientCompletionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAdapter();
	}

	private void initAdapter() {
		adapter = new PatientSearchAdapter(getContext());
		setAdapter(adapter);
	}

	/**
	 * Reuses this object's cached chip if it has not been collected; otherwise it inflates one,
	 * passing the parent only for layout parameters, and caches it. HCBase objects become patient
	 * tokens, and other objects leave the chip's recipient as it was. The chip is returned
	 * unselected.
	 */
	@Override
	protected View createChipView(Object object) {
		WeakReference<View> wr = chipViews.get(object);
		View view = (wr != null) ? wr.get() : null;
		HCPatientTokenView recipientTokenView;
		HCPatientToken recipient = null;

		if (object instanceof HCBase) {
			recipient = HCPatientToken.from((HCBase) object);
		} else if (object instanceof HCPatientToken) {
			recipient = (HCPatientToken) object;
		}

		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(R.layout.patient_chip, (ViewGroup) getParent(), false);
			recipientTokenView = (HCPatientTokenView) view;
			chipViews.put(object, new WeakReference<View>(recipientTokenView));
		} else {
			recipientTokenView = (HCPatientTokenView) view;
		}

		if (recipient != null) {
			recipientTokenView.setRecipient(recipient);
		}

		view.setSelected(false);

		return view;
	}

	/**
	 * RECENT mode lets performFiltering run even when nothing is typed.
	 */
	public void showRecentPatients() {
		adapter.setSearchMode(PatientSearchAdapter.SearchMode.RECENT);
		performFiltering(getText(), 0);
	}

	/**
	 * Puts the JSON of each HCPatient token into a "patients" array inside one JSON object and
	 * returns its string as the only element. Other types are skipped, and with no patients the
	 * result is an empty JSON object.
	 */
	@Override
	protected ArrayList<Serializable> getSerializableObjects() {
		ArrayList<Serializable> serializablePatients = new ArrayList<Serializable>(1);
		JSONObject json = new JSONObject();

		String key;
		JSONObject serializedObject;
		for (Object object : getObjects()) {
			serializedObject = null;
			key = null;

			if (object instanceof HCBase) {
				if (object instanceof HCPatient) {
					key = "patients";
				}
				serializedObject = ((HCBase) object).getJson_data();
			}

			if (key != null && serializedObject != null) {
				JSONArray recipientArray = json.optJSONArray(key);
				if (recipientArray == null) {
					recipientArray = new JSONArray();
					try {
						json.put(key, recipientArray);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				recipientArray.put(serializedObject);
			}
		}

		serializablePatients.add(json.toString());
		return serializablePatients;
	}

	@Override
	protected void performFiltering(CharSequence text, int start, int end, int keyCode) {
		// Runs only in recent mode or when the range is non-empty. Every token must be an HCBase,
		// since each is cast before going to the adapter.
		if ((adapter != null && adapter.getSearchMode() == PatientSearchAdapter.SearchMode.RECENT) || (end - start > 0)) {
			List<HCBase> existingContacts = new ArrayList<HCBase>();
			for (Object object : getObjects()) {
				existingContacts.add((HCBase) object);
			}
			adapter.setExistingItems(existingContacts);

			super.performFiltering(text, start, end, keyCode);
		}
	}

	public void setHideUnknownPatients(boolean hide) {
		adapter.setHideUnknownPatients(hide);
	}

	public void setResultsListener(DirectorySearchCallbacks.ResultsListener listener) {
		adapter.setResultsListener(listener);
	}

	public void setSearchListener(DirectorySearchCallbacks.SearchListener listener) {
		adapter.setSearchListener(listener);
	}

	@Override
	protected ArrayList<Object> deserializeObjects(ArrayList<Serializable> serializableObjects) {
		ArrayList<Object> deserializedContacts = new ArrayList<Object>();
		if (serializableObjects.size() < 1) {
			return deserializedContacts;
		}

		String serialized = (String) serializableObjects.get(0);
		JSONObject json = null;
		try {
			json = new JSONObject(serialized);
		} catch (JSONException e) {
			LogHelper.logError("PatientCompletionView", "error deserializing tokens from %s", e, serialized);
			return deserializedContacts;
		}

		JSONArray patientArray = json.optJSONArray("patients");
		if (patientArray != null) {
			for (int i = 0; i < patientArray.length(); i++) {
				JSONObject elem = patientArray.optJSONObject(i);
				HCPatient patient = new HCPatient(elem);
				deserializedContacts.add(patient);
			}
		}

		return deserializedContacts;
	}

	@Override
	protected Object createPlaceholder(String text) {
		return new PlaceholderItem();
	}
}
