package com.seldeno.messenger.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The search field of a toolbar, a text field (the layout makes it one line, with a search action key).
 */
public class HCSearchView extends AppCompatEditText {

    public HCSearchView(Context context) {
        super(context);
    }

    public HCSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HCSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
