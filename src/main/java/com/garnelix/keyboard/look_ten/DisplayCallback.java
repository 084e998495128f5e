package com.garnelix.keyboard.look_ten;

/**
 * Receives the full string, an enabled flag and a label for each display update.
 */
public interface DisplayCallback {
	void onDisplayUpdate(String fullString, boolean isEnabled, CharSequence label);
}
