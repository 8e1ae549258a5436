/*
 * Intercepts the text menu's paste actions and checks the current SessionManager's copy-paste
 * setting at the moment of pasting. When that setting disables pasting, the action is consumed and
 * the optional listener is told.
 */
package com.seldeno.messenger.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import unnamed.SessionManager;

/**
 * A text field that refuses to paste when the current store disables copy and paste, and tells its listener.
 */
public class HCMonitorEditText extends AppCompatEditText {

    /**
     * Told when a paste was refused. Implement either method.
     */
    public interface UpdateListener {
        /**
         * By default a blocked paste falls through to onUpdate, so a listener that overrides only
         * onUpdate still hears of it.
         */
        default void onPasteBlocked() {
            onUpdate();
        }

        default void onUpdate() {
        }
    }

    private UpdateListener updateListener;

    public HCMonitorEditText(Context context) {
        super(context);
    }

    public HCMonitorEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HCMonitorEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setUpdateListener(UpdateListener listener) {
        updateListener = listener;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        if (id == android.R.id.paste || id == android.R.id.pasteAsPlainText) {
            SessionManager store = SessionManager.getCurrent();
            // With no current store, pasting is allowed.
            if (store != null && store.isCopyPasteDisabled()) {
                if (updateListener != null) {
                    updateListener.onPasteBlocked();
                }
                // Returning true marks the menu item as handled, so the superclass never performs
                // the paste.
                return true;
            }
        }
        return super.onTextContextMenuItem(id);
    }
}
