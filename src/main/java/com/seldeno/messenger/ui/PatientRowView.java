/*
 * Shows one patient in a search or selection list. bind fills the name, sex, age and patient ID,
 * and sets an optional action button from RowAction. When a search match is given, bind re-renders
 * the name and ID with highlighting. HCPatientPlaceholder rows instead quote the typed name and
 * offer to start a new thread. findViews must run before bind.
 */
package com.seldeno.messenger.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.seldeno.messenger.data.models.HCPatient;
import com.seldeno.messenger.data.models.HCPatientPlaceholder;
import com.seldeno.messenger.data.models.HCSearchMatch;
import com.seldeno.messenger.util.HighlightUtils;
import com.amsconnectapp.messenger.R;

import org.json.JSONObject;

public class PatientRowView extends RelativeLayout {
	public enum RowAction {
		NONE, INFO, ADD, REMOVE, COMPOSE
	}

	private TextView nameView;
	private TextView genderAgeView;
	private TextView pidLabelView;
	private TextView pidValueView;
	private ImageView messageButton;

	public PatientRowView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private CharSequence highlightMatch(JSONObject matches, String key, String defaultValue) {
		return HighlightUtils.highlightField(matches, key, defaultValue, ContextCompat.getColor(getContext(), R.color.blue_3));
	}

	/**
	 * Changes nothing unless the match carries a "matches" JSON object; the patient's name and ID
	 * are passed as defaults for the highlighter.
	 */
	private void bindMatches(HCPatient patient, HCSearchMatch match) {
		if (!match.hasField("matches")) {
			return;
		}

		JSONObject matches = match.getJSONObjectField("matches");
		if (null == matches) {
			return;
		}

		CharSequence highlightedName = highlightMatch(matches, "name", patient.getName());
		nameView.setText(highlightedName);

		CharSequence highlightedPid = highlightMatch(matches, "pid", patient.getPid());
		pidValueView.setText(highlightedPid);
	}

	public void bind(HCPatient patient, RowAction action, HCSearchMatch match) {
		// Placeholder row: bold quoted name, no sex or age, the ID label removed, the ID value
		// replaced by the new-thread prompt, and no button.
		if (patient instanceof HCPatientPlaceholder) {
			nameView.setTypeface(nameView.getTypeface(), Typeface.BOLD);
			nameView.setText(TextUtils.concat("\"", patient.getName(), "\""));
			genderAgeView.setVisibility(INVISIBLE);
			pidLabelView.setVisibility(GONE);
			pidValueView.setText(getContext().getString(R.string.patients_search_last_row_new_thread));
			messageButton.setVisibility(INVISIBLE);
		} else {
			nameView.setText(patient.getDisplayName());
			genderAgeView.setText(TextUtils.concat(patient.getSex(), " • ", patient.getAgeAndDob()));
			genderAgeView.setVisibility(VISIBLE);
			pidValueView.setText(patient.getPid());
			pidLabelView.setVisibility(VISIBLE);

			// Each action maps to an icon, a tint and an accessibility description. NONE or a null
			// action leaves the icon at 0, which hides the button but keeps its space. Only
			// COMPOSE uses the blue tint.
			int icon = 0;
			int tint = 0;
			int contentDescription = 0;
			if (action == RowAction.INFO) {
				icon = R.drawable.user_info;
				tint = R.color.grey_2;
				contentDescription = R.string.cd_patient_info;
			} else if (action == RowAction.ADD) {
				icon = R.drawable.plus_circle;
				tint = R.color.grey_2;
				contentDescription = R.string.cd_add_patient;
			} else if (action == RowAction.REMOVE) {
				icon = R.drawable.x_circle;
				tint = R.color.grey_2;
				contentDescription = R.string.cd_remove_patient;
			} else if (action == RowAction.COMPOSE) {
				icon = R.drawable.compose;
				tint = R.color.blue_2;
				contentDescription = R.string.cd_new_thread;
			}

			if (icon != 0) {
				messageButton.setImageResource(icon);
				messageButton.setVisibility(VISIBLE);

				int color = ContextCompat.getColor(messageButton.getContext(), tint);
				messageButton.setImageTintList(ColorStateList.valueOf(color));
				messageButton.setContentDescription(messageButton.getContext().getString(contentDescription));
			} else {
				messageButton.setVisibility(INVISIBLE);
			}

			// Runs last so the highlighted text replaces the plain name and ID set above.
			if (null != match) {
				bindMatches(patient, match);
			}
		}
	}

	public void findViews() {
		nameView = (TextView) findViewById(R.id.patientNameView);
		genderAgeView = (TextView) findViewById(R.id.patientGenderAndAge);
		pidLabelView = (TextView) findViewById(R.id.pidLabel);
		pidValueView = (TextView) findViewById(R.id.pidValue);
		messageButton = (ImageView) findViewById(R.id.patientMessageButton);
	}

	/**
	 * Button clicks are kept apart from row clicks, which setOnItemClickListener sets.
	 */
	public void setOnButtonClickListener(OnClickListener listener) {
		messageButton.setOnClickListener(listener);
	}

	public void setOnItemClickListener(OnClickListener listener) {
		setOnClickListener(listener);
	}
}
