package com.garnelix.keyboard.look_ten;

/**
 * Receives a dialog's result: its fragment tag, whether it was declined (the layout dialog
 * always passes true, confirmed or not), and its type.
 */
public interface DisplayCallback {
	void onDisplayUpdate(String tag, boolean negative, CharSequence type);
}
