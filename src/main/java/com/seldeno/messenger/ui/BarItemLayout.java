/*
 * Navigation bar item that updates its label, badge, icons and selected look. It looks up each
 * child view by id on every call, and skips any child that is missing from the inflated layout.
 */
package com.seldeno.messenger.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amsconnectapp.messenger.R;

public class BarItemLayout extends RelativeLayout {
    public BarItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The label text also becomes the icon's content description for accessibility.
     */
    public void setBarItemLabel(Context context, int resId) {
        String title = context.getString(resId);
        TextView labelView = findViewById(R.id.bar_item_label);
        if (labelView != null) {
            labelView.setText(title);
        }
        ImageView imageView = findViewById(R.id.bar_item_image);
        if (imageView != null) {
            imageView.setContentDescription(title);
        }
    }

    /**
     * Counts of zero or less clear and hide the badge. For example, 3 shows "3" and 0 hides it.
     */
    public void setBarItemBadge(int count) {
        TextView badgeView = findViewById(R.id.bar_item_badge);
        if (badgeView != null) {
            badgeView.setText(count > 0 ? String.valueOf(count) : null);
            badgeView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
    }

    public void setBarItemDrawable(int resId) {
        ImageView imageView = findViewById(R.id.bar_item_image);
        if (imageView != null) {
            imageView.setImageResource(resId);
        }
    }

    /**
     * Resource id 0 hides the secondary image.
     */
    public void setBarItemSecondaryDrawable(int resId) {
        ImageView imageView = findViewById(R.id.bar_item_secondary_image);
        if (imageView != null) {
            imageView.setImageResource(resId);
            imageView.setVisibility(resId != 0 ? View.VISIBLE : View.GONE);
        }
    }

    public void setBarItemSelected(boolean active) {
        setSelected(active);
        TextView labelView = findViewById(R.id.bar_item_label);
        if (labelView != null) {
            // The selected label grows from 12 to 14 sp, since setTextSize(float) uses scaled
            // pixels.
            labelView.setTextSize(active ? 14 : 12);
        }
    }
}
