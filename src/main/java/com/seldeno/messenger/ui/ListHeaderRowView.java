/*
 * Header row with one text line; findViews must run after inflation, before setHeaderText or
 * clearHeaderText use the cached view.
 */
package com.seldeno.messenger.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amsconnectapp.messenger.R;

public class ListHeaderRowView extends FrameLayout{

	private TextView headerText;
	
	public ListHeaderRowView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setHeaderText(String text) {
		headerText.setText(text);
	}

	/**
	 * An empty string lets a reused header show nothing.
	 */
	public void clearHeaderText() {
		headerText.setText("");
	}

	public void findViews() {
		headerText = (TextView) findViewById(R.id.headerText);
	} 
}
