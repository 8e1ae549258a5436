/*
 * Shows an institution's name; setInstitution looks the text view up on each call, so the layout's
 * children must already exist.
 */
package com.seldeno.messenger.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldeno.messenger.data.models.HCInstitution;
import com.amsconnectapp.messenger.R;

public final class InstitutionSelectionView extends LinearLayout {
    public InstitutionSelectionView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public final void setInstitution(HCInstitution institution) {
        TextView textView = (TextView) findViewById(R.id.institution_selection_text);
        textView.setText(institution.getName());
    }
}
