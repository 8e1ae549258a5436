/*
 * Dialog click handler that, for any button, continues sign-in through handleSwitchResult using
 * the application, session and uiAction held by the wrapped listener.
 */
package com.seldeno.messenger;

import android.content.DialogInterface;

class BiometricEnrollClickListener implements DialogInterface.OnClickListener {
	final BiometricEnrollListener listener;
	BiometricEnrollClickListener(BiometricEnrollListener listener) {
		this.listener = listener;
	}
	@Override public void onClick(DialogInterface dialog, int which) {
		listener.application.handleSwitchResult(listener.sessionManager, listener.uiAction);
	}
}
