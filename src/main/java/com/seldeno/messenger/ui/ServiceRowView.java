/*
 * A list row with a title and a trailing image. findViews must run before any bind or clear,
 * because the fields stay null until then.
 */
package com.seldeno.messenger.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seldeno.messenger.data.models.HCRole;
import com.amsconnectapp.messenger.R;

public class ServiceRowView extends RelativeLayout {

    private TextView titleView;
    private ImageView extraView;

    public ServiceRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bindRole(HCRole role, boolean selected) {
        titleView.setText(role.getName());
        // INVISIBLE rather than GONE keeps the image's space in the layout.
        extraView.setVisibility(selected ? VISIBLE : INVISIBLE);
    }

    public void bindText(String text) {
        titleView.setText(text);
        extraView.setImageResource(2131231076);
        extraView.setVisibility(VISIBLE);
    }

    /**
     * Resets the row for reuse with an empty title and hidden image.
     */
    public void clear() {
        extraView.setVisibility(INVISIBLE);
        titleView.setText("");
    }

    public void findViews() {
        titleView = (TextView) findViewById(R.id.service_row_title);
        extraView = (ImageView) findViewById(R.id.service_row_extra);
    }

    public void setOnItemClickListener(View.OnClickListener listener) {
        setOnClickListener(listener);
    }
}
