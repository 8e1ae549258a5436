/*
 * Row view that shows one label and value from an HCDetailInfoItem and is meant to be reused.
 * bindViews must run once to find the child views, reset returns a recycled row to its default
 * look, and bindItem then styles the row for the item. bindItem only adds state such as link
 * masks, click listeners, layout rules and backgrounds, so skipping reset between items would
 * carry one item's styling into the next. Long text can start collapsed and expand on tap, and the
 * expanded flag is stored on the item so later binds keep it open.
 */
package com.seldeno.messenger.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seldeno.messenger.data.models.HCDetailInfoItem;
import com.seldeno.messenger.util.DateUtils;
import com.amsconnectapp.messenger.R;

public class DetailInfoRowView extends RelativeLayout {
    /**
     * Child views cached by bindViews; they are null until it runs, and bindItem and reset both
     * depend on them.
     */
    private TextView labelText;
    private TextView valueText;
    private RelativeLayout valueTextWrap;
    private TextView labelAnnotation;

    public DetailInfoRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bindItem(final HCDetailInfoItem item) {
        // Left padding starts at 40 px and grows 15 px per indent level, so level 2 gives 70.
        labelText.setPadding(40 + (item.getIndentLevel() * 15), 10, 0, 10);
        valueText.setLinkTextColor(androidx.core.content.ContextCompat.getColor(this.getContext(), R.color.blue_2));
        // Link types are OR-ed into the existing mask, which reset clears to 0.
        if (item.getValueLinkTypes().contains("phone")) {
            valueText.setAutoLinkMask(valueText.getAutoLinkMask() | Linkify.PHONE_NUMBERS);
        }
        if (item.getValueLinkTypes().contains("email")) {
            valueText.setAutoLinkMask(valueText.getAutoLinkMask() | Linkify.EMAIL_ADDRESSES);
        }
        if (item.getValueLinkTypes().contains("url")) {
            valueText.setAutoLinkMask(valueText.getAutoLinkMask() | Linkify.WEB_URLS);
        }
        labelText.setText(item.getLabel());

        if (item.getLabelLineWraps()) {
            labelText.setMaxLines(Integer.MAX_VALUE);
        }
        else {
            labelText.setMaxLines(1);
        }

        if (item.getRenderType() == HCDetailInfoItem.RENDER_TYPE_DATE_TIME) {
            // The value is parsed as an ISO date-time and shown in short form.
            valueText.setText(DateUtils.formatShortDateTime(DateUtils.parseIsoDateTime(item.getValue())));
        }
        else if (item.getRenderType() == HCDetailInfoItem.RENDER_TYPE_MULTI_LINE) {
            valueText.setSingleLine(false);
            valueText.setText(item.getValue());
        }
        else if (item.getRenderType() == HCDetailInfoItem.RENDER_TYPE_LONG_TEXT) {
            final String originText = item.getValue();
            // Collapses only unexpanded values longer than 100 characters. The first 94 characters
            // plus " ...more" make 102, and the span colours the last 7, which is "...more".
            if (item.isExpanded() == false && originText.length() > 100) {
                String snippetText = originText.subSequence(0, 94) + " ...more";
                valueText.setText(snippetText);
                SpannableStringBuilder str = new SpannableStringBuilder(valueText.getText());
                str.setSpan(
                        new ForegroundColorSpan(
                                androidx.core.content.ContextCompat.getColor(this.getContext(), R.color.blue_2)),
                        valueText.getText().length() -7, valueText.getText().length(),
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                valueText.setText(str);

                // The first tap shows the full text, removes its own listener and marks the item
                // expanded, so a rebind goes straight to the full text.
                valueText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView tv = (TextView) v;
                        tv.setMaxLines(Integer.MAX_VALUE);
                        tv.setEllipsize(null);
                        tv.setText(originText);
                        tv.setOnClickListener(null);
                        item.setExpanded(true);
                    }
                });
            }
            else {
                valueText.setText(originText);
            }
        }
        else {
            valueText.setText(item.getValue());
        }

        // Fax values are underlined in blue and made selectable rather than linked. This replaces
        // whatever text the render type set above with the raw value.
        if (item.getValueLinkTypes().contains("fax")) {
            valueText.setTextColor(androidx.core.content.ContextCompat.getColor(this.getContext(), R.color.blue_1));
            SpannableString valueTextString = new SpannableString(item.getValue());
            valueTextString.setSpan(new android.text.style.UnderlineSpan(), 0, item.getValue().length(),
                    0);
            valueText.setText(valueTextString);
            valueText.setTextIsSelectable(true);
        }

        // Long text moves below the label and spans the full row, and reset restores the
        // side-by-side rule.
        if (item.getRenderType() == HCDetailInfoItem.RENDER_TYPE_LONG_TEXT) {
            LayoutParams params = (LayoutParams)valueTextWrap.getLayoutParams();
            params.addRule(END_OF, 0);
            params.addRule(BELOW, R.id.labelText);
            valueTextWrap.setLayoutParams(params);
            valueText.setPadding(40, 20, 40, 20);
        }
        else {
            // set background colors for the label and value
            if (item.getIndentLevel() == 0) {
                // Top-level rows with an empty value get grey_3 across the row. Other top-level
                // rows get the default background and a white left-bordered value area.
                if (item.getValue().isEmpty()) {
                    this.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this.getContext(),
                            R.color.grey_3));
                }
                else {
                    this.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this.getContext(),
                            R.color.background_color));
                    valueTextWrap.setBackgroundResource(
                            R.drawable.renderable_left_border_white_background);
                }
            }
            else {
                // Nested rows use grey_4, a grey left-bordered value area and a non-bold label,
                // undoing the bold that reset applies.
                this.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this.getContext(),
                        R.color.grey_4));
                labelText.setTypeface(null, Typeface.NORMAL);
                valueTextWrap.setBackgroundResource(
                        R.drawable.renderable_left_border_grey_background);
            }
        }
        // Annotations follow the same date-time formatting rule as the value, and reset hides the
        // annotation again.
        if (item.hasLabelAnnotation()) {
            if (item.getLabelAnnotationRenderType() == HCDetailInfoItem.RENDER_TYPE_DATE_TIME) {
                labelAnnotation.setText(DateUtils.formatShortDateTime(
                        DateUtils.parseIsoDateTime(item.getLabelAnnotationValue())));
            }
            else {
                labelAnnotation.setText(item.getLabelAnnotationValue());
            }
            labelAnnotation.setVisibility(VISIBLE);
        }
    }

    /**
     * Returns the row to its default state before rebinding. It clears text, click listener, link
     * mask and selectability, copies the label's colours back to the value, and restores the bold
     * label, transparent backgrounds, value padding and hidden annotation.
     */
    public void reset() {
        labelText.setText("");
        valueText.setText("");
        valueText.setOnClickListener(null);
        valueText.setClickable(false);
        valueText.setAutoLinkMask(0);
        valueText.setTextIsSelectable(false);
        valueText.setTextColor(labelText.getTextColors());
        labelText.setTypeface(null, Typeface.BOLD);
        labelText.setVisibility(VISIBLE);
        valueText.setVisibility(VISIBLE);
        labelText.setBackgroundColor(Color.TRANSPARENT);
        valueText.setBackgroundColor(Color.TRANSPARENT);
        this.setBackgroundColor(Color.TRANSPARENT);
        valueText.setPadding(0, 10, 10, 10);
        valueTextWrap.setBackgroundColor(Color.TRANSPARENT);

        labelAnnotation.setText("");
        labelAnnotation.setVisibility(GONE);

        // reset alignment of labels/values
        LayoutParams params = (LayoutParams)valueTextWrap.getLayoutParams();
        params.addRule(END_OF, R.id.labelText);
        params.addRule(BELOW, 0);
        valueTextWrap.setLayoutParams(params);
    }

    public void bindViews() {
        labelText = (TextView)this.findViewById(R.id.labelText);
        valueText = (TextView)this.findViewById(R.id.valueText);
        valueTextWrap = (RelativeLayout)this.findViewById(R.id.valueTextWrap);
        labelAnnotation = (TextView)this.findViewById(R.id.labelAnnotation);
    }
}
