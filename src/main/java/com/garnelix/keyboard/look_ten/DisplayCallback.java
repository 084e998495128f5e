package com.garnelix.keyboard.look_ten;

/**
 * Receives a dialog's result: its fragment tag, whether it was declined, and its type.
 */
public interface DisplayCallback {
	void onDisplayUpdate(String tag, boolean negative, CharSequence type);
}
