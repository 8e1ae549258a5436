package com.seldeno.messenger.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.seldeno.messenger.data.models.HCPatientToken;

/**
 * The chip of a patient token (layout patient_chip): the patient's name on the background for a known or an
 * unknown patient.
 */
public class HCPatientTokenView extends AppCompatTextView {

	public HCPatientTokenView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRecipient(HCPatientToken recipient) {
		setText(recipient.getDisplayName());
		setBackgroundResource(recipient.getBackground());
	}
}
