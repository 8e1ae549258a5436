package com.seldeno.messenger;

/**
 * An activity of the sign-in flow.
 */
public interface AuthHost {

	/**
	 * May the app take the user away from this screen (validation goes on only then)?
	 * A sign-in in progress keeps its screen.
	 */
	default boolean canGoBack() {
		return false;
	}

	/**
	 * Is the user adding another account (rather than signing in the first one)?
	 */
	default boolean isAddingAccount() {
		return false;
	}
}
